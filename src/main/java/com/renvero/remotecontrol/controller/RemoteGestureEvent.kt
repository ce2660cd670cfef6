package com.renvero.remotecontrol.controller

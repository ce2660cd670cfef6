/*
 * Adapts the view model's connectDevice into a plain (DeviceEntry) -> Unit function value.
 */
package com.renvero.remotecontrol.controller

import com.renvero.remotecontrol.core.DeviceEntry

class ConnectDeviceRef(private val viewModel: ControllerViewModel) : (DeviceEntry) -> Unit {
    override fun invoke(device: DeviceEntry) = viewModel.connectDevice(device)
}

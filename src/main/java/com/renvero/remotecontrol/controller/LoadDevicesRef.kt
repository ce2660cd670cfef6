/*
 * Exposes the view model's loadDevices call as a no-argument function value.
 */
package com.renvero.remotecontrol.controller

class LoadDevicesRef(private val viewModel: ControllerViewModel) : () -> Unit {
    override fun invoke() = viewModel.loadDevices()
}

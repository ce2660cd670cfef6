package com.renvero.remotecontrol.controller

/**
 * Passes both strings, in order, straight to ControllerViewModel.signIn.
 */
class SignInRefOne(private val viewModel: ControllerViewModel) : (String, String) -> Unit {
    override fun invoke(p1: String, p2: String) = viewModel.signIn(p1, p2)
}

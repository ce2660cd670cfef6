/*
 * Adapts the view model's signIn(email, password) into a two-string function value.
 */
package com.renvero.remotecontrol.controller

class SignInRefOne(private val viewModel: ControllerViewModel) : (String, String) -> Unit {
    override fun invoke(email: String, password: String) = viewModel.signIn(email, password)
}

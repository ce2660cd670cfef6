/*
 * Forwards email and password to the view model's signIn, exactly as SignInRefOne does.
 */
package com.renvero.remotecontrol.controller

class SignInRefTwo(private val viewModel: ControllerViewModel) : (String, String) -> Unit {
    override fun invoke(email: String, password: String) = viewModel.signIn(email, password)
}

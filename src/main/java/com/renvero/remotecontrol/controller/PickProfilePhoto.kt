/*
 * Turns a picked image into a square JPEG on the IO dispatcher, then shows an error message on
 * failure or hands the result to the view model.
 */
package com.renvero.remotecontrol.controller

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickProfilePhoto(viewModel: ControllerViewModel, context: Context, uri: Uri, pictureError: MutableState<String>) {
    val square = withContext(Dispatchers.IO) { ProfileImages.INSTANCE.squareJpeg(context, uri) }
    if (square == null) pictureError.value = "That picture could not be read."
    else {
        // Clears any earlier error so it does not linger after a successful pick.
        pictureError.value = ""
        viewModel.setAvatar(square)
    }
}

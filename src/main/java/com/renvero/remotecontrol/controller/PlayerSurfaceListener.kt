/*
 * Hands a TextureView's surface to the H264Player when it appears and clears it on destruction;
 * size changes and frame updates need no action.
 */
package com.renvero.remotecontrol.controller

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView

class PlayerSurfaceListener(private val player: H264Player) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        player.setSurface(Surface(st))
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        player.setSurface(null)
        // True lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}

}

/*
 * Hosts a SurfaceView that fills a FrameLayout as a Flutter platform view, and hands that surface
 * to the preview manager on creation and takes it back on dispose.
 */
package com.obnovel.mongol_video_cut

import android.content.Context
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import io.flutter.plugin.platform.PlatformView

internal class AndroidNlePreviewPlayer(context: Context) : PlatformView {
    private val container = FrameLayout(context)
    private val surfaceView = SurfaceView(context)
    private val manager = AndroidNlePreviewManager.get(context)

    init {
        // Places this surface above other media surfaces in the window.
        surfaceView.setZOrderMediaOverlay(true)
        container.addView(surfaceView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
        manager.attach(surfaceView)
    }

    override fun getView(): View = container

    override fun dispose() {
        manager.detach(surfaceView)
    }
}

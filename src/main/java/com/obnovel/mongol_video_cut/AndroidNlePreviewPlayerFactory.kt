/*
 * Builds one AndroidNlePreviewPlayer for each Flutter platform view request, from the Context
 * passed to create; creation arguments use StandardMessageCodec.
 */
package com.obnovel.mongol_video_cut

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

internal class AndroidNlePreviewPlayerFactory(
    private val context: Context,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView =
        AndroidNlePreviewPlayer(context)
}

/*
 * Hosts the Flutter UI and connects it to native code. It labels the app's task with the app name
 * on creation and on each resume. It answers a method channel that stores and reads a
 * privacy-consent flag in shared preferences. It also registers the preview and export managers
 * and the preview-player view factory on the Flutter engine's messenger.
 */
package com.obnovel.mongol_video_cut

import android.app.ActivityManager
import android.content.Context
import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        updateTaskDescription()
    }

    override fun onResume() {
        super.onResume()
        // The label is set again on resume as well as in onCreate, so the recents entry shows the
        // app name after returning to the activity.
        updateTaskDescription()
    }

    private fun updateTaskDescription() {
        val appName = getString(R.string.app_name)
        val taskDescription = ActivityManager.TaskDescription(appName)
        setTaskDescription(taskDescription)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.mongol.video.cut/ad_service",
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "setSplashType" -> {
                    result.success(true)
                }
                "isPrivacyAgreed" -> {
                    // Consent is stored as one boolean under a single key in a private preferences
                    // file; if it was never written, the answer is false.
                    val prefs = getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE)
                    val isAgreed = prefs.getBoolean("privacy_agreed", false)
                    result.success(isAgreed)
                }
                "setPrivacyAgreed" -> {
                    // A missing or non-boolean argument is stored as false rather than failing the
                    // call.
                    val agreed = call.arguments as? Boolean ?: false
                    val prefs = getSharedPreferences("privacy_prefs", Context.MODE_PRIVATE)
                    // apply writes asynchronously, so success is reported without waiting for the
                    // write to reach storage.
                    prefs.edit().putBoolean("privacy_agreed", agreed).apply()
                    result.success(true)
                }
                else -> {
                    result.notImplemented()
                }
            }
        }

        // Preview engine
        val previewMgr = AndroidNlePreviewManager.get(this)
        previewMgr.register(flutterEngine.dartExecutor.binaryMessenger)

        // Export
        val exportMgr = AndroidNleExportManager.get(this)
        exportMgr.register(flutterEngine.dartExecutor.binaryMessenger)

        // Preview player platform view
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "com.mongol.video.cut/preview_player",
            AndroidNlePreviewPlayerFactory(this)
        )
    }
}

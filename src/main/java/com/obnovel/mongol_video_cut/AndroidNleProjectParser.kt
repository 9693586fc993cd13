/*
 * Builds an AndroidNleProject from a project JSON string. parse walks the tracks array, passes
 * each item object to parseItem, and then reads the canvas settings, using a default for any
 * missing key. parseItem reads each item field with its own default. It hands keyframe arrays to
 * parseKeyframes and parseMaskKeyframes, and every file path to resolvePath. Context is passed
 * down only so resolvePath can reach the app's files and cache directories. The object keeps no
 * state, so calls are independent; malformed JSON, or an array entry that is not an object, makes
 * org.json throw a JSONException.
 */
package com.obnovel.mongol_video_cut

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object AndroidNleProjectParser {
    /**
     * Output order matches the input: tracks keep their array order, and items keep their order
     * within each track.
     */
    fun parse(context: Context, jsonStr: String): AndroidNleProject {
        val json = JSONObject(jsonStr)
        // A missing or non-array "tracks" key gives a project with no tracks rather than an error.
        val tracksArray = json.optJSONArray("tracks") ?: JSONArray()
        
        val tracks = mutableListOf<AndroidNleTrack>()
        for (i in 0 until tracksArray.length()) {
            val trackObj = tracksArray.getJSONObject(i)
            
            val id = trackObj.optString("id", "")
            val typeInt = trackObj.optInt("type", 0)
            // Unknown type codes become VIDEO through fromInt, so a bad code never stops parsing.
            val type = AndroidNleTrackType.fromInt(typeInt)
            val isMuted = trackObj.optBoolean("isMuted", false)
            
            val itemsArray = trackObj.optJSONArray("items") ?: JSONArray()
            val items = mutableListOf<AndroidNleItem>()
            for (j in 0 until itemsArray.length()) {
                val itemObj = itemsArray.getJSONObject(j)
                items.add(parseItem(context, itemObj))
            }
            tracks.add(AndroidNleTrack(id, type, items, isMuted))
        }
        
        // With a null fallback, an absent key gives a null canvasRatio; this value is not passed
        // through resolvePath.
        val canvasRatio = json.optString("canvasRatio", null)
        // monitorWidth is nullable: it is null only when the key is absent, and a present key is
        // read with getDouble.
        val monitorWidth = if (json.has("monitorWidth")) json.getDouble("monitorWidth") else null
        val canvasBackgroundType = json.optString("canvasBackgroundType", "color")
        // The hex defaults are Long literals in Kotlin because they exceed Int range; toInt wraps
        // them into the signed ARGB ints that optInt returns.
        val canvasColor = json.optInt("canvasColor", 0xFF000000.toInt())
        val canvasGradientColor1 = json.optInt("canvasGradientColor1", 0xFFFFD32F.toInt())
        val canvasGradientColor2 = json.optInt("canvasGradientColor2", 0xFFDD2476.toInt())
        val canvasBlurDegree = json.optInt("canvasBlurDegree", 0)
        val canvasStyleKey = json.optString("canvasStyleKey", "frosted_glass")
        
        return AndroidNleProject(
            tracks = tracks,
            canvasRatio = canvasRatio,
            monitorWidth = monitorWidth,
            canvasBackgroundType = canvasBackgroundType,
            canvasColor = canvasColor,
            canvasGradientColor1 = canvasGradientColor1,
            canvasGradientColor2 = canvasGradientColor2,
            canvasBlurDegree = canvasBlurDegree,
            canvasStyleKey = canvasStyleKey
        )
    }

    /**
     * Turns one item object into an AndroidNleItem. Every value falls back to a default, and every
     * path goes through resolvePath, so a sparse object such as {"id":"a"} still yields a full
     * item: a video at time 0 with scale 1, opacity 1 and no effects.
     */
    private fun parseItem(context: Context, json: JSONObject): AndroidNleItem {
        val id = json.optString("id", "")
        // The JSON key is "item_type", not "type"; this string also selects the default zIndex
        // below.
        val type = json.optString("item_type", "video")
        val startTime = json.optLong("startTime", 0L)
        val duration = json.optLong("duration", 0L)
        val filePath = resolvePath(context, json.optString("filePath", null))
        val speedCachedPath = resolvePath(context, json.optString("speedCachedPath", null))
        // Only keep speedCachedPath if file actually exists — otherwise fall back to original
        val validSpeedCachedPath = if (speedCachedPath != null && File(speedCachedPath).exists()) speedCachedPath else null
        val assetPath = resolvePath(context, json.optString("assetPath", null))
        val renderedImagePath = resolvePath(context, json.optString("renderedImagePath", null))
        val isImage = json.optBoolean("isImage", false)
        
        // preferredRotation stays null when the key is absent, so callers can tell "not given"
        // from 0. The width and height below use 0.0 for both cases.
        val preferredRotation = if (json.has("preferredRotation")) json.optDouble("preferredRotation", 0.0) else null
        val preferredWidth = if (json.has("preferredWidth")) json.optDouble("preferredWidth", 0.0) else 0.0
        val preferredHeight = if (json.has("preferredHeight")) json.optDouble("preferredHeight", 0.0) else 0.0
        
        val dx = json.optDouble("dx", 0.0)
        val dy = json.optDouble("dy", 0.0)
        val scale = json.optDouble("scale", 1.0)
        val rotation = json.optDouble("rotation", 0.0)
        val opacity = json.optDouble("opacity", 1.0)
        val flipHorizontal = json.optBoolean("flipHorizontal", false)
        val isAboveText = json.optBoolean("isAboveText", false)
        
        // The default stacking order is video 0, pip 100, sticker 200, text and subtitles 300, and
        // a sticker with isAboveText 400. For example, a "Sticker" item with isAboveText true
        // lands above text, because the type is lowercased first. Unknown types get 0.
        val defaultZIndex = when (type.lowercase()) {
            "text", "subtitle_horizontal", "subtitle_vertical" -> 300
            "sticker" -> if (isAboveText) 400 else 200
            "pip" -> 100
            "video" -> 0
            else -> 0
        }
        // An explicit non-null zIndex overrides the type-based default.
        val zIndex = if (json.has("zIndex") && !json.isNull("zIndex")) json.optInt("zIndex", defaultZIndex) else defaultZIndex
        
        val width = json.optDouble("width", 0.0)
        val height = json.optDouble("height", 0.0)
        val originalWidth = if (json.has("originalWidth") && !json.isNull("originalWidth")) json.getDouble("originalWidth") else null
        val originalHeight = if (json.has("originalHeight") && !json.isNull("originalHeight")) json.getDouble("originalHeight") else null
        val cropScale = json.optDouble("cropScale", 1.0)
        val cropOffsetX = json.optDouble("cropOffsetX", 0.0)
        val cropOffsetY = json.optDouble("cropOffsetY", 0.0)
        val cropRatio = json.optString("cropRatio", "original")
        
        val fitMode = json.optString("fitMode", "fill")
        val trimStart = json.optLong("trimStart", 0L)
        // Without trimDuration, the whole item duration is used, e.g. duration 5000 gives
        // trimDuration 5000.
        val trimDuration = json.optLong("trimDuration", duration)
        // baseDuration and baseTrimStart are null unless given, so nothing is invented for items
        // without a base timing.
        val baseDuration = if (json.has("baseDuration") && !json.isNull("baseDuration")) json.getLong("baseDuration") else null
        val baseTrimStart = if (json.has("baseTrimStart") && !json.isNull("baseTrimStart")) json.getLong("baseTrimStart") else null
        val speed = json.optDouble("speed", 1.0)
        val volume = json.optDouble("volume", 1.0)
        
        // Fade values are multiplied by 1000 to fill the millisecond fields, e.g. 0.5 becomes
        // 500.0. The animation durations below are read as they stand.
        val fadeInDuration = json.optDouble("fadeInDuration", 0.0) * 1000.0
        val fadeOutDuration = json.optDouble("fadeOutDuration", 0.0) * 1000.0
        
        val borderRadius = json.optDouble("borderRadius", 0.0)
        val borderWidth = json.optDouble("borderWidth", 0.0)
        // Unlike the canvas colors, borderColor stays a Long, so the default keeps its unsigned
        // value without wrapping.
        val borderColor = json.optLong("borderColor", 0xFFFFFFFF)
        val chromaKeyColor = if (json.has("chromaKeyColor") && !json.isNull("chromaKeyColor")) json.getLong("chromaKeyColor") else null
        val chromaKeySimilarity = json.optDouble("chromaKeySimilarity", 0.25)
        val chromaKeySmoothness = json.optDouble("chromaKeySmoothness", 0.05)
        
        // Both an empty string and the literal text "null" become "none", as do a missing key and
        // JSON null, so later code only needs to test for "none".
        val animInType = if (json.has("animInType") && !json.isNull("animInType")) {
            val t = json.getString("animInType")
            if (t == "null" || t.isEmpty()) "none" else t
        } else "none"
        val animInDuration = json.optLong("animInDuration", 0L)
        
        val animOutType = if (json.has("animOutType") && !json.isNull("animOutType")) {
            val t = json.getString("animOutType")
            if (t == "null" || t.isEmpty()) "none" else t
        } else "none"
        val animOutDuration = json.optLong("animOutDuration", 0L)
        
        // A transition exists only when "transition" is an object. Its "duration" key fills
        // durationMs, and a missing duration gives 0.
        val transitionObj = if (json.has("transition") && !json.isNull("transition")) json.optJSONObject("transition") else null
        val transition = transitionObj?.let {
            AndroidNleTransition(
                type = it.optInt("type", 0),
                durationMs = it.optLong("duration", 0L)
            )
        }
        
        // Each keyframe list is empty, never null, when its array is absent.
        val dxKeyframes = parseKeyframes(json.optJSONArray("dxKeyframes"))
        val dyKeyframes = parseKeyframes(json.optJSONArray("dyKeyframes"))
        val scaleKeyframes = parseKeyframes(json.optJSONArray("scaleKeyframes"))
        val opacityKeyframes = parseKeyframes(json.optJSONArray("opacityKeyframes"))
        val rotationKeyframes = parseKeyframes(json.optJSONArray("rotationKeyframes"))
        
        // lutPath and lutImageUrl both go through resolvePath, so a "{docs}" placeholder or a
        // relative path in either one is expanded the same way as item paths.
        val filterObj = if (json.has("filter") && !json.isNull("filter")) json.optJSONObject("filter") else null
        val filter = filterObj?.let {
            AndroidNleFilterConfig(
                id = it.optInt("id", 0),
                name = it.optString("name", ""),
                matrix = it.optString("matrix", null),
                intensity = it.optDouble("intensity", 1.0),
                lutPath = resolvePath(context, it.optString("lutPath", null)),
                lutImageUrl = resolvePath(context, it.optString("lutImageUrl", null))
            )
        }
        
        // The "effects" array takes priority. The single "effect" object is read only when
        // "effects" is absent or JSON null. If "effects" is present but not an array, the list
        // stays empty and "effect" is ignored.
        val effects = mutableListOf<AndroidNleEffect>()
        if (json.has("effects") && !json.isNull("effects")) {
            val efArr = json.optJSONArray("effects")
            if (efArr != null) {
                for (k in 0 until efArr.length()) {
                    val eObj = efArr.getJSONObject(k)
                    val effectType = eObj.optString("type", "")
                    val intensity = eObj.optDouble("intensity", 1.0)
                    effects.add(AndroidNleEffect(effectType, intensity))
                }
            }
        } else if (json.has("effect") && !json.isNull("effect")) {
            val eObj = json.optJSONObject("effect")
            if (eObj != null) {
                val effectType = eObj.optString("type", "")
                val intensity = eObj.optDouble("intensity", 1.0)
                effects.add(AndroidNleEffect(effectType, intensity))
            }
        }
        
        // The adjustment defaults are neutral values: brightness, temp and tint 0, contrast and
        // saturation 1. This applies only when an "adjustment" object exists; otherwise adjustment
        // is null.
        val adjObj = if (json.has("adjustment") && !json.isNull("adjustment")) json.optJSONObject("adjustment") else null
        val adjustment = adjObj?.let {
            AndroidNleAdjustment(
                brightness = it.optDouble("brightness", 0.0),
                contrast = it.optDouble("contrast", 1.0),
                saturation = it.optDouble("saturation", 1.0),
                temp = it.optDouble("temp", 0.0),
                tint = it.optDouble("tint", 0.0)
            )
        }
        
        // The mask defaults match the ones parseMaskKeyframes uses per keyframe, so a keyframe
        // missing a field falls back to the same value as the static mask.
        val maskType = json.optString("maskType", "none")
        val maskSize = json.optDouble("maskSize", 0.5)
        val maskFeather = json.optDouble("maskFeather", 10.0)
        val maskText = json.optString("maskText", "")
        val maskFontFamily = json.optString("maskFontFamily", "")
        val maskFontSize = json.optDouble("maskFontSize", 70.0)
        val maskRotation = json.optDouble("maskRotation", 0.0)
        val maskCenterX = json.optDouble("maskCenterX", 0.5)
        val maskCenterY = json.optDouble("maskCenterY", 0.5)
        val maskWidth = json.optDouble("maskWidth", 0.5)
        val maskHeight = json.optDouble("maskHeight", 0.5)
        val maskRectFeather = json.optDouble("maskRectFeather", 0.0)
        val maskKeyframes = parseMaskKeyframes(json.optJSONArray("maskKeyframes"))
        val maskTextImagePath = resolvePath(context, json.optString("maskTextImagePath", null))
        
        // speedCachedPath is given the checked value, so it is null whenever the cached file does
        // not exist.
        return AndroidNleItem(
            id = id,
            itemType = type,
            startTimeMs = startTime,
            durationMs = duration,
            filePath = filePath,
            assetPath = assetPath,
            renderedImagePath = renderedImagePath,
            isImage = isImage,
            preferredRotation = preferredRotation,
            preferredWidth = preferredWidth,
            preferredHeight = preferredHeight,
            dx = dx,
            dy = dy,
            scale = scale,
            rotation = rotation,
            opacity = opacity,
            flipHorizontal = flipHorizontal,
            isAboveText = isAboveText,
            zIndex = zIndex,
            width = width,
            height = height,
            originalWidth = originalWidth,
            originalHeight = originalHeight,
            cropScale = cropScale,
            cropOffsetX = cropOffsetX,
            cropOffsetY = cropOffsetY,
            cropRatio = cropRatio,
            fitMode = fitMode,
            trimStartMs = trimStart,
            trimDurationMs = trimDuration,
            baseDurationMs = baseDuration,
            baseTrimStartMs = baseTrimStart,
            speed = speed,
            volume = volume,
            fadeInDurationMs = fadeInDuration,
            fadeOutDurationMs = fadeOutDuration,
            borderRadius = borderRadius,
            borderWidth = borderWidth,
            borderColor = borderColor,
            chromaKeyColor = chromaKeyColor,
            chromaKeySimilarity = chromaKeySimilarity,
            chromaKeySmoothness = chromaKeySmoothness,
            transition = transition,
            dxKeyframes = dxKeyframes,
            dyKeyframes = dyKeyframes,
            scaleKeyframes = scaleKeyframes,
            opacityKeyframes = opacityKeyframes,
            rotationKeyframes = rotationKeyframes,
            filter = filter,
            effects = effects,
            adjustment = adjustment,
            speedCachedPath = validSpeedCachedPath,
            maskType = maskType,
            maskSize = maskSize,
            maskFeather = maskFeather,
            maskText = maskText,
            maskFontFamily = maskFontFamily,
            maskFontSize = maskFontSize,
            maskRotation = maskRotation,
            maskCenterX = maskCenterX,
            maskCenterY = maskCenterY,
            maskWidth = maskWidth,
            maskHeight = maskHeight,
            maskRectFeather = maskRectFeather,
            maskKeyframes = maskKeyframes,
            maskTextImagePath = maskTextImagePath,
            animInType = animInType,
            animInDuration = animInDuration,
            animOutType = animOutType,
            animOutDuration = animOutDuration
        )
    }

    /**
     * Builds keyframes in array order with no sorting. timeMs is taken from "timeMs", then from
     * the older "time" key, then 0. For example, {"time":1200,"value":2} gives timeMs 1200 and
     * value 2.0f. A null array gives an empty list.
     */
    private fun parseKeyframes(array: JSONArray?): List<AndroidNleKeyframe> {
        val list = mutableListOf<AndroidNleKeyframe>()
        if (array != null) {
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                list.add(
                    AndroidNleKeyframe(
                        timeMs = obj.optLong("timeMs", obj.optLong("time", 0L)),
                        value = obj.optDouble("value", 0.0).toFloat(),
                        curve = obj.optString("curve", null)
                    )
                )
            }
        }
        return list
    }

    /**
     * Keeps mask keyframes in array order. Unlike parseKeyframes there is no "time" fallback, and
     * curve defaults to "linear" instead of null. Each double is narrowed to Float.
     */
    private fun parseMaskKeyframes(array: JSONArray?): List<AndroidNleMaskKeyframe> {
        val list = mutableListOf<AndroidNleMaskKeyframe>()
        if (array != null) {
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                list.add(
                    AndroidNleMaskKeyframe(
                        timeMs = obj.optLong("timeMs", 0L),
                        centerX = obj.optDouble("centerX", 0.5).toFloat(),
                        centerY = obj.optDouble("centerY", 0.5).toFloat(),
                        size = obj.optDouble("size", 0.5).toFloat(),
                        feather = obj.optDouble("feather", 10.0).toFloat(),
                        rotation = obj.optDouble("rotation", 0.0).toFloat(),
                        width = obj.optDouble("width", 0.5).toFloat(),
                        height = obj.optDouble("height", 0.5).toFloat(),
                        fontSize = obj.optDouble("fontSize", 70.0).toFloat(),
                        rectFeather = obj.optDouble("rectFeather", 0.0).toFloat(),
                        curve = obj.optString("curve", "linear")
                    )
                )
            }
        }
        return list
    }

    /**
     * Returns null for null, empty or literal "null" input. The literal check is needed because
     * org.json's optString turns a JSON null value into the text "null" instead of using the
     * fallback.
     */
    private fun resolvePath(context: Context, path: String?): String? {
        if (path == null || path.isEmpty() || path == "null") return null
        
        // Flutter's documents directory: "app_flutter" next to filesDir, or filesDir itself as a fallback.
        val docsDir = context.filesDir.parentFile?.let { File(it, "app_flutter").absolutePath } ?: context.filesDir.absolutePath
        
        // Every "{docs}" occurrence is replaced, e.g. "{docs}/clips/a.mp4" becomes "<parent of
        // filesDir>/app_flutter/clips/a.mp4".
        var resolved = path.replace("{docs}", docsDir)
        // The relative lookups only run when the expanded path does not already exist, and only an
        // existing candidate replaces resolved.
        if (!File(resolved).exists()) {
            // Not found as is: try it relative to the documents directory, then to the cache directory.
            val docsFile = File(docsDir, resolved)
            if (docsFile.exists()) {
                resolved = docsFile.absolutePath
            } else {
                val cacheFile = File(context.cacheDir, resolved)
                if (cacheFile.exists()) {
                    resolved = cacheFile.absolutePath
                }
            }
        }
        // If no candidate exists, the expanded string is still returned, not null, so callers must
        // handle paths that point to missing files.
        return resolved
    }
}

package com.obnovel.mongol_video_cut

import android.graphics.Bitmap

// Stack blur: bitmap-ийн хуулбарыг radius-аар бүдгэрүүлж буцаана (alpha сувгийг мөн бүдгэрүүлнэ).
internal fun fastStackBlur(sentBitmap: Bitmap, radius: Int): Bitmap {
    // For a radius below 1 the same instance is returned, not a copy, so the caller must not
    // assume a new bitmap.
    if (radius < 1) {
        return sentBitmap
    }
    // A mutable copy is needed for setPixels. A null config falls back to ARGB_8888.
    val bitmap = sentBitmap.copy(sentBitmap.config ?: Bitmap.Config.ARGB_8888, true)
    val w = bitmap.width
    val h = bitmap.height
    val pix = IntArray(w * h)
    bitmap.getPixels(pix, 0, w, 0, 0, w, h)
    val wm = w - 1
    val hm = h - 1
    val wh = w * h
    val div = 2 * radius + 1
    val r = IntArray(wh)
    val g = IntArray(wh)
    val b = IntArray(wh)
    val a = IntArray(wh)
    // vmin is reused by both passes, so it must hold max(w, h) entries.
    val hm2 = Math.max(w, h)
    val vmin = IntArray(hm2)
    // bmCount equals radius+1, and dv=(radius+1)² is the sum of the triangle weights. For radius 2
    // the weights 1,2,3,2,1 sum to 9.
    val bmCount = (div + 2) shr 1
    val dv = bmCount * bmCount
    // The table covers weighted sums up to 255*dv, so dvArray[sum] equals sum/dv without a
    // division per pixel.
    val dvLength = dv * 256
    val dvArray = IntArray(dvLength)
    for (i in 0 until dvLength) {
        dvArray[i] = i / dv
    }
    val stack = Array(div) { IntArray(4) }
    var stackIndex: Int
    var stackStart: Int
    var sir: IntArray
    var rbs: Int
    val r1 = radius + 1
    var yi = 0
    var yw = 0
    // Хэвтээ чиглэлийн pass.
    for (y in 0 until h) {
        var rsum = 0
        var gsum = 0
        var bsum = 0
        var asum = 0
        var routsum = 0
        var goutsum = 0
        var boutsum = 0
        var aoutsum = 0
        var rinsum = 0
        var ginsum = 0
        var binsum = 0
        var ainsum = 0
        for (i in -radius..radius) {
            // Indices are clamped to the row, so pixels past an edge repeat the edge pixel.
            val p = pix[yi + Math.min(wm, Math.max(i, 0))]
            sir = stack[i + radius]
            sir[0] = (p shr 16) and 0xFF
            sir[1] = (p shr 8) and 0xFF
            sir[2] = p and 0xFF
            sir[3] = (p shr 24) and 0xFF
            // Triangle weight: the centre gets radius+1, and the weight drops by 1 per step
            // outward.
            rbs = r1 - Math.abs(i)
            rsum += sir[0] * rbs
            gsum += sir[1] * rbs
            bsum += sir[2] * rbs
            asum += sir[3] * rbs
            // The right half goes into the "in" sums. The left half and the centre go into the
            // "out" sums.
            if (i > 0) {
                rinsum += sir[0]
                ginsum += sir[1]
                binsum += sir[2]
                ainsum += sir[3]
            } else {
                routsum += sir[0]
                goutsum += sir[1]
                boutsum += sir[2]
                aoutsum += sir[3]
            }
        }
        stackIndex = radius
        var x = 0
        while (x < w) {
            r[yi] = dvArray[rsum]
            g[yi] = dvArray[gsum]
            b[yi] = dvArray[bsum]
            a[yi] = dvArray[asum]
            rsum -= routsum
            gsum -= goutsum
            bsum -= boutsum
            asum -= aoutsum
            // Points at the oldest stack slot, the one leaving the window. It is reused for the
            // pixel entering.
            stackStart = stackIndex - radius + div
            sir = stack[stackStart % div]
            routsum -= sir[0]
            goutsum -= sir[1]
            boutsum -= sir[2]
            aoutsum -= sir[3]
            if (y == 0) {
                // Entry offsets are the same for every row, so they are computed only in the first
                // row.
                vmin[x] = Math.min(x + radius + 1, wm)
            }
            val p1 = pix[yw + vmin[x]]
            sir[0] = (p1 shr 16) and 0xFF
            sir[1] = (p1 shr 8) and 0xFF
            sir[2] = p1 and 0xFF
            sir[3] = (p1 shr 24) and 0xFF
            rinsum += sir[0]
            ginsum += sir[1]
            binsum += sir[2]
            ainsum += sir[3]
            rsum += rinsum
            gsum += ginsum
            bsum += binsum
            asum += ainsum
            stackIndex = (stackIndex + 1) % div
            val nsir = stack[stackIndex % div]
            routsum += nsir[0]
            goutsum += nsir[1]
            boutsum += nsir[2]
            aoutsum += nsir[3]
            rinsum -= nsir[0]
            ginsum -= nsir[1]
            binsum -= nsir[2]
            ainsum -= nsir[3]
            yi++
            x++
        }
        yw += w
    }

    // Босоо чиглэлийн pass.
    for (x in 0 until w) {
        var rsum = 0
        var gsum = 0
        var bsum = 0
        var asum = 0
        var routsum = 0
        var goutsum = 0
        var boutsum = 0
        var aoutsum = 0
        var rinsum = 0
        var ginsum = 0
        var binsum = 0
        var ainsum = 0
        // yp starts radius rows above the top. max(0, yp) clamps those rows to row 0.
        var yp = -radius * w
        for (i in -radius..radius) {
            val idx = Math.max(0, yp) + x
            sir = stack[i + radius]
            sir[0] = r[idx]
            sir[1] = g[idx]
            sir[2] = b[idx]
            sir[3] = a[idx]
            rbs = r1 - Math.abs(i)
            rsum += r[idx] * rbs
            gsum += g[idx] * rbs
            bsum += b[idx] * rbs
            asum += a[idx] * rbs
            if (i > 0) {
                rinsum += sir[0]
                ginsum += sir[1]
                binsum += sir[2]
                ainsum += sir[3]
            } else {
                routsum += sir[0]
                goutsum += sir[1]
                boutsum += sir[2]
                aoutsum += sir[3]
            }
            // Once i reaches hm, yp stops advancing, which keeps indices inside short bitmaps.
            if (i < hm) {
                yp += w
            }
        }
        yi = x
        stackIndex = radius
        for (y in 0 until h) {
            // Alpha is blurred as well and repacked as ARGB into pix.
            pix[yi] = (dvArray[asum] shl 24) or
                    (dvArray[rsum] shl 16) or
                    (dvArray[gsum] shl 8) or
                    dvArray[bsum]
            rsum -= routsum
            gsum -= goutsum
            bsum -= boutsum
            asum -= aoutsum
            stackStart = stackIndex - radius + div
            sir = stack[stackStart % div]
            routsum -= sir[0]
            goutsum -= sir[1]
            boutsum -= sir[2]
            aoutsum -= sir[3]
            if (x == 0) {
                // vmin is rebuilt for the vertical pass as row offsets (row*w), computed only in
                // column 0.
                vmin[y] = Math.min(y + r1, hm) * w
            }
            val visIndex = x + vmin[y]
            sir[0] = r[visIndex]
            sir[1] = g[visIndex]
            sir[2] = b[visIndex]
            sir[3] = a[visIndex]
            rinsum += sir[0]
            ginsum += sir[1]
            binsum += sir[2]
            ainsum += sir[3]
            rsum += rinsum
            gsum += ginsum
            bsum += binsum
            asum += ainsum
            stackIndex++
            stackIndex %= div
            val nsir = stack[stackIndex % div]
            routsum += nsir[0]
            goutsum += nsir[1]
            boutsum += nsir[2]
            aoutsum += nsir[3]
            rinsum -= nsir[0]
            ginsum -= nsir[1]
            binsum -= nsir[2]
            ainsum -= nsir[3]
            yi += w
        }
    }
    // The result is written into the copy; sentBitmap is left unchanged.
    bitmap.setPixels(pix, 0, w, 0, 0, w, h)
    return bitmap
}

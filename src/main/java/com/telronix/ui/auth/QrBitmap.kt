/*
 * Turns packed Int pixels into an opaque Compose ImageBitmap by copying them into a byte buffer,
 * installing that into a Skia bitmap, freezing it, and converting it through a Skia Image.
 */
package com.telronix.ui.auth

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import java.nio.ByteBuffer
import java.nio.ByteOrder

import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

/**
 * One opaque ImageBitmap from an IntArray of pixels, installed into a
 * Skia bitmap as little-endian bytes.
 */
internal fun opaqueImage(pixels: IntArray, width: Int, height: Int): ImageBitmap {
    // Four bytes per pixel; little-endian order writes each Int's lowest byte first.
    val bytes = ByteBuffer.allocate(pixels.size * Int.SIZE_BYTES)
        .order(ByteOrder.LITTLE_ENDIAN)
    bytes.asIntBuffer().put(pixels)
    val bitmap = Bitmap()
    // The installed bytes fill this only when pixels holds width times height entries.
    bitmap.allocPixels(ImageInfo.makeN32(width, height, ColorAlphaType.OPAQUE))
    bitmap.installPixels(bytes.array())
    bitmap.setImmutable()
    return bitmap.asComposeImageBitmapCompat()
}

private fun Bitmap.asComposeImageBitmapCompat(): ImageBitmap =
    Image.makeFromBitmap(this).toComposeImageBitmap()

package com.telronix.ui.components

import java.util.Arrays

/**
 * What identifies backdrop art: the mini thumbnail bytes, the thumbnail file id, the cover and
 * optional wide and poster URLs. [miniThumbnail] is compared by content.
 */
data class BackdropSource(
    val miniThumbnail: ByteArray?,
    val thumbnailFileId: Int,
    val cover: Cover,
    val wideUrl: String? = null,
    val posterUrl: String? = null,
) {
    /**
     * miniThumbnail is compared by content, since a ByteArray's own equals only matches the same
     * instance.
     */
    override fun equals(other: Any?): Boolean {
        if (other is BackdropSource && other.thumbnailFileId == thumbnailFileId &&
            other.cover == cover &&
            other.wideUrl == wideUrl &&
            other.posterUrl == posterUrl
        ) {
            val otherThumbnail = other.miniThumbnail
            // A null thumbnail matches only another null.
            if (if (otherThumbnail != null) Arrays.equals(otherThumbnail, miniThumbnail) else miniThumbnail == null) {
                return true
            }
        }
        return false
    }

    /**
     * Arrays.hashCode keeps hashes equal for equal thumbnail contents, matching equals.
     */
    override fun hashCode(): Int {
        var result = (thumbnailFileId * 31 + cover.hashCode()) * 31
        result = (result + (wideUrl?.hashCode() ?: 0)) * 31
        result = (result + (posterUrl?.hashCode() ?: 0)) * 31
        return result + (miniThumbnail?.let { Arrays.hashCode(it) } ?: 0)
    }
}

package com.telronix.ui.player

import androidx.compose.ui.graphics.ImageBitmap
import com.telronix.online.MetaExtras
import com.telronix.online.MetaInfo
import com.telronix.ui.components.Cover
import com.telronix.ui.online.TitleLogo

/** Everything the player loader shows. */
internal data class LoaderContent(
    val words: LoaderWords,
    val backdrop: ImageBitmap? = null,
    val poster: ImageBitmap? = null,
    val cover: Cover? = null,
    val meta: MetaInfo? = null,
    val extras: MetaExtras? = null,
    /** The title's logo artwork. */
    val logo: TitleLogo? = null,
)

package com.telronix.ui.components

/** 更新卡片进度的三种状态。*/
sealed interface UpdateCardProgress {

    /** 无进度。*/
    data object None : UpdateCardProgress

    /** 进度未知。*/
    data object Unknown : UpdateCardProgress

    /** 已知进度，[fraction] 为完成比例。*/
    data class Part(val fraction: Float) : UpdateCardProgress
}

package com.lanrelin.plus.data

import kotlinx.coroutines.flow.MutableStateFlow

/** Settings the stream cache reads as it runs. */
object LanreLinSettings {
    /** How much of a stream the preview cache fetches ahead, in MB (50 MB = 52,428,800 bytes). */
    val mediaBufferMb = MutableStateFlow(50)
}

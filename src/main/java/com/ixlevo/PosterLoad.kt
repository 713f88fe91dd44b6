package com.ixlevo

import androidx.compose.ui.graphics.ImageBitmap

/**
 * The loading state of one poster image.
 */
internal sealed interface PosterLoad {
    /**
     * Loading and Failed hold no data, so one instance serves every poster.
     */
    object Loading : PosterLoad
    class Loaded(val image: ImageBitmap) : PosterLoad
    object Failed : PosterLoad
}

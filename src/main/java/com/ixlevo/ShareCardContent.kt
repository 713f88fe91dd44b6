package com.ixlevo

/** Render scale of the shared card image. */
const val ShareCardScale = 3   // 3× render scale

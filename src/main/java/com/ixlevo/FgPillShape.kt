package com.ixlevo

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape

/** A stadium: both ends fully rounded. */
val FgPillShape: Shape = RoundedCornerShape(percent = 50)

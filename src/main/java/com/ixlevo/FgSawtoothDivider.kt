package com.ixlevo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** A full-width zigzag rule, 6 dp tall with 8 dp teeth, in the theme's rule colour. */
@Composable
fun FgSawtoothDivider(modifier: Modifier = Modifier) {
    val rule = FgTheme.palette.rule
    Canvas(modifier.fillMaxWidth().height(6.dp)) {
        val tooth = 8.dp.toPx()
        val path = Path().apply {
            moveTo(0f, size.height)
            var x = 0f
            var up = true
            while (x < size.width) {
                x += tooth / 2
                lineTo(x, if (up) 0f else size.height)
                up = !up
            }
        }
        drawPath(path, rule, style = Stroke(1.dp.toPx()))
    }
}

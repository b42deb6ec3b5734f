/*
 * Renders a single-line text label on a rounded, colored badge and draws a slanted line across the
 * text in the text color. The Text reports its laid-out width through onTextLayout into
 * textWidthPx. The Canvas reads that width to size the line, so the line appears only after the
 * first text layout. The line length is the text width plus a clamped extra, and it is capped at
 * the badge's right edge.
 */
package com.norvaria.express.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun PriceBadge(
    text: String,
    modifier: Modifier = Modifier,
    backgroundColor: Color = Color(0xFFE74C3C),
    textColor: Color = Color.White,
    tiltStartY: Float = 0.58f,
    tiltEndY: Float = 0.40f,
    extraFactor: Float = 0.16f,
    minExtraDp: Dp = 4.dp,
    maxExtraDp: Dp = 14.dp,
    strokeDp: Dp = 1.2.dp,
    textUpDp: Dp = 1.dp,
    // Додатковий простір для лінії вправо (дп)
    lineExtraEndDp: Dp = 0.dp
) {
    // Тримаємо фактичну ширину тексту (px)
    var textWidthPx by remember(text) { mutableStateOf(0f) }
    // Captured here so the Canvas block can convert the Dp parameters to pixels.
    val density = LocalDensity.current

    // Clip comes before background so the color is cut to the rounded corners. Padding comes
    // after, so it stays inside the colored area.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(backgroundColor)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The width reported here is the laid-out width of the single line, after any ellipsis.
        Text(
            text = text,
            color = textColor,
            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold),
            modifier = Modifier.padding(bottom = textUpDp),
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            onTextLayout = { result ->
                // Фактична ширина одного рядка
                textWidthPx = result.size.width.toFloat()
            }
        )

        // Лінія під кутом з прев’ю по ТЕКСТУ: краї з відступом (1dp), clamp у межі Box
        Canvas(
            modifier = Modifier.matchParentSize()
        ) {
            // The width stays 0 until the first layout after each text change, because
            // remember(text) resets it. Drawing is skipped until then.
            if (textWidthPx <= 0f) return@Canvas

            val h = size.height

            // Переводимо допоміжні значення у px
            val minPx = with(density) { minExtraDp.toPx() }
            val maxPx = with(density) { maxExtraDp.toPx() }
            val extraEndPx = with(density) { lineExtraEndDp.toPx() }

            // Довжина прев’ю відносно фактичної ширини тексту + додаток
            val previewExtra = (textWidthPx * extraFactor).coerceIn(minPx, maxPx) + extraEndPx

            // Відступи, щоб "лапки" не прилипали до краю
            val padStartPx = with(density) { 1.dp.toPx() }
            val padEndPx = with(density) { 1.dp.toPx() }

            // Бажані координати (всередині бейджа)
            val desiredStartX = padStartPx
            val desiredEndX = textWidthPx + padStartPx + previewExtra

            // Зажимаємо правий край між паддингом відносно ширини бейджа
            val startX = desiredStartX
            // Example at density 1: text 100px gives extra 16, clamped to 14, so the desired end
            // is 100+1+14=115. With a 100px canvas the end becomes min(99, 115)=99.
            val endX = minOf(size.width - padEndPx, desiredEndX)

            // maxOf stops the end from falling left of the start on a very narrow badge. With the
            // defaults, the line rises from 58% to 40% of the height, left to right.
            drawLine(
                color = textColor,
                start = Offset(startX, h * tiltStartY),
                end = Offset(maxOf(startX, endX), h * tiltEndY),
                strokeWidth = with(density) { strokeDp.toPx() }
            )
        }
    }
}

package com.solvovel.app.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.solvovel.app.data.MusicTrack
import kotlin.math.roundToInt

// Pointer x positions are mapped onto a 0..30 scale across wPx pixels.
suspend fun PointerInputScope.trimDrag(
    wPx: Float,
    start: MutableState<Int>,
    len: MutableState<Int>,
    base: MutableState<Int>,
    acc: MutableState<Float>,
    track: MusicTrack,
) = detectDragGestures(
        onDragStart = { o ->
            val t = (o.x / wPx * 30).toInt()
            val s = start
            val l = len
            base.value = if (t in s.value..(s.value + l.value)) s.value
                else (t - l.value / 2).coerceIn(0, 30 - l.value)
            start.value = base.value
            acc.value = 0f
        },
        onDragEnd = { restartTrim(track, start, len) },
        onDrag = { ch, o ->
            ch.consume()
            acc.value = acc.value + o.x
            val n = (base.value + (acc.value / wPx * 30f).roundToInt()).coerceIn(0, 30 - len.value)
            if (n != start.value) start.value = n
        },
    )

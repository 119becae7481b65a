package com.solvovel.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Capture-free composable lambdas of AdminNative.kt, created once and shared.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$AdminNativeKt` {
    /**
     * The lambda captures nothing, so one instance is built once and shared by every call site.
     * Passing false means it is not tracked for recomposition.
     */
    internal val `lambda$-1449197454`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1449197454, false, @Composable { Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = null
    ) }) as Function2<Composer, Int, Unit>

    internal val `lambda$1996925699`: Function2<Composer, Int, Unit> = composableLambdaInstance(1996925699, false, @Composable { Icon(
        imageVector = Icons.Filled.Menu,
        contentDescription = null
    ) }) as Function2<Composer, Int, Unit>

    /**
     * The LazyItemScope argument is unused, so this row shows a dash placeholder with no item
     * data. mutedColor() is read during composition, so it follows the current theme.
     */
    internal val `lambda$-698615683`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-698615683, false, @Composable { _: LazyItemScope ->
        Text("—", modifier = Modifier.padding(16.dp), color = mutedColor())
    }) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val `lambda$1975183569`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(1975183569, false, @Composable { _: LazyItemScope ->
        Spacer(modifier = Modifier.padding(bottom = 24.dp))
    }) as Function3<LazyItemScope, Composer, Int, Unit>
}

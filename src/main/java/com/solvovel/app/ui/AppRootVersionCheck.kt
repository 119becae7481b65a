/*
 * A suspend wrapper that passes the model, context and update state unchanged to checkVersion.
 */
package com.solvovel.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun checkVersionInBackground(model: AppViewModel, appContext: Context, requiredUpdate: MutableState<String?>) { checkVersion(model, appContext, requiredUpdate) }

/*
 * Loads the post by id and, on success, pushes a Comments route; any failure goes to reportError.
 */
package com.solvovel.app.ui

import com.solvovel.app.data.post

internal suspend fun openComments(model: AppViewModel, id: Int) { runCatching { model.api.post(id) }.onSuccess { model.push(Route.Comments(it)) }.onFailure { model.reportError(it) } }

/*
 * Four ordered states; their ordinals follow declaration order, from Email to Done.
 */
package com.solvovel.app.ui

enum class ForgotPasswordStep { Email, Code, NewPassword, Done }

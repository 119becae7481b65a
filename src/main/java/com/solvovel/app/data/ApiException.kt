/*
 * Subclasses IOException, so catch blocks for IOException also catch it; it stores only a message.
 */
package com.solvovel.app.data

import java.io.IOException

class ApiException(message: String) : IOException(message)

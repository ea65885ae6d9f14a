/*
 * Returns the path that copyToCache produces for the picked image uri.
 */
package com.nortetix.sleep

import android.content.Context
import android.net.Uri

internal fun pickImagePath(context: Context, uri: Uri): String = copyToCache(context, uri)

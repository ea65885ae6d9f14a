/*
 * Private suspend wrapper that passes the context and URL straight to saveVideoToGallery.
 */
package com.nortetix.sleep

import android.content.Context

private suspend fun saveVideoWithPermission(context: Context, url: String) {
    saveVideoToGallery(context, url)
}

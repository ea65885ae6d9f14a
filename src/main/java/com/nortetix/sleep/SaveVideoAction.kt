/*
 * Suspending entry point that saves the video at a URL to the gallery.
 */
package com.nortetix.sleep

import android.content.Context

suspend fun saveVideoAction(context: Context, url: String) { saveVideoToGallery(context, url) }

/*
 * Runs AppUpdate.check, and a null context throws NullPointerException before the call.
 */
package com.nortetix.sleep

import android.content.Context

suspend fun checkAppUpdate(appContext: Context?) = AppUpdate.check(appContext!!)

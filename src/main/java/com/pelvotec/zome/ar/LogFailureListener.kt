/*
 * Writes the message of a failed task to the error log under the FallbackCamera tag, and offers
 * one shared instance for reuse.
 */
package com.pelvotec.zome.ar

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

internal class LogFailureListener : OnFailureListener {
    companion object {
        val instance = LogFailureListener()
    }

    override fun onFailure(exception: Exception) {
        Log.e("FallbackCamera", "error ${exception.message}")
    }
}

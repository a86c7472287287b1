/*
 * Discards the result of a preview surface request, and offers one shared instance so a new
 * listener is not built for each request.
 */
package com.pelvotec.zome.ar

import androidx.camera.core.SurfaceRequest
import androidx.core.util.Consumer

internal class IgnoreResultListener<T> : Consumer<SurfaceRequest.Result> {
    companion object {
        val instance = IgnoreResultListener<Any>()
    }

    override fun accept(result: SurfaceRequest.Result) {
        // no op
    }
}

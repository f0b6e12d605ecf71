/*
 * Supplies a callback that does nothing when a row's CircularProgressIndicator is recycled.
 * Because this is an object, one shared instance serves every caller.
 */
package com.maven.mavenflip.view.fragment.neoflip

import com.google.android.material.progressindicator.CircularProgressIndicator

internal object HomeRecycledNoOp : (CircularProgressIndicator) -> Unit {

    override fun invoke(v: CircularProgressIndicator) {
        // Intentionally does nothing.
    }
}

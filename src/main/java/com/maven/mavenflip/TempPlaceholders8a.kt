// TEMPORARY placeholders (part 8a): the fragments the main screen shows, written by other parts.
// Only the members NeoFlipMainActivity and NeoFlipMenu call. The integrator deletes this file
// when the real fragments come into the build.
package com.maven.mavenflip.view.fragment.neoflip

import androidx.fragment.app.Fragment

class NeoFlipHomeFragment : Fragment() {
    fun setDarkMode() {}
}

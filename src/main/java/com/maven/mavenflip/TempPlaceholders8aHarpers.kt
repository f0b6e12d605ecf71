// TEMPORARY placeholder (part 8a): the editions tab, written by another part (a Kotlin file holds
// one package, hence this second file). The integrator deletes it with TempPlaceholders8a.kt.
package com.maven.mavenflip.view.fragment.neoflipHarpers

import androidx.fragment.app.Fragment

class NeoFlipHarpersListFavoriteDownloadFragment : Fragment() {
    fun setDarkMode() {}
    fun statusButtons() {}
}

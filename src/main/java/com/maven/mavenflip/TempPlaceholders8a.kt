// TEMPORARY placeholders (part 8a): the fragments the main screen shows, written by other parts.
// Only the members NeoFlipMainActivity and NeoFlipMenu call. The integrator deletes this file
// when the real fragments come into the build.
package com.maven.mavenflip.view.fragment.neoflip

import androidx.fragment.app.Fragment

class NeoFlipHomeFragment : Fragment() {
    fun setDarkMode() {}
}

class NeoFlipLibraryFragment : Fragment() {
    enum class NeoFlipLibraryTypePointStart { None, Editions, SpecialEditions }
    enum class NeoFlipLibraryTypeView { DashBoard, Events, Search, SearchAdvanced }

    var typePosition = NeoFlipLibraryTypePointStart.None

    fun setDarkMode() {}

    fun loadManager(forceTypeView: NeoFlipLibraryTypeView) {}
}

class NeoFlipLibraryAdvancedSearchFragment : Fragment() {
    fun setDarkMode() {}
}

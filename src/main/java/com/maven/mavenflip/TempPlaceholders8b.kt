// TEMPORARY placeholders (part 8b): only the members the home's files call of the screens another
// part writes (NeoFlipLibraryFragment, the media fragments). The integrator deletes this file
// (and TempPlaceholders8bMain.kt, TempPlaceholders8bAdapters.kt) when the real classes come in.
package com.maven.mavenflip.view.fragment.neoflip

import androidx.fragment.app.Fragment
import com.maven.mavenflip.model.neoFlip.NeoFlipMedia

class NeoFlipLibraryFragment : Fragment() {
    enum class NeoFlipLibraryTypePointStart { None, Editions, SpecialEditions }

    var typePosition = NeoFlipLibraryTypePointStart.None
}

class NeoFlipListMediaFragment : Fragment() {
    enum class NeoFlipMediaType { Youtube, Spotify }

    var mediaType: NeoFlipMediaType = NeoFlipMediaType.Spotify
    var cd: String = ""
}

class NeoFlipYoutubeFragment : Fragment() {
    var model: NeoFlipMedia? = null
    var listMore: List<NeoFlipMedia> = listOf()
    var fragmentBack: Fragment? = null
}

class NeoFlipSpotifyFragment : Fragment() {
    var mediaModel: NeoFlipMedia? = null
    var fragmentBack: Fragment? = null
}

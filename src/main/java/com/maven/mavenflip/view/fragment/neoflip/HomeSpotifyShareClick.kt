/*
 * Shares a media item's link as plain text through the system chooser, placing the otherMsg string
 * resource before the url.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.content.Intent

import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoFlip.NeoFlipMedia

internal class HomeSpotifyShareClick(private val homeFragment: NeoFlipHomeFragment) :
    (NeoFlipMedia) -> Unit {
    override fun invoke(it: NeoFlipMedia) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(
            Intent.EXTRA_TEXT,
            "${homeFragment.resources.getString(R.string.otherMsg)} ${it.url}"
        )
        // createChooser makes Android ask for a target app on each share instead of using a
        // default handler.
        homeFragment.startActivity(Intent.createChooser(shareIntent, "Share using generico"))
    }
}

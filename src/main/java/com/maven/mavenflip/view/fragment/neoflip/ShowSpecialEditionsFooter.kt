/*
 * Fills the home fragment's special-editions block with the collected editions and shows a
 * see-more link only when seeMore is set. That link opens the library at its special-editions
 * start point.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.view.View
import com.maven.mavenflip.model.neoflipND.LibraryEventEditionItem
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import kotlin.jvm.internal.Ref

internal suspend fun showSpecialEditionsFooter(
    fragment: NeoFlipHomeFragment,
    seeMore: Ref.BooleanRef,
    listDataEvent: Ref.ObjectRef<ArrayList<LibraryEventEditionItem>>,
    cd: String,
) {
    // A null recycler skips the block, but the see-more link below is still set up.
    fragment.recyclerSpecialEditions?.let {
        fragment.createBlock(
            it,
            ArrayList(LibraryEventEditionItem.convertToIssue(listDataEvent.element)),
            cd
        )
    }
    fragment.txtSeeMoreSpecialEditions?.visibility =
        if (seeMore.element) View.VISIBLE else View.GONE
    // The cast needs the host activity to be NeoFlipMainActivity, or a click throws
    // ClassCastException.
    fragment.txtSeeMoreSpecialEditions?.setOnClickListener {
        (fragment.requireActivity() as NeoFlipMainActivity).setBottomLibrary(
            NeoFlipLibraryFragment.NeoFlipLibraryTypePointStart.SpecialEditions
        )
    }
}

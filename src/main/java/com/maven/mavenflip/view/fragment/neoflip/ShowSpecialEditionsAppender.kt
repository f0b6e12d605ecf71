/*
 * Adds fetched special-edition items to a shared list and caps the list at six, setting seeMore
 * when the cap drops items. It then releases a Mutex that the caller must already hold.
 */
package com.maven.mavenflip.view.fragment.neoflip

import com.maven.mavenflip.model.neoflipND.LibraryEventEditionItem

import java.util.ArrayList

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.sync.Mutex

internal class ShowSpecialEditionsAppender(
    private val listDataEvent: Ref.ObjectRef<ArrayList<LibraryEventEditionItem>>,
    private val seeMore: Ref.BooleanRef,
    private val mutex: Mutex
) : (List<LibraryEventEditionItem>) -> Unit {

    override fun invoke(editions: List<LibraryEventEditionItem>) {
        listDataEvent.element.addAll(editions)
        // With four items kept and three new ones arriving, the list reaches seven, is cut back to
        // the first six, and seeMore becomes true.
        if (listDataEvent.element.size > 6) {
            // A new ArrayList copy is made because subList is only a view of the old list.
            listDataEvent.element = ArrayList(listDataEvent.element.subList(0, 6))
            seeMore.element = true
        }
        // The mutex must be locked when this runs, or unlock throws IllegalStateException.
        mutex.unlock()
    }
}

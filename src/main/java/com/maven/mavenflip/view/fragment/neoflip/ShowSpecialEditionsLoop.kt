/*
 * Walks the events one at a time, asking for each event's editions on the main thread and
 * suspending on the mutex until the observer unlocks it, then shows the footer or hides the
 * section. The caller must lock the mutex before calling.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.view.View
import com.maven.mavenflip.model.neoflipND.LibraryEventEditionItem
import com.maven.mavenflip.model.neoflipND.LibraryEventItem
import com.maven.mavenflip.viewmodel.LibraryViewModel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

internal suspend fun showSpecialEditionsLoop(
    index: Ref.IntRef,
    listEvent: List<LibraryEventItem>,
    seeMore: Ref.BooleanRef,
    mutex: Mutex,
    listDataEvent: Ref.ObjectRef<ArrayList<LibraryEventEditionItem>>,
    fragment: NeoFlipHomeFragment,
    viewModelLibrary: LibraryViewModel,
    cd: String,
) {
    // The pre-increment needs index.element to start at -1. With 3 events it tries 0, 1 and 2,
    // stopping early once an event has more than 2 editions.
    while (++index.element < listEvent.size && !seeMore.element) {
        withContext(Dispatchers.Main) {
            showSpecialEdition(
                index,
                viewModelLibrary,
                cd,
                listEvent,
                fragment,
                listDataEvent,
                seeMore,
                mutex,
            )
        }
        // Suspends until the observer has unlocked the mutex
        mutex.lock()
    }

    // Each observer callback replaces the list, so only the last loaded event's editions remain
    // here.
    if (listDataEvent.element.isNotEmpty()) {
        withContext(Dispatchers.Main) {
            showSpecialEditionsFooter(
                fragment,
                seeMore,
                listDataEvent,
                cd,
            )
        }
    } else {
        withContext(Dispatchers.Main) {
            fragment.layoutSpecialEditions?.visibility = View.GONE
        }
    }
}

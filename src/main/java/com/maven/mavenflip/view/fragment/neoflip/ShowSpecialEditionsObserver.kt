package com.maven.mavenflip.view.fragment.neoflip

import com.maven.mavenflip.model.neoflipND.LibraryEventEditionItem
import com.maven.mavenflip.model.neoflipND.LibraryEventItem
import com.maven.mavenflip.viewmodel.LibraryViewModel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex

/**
 * Loads the editions of the event at index.element and hands the mutex back to the waiting loop
 * once they are known, so the loop can try the next event unless this one set seeMore.
 */
internal suspend fun showSpecialEdition(
    index: Ref.IntRef,
    viewModelLibrary: LibraryViewModel,
    cd: String,
    listEvent: List<LibraryEventItem>,
    fragment: NeoFlipHomeFragment,
    listDataEvent: Ref.ObjectRef<ArrayList<LibraryEventEditionItem>>,
    seeMore: Ref.BooleanRef,
    mutex: Mutex,
) {
    viewModelLibrary.getLibraryEventEdition(cd, listEvent[index.element].id)
        .observe(fragment.viewLifecycleOwner) { editions ->
            if (editions != null) {
                listDataEvent.element = ArrayList(editions)
                // More than two editions turns on "see more"; for example three editions set it
                // true and stop the loop.
                seeMore.element = listDataEvent.element.size > 2
            }
            // Unlocked whatever the count, so the loop's lock call returns and it goes on or stops.
            mutex.unlock()
        }
}

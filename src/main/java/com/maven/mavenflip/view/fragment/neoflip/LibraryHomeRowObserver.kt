/*
 * Cuts an edition list down to the first six items for one library home row and posts the result
 * into the LiveData that LibraryHomeRowLoader returned, along with a flag saying whether more
 * items were available.
 */
package com.maven.mavenflip.view.fragment.neoflip

import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.model.neoflipND.LibraryEventEditionItem
import com.maven.mavenflip.model.util.NeoFlipLibraryHomeAdapterChildItem

internal class LibraryHomeRowObserver(
    private val liveResult: MutableLiveData<NeoFlipLibraryHomeAdapterChildItem>
): (List<LibraryEventEditionItem>?) -> Unit {
    override fun invoke(libs: List<LibraryEventEditionItem>?) {
        // A failed request (null) leaves the row empty.
        if (libs == null) return
        // Seven items give hasMore true and a row of six; exactly six give hasMore false, and
        // subList(0,6) then keeps the whole list.
        val hasMore = libs.size > 6

        var newLibs = libs
        if (libs.size >= 6)
            newLibs = libs.subList(0,6)

        val item = NeoFlipLibraryHomeAdapterChildItem(newLibs, hasMore)
        liveResult.postValue(item)
    }
}

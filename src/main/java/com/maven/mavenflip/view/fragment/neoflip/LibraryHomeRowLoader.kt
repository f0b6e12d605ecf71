/*
 * Turns a category id into the LiveData for one library home row. Each call creates a new
 * MutableLiveData and watches the view model's edition list for the fragment's cd and that
 * category, bound to the fragment's view lifecycle. LibraryHomeRowObserver fills it later, so the
 * LiveData is returned empty.
 */
package com.maven.mavenflip.view.fragment.neoflip

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.maven.mavenflip.model.util.NeoFlipLibraryHomeAdapterChildItem
import com.maven.mavenflip.viewmodel.LibraryViewModel

internal class LibraryHomeRowLoader(
    private val viewModel: LibraryViewModel,
    private val fragment: NeoFlipLibraryFragment
): (Int) -> LiveData<NeoFlipLibraryHomeAdapterChildItem> {
    override fun invoke(idCat: Int): LiveData<NeoFlipLibraryHomeAdapterChildItem> {
        val liveData: MutableLiveData<NeoFlipLibraryHomeAdapterChildItem> = MutableLiveData()
        viewModel.getLibraryEventEdition(fragment.cd, idCat)
            .observe(fragment.viewLifecycleOwner, LibraryHomeRowObserver(liveData))
        return liveData
    }
}

/*
 * Builds the order and section spinners, filling the sections from LibraryViewModel when they
 * arrive. On search it reads the four trimmed term fields, the two spinner positions and the two
 * dates through DateUtil.getDate, and packs them into a LibraryAdvancedBag. It then makes a new
 * NeoFlipLibraryFragment with the bag as "advancedBag", stores it as the activity's
 * fragmentLibrary and shows it. The books field is shared by the observer and the click handler so
 * that a spinner position can be mapped back to a section name.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflipND.LibraryAdvancedBag
import com.maven.mavenflip.model.neoflipND.LibraryBookItem
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.util.DateUtil
import com.maven.mavenflip.util.NeoFlipArrayAdapter
import com.maven.mavenflip.view.activity.neoflip.NeoFlipMainActivity
import com.maven.mavenflip.viewmodel.LibraryViewModel

/**
 * The library's advanced search: the four term fields, the order, one section of the publication
 * and a period (dd/MM/yyyy). Searching hands the LibraryAdvancedBag to a new library, as its
 * "advancedBag" argument, which becomes the main screen's library.
 */
class NeoFlipLibraryAdvancedSearchFragment : Fragment() {

    /**
     * Sections from the server, in the spinner's order after its leading "all" entry. The list
     * stays empty until the answer comes, and also when the answer is null.
     */
    private var books: List<LibraryBookItem> = listOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_neo_flip_library_advanced_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Index 0 is "oldest" (asc), 1 "most recent" (desc), as in the library's own spinner.
        val spinnerOrder = view.findViewById<Spinner>(R.id.spinnerOrder)
        spinnerOrder.adapter = adapter(listOf(
            getString(R.string.neoflip_oldest), getString(R.string.neoflip_most_recent)))
        // The order spinner opens at "most recent", which gives "desc".
        spinnerOrder.setSelection(1)

        // The first entry searches every section; the others come from the server.
        val spinnerBook = view.findViewById<Spinner>(R.id.spinnerBook)
        // Until the server answers, only "all" is offered, so a search then covers every section.
        spinnerBook.adapter = adapter(listOf(getString(R.string.library_all_books)))
        ViewModelProvider.AndroidViewModelFactory.getInstance(requireActivity().application)
            .create(LibraryViewModel::class.java)
            .getBooks(getString(R.string.cd)).observe(viewLifecycleOwner) { list ->
                books = list.orEmpty()
                // The new adapter lists "all" and then the names, so position p above 0 is books[p
                // - 1].
                spinnerBook.adapter = adapter(listOf(getString(R.string.library_all_books)) + books.map { it.name })
            }

        view.findViewById<View>(R.id.btnSearch).setOnClickListener {
            // The terms go into the bag in this order: keyword, exact keyword, exact keywords,
            // removed keyword. Each is trimmed and may be empty.
            val terms = listOf(R.id.txtKeyword, R.id.txtExactKeyword, R.id.txtExactKeywords, R.id.txtRemoveKeyword)
                .map { text(it) }
            // For example, position 0 gives null (every section) and position 2 gives
            // books[1].name.
            val book = spinnerBook.selectedItemPosition
            val bag = LibraryAdvancedBag(terms,
                if (spinnerOrder.selectedItemPosition == 0) "asc" else "desc",
                if (book > 0) books[book - 1].name else null,
                DateUtil.getDate(text(R.id.txtDate1)), DateUtil.getDate(text(R.id.txtDate2)))

            val activity = requireActivity() as NeoFlipMainActivity
            // The main activity keeps this new library as its library fragment, in place of the
            // one it had.
            activity.fragmentLibrary = NeoFlipLibraryFragment().apply {
                arguments = Bundle().apply { putSerializable("advancedBag", bag) }
            }
            activity.showFragment(activity.fragmentLibrary)
        }

        setDarkMode()
    }

    /**
     * This reads through requireView, so it works only while the fragment's view exists.
     */
    private fun text(id: Int) = requireView().findViewById<EditText>(id).text.toString().trim()

    /**
     * Both spinners use NeoFlipArrayAdapter with the platform's spinner item and drop-down
     * layouts.
     */
    private fun adapter(items: List<String>) = NeoFlipArrayAdapter(
        requireContext(), android.R.layout.simple_spinner_item, items
    ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

    /**
     * This does nothing when the fragment has no view.
     */
    fun setDarkMode() {
        view?.let {
            DarkModeUtil.setDarkMode(requireContext(), it as ViewGroup, listOf())
        }
    }
}

/*
 * Lists the Subjects of one edition in a RecyclerView and opens a NeoFlipSubjectFragment for the
 * tapped item. Every onResume calls loadData, which either takes the SubjectViewModel's cache and
 * positionCache (when "fromDetail" is set) or observes getArticles for the argument date and
 * edition. completeLoad then builds the adapter; its click handler hands the detail fragment to
 * the activity and records the clicked position in positionCache. onPause empties the adapter's
 * list, and the next onResume loads it again. jumpTo picks a page for scrollToPosition, while
 * changeSize and setDarkMode restyle the list and its controls.
 */
package com.maven.mavenflip.view.fragment.neoflip

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.maven.mavenflip.R
import com.maven.mavenflip.model.neoflipND.Subject
import com.maven.mavenflip.util.DarkModeUtil
import com.maven.mavenflip.view.activity.neoflip.NeoFlipSubjectActivity
import com.maven.mavenflip.view.adapter.neoflip.NeoFlipSubjectAdapter
import com.maven.mavenflip.viewmodel.SubjectViewModel
import java.util.Date

class NeoFlipSubjectListFragment : Fragment() {

    private var btnGoFlipMode: Button? = null
    private var layoutNoResults: ViewGroup? = null
    private var recyclerSubject: RecyclerView? = null
    private var progressBar: ViewGroup? = null
    private var progressInner: ProgressBar? = null
    private var txtMessage: TextView? = null

    private var adapter: NeoFlipSubjectAdapter? = null

    /**
     * -1 means no page to jump to. completeLoad reads the "jumpTo" argument only while this is
     * still -1, so a value set from outside takes precedence.
     */
    var jumpTo: Int = -1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val rootView: View =
            inflater.inflate(R.layout.fragment_neo_flip_subject_list, container, false)

        btnGoFlipMode = rootView.findViewById(R.id.btnGoFlipMode)
        layoutNoResults = rootView.findViewById(R.id.layoutNoResults)
        recyclerSubject = rootView.findViewById(R.id.recyclerSubject)
        progressBar = rootView.findViewById(R.id.progressBar)
        progressInner = rootView.findViewById(R.id.progressInner)
        txtMessage = rootView.findViewById(R.id.txtMessage)

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()

        btnGoFlipMode = null
        layoutNoResults = null
        recyclerSubject = null
        progressBar = null
        progressInner = null
        txtMessage = null
    }

    override fun onPause() {
        super.onPause()

        // Clears the rows while paused; onResume always reloads through loadData, which builds a
        // new adapter.
        if (adapter != null) {
            adapter!!.lstSubject = ArrayList()
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun onResume() {
        super.onResume()
        loadData()
        Log.d("Debug", "On Resume")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The progress overlay stays visible until completeLoad or scrollToPosition hides it.
        progressBar?.visibility = View.VISIBLE

        btnGoFlipMode?.setOnClickListener {
            (requireActivity() as NeoFlipSubjectActivity).goEdition()
        }

        setDarkMode()
    }

    fun setDarkMode() {
        val darkMode: Boolean = DarkModeUtil.isDarkMode(requireContext())

        // In dark mode the button gets a dark gray fill and border. Otherwise it gets a white fill
        // with a lighter gray border, drawn as a rounded 1px-stroke shape.
        val bgColor =
            if (darkMode) Color.parseColor("#2e2e2e") else ContextCompat.getColor(requireContext(), android.R.color.white)
        val borderColor =
            if (DarkModeUtil.isDarkMode(requireContext())) Color.parseColor("#3d3d3d") else Color.parseColor("#adadad")

        val drawableIn = GradientDrawable()
        drawableIn.apply {
            setColor(bgColor)
            cornerRadius = 32f
            setStroke(1, borderColor)
        }

        btnGoFlipMode?.background = drawableIn

        val color: Int = ContextCompat.getColor(
            requireContext(), if (DarkModeUtil.isDarkMode(requireContext())) R.color.neoFlipTintColorDark
            else R.color.neoFlipTintColor)

        btnGoFlipMode?.setTextColor(color)

        DarkModeUtil.setDarkMode(requireContext(), requireView() as ViewGroup, listOf(
            R.id.btnGoFlipMode))

        txtMessage?.setTextColor(color)

        progressBar?.setBackgroundColor(if (darkMode) { Color.BLACK } else { Color.WHITE })

        progressInner?.progressDrawable?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    fun loadData() {
        // The date is stored as epoch milliseconds, and a missing key gives 0. A missing idEdition
        // becomes an empty string.
        val date = Date(requireArguments().getLong("date"))
        val idEdition: String = requireArguments().getString("idEdition") ?: ""

        val application = requireActivity().application
        // create builds the instance straight from the factory rather than fetching it through a
        // ViewModelStore.
        val viewModel: SubjectViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
            .create(SubjectViewModel::class.java)

        val fromDetail: Boolean = requireArguments().getBoolean("fromDetail")

        // Hidden before either branch runs; completeLoad shows it again when the list is null or
        // empty.
        layoutNoResults?.visibility = View.GONE

        if (fromDetail) {
            // This branch runs synchronously, so the adapter is already attached when the cached
            // position is scrolled to.
            completeLoad(viewModel.cache)

            val position: Int = viewModel.positionCache

            recyclerSubject?.scrollToPosition(position)
        } else {
            viewModel.getArticles(date, idEdition)
                .observe(viewLifecycleOwner) { listSubject ->
                    listSubject?.let {
                        // Only a non-null result is cached, but completeLoad also receives null so
                        // that it can show the no-results layout.
                        viewModel.cache = it
                    }
                    completeLoad(listSubject)
                }
        }
    }

    fun scrollToPosition() {
        progressBar?.visibility = View.VISIBLE

        adapter?.let {
            // The first subject whose numeric page equals jumpTo is the target, and hides the
            // no-results layout; no match shows it instead of scrolling.
            val index: Int = it.lstSubject.indexOfFirst { item: Subject -> item.page.toInt() == jumpTo }

            // With pages "1", "3", "7" and jumpTo 3, index is 1. An offset of 0 puts that row at
            // the top of the list.
            if (index > -1) {
                layoutNoResults?.visibility = View.GONE
                (recyclerSubject?.layoutManager as LinearLayoutManager?)?.scrollToPositionWithOffset(index, 0)
            } else {
                layoutNoResults?.visibility = View.VISIBLE
            }
        }

        progressBar?.visibility = View.GONE
    }

    fun changeSize(plus: Int) {
        // The adapter keeps the offset, and the full rebind applies it to every visible row.
        adapter?.sizePlus = plus
        adapter?.notifyDataSetChanged()
    }

    private fun completeLoad(listSubject: List<Subject>?) {
        if (!listSubject.isNullOrEmpty()) {
            recyclerSubject?.let {
                val activity = requireActivity() as NeoFlipSubjectActivity

                if (jumpTo == -1) {
                    // Falls back to -1 when the argument is absent, which means no jump.
                    jumpTo = requireArguments().getInt("jumpTo", -1)
                }

                // The click lambda receives the row index. It wraps that Subject and the
                // activity's current sizePlus into a new detail fragment.
                adapter = NeoFlipSubjectAdapter(listSubject, activity.sizePlus) {
                    val fragment = NeoFlipSubjectFragment().apply {
                        val bundle = Bundle()
                        bundle.putParcelable("model", listSubject[it])
                        bundle.putInt("sizePlus", activity.sizePlus)
                        arguments = bundle
                    }

                    activity.setContainer(fragment)

                    val application = requireActivity().application
                    val viewModel: SubjectViewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
                        .create(SubjectViewModel::class.java)

                    // Remembers the tapped row so that a later load with "fromDetail" can scroll
                    // back to it.
                    viewModel.positionCache = it
                }

                recyclerSubject?.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
                recyclerSubject?.adapter = adapter

                // scrollToPosition needs the adapter that was just assigned, so it must run after
                // these lines.
                if (jumpTo > -1) {
                    scrollToPosition()
                }
            }
        } else {
            layoutNoResults?.visibility = View.VISIBLE
        }

        // Runs for both outcomes, so the overlay never stays on after a load.
        progressBar?.visibility = View.GONE
    }
}

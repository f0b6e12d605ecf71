/*
 * Lists the editions downloaded to the device in a grid and shows the total size of the app's
 * external Downloads folder. The two view fields are set in onCreateView and cleared in
 * onDestroyView. createRecycler, run from onViewCreated or reload, reads the downloads and
 * favorites from the app's read-only datasource and builds a fresh adapter. Tapping an edition
 * opens NeoFlipHarpersEditionActivity. The adapter's delete callback asks for confirmation,
 * deletes the issue through the application, then rereads the list and recomputes the size label.
 */
package com.maven.mavenflip.view.fragment.neoflipND

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.util.DeviceUtil
import com.maven.mavenflip.view.activity.neoflipHarpers.NeoFlipHarpersEditionActivity
import com.maven.mavenflip.view.adapter.neoflipND.NeoFlipNDHomeAdapter

import java.io.File

class NeoFlipNDListEditionDownloadFragment : Fragment() {

    private var recyclerEditions: RecyclerView? = null
    private var txtTotalMB: TextView? = null

    /**
     * Views are released with the view, so a fragment kept on the back stack holds no old views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        recyclerEditions = null
        txtTotalMB = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Asks the system to pick the orientation, so any fixed orientation an earlier screen
        // requested no longer applies here.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        val view = inflater.inflate(R.layout.fragment_neo_flip_nd_list_edition_download, container, false)
        this.recyclerEditions = view.findViewById(R.id.recyclerEditions)
        this.txtTotalMB = view.findViewById(R.id.txtTotalMB)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        createRecycler()
    }

    /**
     * Rereads both lists and replaces the adapter; when the view is gone, recyclerEditions is null
     * and only the datasource reads happen.
     */
    fun reload() {
        createRecycler()
    }

    /**
     * Columns per row: 7 on a tablet in landscape, 5 on a tablet in portrait, 3 on any other
     * device. The value is only applied when createRecycler runs again.
     */
    private fun getSpanCount(): Int {
        return if (DeviceUtil.isTablet(requireContext())) {
            val orientation = resources.configuration.orientation
            val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
            if (isLandscape) {
                7
            } else {
                5
            }

        } else {
            3
        }
    }

    private fun createRecycler() {
        val app = requireActivity().application as MavenFlipApp
        val datasourceReadonly = app.datasourceReadonly
        val lstIssueOffline = datasourceReadonly.allIssueDownloads
        val lstIssueFavorites = datasourceReadonly.getFavorites(true)

        // A local copy lets the null check smart-cast it, and the delete lambda keeps using this
        // same RecyclerView.
        val recyclerEditions = this.recyclerEditions
        if (recyclerEditions != null) {
            recyclerEditions.adapter = NeoFlipNDHomeAdapter(
                lstIssueOffline, lstIssueFavorites,
                { issue ->
                    openEdition(issue.ed)
                },
                HomeAdapterAction(datasourceReadonly, this),
                { view, issue ->
                    val builder = AlertDialog.Builder(requireContext())
                    builder.setMessage(getString(R.string.neoflip_wish_delete))
                        .setPositiveButton(getString(R.string.neoflip_delete)) { dialog, id ->
                            val application = requireActivity().application as MavenFlipApp
                            application.deleteIssue(issue.dbId)
                            // Rather than removing one row, the whole download list is read again
                            // and every row is redrawn; the favorites list given to the adapter is
                            // not refreshed here.
                            val adapter = recyclerEditions.adapter as NeoFlipNDHomeAdapter
                            adapter.setLstIssue(datasourceReadonly.allIssueDownloads)
                            adapter.notifyDataSetChanged()

                            // Recomputed after the deletion so the label matches what is left in
                            // the Downloads folder.
                            txtTotalMB?.text = calculateTotalMB()
                        }
                        .setNegativeButton(R.string.cancel) { dialog, id ->

                        }
                    builder.create()
                    builder.show()
                })

            recyclerEditions.layoutManager = GridLayoutManager(requireContext(), getSpanCount())

            txtTotalMB?.text = calculateTotalMB()
        }
    }

    /**
     * A null folder, for example when external storage is unavailable, counts as 0 and shows "0
     * B". Below 1024 the raw byte count is shown. Otherwise z is the highest set bit divided by 10
     * and selects the unit letter. For example, 5,000,000 bytes has its top bit at 22, so z = 2
     * ("M"), and 5,000,000 / 1,048,576 gives "4.8 MB". String.format uses the default locale, so
     * the decimal separator can be a comma.
     */
    private fun calculateTotalMB(): String {
        val dir: File? = requireContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        val size = if (dir != null) dirSize(dir) else 0L

        if (size < 1024) return "$size B"
        val z = (63 - java.lang.Long.numberOfLeadingZeros(size)) / 10
        return String.format("%.1f %sB", size.toDouble() / (1L shl z * 10), " KMGTPE"[z])
    }

    /**
     * The edition id is the only extra passed, under the key "ed".
     */
    private fun openEdition(ed: String) {
        val intent = Intent(requireActivity(), NeoFlipHarpersEditionActivity::class.java)
        val extras = Bundle()
        extras.putString("ed", ed)
        intent.putExtras(extras)
        activity?.startActivity(intent)
    }

    /**
     * Adds up the length of every file under dir, recursing into subdirectories, and logs each
     * directory it visits. A folder that does not exist counts as 0.
     */
    private fun dirSize(dir: File): Long {

        Log.d("Debug", "Dir->" + dir.absolutePath)

        if (dir.exists()) {
            var result: Long = 0

            val fileList = dir.listFiles()
            for (i in fileList!!.indices) {
                // Recursive call if it's a directory
                result += if (fileList[i].isDirectory) {
                    dirSize(fileList[i])
                } else {
                    // Sum the file size in bytes
                    fileList[i].length()
                }
            }
            return result // return the file size
        }
        return 0
    }

}

/*
 * Keeps a dark-mode flag in shared preferences named after the app package, and recolors screens
 * from it. checkDeviceFirstTime uses a separate preferences file to offer, once, to turn the flag
 * on when the system is in night mode. The large setDarkMode overload reads the flag, picks
 * background, tint and toolbar colors, then recolors icons, drawer menu, header and footer, walks
 * the root layout through setColorViews, styles the bottom bar and tints images. The other
 * overloads forward to it, to setColorViews, or to simpler tint helpers. The flag must be written
 * with setDarkMode(context, Boolean) before a recolor call for the new state to show;
 * R.bool.neoFlip chooses between two resource sets.
 */
package com.maven.mavenflip.util

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Spanned
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.get
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.maven.mavenflip.R

class DarkModeUtil {
    companion object {
        /**
         * This file holds only the first-time marker; the dark-mode flag itself lives in the
         * preferences file named by context.packageName.
         */
        private const val namePref = "DarkModeCheckPref"
        private const val nameDarkMode = "DARK_MODE"
        private const val keyCheckFirstTime = "IsFirstTime"

        /**
         * Masks uiMode down to its night bits, so only UI_MODE_NIGHT_YES counts; NIGHT_NO and
         * NIGHT_UNDEFINED give false.
         */
        private fun deviceIsDarkMode(context: Context): Boolean {
            return context.resources.configuration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        }

        /**
         * The marker is written as soon as the check runs, whether or not the dialog appears and
         * before the user answers it (show does not block), so the dialog is offered at most once
         * per install; callbackSuccess runs only on Activate.
         */
        fun checkDeviceFirstTime(context: Context, callbackSuccess : () ->Unit) {
            val sharePref = context.getSharedPreferences(namePref, Context.MODE_PRIVATE)
            if (!sharePref.contains(keyCheckFirstTime)) {
                if (deviceIsDarkMode(context)) {
                    val dialog = Dialog(context)
                    // Not cancelable, so back or outside taps do nothing; only the close image,
                    // Keep or Activate dismiss it, and only Activate changes the flag.
                    dialog.setCancelable(false)
                    dialog.setContentView(R.layout.view_neoflip_device_check_first_time)
                    val btnKeep = dialog.findViewById<Button>(R.id.btnKeep)
                    val btnActivate = dialog.findViewById<Button>(R.id.btnActivate)

                    dialog.findViewById<ImageView>(R.id.imgClose).setOnClickListener {
                        dialog.dismiss()
                    }

                    btnKeep.setOnClickListener {
                        dialog.dismiss()
                    }

                    btnActivate.setOnClickListener {
                        // The flag is written before the callback so a callback that recolors
                        // through isDarkMode already sees true.
                        setDarkMode(context, true)
                        callbackSuccess()
                        dialog.dismiss()
                    }
                    dialog.show()
                }
                sharePref.edit().putBoolean(keyCheckFirstTime,true).apply()
            }
        }

        /**
         * Defaults to false when nothing has been stored yet.
         */
        fun isDarkMode(context: Context): Boolean {
            val sharePref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            return sharePref.getBoolean(nameDarkMode, false)
        }

        fun setDarkMode(context: Context, isDarkMode: Boolean) {
            val sharePref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            sharePref.edit().putBoolean(nameDarkMode, isDarkMode).apply()
        }

        /**
         * Every nullable part is skipped when absent; only rootLayout is required. Resolves all
         * three colors once from the flag, so the whole screen uses one consistent palette per
         * call.
         */
        fun setDarkMode(
            context: Context,
            listImages: List<ImageView?>,
            imgTitle: ImageView? = null, imgDarkMode: ImageView? = null, toolbar: View? = null, rootLayout: ViewGroup,
            navigationView: NavigationView? = null, bottomBar: BottomNavigationView? = null, ignoreViews: List<Int> = emptyList()
        ) {
            // Starts as the caller's list; replaced only when a navigation drawer with a footer
            // action view is passed.
            var images = listImages
            val darkMode = isDarkMode(context)

            val backColor =
                ContextCompat.getColor(context, if (darkMode) R.color.neoFlipBackColorDark else R.color.neoFlipBackColor)
            val tintColor =
                ContextCompat.getColor(context, if (darkMode) R.color.neoFlipTintColorDark else R.color.neoFlipTintColor)
            val toolBarColor = ContextCompat.getColor(
                context,
                if (darkMode) R.color.neoFlipBackColorDarkToolbar else R.color.neoFlipBackColorToolbar
            )

            if (imgTitle != null) {
                // R.bool.neoFlip picks the neoFlip title image set; otherwise the harpers set is
                // used, each with a white variant for dark mode.
                if (context.resources.getBoolean(R.bool.neoFlip))
                    imgTitle.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            if (darkMode) R.drawable.ic_neoflip_toolbar_image_white else R.drawable.ic_neoflip_toolbar_image
                        )
                    )
                else
                    imgTitle.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            if (darkMode) R.drawable.ic_neoflip_harpers_toolbar_image_white else R.drawable.ic_neoflip_harpers_toolbar_image
                        )
                    )
            }

            if (imgDarkMode != null) {
                imgDarkMode.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        if (darkMode) R.drawable.ic_neoflip_harpers_bright else R.drawable.ic_neoflip_harpers_moon
                    )
                )
            }

            if (navigationView != null) {
                val menuCount = navigationView.menu.size()
                // Items that carry an action view, such as the footer, are left alone; the rest
                // get their title rewrapped in a font tag.
                for (i in 0..<menuCount) {
                    val menuItem = navigationView.menu[i]
                    if (menuItem.actionView == null) {
                        // Drops the alpha byte to build an HTML hex color, e.g. tintColor
                        // 0xFF1A2B3C masked with 0xFFFFFF gives 0x1A2B3C, formatted as #1A2B3C.
                        val tintColorStr = String.format("#%06X", 0xFFFFFF and tintColor)
                        val spanned: Spanned =
                            HtmlCompat.fromHtml(
                                "<font color='$tintColorStr'>${menuItem.title}</font>",
                                HtmlCompat.FROM_HTML_MODE_LEGACY
                            )
                        // The template takes the title's plain text, so calling this again
                        // replaces the old color instead of nesting tags.
                        menuItem.title = spanned
                    }
                }

                val headerView = navigationView.getHeaderView(0)
                val imgLogo = headerView.findViewById<ImageView>(R.id.imgLogo)
                imgLogo.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        if (darkMode) R.drawable.ic_neoflip_harpers_toolbar_image_white else R.drawable.ic_neoflip_harpers_toolbar_image
                    )
                )

                // When the footer has an action view, its hub logo is swapped and the header close
                // icon plus social icons are queued for tinting.
                val footerView = navigationView.menu.findItem(R.id.nav_footer).actionView
                if (footerView != null) {
                    val imgLogoHub = footerView.findViewById<ImageView>(R.id.imgLogoHub)
                    imgLogoHub.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            if (darkMode) R.drawable.logo_hub_white else R.drawable.logo_hub
                        )
                    )
                    val navImages = arrayListOf<ImageView?>(
                        headerView.findViewById(R.id.imgClose),
                        footerView.findViewById(R.id.imgSocialInstagram),
                        footerView.findViewById(R.id.imgSocialX),
                        footerView.findViewById(R.id.imgSocialTikTok),
                        footerView.findViewById(R.id.imgSocialYoutube),
                        footerView.findViewById(R.id.imgSocialPinterest)
                    )
                    // The caller's images are appended after the drawer icons, so all of them get
                    // the same tint below.
                    navImages.addAll(listImages)
                    images = navImages
                } else {
                    // When the nav menu has no footer action view, only the caller's images are
                    // tinted.
                    images = listImages
                }
            }

            // Recolors the layout tree first; the bottom bar and explicit images are then set
            // afterwards, so these later settings are what remain on them.
            setColorViews(rootLayout, backColor,tintColor,ignoreViews)
            if (bottomBar != null) {
                // States are matched in order: checked items take the first color, and the empty
                // array matches every other item.
                val states = arrayOf(
                    intArrayOf(android.R.attr.state_checked),
                    intArrayOf()
                )

                // Selected items keep one color in both modes; only the unselected color follows
                // the flag and R.bool.neoFlip.
                val colors = intArrayOf(
                    ContextCompat.getColor(context, R.color.neoFlipBottomBarTintColorSelected),
                    ContextCompat.getColor(
                        context,
                        if (context.resources.getBoolean(R.bool.neoFlip))
                            if (darkMode) R.color.neoFlipBottomBarTintColorDark else R.color.neoFlipBottomBarTintColor
                        else
                            if (darkMode) android.R.color.white else R.color.neoFlipHarpersToolbarDark
                    )
                )

                bottomBar.itemBackground = ColorDrawable(toolBarColor)
                bottomBar.itemIconTintList = ColorStateList(states, colors)
                bottomBar.itemTextColor = ColorStateList(states, colors)
            }

            // Null entries are skipped; each remaining image has its current drawable tinted in
            // place.
            images.forEach { view ->
                if (view != null)
                    DrawableCompat.setTint(view.drawable, tintColor)
            }

            if (toolbar != null)
                toolbar.setBackgroundColor(toolBarColor)
        }

        // The named forms the register and subject screens call.
        fun setDarkMode(context: Context, lstViews: List<ImageView?>, imgView: ImageView?, viewForeground: View?,
                        view: ViewGroup, lstForceLightView: List<Int>) =
            setDarkMode(context, lstViews, imgView, null, viewForeground, view, null, null, lstForceLightView)

        /**
         * Forwards with rootView used as the toolbar, and no title, toggle icon, drawer or bottom
         * bar.
         */
        fun setDarkMode(context: Context, lstImages: List<ImageView?>, rootView: View?, rootViewChild: ViewGroup,
                        excludeView: List<Int>) =
            setDarkMode(context, lstImages, null, null, rootView, rootViewChild, null, null, excludeView)

        /**
         * Tints only entries that are ImageView; other views in the list are ignored. In dark mode
         * the tint is the light background color, otherwise the dark harpers toolbar color.
         */
        fun setDarkMode(context: Context, lstImageView: List<View?>) {
            val darkMode = isDarkMode(context)
            val color = ContextCompat.getColor(
                context,
                if (darkMode) R.color.neoFlipBackColor else R.color.neoFlipHarpersToolbarDark
            )
            lstImageView.forEach { view ->
                if (view is ImageView)
                    DrawableCompat.setTint(view.drawable, color)
            }
        }

        fun setDarkModeLine(context: Context, view: View) {
            val darkMode = isDarkMode(context)
            // Fixed divider colors independent of resources: dark grey in dark mode, light grey
            // otherwise.
            val color = Color.parseColor(if (darkMode) "#454545" else "#dddddd")
            view.background = ColorDrawable(color)
        }

        /**
         * Background depends on both the flag and R.bool.neoFlip; text tint is white in dark mode
         * and the dark toolbar color otherwise.
         */
        fun setDarkMode(context: Context, viewGroupMain: ViewGroup, lstIgnore : List<Int>) {
            val darkMode = isDarkMode(context)
            setColorViews(
                viewGroupMain,
                if (context.resources.getBoolean(R.bool.neoFlip))
                    ContextCompat.getColor(
                        context,
                        if (darkMode) R.color.neoFlipBackColorDark else R.color.neoFlipBackColor
                    )
                else
                    ContextCompat.getColor(
                        context,
                        if (darkMode) R.color.neoFlipHarpersToolbarDark else R.color.neoFlipBackColor
                    ),
                ContextCompat.getColor(
                    context,
                    if (darkMode) android.R.color.white else R.color.neoFlipHarpersToolbarDark
                ),
                lstIgnore
            )
        }

        /**
         * Applies the caller's colors directly without reading the flag.
         */
        fun setDarkMode(viewGroupMain: ViewGroup, colorBack: Int, tintColor: Int,lstIgnore : List<Int>) {
            setColorViews(viewGroupMain, colorBack, tintColor,lstIgnore)
        }

        /**
         * The image list is optional; null skips image tinting while text views are still
         * recolored, and null text entries are skipped.
         */
        fun setDarkMode(
            context: Context,
            lstTxtViews: List<TextView?>,
            lstImgViews: List<ImageView?>?
        ) {
            if (lstImgViews != null)
                setDarkMode(context, lstImgViews)
            lstTxtViews.forEach { textView ->
                textView?.setTextColor(getColorStateList(context))
            }
        }

        fun setDarkModeEditText(context: Context, lstEditText: List<EditText>) {
            lstEditText.forEach { editText ->
                editText.setTextColor(getColorStateList(context))
            }
        }

        /**
         * Builds a new one-entry list on each call from the current flag: white in dark mode, the
         * dark harpers toolbar color otherwise.
         */
        fun getColorStateList(context: Context): ColorStateList {
            val darkMode = isDarkMode(context)
            val colorStates = arrayOf(
                intArrayOf(android.R.attr.state_enabled)
            )

            val colors = intArrayOf(
                ContextCompat.getColor(
                    context,
                    if (darkMode) android.R.color.white else R.color.neoFlipHarpersToolbarDark
                )
            )

            return ColorStateList(colorStates, colors)
        }

        /**
         * Depth-first walk: each child not ignored is recursed into if it is a group, then colored
         * by type; an ignored child's whole subtree is skipped.
         */
        private fun setColorViews(viewGroup: ViewGroup, backgroundColor: Int, tintColor: Int, lstIgnore : List<Int>) {
            val childCount = viewGroup.childCount
            for (i in 0..<childCount) {
                val child = viewGroup.getChildAt(i)

                if(childIgnore(child,lstIgnore)) continue


                if (child is ViewGroup) {
                    setColorViews(child, backgroundColor, tintColor,lstIgnore)
                }

                // EditText is a TextView and gets this text color too; Button is also a TextView,
                // but childIgnore has already skipped it.
                if (child is TextView) {
                    child.setTextColor(tintColor)
                } else if (child is MenuItem) {
                    val color = String.format("#%06X", 0xFFFFFF and tintColor)
                    val spanned: Spanned =
                        HtmlCompat.fromHtml(
                            "<font color='$color'>${child.title}</font>",
                            HtmlCompat.FROM_HTML_MODE_LEGACY
                        )
                    child.title = spanned
                } else if ((child is RecyclerView)) {
                    // RecyclerView is also recursed as a group, which recolors only its current
                    // rows; this asks the adapter to rebind every row.
                    child.adapter?.notifyDataSetChanged()
                }
            }

            // Set after the children, on every visited group including the root, so nested layouts
            // also take the background color.
            viewGroup.background = ColorDrawable(backgroundColor)
        }

        private fun childIgnore(view: View, lstIgnore : List<Int>) : Boolean{

            // A view is skipped when its id is in lstIgnore or when it is any Button, so buttons
            // always keep their own colors.
            if((lstIgnore.firstOrNull { it == view.id } != null) || view is Button) return true
            return false
        }
    }
}

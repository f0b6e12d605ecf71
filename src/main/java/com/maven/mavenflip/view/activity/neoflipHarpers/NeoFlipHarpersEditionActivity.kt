package com.maven.mavenflip.view.activity.neoflipHarpers

import android.content.Context
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

/**
 * TEMPORARY placeholder of the edition reader, written beside it by another part: only how it is
 * opened (extras "ed", "cd" and "pageId"). Replaced by the real reader.
 */
class NeoFlipHarpersEditionActivity : AppCompatActivity() {

    companion object {
        fun openEdition(context: Context, cd: String?, ed: String?, pageId: Int?) {
            val intent = Intent(context, NeoFlipHarpersEditionActivity::class.java)
            intent.putExtra("ed", ed)
            intent.putExtra("cd", cd)
            if (pageId != null)
                intent.putExtra("pageId", pageId)
            context.startActivity(intent)
        }
    }
}

/*
 * Shows a modal, title-less, non-cancelable dialog with the progress_loader layout to block input
 * while work runs, and dismisses it afterwards. The dialog is built on the first blockScreen call
 * and reused later, so one instance holds at most one dialog; pair each blockScreen with
 * unblockScreen on the same instance.
 */
package com.maven.noticias.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import br.com.nautica.R;

public class ProgressLoader {

    private Dialog dialog;
    private Context ctx;

    public ProgressLoader(Context ctx) {
        this.ctx = ctx;
    }

    public void blockScreen() {
        if(dialog==null) {
            dialog = new Dialog(ctx);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.progress_loader);
            // With cancel disabled, the back key cannot close the dialog; within this class only
            // unblockScreen does.
            dialog.setCancelable(false);
            try {
                // A transparent window background leaves only the layout's own content visible; if
                // this fails, the error is printed and the dialog still shows.
                dialog.getWindow()
                        .setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        dialog.show();
    }

    public void unblockScreen() {
        if(dialog!=null) {
            try {
                // The dialog object is kept after dismissal, so the next blockScreen shows it
                // again without rebuilding it; dismiss errors are ignored.
                dialog.dismiss();
            }catch (Exception e){
            }
        }
    }
}

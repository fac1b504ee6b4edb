package com.brisato.visionsimulator.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.Spanned;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

/**
 * Screen size, colours, HTML texts and the waiting dialog shown while a picture is shot and saved.
 */
public class UIHelper {

    /**
     * At most one dialog, owned by this helper.
     */
    private ProgressDialog mWaiter;

    public int getScreenWidth(Activity activity) {
        return getDisplayMetrics(activity).widthPixels;
    }

    public int getScreenHeight(Activity activity) {
        return getDisplayMetrics(activity).heightPixels;
    }

    private static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * Shows a waiting dialog with the message; while one is shown, only its message changes.
     */
    public void showWaiter(Activity activity, int stringRes) {
        // While a dialog is showing, a second call only changes its message instead of stacking
        // another dialog.
        if (mWaiter != null && mWaiter.isShowing()) {
            mWaiter.setMessage(activity.getString(stringRes));
        } else {
            //noinspection deprecation
            mWaiter = ProgressDialog.show(activity, null, activity.getString(stringRes), true, false);
        }
    }

    public void hideWaiter() {
        // Does nothing when no dialog is shown, so repeated calls are harmless.
        if (mWaiter != null) {
            mWaiter.dismiss();
            mWaiter = null;
        }
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static Spanned parseHTML(String html) {
        return HtmlTagHandler.parseHTML(html);
    }
}

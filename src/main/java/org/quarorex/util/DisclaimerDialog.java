/*
 * Shows a bundled HTML disclaimer in a modal dialog and stores the user's answer in the default
 * shared preferences. createDialog does nothing once the disclaimer is accepted, unless forced.
 * Declining stores false and ends the process, so the app cannot be used without accepting.
 */
package org.quarorex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.webkit.WebView;

public class DisclaimerDialog {
    private static final String PREF_NAME = "disclaimer.isAccepted";

    private Context context;

    private DisclaimerDialog() { // suppressing default constructor for noninstantiability

    }

    public static void createDialog(final Context context) {
        createDialog(context, false);
    }

    /**
     * With force true the dialog is shown even after acceptance, for example to let the user read
     * the text again; the stored answer is then rewritten by whichever button is pressed.
     */
    public static void createDialog(final Context context, final boolean force) {
        if (isDisclaimerAccepted(context) && !force) return;

        WebView wv = new WebView(context);
        wv.loadUrl("file:///android_asset/html/disclaimer.html");

        new AlertDialog.Builder(context)
                .setPositiveButton("Zustimmen", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        setDisclaimerAccepted(context, true);
                    }
                })
                .setNegativeButton("Ablehnen", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        setDisclaimerAccepted(context, false);
                        // Exits the whole process right after the refusal has been written; commit
                        // writes synchronously, so the false value is stored before exit.
                        System.exit(0);
                    }
                }).setCancelable(false)
                .setView(wv)
                .create()
                .show();
    }

    public static boolean isDisclaimerAccepted(Context context) {
        // A missing key reads as false, so on a fresh install the disclaimer counts as not
        // accepted.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_NAME, false);
    }

    static void setDisclaimerAccepted(Context context, boolean isAccepted) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_NAME, isAccepted).commit();
    }
}

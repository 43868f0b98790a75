/*
 * Decides when to show a rating prompt, using three shared preferences: the date of first open, an
 * open counter and a rated flag. getRateStatus reads them, while addCount, resetCount and
 * setFirstOpen move the counter and the clock. openMarket and sendFeedback are the prompt's
 * outcomes: the first ends the prompts for good and the second restarts the wait.
 */
package com.drasavik.drasavik.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.drasavik.drasavik.R;
import com.drasavik.drasavik.Tools;

import java.util.Date;

public class RateUtils {

    public final static String FIRST_OPEN = "firstOpen";
    public final static String OPEN_COUNT = "openCount";
    public final static String RATED = "rated";

    private static final int NEED_OPEN_COUNT = 2;
    private static final long NEED_TIME = 432000000 ; //5 JOURS

    public static void openMarket(Context ctxt) {
        Uri uri = Uri.parse("market://details?id="+ ctxt.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // RATED is set only after the store activity has started; if no activity can handle the
        // market URI, a toast shows instead and the prompt can come back.
        try {
            ctxt.startActivity(goToMarket);
            markRateAsYes(ctxt);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ctxt, R.string.couldnt_launch_market, Toast.LENGTH_LONG).show();
        }
    }
    public static void sendFeedback(Context ctxt) {

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // set the type to 'email'
        emailIntent.setType("plain/text");
        String to[] = {"support@feedback.example"}; // email adress(s)
        emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
        // the mail subject
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Drasavik - Android - Feedback");
        ctxt.startActivity(Intent.createChooser(emailIntent, "Send Feedback..."));
        // Sending feedback restarts both the count and the clock instead of setting RATED, so the
        // prompt returns later.
        resetCount(ctxt);
    }

    private static void markRateAsYes(Context ctxt) {
        Tools.setPrefValue(ctxt, RATED, true);
    }

    public static boolean getRateStatus(Context ctxt) {
        boolean rated = Tools.getPrefBoolean(ctxt, RATED);
        boolean showPopup = false;
        // True only when not rated, opened at least twice since the last reset, and at least
        // NEED_TIME after FIRST_OPEN.
        if(!rated && Tools.getPrefInt(ctxt, OPEN_COUNT)>=NEED_OPEN_COUNT) {
            Date firstOpen = Tools.getPrefDate(ctxt, RateUtils.FIRST_OPEN);
            Date now = new Date();
            if(now.getTime()-firstOpen.getTime() >= NEED_TIME) {
                showPopup = true;
            }
        }
        return showPopup;
    }

    public static void resetCount(Context ctxt){
        Tools.setPrefValue(ctxt, OPEN_COUNT, 0);
        Tools.setPrefValue(ctxt, FIRST_OPEN, new Date());
    }
    public static void addCount(Context ctxt) {
        Tools.setPrefValue(ctxt, OPEN_COUNT, Tools.getPrefInt(ctxt, OPEN_COUNT)+1);
    }

    public static void setFirstOpen(Context ctxt) {
        Date first = Tools.getPrefDate(ctxt, RateUtils.FIRST_OPEN);
        // Keeps an existing date, so calling this on each launch leaves the first one in place.
        if(first==null) {
            Tools.setPrefValue(ctxt, RateUtils.FIRST_OPEN, new Date());
        }
    }
}

package com.drasavik.drasavik;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): launches the app as a launcher does, under Robolectric as its host, against
 * the replacement server; writes a PNG of each screen it reaches under target/screens and prints
 * each path, the dialog shown and the errors the app logged. Run with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private Host host;

    @Test
    public void start() {
        host = Host.start();
        host.launch();
        System.out.println("screens reached: " + host.visited);
        System.out.println("screen: " + host.screenshot("start-" + host.top().getClass().getSimpleName()).getAbsolutePath());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + ShadowDialog.getShownDialogs().size() + " shown, latest says: "
                    + org.robolectric.Shadows.shadowOf(dialog).getMessage());
            dialog.dismiss();
            host.settle();
            System.out.println("screen: " + host.screenshot("start-" + host.top().getClass().getSimpleName() + "-after-dialog").getAbsolutePath());
        }
        System.out.println("errors logged: " + host.errors().size());
        for (String error : host.errors()) {
            System.out.println("  " + error);
        }
    }

    @After
    public void tearDown() {
        host.close();
    }
}

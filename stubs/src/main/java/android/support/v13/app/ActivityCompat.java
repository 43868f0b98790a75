/*
 * Stand-in for android.support.v13.app.ActivityCompat (com.android.support:support-v13, which no
 * registry here serves). As in the library it only extends the v4 ActivityCompat of the served
 * support-compat, which holds requestPermissions.
 */
package android.support.v13.app;

public class ActivityCompat extends android.support.v4.app.ActivityCompat {

    protected ActivityCompat() {
    }
}

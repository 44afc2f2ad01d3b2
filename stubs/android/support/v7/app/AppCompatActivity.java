// Stand-in for the support library's AppCompatActivity, which no registry here serves: a plain
// Activity, so that the app's activities run.
package android.support.v7.app;

import android.app.Activity;

/**
 * Adds nothing to Activity. The support library's class also throws unless given an AppCompat
 * theme.
 */
public class AppCompatActivity extends Activity {
}

// Stand-in for AndroidX AppCompat's AppCompatActivity, a library that no registry reachable here serves.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Adds nothing to Activity in this stub, unlike AppCompat's class, which adds a support action bar
 * and delegate.
 */
public class AppCompatActivity extends Activity {
}

// Stand-in for the support library's AppCompatActivity, which Google's own Maven repository serves
// and no registry reachable here does: a plain platform Activity.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}

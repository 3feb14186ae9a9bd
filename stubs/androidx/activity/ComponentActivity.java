// Stand-in for androidx.activity.ComponentActivity, which no registry here serves: a plain Activity.
package androidx.activity;

import android.app.Activity;

public class ComponentActivity extends Activity {
}

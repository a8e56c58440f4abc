// Stand-in for the support library's AppCompatActivity under the name the code calls; a
// FragmentActivity (so getSupportFragmentManager() works), itself on android.app.Activity.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}

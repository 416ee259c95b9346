/*
 * Stand-in for the support library's AppCompatActivity (appcompat-v7). The real one is served only
 * as an AAR that needs its generated R classes and merged resources, which this build cannot make;
 * the app uses nothing of it beyond a plain Activity.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}

package me.everything.mole.ui.activities;

import android.app.Activity;

/**
 * Common base of the app's screens. A plain Activity: the screens run under Theme.AppCompat
 * themes, which the support widgets need, but AppCompatActivity's TintResources cannot inflate a
 * framework ProgressBar under Robolectric, the host here.
 */
public abstract class BaseMoleActivity extends Activity {
}

/*
 * Shows a loading layout and, on each resume, asks the host activity to show a header with an
 * optional title and subtitle. newInstance stores both strings in the arguments only when at least
 * one of them is non-empty. onCreate reads them back, falling back to empty strings.
 */
package me.everything.mole.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.everything.mole.R;

import unnamed.RegistrationView;
import unnamed.StringUtils;

public class LoaderFragment extends Fragment {

    private static final String TAG = LoaderFragment.class.getSimpleName();

    private RegistrationView callbacks;

    private String title = "";

    private String subtitle = "";

    public static Fragment newInstance(String title, String subtitle) {
        Fragment fragment = new LoaderFragment();
        // When both strings are empty by StringUtils.isEmpty, no arguments are set, and onCreate
        // then keeps the "" defaults.
        if (!StringUtils.isEmpty(title) || !StringUtils.isEmpty(subtitle)) {
            Bundle bundle = new Bundle(2);
            bundle.putString("LoaderFragment.title", title);
            bundle.putString("LoaderFragment.subtitle", subtitle);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach()");
        super.onAttach(activity);
        try {
            // Stays null if the activity does not implement RegistrationView, which silently skips
            // the header in onResume.
            callbacks = (RegistrationView) activity;
        } catch (ClassCastException e) {
            Log.e(TAG, "Attached activity doesnt implement RegistrationCallbacks activity=" + activity, e);
        }
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach()");
        super.onDetach();
        callbacks = null;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null && !bundle.isEmpty()) {
            // Bundle.getString with a default also returns "" when a null was stored, so a null
            // title passed to newInstance ends up as an empty string.
            title = bundle.getString("LoaderFragment.title", "");
            subtitle = bundle.getString("LoaderFragment.subtitle", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        // Layout
        return inflater.inflate(R.layout.loader_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (callbacks != null) {
            // This may send two empty strings when no arguments were given.
            callbacks.showHeader(title, subtitle);
        }
    }
}

/*
 * Offers one Moler, already chosen elsewhere, as the user's pick. The Moler arrives in the
 * fragment arguments, is wrapped in a one-element list, and is named on the button. A tap posts
 * that list to the application store as a MolersResponse, the same kind of result another
 * selection path would deliver. The remaining lifecycle overrides only log and call through to
 * super.
 */
package me.everything.mole.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import me.everything.mole.R;
import me.everything.mole.application.MoleApplication;
import me.everything.mole.database.Moler;

import unnamed.MolersResponse;

public class PreSelectedMolerFragment extends Fragment {

    private static final String TAG = PreSelectedMolerFragment.class.getSimpleName();

    /**
     * Always holds exactly one Moler, added in onCreate; onCreateView reads it by index 0.
     */
    private List<Moler> molers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        molers = new ArrayList<Moler>();
        // The fragment has no factory method, so the caller must set arguments holding a Moler
        // under the key "moler" before the fragment is added.
        final Bundle args = getArguments();
        molers.add((Moler) args.getParcelable("moler"));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.pre_selected_moler_layout, container, false);
        Button button = (Button) view.findViewById(R.id.button);
        // The button label is the pre_selected_mole_button format string filled with the Moler's
        // contact name.
        button.setText(getString(R.string.pre_selected_mole_button, molers.get(0).getContact().getName()));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Here `this` refers to the anonymous click listener, which is passed to
                // MolersResponse as its first argument.
                MoleApplication.getInstance().getStore().post(new MolersResponse(this, molers));
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop()");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }
}

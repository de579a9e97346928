/*
 * Shows the lonely-mole screen with an animated mascot, a gender-specific message and an invite
 * button. The message is replaced by its feminine form when the stored user gender is GIRL. The
 * invite button opens a compose screen with share text through IntentUtils. The mascot chain is
 * reset and restarted on every resume.
 */
package me.everything.mole.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import me.everything.mole.R;
import me.everything.mole.application.MoleApplication;
import me.everything.mole.enums.Gender;

import unnamed.Chainable;
import unnamed.IntentUtils;

public class LonelyMoleFragment extends Fragment {

    private static final String TAG = LonelyMoleFragment.class.getSimpleName();

    private Chainable mascot;

    public static Fragment newInstance() {
        return new LonelyMoleFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        View view = inflater.inflate(R.layout.lonely_mole_layout, container, false);
        // The mascot is kept as a field because onResume restarts it; onCreateView must run first
        // for it to be non-null.
        mascot = (Chainable) view.findViewById(R.id.mascot);

        // Any gender other than GIRL keeps the text set in the layout.
        if (MoleApplication.getInstance().getManager().getUserGender().equals(Gender.GIRL))
            ((TextView) view.findViewById(R.id.msg)).setText(getString(R.string.you_re_a_lonely_mole_f));

        Button btnInvite = (Button) view.findViewById(R.id.inviteButton);
        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View uselessView) {
                // The compose screen is started through the hosting activity, so any result goes
                // to that activity, not to this fragment.
                IntentUtils.startComposeForResult(getActivity(), getString(R.string.share_intent_text), getString(R.string.change_my_wallpaper), getString(R.string.get_now), 12345);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting before starting makes the chain play from the beginning each time the fragment
        // resumes, not continue from where it stopped.
        mascot.chainReset().chainStart();
    }
}

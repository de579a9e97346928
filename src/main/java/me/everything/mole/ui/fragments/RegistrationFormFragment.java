/*
 * Collects the user's name during registration and hands it to the host activity. The field is
 * pre-filled with the device owner's name. Tapping register validates the field, which also stores
 * the text in name, and then passes name to showPhone. An empty name shows a toast instead. The
 * header is refreshed on every resume.
 */
package me.everything.mole.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import me.everything.mole.R;

import unnamed.DeviceInfo;
import unnamed.RegistrationView;
import unnamed.StringUtils;

public class RegistrationFormFragment extends Fragment {

    private static final String TAG = RegistrationFormFragment.class.getSimpleName();

    /**
     * Stays null when the activity does not implement RegistrationView; a register tap then does
     * nothing, not even disable the button.
     */
    private RegistrationView callbacks;

    private EditText nameField;
    private Button registerButton;
    /**
     * Filled only by isNameValid, so it holds the field's text as of the last validation.
     */
    private String name;

    public static Fragment newInstance() {
        return new RegistrationFormFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach()");
        super.onAttach(activity);
        try {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        View view = inflater.inflate(R.layout.registration_form_layout, container, false);

        nameField = (EditText) view.findViewById(R.id.etFullName);
        registerButton = (Button) view.findViewById(R.id.btnRegister);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onAttach()");

        // Runs after onCreateView has bound nameField, so the field exists here; the user can
        // still edit the pre-filled value.
        nameField.setText(DeviceInfo.getOwnerName(getActivity()));

        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // isNameValid must run before showPhone, because it is what copies the current
                // text into name.
                if (isNameValid()) {

                    // Notify parent activity
                    if (callbacks != null) {
                        // The button is disabled only when the name is actually handed over, which
                        // blocks a second showPhone from a double tap.
                        view.setClickable(false);

                        // Pass current name to callbacks
                        callbacks.showPhone(name);
                    }

                } else {
                    Toast.makeText(getActivity(), getString(R.string.empty_name_msg), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

    }

    /**
     * Reads the text into the name field as a side effect and treats it as valid when
     * StringUtils.isEmpty returns false for it.
     */
    private boolean isNameValid() {
        name = nameField.getText().toString();
        boolean valid = (!StringUtils.isEmpty(name));
        Log.d(TAG, "isNameValid() " + valid);
        return valid;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (callbacks != null) {
            callbacks.showHeader(getString(R.string.become_a_mole), getString(R.string.become_a_mole_subtitle));
        }
    }
}

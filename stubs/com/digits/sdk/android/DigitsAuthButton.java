/*
 * Stand-in for the Digits sign-in SDK (com.digits.sdk.android), which no public repository serves.
 * Instead of verifying the number by SMS, a tap asks for the phone number in a plain dialog and
 * reports it as verified. As the real SDK does, the number is reported in international (E.164)
 * form: a number typed the local way is read for the phone's SIM country with libphonenumber. An
 * empty number, or one that is not a valid number there, is reported as a failure.
 */
package com.digits.sdk.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class DigitsAuthButton extends Button implements View.OnClickListener {

    private static final String TAG = DigitsAuthButton.class.getSimpleName();

    private DigitsAuthCallback callback;

    public DigitsAuthButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setCallback(DigitsAuthCallback callback) {
        this.callback = callback;
    }

    /**
     * The stand-in's dialog keeps the platform look, so the theme is not used.
     */
    public void setAuthTheme(int themeResId) {
    }

    @Override
    public void onClick(View view) {
        final EditText phoneField = new EditText(getContext());
        phoneField.setInputType(InputType.TYPE_CLASS_PHONE);
        new AlertDialog.Builder(getContext())
                .setTitle("Phone number")
                .setView(phoneField)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onPhoneEntered(phoneField.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The session goes into DigitsCore's holder before the callback runs, as after a real
     * verification.
     */
    private void onPhoneEntered(String phoneNumber) {
        Log.d(TAG, "onPhoneEntered() phone=" + phoneNumber);
        if (callback == null) {
            return;
        }
        if (phoneNumber.length() == 0) {
            callback.failure(new DigitsException("empty phone number"));
            return;
        }
        String simCountry = ((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE))
                .getSimCountryIso();
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber number;
        try {
            number = util.parse(phoneNumber, simCountry == null ? null : simCountry.toUpperCase(Locale.US));
        } catch (NumberParseException e) {
            callback.failure(new DigitsException(e.getMessage()));
            return;
        }
        if (!util.isValidNumber(number)) {
            callback.failure(new DigitsException("invalid phone number"));
            return;
        }
        PhoneSession session = new PhoneSession(new SessionToken());
        DigitsCore.getSessionHolder().setSession(session);
        callback.success(session, util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164));
    }
}

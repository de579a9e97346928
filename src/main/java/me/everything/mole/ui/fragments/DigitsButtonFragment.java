/*
 * Hosts a phone-verification sign-in button and a sentence with two tappable links, one to the
 * terms of use and one to the privacy policy. The host activity is expected to implement
 * RegistrationView: onAttach stores it, onCreateView takes the button's callback from it, and
 * onResume asks it to show the verification header. onDetach clears the reference. The link
 * handlers and onResume check it for null, so they do nothing once the fragment is detached.
 */
package me.everything.mole.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.digits.sdk.android.DigitsAuthButton;

import me.everything.mole.R;

import unnamed.AnalyticsHelper;
import unnamed.IntentUtils;
import unnamed.RegistrationView;

public class DigitsButtonFragment extends Fragment {
    private static final String TAG = DigitsButtonFragment.class.getSimpleName();

    public static DigitsButtonFragment newInstance() {
        return new DigitsButtonFragment();
    }

    private DigitsAuthButton authButton;
    /**
     * Host activity as a RegistrationView. It is null before onAttach, after onDetach, or when the
     * cast fails.
     */
    private RegistrationView callback;
    private TextView linksText;

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach()");
        super.onAttach(activity);

        try {
            this.callback = (RegistrationView) activity;
        } catch (ClassCastException ce) {
            Log.e(TAG, "Attached activity doesnt implement RegistrationCallbacks activity=" +
                    activity, ce);
        }
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach()");
        super.onDetach();
        this.callback = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        final View view = inflater.inflate(R.layout.digits_button_layout, container, false);
        authButton = (DigitsAuthButton)view.findViewById(R.id.button);
        // Relies on callback having been set by onAttach; the button hands its verification result
        // to the host through the callback it gets here.
        authButton.setCallback(callback.getDigitsCallback());
        authButton.setAuthTheme(R.style.digits_theme);
        authButton.setTypeface(Typeface.DEFAULT);
        linksText = (TextView)view.findViewById(R.id.links_text);
        final String termsText = getString(R.string.terms_of_use_text);
        final String privacyText = getString(R.string.privacy_policy_text);
        // The two link texts are formatted into the sentence and then located again with indexOf
        // to place the spans. Both must appear in the formatted sentence: if one is missing,
        // indexOf returns -1 and setSpan rejects the negative start. When a link text occurs more
        // than once, only its first occurrence gets the span.
        final String sentence = getString(R.string.verify_phone_number_links_sentence,
                termsText,
                privacyText);
        final SpannableString ss = new SpannableString(sentence);
        final int termsTextPos = sentence.indexOf(termsText);
        final int privacyTextPos = sentence.indexOf(privacyText);
        final ClickableSpan termsTextClickable = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (callback != null) {
                    AnalyticsHelper.getInstance().trackTermsOfUseClick();
                    IntentUtils.openTermsOfUse(getActivity());
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(true);
                // Both links are drawn underlined in the links colour instead of the default link
                // style.
                ds.setColor(getResources().getColor(R.color.links_text));
            }
        };
        final ClickableSpan privacyTextClickable = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (callback != null) {
                    AnalyticsHelper.getInstance().trackPrivacyPolicyClick();
                    IntentUtils.openPrivacyPolicy(getActivity());
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(true);
                ds.setColor(getResources().getColor(R.color.links_text));
            }
        };
        // Removes the coloured highlight that a touched span would otherwise show.
        linksText.setHighlightColor(Color.TRANSPARENT);
        ss.setSpan(termsTextClickable, termsTextPos, termsTextPos + termsText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(privacyTextClickable, privacyTextPos, privacyTextPos + privacyText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        linksText.setText(ss);
        // Without LinkMovementMethod, the TextView would not pass taps on to the ClickableSpans.
        linksText.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated()");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (callback != null) {
            callback.showHeader(getString(R.string.verify_title), getString(R.string.verify_subtitle));
        }
    }
}

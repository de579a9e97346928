/*
 * Shows an alert dialog with one editable text field, prefilled from the invite text last saved in
 * preferences. Pressing Send shares the field's current text through a share intent, saves it as
 * the new invite text and hides the soft keyboard.
 */
package me.everything.mole.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import me.everything.mole.R;
import me.everything.mole.application.MoleApplication;

import unnamed.IntentUtils;
import unnamed.KeyboardUtils;
import unnamed.PreferencesManager;
import unnamed.StringUtils;

public class InviteTextEditorDialog extends DialogFragment {
    public static DialogFragment newInstance() {
        return new InviteTextEditorDialog();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Context context = getActivity();
        final View view = LayoutInflater.from(context).inflate(R.layout.invite_text_editor_dialog, null);
        final EditText textField = (EditText)view.findViewById(R.id.text_field);
        final PreferencesManager preferences = MoleApplication.getInstance().getManager();
        final String inviteText = preferences.getUserInviteText();
        // When nothing has been saved yet, the field keeps whatever text the layout gives it
        // rather than being set to an empty string.
        if (!StringUtils.isEmpty(inviteText)) {
            textField.setText(inviteText);
        }
        return new AlertDialog.Builder(context).setView(view).setPositiveButton(R.string.send,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The field is read when Send is pressed, so edits made after the dialog
                        // opened are what gets shared and stored.
                        final String text = textField.getText().toString();
                        IntentUtils.shareText(context, text);
                        preferences.setUserInviteText(text);
                        KeyboardUtils.hideKeyboard(context, textField);
                    }
                }
        ).create();
    }
}

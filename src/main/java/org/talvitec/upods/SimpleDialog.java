/*
 * Shows the title and text stored by myCostructor in an alert whose only button, OK, just closes
 * it. myCostructor must be called before the dialog is shown, since onCreateDialog reads the two
 * fields.
 */
package org.talvitec.upods;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A dialog with a title, a text and an OK button, such as the podcast's description.
 */
public class SimpleDialog extends DialogFragment {

	private String title;
	private String text;

	public void myCostructor(String title, String text) {
		this.title = title;
		this.text = text;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(text)
				.setPositiveButton(getResources().getString(R.string.ok), null).create();
	}
}

/*
 * Shows an indeterminate spinner with the message set before it's shown.
 */
package com.cylara.mobiaudit.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A spinner with a text; it can't be cancelled.
 */
public class LoadingDialog extends DialogFragment {
	private String message;

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Set on the fragment, so back presses and outside taps don't dismiss it; only code can.
		setCancelable(false);
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		return dialog;
	}
}

/*
 * Shows an alert with a title, a message and one dismissing button, from values set before it's
 * shown.
 */
package com.cylara.mobiaudit.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * An error message with one button; an exception's message shows under the text.
 */
public class ErrorDialog extends DialogFragment {
	private String title;
	private String message;
	private String buttonText;
	private Exception exception;

	public static ErrorDialog newInstance() {
		return new ErrorDialog();
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Appends the exception's message after a blank line: message Upload failed with exception
		// message timeout gives Upload failed, a blank line, then timeout. With no exception the
		// message stands alone.
		String text = exception == null ? message : message + "\n\n" + exception.getMessage();
		return new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(text)
				.setPositiveButton(buttonText, null).create();
	}
}

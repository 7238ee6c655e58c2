/*
 * Builds an alert with a title, a message and Yes/No buttons from values set on the instance
 * before it's shown. The positive button forwards to one static listener, and the negative button
 * only dismisses.
 */
package com.cylara.mobiaudit.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A question with Yes and No: the positive button calls the listener, the negative one only closes.
 */
public class ConfirmDialog extends DialogFragment {
	/**
	 * Static, so one listener serves every instance and the last setListener call wins.
	 */
	private static DialogInterface.OnClickListener listener;
	/**
	 * Also static: the tag from the most recent logEvent call.
	 */
	private static String currentTag;
	/**
	 * Set through the setters before the dialog is shown; onCreateDialog reads them.
	 */
	private String title;
	private String message;
	private String positiveText;
	private String negativeText;

	public static ConfirmDialog newInstance() {
		return new ConfirmDialog();
	}

	public static void setListener(DialogInterface.OnClickListener confirmListener) {
		listener = confirmListener;
	}

	/**
	 * Records which question is being asked; the listener reads it back with getCurrentTag.
	 */
	public static void logEvent(String tag) {
		currentTag = tag;
	}

	public static String getCurrentTag() {
		return currentTag;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setPositiveText(String positiveText) {
		this.positiveText = positiveText;
	}

	public void setNegativeText(String negativeText) {
		this.negativeText = negativeText;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message)
				.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With no listener set, the positive button just closes the dialog.
						if (listener != null) {
							listener.onClick(dialog, which);
						}
					}
				}).setNegativeButton(negativeText, null).create();
	}
}

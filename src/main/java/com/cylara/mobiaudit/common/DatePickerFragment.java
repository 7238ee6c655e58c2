/*
 * Shows the platform date picker seeded with the date given to init, and adds a neutral Clear
 * button. Set, clear and cancel each go to a listener passed to init.
 */
package com.cylara.mobiaudit.common;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.cylara.mobiaudit.model.localization.StringResources;

/**
 * The system's date picker with a Clear button.
 */
public class DatePickerFragment extends DialogFragment {
	private DatePickerDialog.OnDateSetListener setListener;
	private DialogInterface.OnCancelListener cancelListener;
	private DialogInterface.OnClickListener clearListener;
	private int year;
	private int month;
	private int day;

	/**
	 * Must be called before the dialog is shown; month is passed straight to DatePickerDialog,
	 * which counts months from 0.
	 */
	public void init(DatePickerDialog.OnDateSetListener setListener, DialogInterface.OnCancelListener cancelListener,
			DialogInterface.OnClickListener clearListener, int year, int month, int day) {
		this.setListener = setListener;
		this.cancelListener = cancelListener;
		this.clearListener = clearListener;
		this.year = year;
		this.month = month;
		this.day = day;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), setListener, year, month, day);
		// The button's label comes from StringResources under button_clear.
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, StringResources.getInstance().getString("button_clear"), clearListener);
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A cancel, for example with back, reaches cancelListener after the superclass handles it.
		super.onCancel(dialog);
		cancelListener.onCancel(dialog);
	}
}

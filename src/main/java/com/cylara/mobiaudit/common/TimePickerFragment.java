/*
 * Shows the platform time picker seeded with the hour and minute given to init, and adds a neutral
 * Clear button. Set, clear and cancel each go to a listener passed to init.
 */
package com.cylara.mobiaudit.common;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.fragment.app.DialogFragment;

import com.cylara.mobiaudit.model.localization.StringResources;

/**
 * The system's time picker with a Clear button.
 */
public class TimePickerFragment extends DialogFragment {
	private TimePickerDialog.OnTimeSetListener setListener;
	private DialogInterface.OnCancelListener cancelListener;
	private DialogInterface.OnClickListener clearListener;
	private int hour;
	private int minute;

	/**
	 * Must be called before the dialog is shown; hour is in the 0 to 23 range that
	 * TimePickerDialog takes.
	 */
	public void init(TimePickerDialog.OnTimeSetListener setListener, DialogInterface.OnCancelListener cancelListener,
			DialogInterface.OnClickListener clearListener, int hour, int minute) {
		this.setListener = setListener;
		this.cancelListener = cancelListener;
		this.clearListener = clearListener;
		this.hour = hour;
		this.minute = minute;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		TimePickerDialog dialog = new TimePickerDialog(getActivity(), setListener, hour, minute,
				DateFormat.is24HourFormat(getActivity()));
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, StringResources.getInstance().getString("button_clear"), clearListener);
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A cancel reaches cancelListener after the superclass handles it.
		super.onCancel(dialog);
		cancelListener.onCancel(dialog);
	}
}

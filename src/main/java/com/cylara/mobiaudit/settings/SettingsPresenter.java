package com.cylara.mobiaudit.settings;

import android.view.View;
import android.widget.EditText;

import com.QuanoTo.R;

public class SettingsPresenter {

	/**
	 * Puts the given server URL into the add-profile page's URL field.
	 */
	public void bind(View view, AddProfileFragment fragment, String prefillUrl) {
		if (prefillUrl != null) {
			((EditText) view.findViewById(R.id.profileURL)).setText(prefillUrl);
		}
	}
}

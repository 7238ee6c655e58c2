/*
 * Wraps the error panel inside a page's layout: bindView looks up the panel, the message and the
 * two buttons once. The setters then fill in text, click listeners and the logout button's
 * visibility, while show and hide toggle the whole panel.
 */
package com.cylara.maj.view;

import android.view.View;
import android.widget.TextView;

import com.QuanoTo.R;

/**
 * The error panel of a web page: a message with Retry and Logout buttons.
 */
public class ErrorView {
	private View panel;
	private TextView message;
	private TextView retryButton;
	private TextView logoutButton;

	public void bindView(View root) {
		// Must run before any other method, since every field stays null until it's bound here.
		panel = root.findViewById(R.id.error_panel);
		message = (TextView) root.findViewById(R.id.error_message);
		retryButton = (TextView) root.findViewById(R.id.error_retry);
		logoutButton = (TextView) root.findViewById(R.id.error_logout);
	}

	public void setMessage(String text) {
		message.setText(text);
	}

	public void setRetryText(String text) {
		retryButton.setText(text);
	}

	public void setLogoutText(String text) {
		logoutButton.setText(text);
	}

	public void setRetryListener(View.OnClickListener listener) {
		retryButton.setOnClickListener(listener);
	}

	public void setLogoutListener(View.OnClickListener listener) {
		logoutButton.setOnClickListener(listener);
	}

	public void setLogoutVisible(boolean visible) {
		logoutButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void show() {
		panel.setVisibility(View.VISIBLE);
	}

	public void hide() {
		panel.setVisibility(View.GONE);
	}
}

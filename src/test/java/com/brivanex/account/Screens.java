package com.brivanex.account;

import android.app.Activity;
import android.widget.EditText;

/** What the account tests do as a user would (what they ask the stand-in server: shops.Shops). */
final class Screens {
	/**
	 * Sets the field's text directly; no key events are sent.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}
}

package com.jalrilia.ytchecker;

import android.app.AlertDialog;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class MyUtils {

	/**
	 * Shows msg in a dialog that only has an OK button.
	 */
	public static void alertOK(Context context, String msg) {
		new AlertDialog.Builder(context)
		.setMessage(msg)
		.setPositiveButton(context.getString(R.string.btn_ok), null)
		.show();
	}

	public static AdRequest adRequest() {
		return new AdRequest();
	}
}

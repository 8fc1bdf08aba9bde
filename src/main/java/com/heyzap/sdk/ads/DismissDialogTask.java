/*
 * Runnable that closes a progress dialog; an IllegalArgumentException from dismiss is caught and
 * its stack trace printed instead of being thrown.
 */
package com.heyzap.sdk.ads;

import android.app.ProgressDialog;

class DismissDialogTask implements Runnable {
	
	final AdInstance ad;
	final ProgressDialog dialog;

	DismissDialogTask(AdInstance ad, ProgressDialog dialog) {
		this.ad = ad;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		try {
			dialog.dismiss();				
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
}

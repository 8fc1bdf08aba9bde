/*
 * Creates and shows a horizontal progress dialog that cannot be cancelled, stored in the
 * activity's progressDialog field so ProgressTickRunnable can advance it and
 * DismissProgressRunnable can close it.
 */
package com.valrolia.candycamera;

import android.app.ProgressDialog;

class ShowProgressRunnable implements Runnable {
	private final int maxProgress;
	final MainActivity activity;
	
	ShowProgressRunnable(MainActivity activity, int maxProgress) {
		this.activity = activity;
		this.maxProgress = maxProgress;
	}
	
	@Override
	public void run() {
		activity.progressDialog = new ProgressDialog(activity);
		activity.progressDialog.setCancelable(false);
		activity.progressDialog.setMessage("Sweetening your photo...");
		activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		activity.progressDialog.setProgress(0);
		activity.progressDialog.setMax(maxProgress);
		activity.progressDialog.show();
	}
}

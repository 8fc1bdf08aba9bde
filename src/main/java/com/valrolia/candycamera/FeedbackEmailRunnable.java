/*
 * Logs the feedback tap, then opens an e-mail draft with a fixed subject and a body template
 * followed by device details from CameraUtils. It first tries a mailto ACTION_SENDTO intent and,
 * if no activity handles it, falls back to a chooser over a plain-text ACTION_SEND.
 */
package com.valrolia.candycamera;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.valrolia.candycamera.util.Analytics;
import com.valrolia.candycamera.util.CameraUtils;
import com.valrolia.candycamera.util.DeviceInfo;

class FeedbackEmailRunnable implements Runnable {
	final MainActivity activity;
	
	FeedbackEmailRunnable(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Analytics.logEvent("EmailFeedbackButtonPressed");
		// Open feedback e-mail typing box.
		DeviceInfo info = CameraUtils.collectDeviceInfo(activity);
		String subject = "CandyCamera Bug Report";
		String message = "I want to yell at you!" + "\n\n"
		                 + "I was trying to use Candy Camera to\n...\n"
				         + "and it\n...\ninstead of\n...\n\n"
				         + "[ My device info:"
				         + "\nDevice: " + info.device
				         + "\nProduct: " + info.product
				         + "\nModel: " + info.model
				         + "\nManufacturer: " + info.manufacturer
				         + "\nCPU Abi: " + info.cpuAbi
				         + "\nHardware: " + info.hardware
				         + "\nDisplay: " + info.display
		                 + "\nVersion: " + info.release
		                 + "\nJVM Memory: " + info.memoryClassMb
		                 + "\nApplication Version: " + info.appVersion
				         + "]\n";
		
		try {
			sendViaEmailIntent("feedback@mail.example", subject,
					message);
		} catch (ActivityNotFoundException x) {
			// Any exception from the chooser path is caught and dropped, so the tap then ends with
			// no message to the user.
			try {
			sendViaChooser("feedback@mail.example", subject,
					message);
			} catch (Exception x2) {
			}
		}
	}
	
	private void sendViaChooser(String recipientEmail, String subject,
			String message) {	
		// A text/plain ACTION_SEND matches any app that shares text, so the recipient goes in
		// EXTRA_EMAIL as an array rather than in a URI.
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {recipientEmail});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

		activity.startActivity(Intent.createChooser(emailIntent, "Send your email using:"));
	} 

	private void sendViaEmailIntent(String recipientEmail, String subject,
			String message) {
		final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		
		// The mailto URI limits matches to e-mail apps and carries the recipient; with no match
		// startActivity throws ActivityNotFoundException, which run catches.
		emailIntent.setData(Uri.fromParts("mailto", recipientEmail, null));
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		activity.startActivity(emailIntent);
	}
}

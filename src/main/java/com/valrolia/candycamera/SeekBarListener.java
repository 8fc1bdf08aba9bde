/*
 * Forwards every seek bar progress change, whether from the user or set in code, as a boxed
 * Integer to a ResultCallback; touch start and stop are ignored.
 */
package com.valrolia.candycamera;

import android.widget.SeekBar;

class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final MainActivity activity;
	private final ResultCallback callback;
	
	SeekBarListener(MainActivity activity, ResultCallback callback) {
		this.activity = activity;		
		this.callback = callback;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		callback.onResult(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

}

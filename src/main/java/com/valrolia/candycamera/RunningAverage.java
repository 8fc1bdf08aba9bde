/*
 * Keeps at most capacity float samples in arrival order and returns their mean, dropping the
 * oldest sample once a new one exceeds the capacity.
 */
package com.valrolia.candycamera;

import java.util.ArrayList;
import java.util.Iterator;

public class RunningAverage {
	private ArrayList<Float> samples;
	private int capacity;
	
	public RunningAverage(int capacity) {
		this.capacity = capacity;
		samples = new ArrayList<Float>();				
	}

	public void addSample(float f) {
		samples.add(f);
		if (samples.size() > capacity) {
			// Removing index 0 shifts every remaining element, so each eviction costs time in
			// proportion to the capacity.
			samples.remove(0);
		}
	}

	public float average() {
		float sum = 0.0f;
		Iterator<Float> it = samples.iterator();
		while (it.hasNext()) {
			Float v = it.next();
			sum += v;
		}
		
		// With no samples the sum stays 0, so average returns 0 and never divides by zero.
		if (samples.size() > 0) {
			sum /= samples.size();
		}
		return sum;
	}

	public void clear() {
		samples.clear();		
	}
}

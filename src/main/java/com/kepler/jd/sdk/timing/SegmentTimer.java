/*
 * Measures wall-clock milliseconds from construction to each logElapsed call and logs them as
 * warnings, doing nothing while timing is switched off.
 */
package com.kepler.jd.sdk.timing;

import java.util.Date;

public class SegmentTimer {

	long startTime;
	String label;

	public SegmentTimer(String label) {
		if (!TimingConfig.enabled) {
			return;
		}
		this.label = label;
		startTime = new Date().getTime();
	}

	public void logElapsed(String flag) {
		if (!TimingConfig.enabled) {
			return;
		}
		DebugLog.logWarn("suwg" ,label + "消耗"
				+ (new Date().getTime() - startTime) + "  " + flag);
	}

}

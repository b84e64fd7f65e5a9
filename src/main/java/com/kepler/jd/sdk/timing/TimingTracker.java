package com.kepler.jd.sdk.timing;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TimingTracker {

	long startTime;
	long currentTime;
	Long lastTime;
	Map<String, Long> firstSeen = new HashMap<String, Long>();
	Map<String, Long> lastSeen = new HashMap<String, Long>();

	public void start(String flag) {
		// Call start or mark before stop: stop unboxes lastTime, which is null until one of them
		// runs.
		lastTime = new Date().getTime();
		startTime = lastTime;
		DebugLog.logWarn("suwg" , "start:--" + flag);
	}

	public void stop(String flag) {
		currentTime = new Date().getTime();
		// A flag recorded by mark or an earlier stop is timed from that record; otherwise from
		// lastTime.
		Long lastFlag = lastSeen.get(flag);
		if (lastFlag != null) {
			lastTime = currentTime;
			DebugLog.logWarn("suwg" , "302完成:--" + (currentTime - lastFlag)
					+ "  " + flag);
		} else {
			DebugLog.logWarn("suwg" , "should E:"
					+ (currentTime - lastTime) + flag);
			lastSeen.put(flag, currentTime);
		}
		// A flag seen for the second time ends the whole measurement
		if (firstSeen.containsKey(flag)) {
			DebugLog.logWarn("suwg" , "总共结束" + (currentTime - startTime)
					);
		} else {
			firstSeen.put(flag, currentTime);
		}

	}

	public void mark(String flag) {
		Long current = new Date().getTime();
		// Before start or an earlier mark, nothing has passed.
		DebugLog.logWarn("suwg" , "shouldov:--" + (current - (lastTime == null ? current : lastTime))
				+ " " + flag);
		this.lastTime = current;
		this.lastSeen.put(flag, lastTime);
	}

}

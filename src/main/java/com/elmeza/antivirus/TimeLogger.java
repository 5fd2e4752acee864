/*
 * Logs, under a fixed tag, the milliseconds since construction or the previous logTime call, then
 * restarts the clock so each entry times one step.
 */
package com.elmeza.antivirus;

class TimeLogger {
	private long mStartTime = 0;
	private String mTag = "";

	public TimeLogger(String tag) {
		mTag = tag;
		mStartTime = System.currentTimeMillis();
	}
	public void logTime(String msg){
		MyLog.d(mTag, String.format("%s:%d", msg, (System.currentTimeMillis() - mStartTime)));
		mStartTime = System.currentTimeMillis();
	}
}

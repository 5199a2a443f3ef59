/*
 * Converts media positions in milliseconds into display strings, seek-bar percentages, and back.
 */
package org.talvitec.upods;

public class TimeConverter {

	public TimeConverter() {
	}

	public String milliSecondsToTimer(long milliseconds) {
		String finalTimerString = "";
		String secondsString = "";

		int hours = (int) (milliseconds / (1000 * 60 * 60));
		// Example: 3,725,000 ms gives 1 h, 2 min, 5 s, which formats as "1:2:05". Below an hour,
		// 65,000 ms gives "1:05". Minutes are not padded, seconds are.
		int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
		int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);

		if (hours > 0)
			finalTimerString = hours + ":";

		if (seconds < 10)
			secondsString = "0" + seconds;
		else
			secondsString = "" + seconds;
		finalTimerString += minutes + ":" + secondsString;

		return finalTimerString;
	}

	public int getProgressPercentage(long currentDuration, long totalDuration) {
		Double percentage = 0.0;
		long currentSeconds = (int) (currentDuration / 1000);
		long totalSeconds = (int) (totalDuration / 1000);
		// Both values are truncated to whole seconds first. A total below 1000 ms gives 0/0 = NaN,
		// which becomes 0, or Infinity, which becomes Integer.MAX_VALUE.
		percentage = (((double) currentSeconds / totalSeconds) * 100);
		return percentage.intValue();
	}

	public int progressToTimer(int progress, int totalDuration) {
		int currentDuration = 0;
		totalDuration = totalDuration / 1000;
		// Example: progress 50 with a total of 185,000 ms gives 185 s, then 92 s, then 92,000 ms,
		// so results are truncated to whole seconds.
		currentDuration = (int) ((((double) progress / 100) * totalDuration));

		return currentDuration * 1000;
	}
}

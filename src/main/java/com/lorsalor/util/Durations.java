/*
 * Splits a millisecond count into milliseconds, seconds, minutes and hours, and formats those
 * parts as zero-padded clock strings such as H:MM:SS.mmm or MM:SS.
 */
package com.lorsalor.util;

public class Durations{
	static private String padNumber(short number, int length){
		String shortS=Short.toString(number);
		// Left-pads with zeros cut from "000"; 7 at length 2 gives "07".
		return (shortS.length()==length) ? shortS : "000".substring(0, length-shortS.length())+shortS;
	}
	static public String formatDuration(long quanta){
		String[] strings=formatParts(quanta);
		StringBuffer buffer=new StringBuffer().append(strings[0]).append(':').append(strings[1]).append(':').append(strings[2]).
				append('.').append(strings[3]);
		return buffer.toString();
	}
	/**
	 * @param quanta in milliseconds
	 * @return milliseconds, seconds, minutes, hours
	 */
	static public short[] splitDuration(long quanta){
		short[] results=new short[4];
		long seconds, minutes;
		// Example: 3725004 ms gives 4 ms and 3725 s, then 5 s, 62 min, 2 min and 1 hour.
		seconds=(quanta/1000);
		results[0]=(short)(quanta%1000);
		minutes=(seconds/60);
		results[1]=(short)(seconds%60);
		results[2]=(short)(minutes%60);
		results[3]=(short)(minutes/60);
		return results;
	}
	static public String formatMinutesSeconds(long quanta){
		short[] times=splitDuration(quanta);
		StringBuilder buffer =new StringBuilder();
		// Hours appear only when nonzero, so 65000 ms gives "01:05" and 3725004 ms gives
		// "1:02:05".
		if (times[3] > 0) buffer.append( times[3]).append(':');
		return buffer.append( padNumber(times[2], 2)).append(':').append(padNumber(times[1], 2)).toString();
	}
	/**
	 * @param quanta in milliseconds
	 * @return hour, minutes, seconds, milliseconds
	 */
	static public String[] formatParts(long quanta){
		short[] results=splitDuration(quanta);
		String shortS=Short.toString(results[0]);
		// Pads milliseconds to three digits, so 4 becomes "004" and 45 becomes "045".
		String padded="00".substring(0, 3-shortS.length())+shortS;
		return new String[]{Short.toString(results[3]),
				padNumber(results[2], 2), padNumber(results[1], 2),
				padded};
	}
}

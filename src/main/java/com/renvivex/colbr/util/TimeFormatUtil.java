/*
 * Formats a millisecond duration as "MM:SS", or as "HH:MM:SS" from one hour up, dropping any
 * sub-second remainder.
 */
package com.renvivex.colbr.util;

public class TimeFormatUtil {

    public static final String toHMS(long milliseconds) {

        StringBuilder sb = new StringBuilder();
        // For 3725000 ms, time is 3725, giving "01:", then 125 leaves "02", then 5 gives ":05", so
        // "01:02:05"; 0 or negative input yields "00:00".
        long time = milliseconds / 1000;
        if (time >= 3600) {
            long h = time / 3600;
            if (h < 10) {
                sb.append("0");
            }
            sb.append(h + ":");
            time = time % 3600;
        }
        if (time >= 60) {
            long m = time / 60;
            if (m < 10) {
                sb.append("0");
            }
            sb.append(m);
            time = time % 60;
        } else {
            sb.append("00");
        }
        sb.append(":");
        if (time >= 1) {
            if (time < 10) {
                sb.append("0");
            }
            sb.append(time);
        } else {
            sb.append("00");
        }
        return sb.toString();
    }

}

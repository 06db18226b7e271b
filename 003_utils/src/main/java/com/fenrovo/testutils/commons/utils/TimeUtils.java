/*
 * Static helpers that check elapsed time against second-based limits using the system clock.
 */
package com.fenrovo.testutils.commons.utils;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeUtils {

    /**
     * Takes timestamp in milliseconds and returns true only when it is strictly earlier than now
     * minus expiredTimeInSeconds.
     */
    public static boolean isTestTimeout(long timestamp, int expiredTimeInSeconds){

        Calendar expireCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        expireCal.add(Calendar.SECOND,-1*expiredTimeInSeconds);
        Calendar testCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        testCal.setTimeInMillis(timestamp);
        return testCal.getTime().before(expireCal.getTime());
    }
    /**
     * Expects start in seconds, as from currentTimeSeconds; an elapsed time equal to timeout is
     * not yet a timeout.
     */
    public static boolean isTimeout(int timeout, long start){
        return (currentTimeSeconds() - start) > timeout;
    }

    public static long currentTimeSeconds(){
        // Integer division truncates, so 1999 ms gives 1.
        return System.currentTimeMillis()/1000;
    }

}

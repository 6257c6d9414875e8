/*
 * Turns a TimeBase's nanosecond count into seconds: HDIV_2uS, 2000 ns, gives 0.000002.
 */
package com.garnovo.idso1070.models.Converter;

import com.garnovo.idso1070.models.TimeBase;

public class TimeBaseConverter {
    /**
     * Seconds per horizontal division.
     */
    public static double toSeconds(TimeBase timeBase) {
        return timeBase.getValue() / 1e9;
    }
}

/*
 * Lists the time-per-division steps in a repeating 1, 2, 5 sequence, each tagged with its
 * nanosecond count, which getValue returns unchanged.
 */
package com.garnovo.idso1070.models;

/**
 * Horizontal time per division, from the fastest to the slowest; the value is in nanoseconds.
 */
public enum TimeBase {
    HDIV_5nS(5L),
    HDIV_10nS(10L),
    HDIV_20nS(20L),
    HDIV_50nS(50L),
    HDIV_100nS(100L),
    HDIV_200nS(200L),
    HDIV_500nS(500L),
    HDIV_1uS(1000L),
    HDIV_2uS(2000L),
    HDIV_5uS(5000L),
    HDIV_10uS(10000L),
    HDIV_20uS(20000L),
    HDIV_50uS(50000L),
    HDIV_100uS(100000L),
    HDIV_200uS(200000L),
    HDIV_500uS(500000L),
    HDIV_1mS(1000000L),
    HDIV_2mS(2000000L),
    HDIV_5mS(5000000L),
    HDIV_10mS(10000000L),
    HDIV_20mS(20000000L),
    HDIV_50mS(50000000L),
    HDIV_100mS(100000000L),
    HDIV_200mS(200000000L),
    HDIV_500mS(500000000L),
    HDIV_1S(1000000000L),
    HDIV_2S(2000000000L),
    /**
     * From 5 s on, the counts exceed Integer.MAX_VALUE (2147483647), so the L suffix and a long
     * field are required; 2 s still fits an int.
     */
    HDIV_5S(5000000000L),
    HDIV_10S(10000000000L),
    HDIV_20S(20000000000L),
    HDIV_50S(50000000000L),
    HDIV_100S(100000000000L),
    HDIV_200S(200000000000L),
    HDIV_500S(500000000000L);

    private final long value;

    TimeBase(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }
}

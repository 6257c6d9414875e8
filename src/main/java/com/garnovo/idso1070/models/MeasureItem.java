/*
 * A plain holder for three int fields: result, channel and measure.
 */
package com.garnovo.idso1070.models;

public class MeasureItem {
    public int result;
    public int channel;
    public int measure;
}

/*
 * Stateless static helpers: linear rescaling of a value from one range to another (HtWaveView uses
 * it for screen coordinates), hex dumps of byte arrays, and setting, clearing or testing one bit
 * of a byte.
 */
package com.garnovo.idso1070.models;

public class Utility {
    /**
     * Linear interpolation: Map(5, 0, 10, 0, 100) gives (5-0)/10 = 0.5, then 0 + 0.5*100 = 50;
     * swapping out_min and out_max flips the axis, and in_min equal to in_max divides by zero,
     * giving Infinity or NaN.
     */
    public static float Map(int x, float in_min, float in_max, float out_min, float out_max) {
        float in_span = in_max - in_min;
        float out_span = out_max - out_min;
        float xScaled = (x - in_min) / in_span;
        return out_min + xScaled * out_span;
    }

    public static float Map(float x, float in_min, float in_max, float out_min, float out_max) {
        float in_span = in_max - in_min;
        float out_span = out_max - out_min;
        float xScaled = (x - in_min) / in_span;
        return out_min + xScaled * out_span;
    }

    /**
     * Writes each byte as two uppercase hex digits plus a space, so {0x0A, (byte)0xFF} gives "0A
     * FF" once the trailing space is removed; an empty array throws at deleteCharAt(-1).
     */
    public static String bytesToHexString(byte[] in) {
        final StringBuilder builder = new StringBuilder();
        for (byte b : in) {
            builder.append(String.format("%02X ", b));
        }
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }
    /**
     * Same format over the first size bytes only; size 0 throws at deleteCharAt, and a size beyond
     * the array length throws ArrayIndexOutOfBoundsException.
     */
    public static String bytesToHexString(byte[] bytes,int size) {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < size; i++) {
            builder.append(String.format("%02X ", bytes[i]));
        }
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }
    /**
     * ORs in bit pos, so setByteBit(0x01, 3) gives 0x09; unsetByteBit and isSet use the same 1 <<
     * pos mask, and positions 0 to 7 address the byte's bits.
     */
    public static byte setByteBit(byte myByte, int pos) {
        return (byte) ((1 << pos) | myByte);
    }

    public static byte unsetByteBit(byte myByte, int pos) {
        return (byte) (~(1 << pos) & myByte);
    }
    public static boolean isSet(byte value, int position)
    {
        return ((1 << position & value) != 0);
    }
}

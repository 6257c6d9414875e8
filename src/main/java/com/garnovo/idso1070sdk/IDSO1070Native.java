/*
 * Declares static JNI entry points implemented in the idso1070-native-lib library, which the
 * static initializer loads when the class is first used. The methods fall into a lerp_ pair, a
 * measure_ group with init, update and deinit calls, and per-index measure_ getters returning
 * doubles, shorts or ints. None of them keep state on the Java side.
 */
package com.garnovo.idso1070sdk;

public class IDSO1070Native {
    // Used to load the 'idso1070-native-lib' library on application startup.
    static {
        // Runs once at class initialization; if the library can't be found the load throws, the
        // class fails to initialize, and none of the native methods can be called.
        System.loadLibrary("idso1070-native-lib");
    }

    public static native void lerp_init(byte[] data);
    public static native void lerp_update(short[] srcSamples1, short[] srcSamples2, short[] destSamples1, short[] destSamples2, int srcStart, int destStart, int size, int selection, int size2, int size3, int timeBase, int frameCount);

    public static native void measure_init(int channelStart, int multi, int triggers, int frameSize);
    public static native void measure_update_measure(int baseIndex, short[] samples1, int size1, double minAmpli, double maxAmpli, int frameCount);
    public static native void measure_deinit();

    /**
     * Each getter takes an index and returns a value computed in native code; nothing on the Java
     * side checks the index.
     */
    public static native double measure_vpp(int index);
    public static native double measure_amplitude(int index);
    public static native short measure_amplitude_in_samples(int index);
    public static native double measure_rms(int index);
    public static native double measure_max(int index);
    public static native double measure_min(int index);
    public static native double measure_top(int index);
    public static native double measure_middle(int index);
    public static native double measure_base(int index);
    public static native double measure_over_shoot(int index);
    public static native double measure_pre_shoot(int index);
    public static native double measure_mean(int index);
    public static native double measure_cycle_mean(int index);
    public static native double measure_rise_time(int index);
    public static native double measure_fall_time(int index);
    public static native int measure_period_count(int index);
    public static native double measure_period(int index);
    public static native double measure_frequency(int index);
    public static native double measure_positive_pulse_width(int index);
    public static native double measure_negative_pulse_width(int index);
    public static native double measure_negative_duty_cycle(int index);
    public static native double measure_positive_duty_cycle(int index);
    public static native int measure_center_pos(int index);
}

/*
 * Declares the JNI entry points into the native library. The instance methods are per-index
 * measurement functions: they are fed a sample buffer and scale settings, then queried for
 * individual readings. Two static calls handle waveform interpolation. The only Java code is the
 * static initializer; every other body lives in the native library.
 */
package com.garnovo.idso1070;

public class IDSO1070Native {

    // Loads the 'idso1070-native-lib' library when the class is first used.
    static {
        // Runs once, when the class is initialized, so even a first call to the static lerp
        // methods triggers it. If the library cannot be found, the UnsatisfiedLinkError escapes
        // class initialization, and later uses of the class fail with NoClassDefFoundError.
        System.loadLibrary("idso1070-native-lib");
    }

    public native void measure_init(int n);

    public native void measure_deinit();

    public native void measure_set_scope_info(int n, short v_offset, short v_scale);

    public native void measure_update_measure(int n, short data[], int size, double interval, double volts_per_div, short zero);

    public native double measure_max(int n);

    public native double measure_min(int n);

    public native double measure_top(int n);

    public native double measure_base(int n);

    public native double measure_vpp(int n);

    public native double measure_amplitude(int n);

    public native double measure_negative_duty_cycle(int n);

    public native double measure_positive_duty_cycle(int n);

    public native int measure_period_count(int n);

    public native double measure_cycle_mean(int n);

    public native double measure_rms(int n);

    public native double measure_middle(int n);

    public native double measure_positive_pulse_width(int n);

    public native double measure_negative_pulse_width(int n);

    public native double measure_rise_time(int n);

    public native double measure_fall_time(int n);

    public native int measure_center_pos(int n);

    public native double measure_frequency(int n);

    public native double measure_period(int n);

    public native double measure_pre_shoot(int n);

    public native double measure_over_shoot(int n);

    public native double measure_mean(int n);

    public static native void lerp_update(short data1[], short data2[],
                                          short old_data1[], short old_data2[],
                                          int time_base, int channels,
                                          int trig_channel, int trig_percent, int trig_level, int slope, int depth, int type);

    public static native void lerp_init(byte data[]);

    public native short measure_amplitude_in_samples(int n);
}

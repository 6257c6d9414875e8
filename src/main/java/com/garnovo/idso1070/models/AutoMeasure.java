/*
 * Turns each channel's sample buffer into waveform measurements by handing it to a native
 * measurement library and reading the results back. A single lazily created instance initialises
 * the native side once. setScope must be called before measuring, since calculate and the getters
 * read the static scope. update pushes channel 1 and then channel 2 through calculate, reading the
 * native results for index 0 or 1 after each, and formats them with units into a map wrapped in
 * MyHashMap. The getters read the same native results without recalculating, so they reflect the
 * last calculate for that channel.
 */
package com.garnovo.idso1070.models;

import android.util.Log;

import com.garnovo.idso1070.IDSO1070Native;
import com.garnovo.idso1070.models.Converter.VoltageDivConverter;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class AutoMeasure {
    /**
     * Shared by every call; while this is null, calculate, update and the getters throw.
     */
    private static IDSO1070 scope;
    private static IDSO1070Native idso1070Native;

    private static final String TAG = "AutoMeasure";
    private AutoMeasureChannel autoMeasureChannel = AutoMeasureChannel.CH1;

    public Map map;

    public AutoMeasureChannel getAutoMeasureChannel() {
        return autoMeasureChannel;
    }

    public void setAutoMeasureChannel(AutoMeasureChannel autoMeasureChannel) {
        this.autoMeasureChannel = autoMeasureChannel;
    }

    public enum AutoMeasureChannel {
        CH1,
        CH2,
        MATH,
    }

    DecimalFormat df = new DecimalFormat("0"); //保留小数部分为0
    DecimalFormat df1 = new DecimalFormat("0.0");//保留小数部分为1
    DecimalFormat df2 = new DecimalFormat("0.00");//保留小数部分为2


    private AutoMeasure() {

    }

    /**
     * volatile keeps another thread from seeing this reference before the object is fully built,
     * which the unlocked first check in getInstance depends on.
     */
    private static volatile AutoMeasure INSTANCE = null;

    public static AutoMeasure getInstance() {
        // The unlocked check lets calls after the first skip the lock; the second check inside the
        // lock stops two racing threads from both running init.
        if (INSTANCE == null) {
            //双重验证
            synchronized (AutoMeasure.class) {
                if (INSTANCE == null) {
                    // The native library is set up only once, on the first getInstance call, and
                    // before the instance is published to other threads.
                    init();
                    INSTANCE = new AutoMeasure();
                }
            }

        }
        return INSTANCE;
    }

    /**
     * Returns the current instance without creating it, so it is null, and the native side is
     * uninitialised, until getInstance has run.
     */
    public static AutoMeasure getINSTANCE() {
        return INSTANCE;
    }

    public static void setScope(IDSO1070 scope) {
        AutoMeasure.scope = scope;
    }

    /**
     * Creates the native wrapper and passes it the vertical division count and the sample bounds
     * from IDSO1070, with both bounds narrowed to short.
     */
    private static void init() {
        idso1070Native = new IDSO1070Native();
        idso1070Native.measure_init(3);
        idso1070Native.measure_set_scope_info(IDSO1070.verticalDivsCount, (short) IDSO1070.maxSample, (short) IDSO1070.minSample);

    }

    /**
     * Computes the time between samples and the volts per division for the channel, picks native
     * index 0 or 1 by object identity with the scope's channels, then hands the samples over. A
     * channel that is neither scope channel is sent as index 0.
     */
    public void calculate(Channel channel) {
        double sampleInterval = scope.intervalOfTwoSamples();//每两个点的时间间隔
        // Derived from the channel's vertical division setting together with its attenuation
        // factor.
        double voltagePerDiv = VoltageDivConverter.toVoltage(channel.getVerticalDiv(), channel.getAttenuationFactor());
        int channelVal = 0;
        if (channel == scope.getChannel1()) {
            channelVal = 0;
        } else if (channel == scope.getChannel2()) {
            channelVal = 1;
        }

        idso1070Native.measure_update_measure(channelVal,
                channel.getSamples(),
                channel.getLength(),
                sampleInterval,
                voltagePerDiv,
                (short) channel.getVerticalPosition());
    }

    /**
     * Builds a fresh map on each call. Channel 1 must be calculated before the index-0 reads and
     * channel 2 before the index-1 reads, since each read returns what the native side holds for
     * that index.
     */
    public MyHashMap update() {
        Map map = new HashMap<>();
        MyHashMap myHashMap = new MyHashMap();
        calculate(scope.getChannel1());
        //AUTO_MEAS_MAX
        map.put("CH1:Vmax", df.format(idso1070Native.measure_max(0) * 1000.0) + "mV");
        //AUTO_MEAS_MIN
        map.put("CH1:Vmin", df.format(idso1070Native.measure_min(0) * 1000.0) + "mV");
        //AUTO_MEAS_VPP,
        map.put("CH1:Vpp", df.format(idso1070Native.measure_vpp(0) * 1000.0) + "mV");
        //AUTO_MEAS_TOP,
        map.put("CH1:Vtop", df.format(idso1070Native.measure_top(0) * 1000.0) + "mV");
        //AUTO_MEAS_BASE,
        map.put("CH1:Vbase", df.format(idso1070Native.measure_base(0) * 1000.0) + "mV");
        //AUTO_MEAS_MIDDLE,
        map.put("CH1:Vmid", df.format(idso1070Native.measure_middle(0)* 1000.0) + "mV");

        // Voltage results are scaled by 1000 and rounded to whole millivolts by df, e.g. 0.0456
        // becomes "46mV".
        map.put("CH1:Vamp", df.format(idso1070Native.measure_amplitude(0) * 1000.0) + "mV");


        map.put("CH1:Vmean", df.format(idso1070Native.measure_mean(0) * 1000.0) + "mV");
//        AUTO_MEAS_CYCLE_MEAN
        map.put("CH1:Vcmean", df.format(idso1070Native.measure_cycle_mean(0) * 1000.0) + "mV");
        //AUTO_MEAS_RMS
        map.put("CH1:Vrms", df.format(idso1070Native.measure_rms(0) * 1000.0) + "mV");

        //AUTO_MEAS_PRE_SHOOT
        if (idso1070Native.measure_pre_shoot(0) < 0) {
            // A negative pre-shoot is only logged; it is still formatted and stored below.
            Log.e(TAG, "预冲无效");
        }
        // Ratios are scaled by 100 with one decimal, e.g. 0.052 becomes "5.2%".
        map.put("CH1:Vpreshoot", df1.format(idso1070Native.measure_pre_shoot(0) * 100.0) + "%");

        // Times below are seconds times 1e6, e.g. a period of 0.00125 becomes "1250.0us".
        // Frequency is hertz divided by 1000 with two decimals, e.g. 800 becomes "0.80kHz". Pulse
        // widths are rounded to whole microseconds.
        map.put("CH1:Vovershoot", df1.format(idso1070Native.measure_over_shoot(0) * 100.0) + "%");
        //AUTO_MEAS_PERIOD
        map.put("CH1:Period", df1.format(idso1070Native.measure_period(0) * 1000000.0) + "us");
        //AUTO_MEAS_FREQ
        map.put("CH1:Freq", df2.format(idso1070Native.measure_frequency(0) / 1000.0) + "kHz");
        //AUTO_MEAS_RISE_TIME
        map.put("CH1:RiseTime", df1.format(idso1070Native.measure_rise_time(0) * 1000000.0) + "us");
        //AUTO_MEAS_FALL_TIME
        map.put("CH1:FallTime", df1.format(idso1070Native.measure_fall_time(0) * 1000000.0) + "us");

        //AUTO_MEAS_POS_DUTY_CYCLE
        map.put("CH1:+Duty", df1.format(idso1070Native.measure_positive_duty_cycle(0) * 100.0) + "%");

        //AUTO_MEAS_NEG_DUTY_CYCLE
        map.put("CH1:-Duty", df1.format(idso1070Native.measure_negative_duty_cycle(0) * 100.0) + "%");

        //AUTO_MEAS_POS_PLUSE_WIDTH
        map.put("CH1:+Width", df.format(idso1070Native.measure_positive_pulse_width(0) * 1000000.0) + "us");
        //AUTO_MEAS_NEG_PLUSE_WIDTH
        map.put("CH1:-Width", df.format(idso1070Native.measure_negative_pulse_width(0) * 1000000.0) + "us");

        // These three entries hold raw numbers, not formatted strings, and their keys use a space
        // instead of a colon.
        map.put("CH1 amplitude_in_samples", idso1070Native.measure_amplitude_in_samples(0));
        map.put("CH1 周期数", idso1070Native.measure_period_count(0));

        // The same three native readings are what getVpp, getPeriodCount and getYCenterPos return.
        map.put("CH1 中间位置", idso1070Native.measure_center_pos(0));

        // Recalculating for channel 2 here leaves the index-1 results current for the reads that
        // follow.
        calculate(scope.getChannel2());
        //AUTO_MEAS_MAX
        map.put("CH2:Vmax", df.format(idso1070Native.measure_max(1) * 1000.0) + "mV");
        //AUTO_MEAS_MIN
        map.put("CH2:Vmin", df.format(idso1070Native.measure_min(1) * 1000.0) + "mV");
        //AUTO_MEAS_VPP,
        map.put("CH2:Vpp", df.format(idso1070Native.measure_vpp(1) * 1000.0) + "mV");
        //AUTO_MEAS_TOP,
        map.put("CH2:Vtop", df.format(idso1070Native.measure_top(1) * 1000.0) + "mV");
        //AUTO_MEAS_BASE,
        map.put("CH2:Vbase", df.format(idso1070Native.measure_base(1) * 1000.0) + "mV");
        //AUTO_MEAS_MIDDLE,
        map.put("CH2:Vmid", df.format(idso1070Native.measure_middle(1)* 1000.0) + "mV");

        map.put("CH2:Vamp", df.format(idso1070Native.measure_amplitude(1) * 1000.0) + "mV");


        map.put("CH2:Vmean", df.format(idso1070Native.measure_mean(1) * 1000.0) + "mV");
//        AUTO_MEAS_CYCLE_MEAN
        map.put("CH2:Vcmean", df.format(idso1070Native.measure_cycle_mean(1) * 1000.0) + "mV");
        //AUTO_MEAS_RMS
        map.put("CH2:Vrms", df.format(idso1070Native.measure_rms(1) * 1000.0) + "mV");

        //AUTO_MEAS_PRE_SHOOT
        if (idso1070Native.measure_pre_shoot(1) < 0) {
            // As for channel 1, a negative pre-shoot is logged but still stored.
            Log.e(TAG, "预冲无效");
        }
        map.put("CH2:Vpreshoot", df1.format(idso1070Native.measure_pre_shoot(1) * 100.0) + "%");

        //AUTO_MEAS_OVER_SHOOT
        map.put("CH2:Vovershoot", df1.format(idso1070Native.measure_over_shoot(1) * 100.0) + "%");
        //AUTO_MEAS_PERIOD
        map.put("CH2:Period", df1.format(idso1070Native.measure_period(1) * 1000000.0) + "us");
        //AUTO_MEAS_FREQ
        map.put("CH2:Freq", df2.format(idso1070Native.measure_frequency(1) / 1000.0) + "kHz");
        //AUTO_MEAS_RISE_TIME
        map.put("CH2:RiseTime", df1.format(idso1070Native.measure_rise_time(1) * 1000000.0) + "us");
        //AUTO_MEAS_FALL_TIME
        map.put("CH2:FallTime", df1.format(idso1070Native.measure_fall_time(1) * 1000000.0) + "us");

        //AUTO_MEAS_POS_DUTY_CYCLE
        map.put("CH2:+Duty", df1.format(idso1070Native.measure_positive_duty_cycle(1) * 100.0) + "%");

        //AUTO_MEAS_NEG_DUTY_CYCLE
        map.put("CH2:-Duty", df1.format(idso1070Native.measure_negative_duty_cycle(1) * 100.0) + "%");

        //AUTO_MEAS_POS_PLUSE_WIDTH
        map.put("CH2:+Width", df.format(idso1070Native.measure_positive_pulse_width(1) * 1000000.0) + "us");
        //AUTO_MEAS_NEG_PLUSE_WIDTH
        map.put("CH2:-Width", df.format(idso1070Native.measure_negative_pulse_width(1) * 1000000.0) + "us");


        map.put("CH2 amplitude_in_samples", idso1070Native.measure_amplitude_in_samples(1));
        map.put("CH2 周期数", idso1070Native.measure_period_count(1));

        map.put("CH2 中间位置", idso1070Native.measure_center_pos(1));

        // The raw map mixes String and numeric values under String keys.
        myHashMap.setMap(map);

        return myHashMap;
    }


    /**
     * Returns the native amplitude in sample units from the last calculate for this channel; any
     * channel other than the two scope channels gives 0.
     */
    public short getVpp(Channel channel) {
        short vp2p = 0;
        if (channel == scope.getChannel1()) {
            vp2p = idso1070Native.measure_amplitude_in_samples(0);

        } else if (channel == scope.getChannel2()) {
            vp2p = idso1070Native.measure_amplitude_in_samples(1);
        }
        return vp2p;

    }

    /**
     * Reads the period count left by the last calculate for the matching index, or 0 for a channel
     * that is neither scope channel.
     */
    public int getPeriodCount(Channel channel) {
        int periodCount = 0;
        if (channel == scope.getChannel1()) {
            periodCount = idso1070Native.measure_period_count(0);
        } else if (channel == scope.getChannel2()) {
            periodCount = idso1070Native.measure_period_count(1);
        }
        return periodCount;

    }

    /**
     * Reads the native center position for the channel's index without recalculating; gives 0 when
     * the channel matches neither scope channel.
     */
    public int getYCenterPos(Channel channel) {
        int yCenter = 0;
        if (channel == scope.getChannel1()) {
            yCenter = idso1070Native.measure_center_pos(0);
        } else if (channel == scope.getChannel2()) {
            yCenter = idso1070Native.measure_center_pos(1);
        }
        return yCenter;
    }

}

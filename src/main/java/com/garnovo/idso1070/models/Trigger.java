/*
 * Holds the trigger settings (mode, source channel, slope, level, horizontal position and two
 * pairs of PWM values) as plain mutable state. The copy constructor gives a snapshot that can
 * change without affecting the original. The level setter clamps to the IDSO1070 sample range, and
 * every other setter stores its argument unchecked.
 */
package com.garnovo.idso1070.models;

public class Trigger {
    private TriggerMode triggerMode = TriggerMode.AUTO;
    private TriggerChannel triggerChannel = TriggerChannel.CH1;
    private TriggerSlope triggerSlope = TriggerSlope.RISING_EDGE;
    private boolean ishold = false;

    private int triggerLevel = 0;
    /**
     * Defaults to 0.5; it is read through getXPosition and written through setXTriggerPosition
     * with no range check.
     */
    private double xTriggerPosition = 0.5;
    /**
     * Two-element arrays; the getters return these arrays themselves, so writing into a returned
     * array changes this trigger.
     */
    private int[] innerTriggerPwm = new int[2];
    private int[] outerTriggerPwm = new int[2];

    public Trigger() {
    }
    public Trigger(Trigger another) {
        // Copies every setting except ishold, which stays false in the copy; the PWM values go
        // into this object's own arrays, so later changes to either trigger stay separate.
        this.triggerMode = another.triggerMode;
        this.triggerChannel = another.triggerChannel;
        this.triggerSlope = another.triggerSlope;
        this.triggerLevel = another.triggerLevel;
        this.xTriggerPosition = another.xTriggerPosition;

        innerTriggerPwm[0] = another.innerTriggerPwm[0];
        innerTriggerPwm[1] = another.innerTriggerPwm[1];
        outerTriggerPwm[0] = another.outerTriggerPwm[0];
        outerTriggerPwm[1] = another.outerTriggerPwm[1];
    }

    public TriggerMode getTriggerMode() {
        return triggerMode;
    }

    public void setTriggerMode(TriggerMode triggerMode) {
        this.triggerMode = triggerMode;
    }

    public double getXPosition() {
        return xTriggerPosition;
    }

    public void setXTriggerPosition(double xTriggerPosition) {
        this.xTriggerPosition = xTriggerPosition;
    }

    public boolean ishold() {
        return ishold;
    }

    public void setIshold(boolean ishold) {
        this.ishold = ishold;
    }

    public int[] getInnerTriggerPwm() {
        return innerTriggerPwm;
    }

    public int[] getOuterTriggerPwm() {
        return outerTriggerPwm;
    }

    public int getTriggerLevel() {
        return triggerLevel;
    }

    public void setTriggerLevel(int triggerLevel) {
        // Clamps instead of rejecting: a value below IDSO1070.minSample is stored as minSample,
        // and one above maxSample is stored as maxSample.
        if(triggerLevel<IDSO1070.minSample)
            triggerLevel=IDSO1070.minSample;
        else if(triggerLevel>IDSO1070.maxSample)
            triggerLevel=IDSO1070.maxSample;
        this.triggerLevel = triggerLevel;
    }

    public TriggerChannel getTriggerChannel() {
        return triggerChannel;
    }

    public void setTriggerChannel(TriggerChannel triggerChannel) {
        this.triggerChannel = triggerChannel;
    }


    public TriggerSlope getTriggerSlope() {
        return triggerSlope;
    }

    public void setTriggerSlope(TriggerSlope triggerSlope) {
        this.triggerSlope = triggerSlope;
    }

    public enum TriggerMode {
        AUTO,
        NORMAL,
        SINGLE
    }

    public enum TriggerChannel {
        CH1,
        CH2,
        EXT,
        EXT10,
        ALT
    }

    public enum TriggerSlope {
        RISING_EDGE,
        FALLING_EDGE
    }

}

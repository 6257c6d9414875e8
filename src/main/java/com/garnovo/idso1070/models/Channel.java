/*
 * Holds one scope channel's sample buffer and its display settings: enable flag, coupling,
 * volts/div, vertical position, attenuation and a 9×2 PWM table. Samples are written in place by
 * setSamplesData and read through getSamples, which hands out the live array itself. The volts/div
 * helpers step through VoltageDiv by ordinal and stop at VDIV_10mV and VDIV_5V.
 */
package com.garnovo.idso1070.models;

public class Channel {
    public String name;
    /**
     * Fixed 6000-entry buffers; length records how many entries are meaningful and is set by the
     * caller, not by setSamplesData.
     */
    private short[] samples = new short[6000];
    private int length = 0;
    private short[] interpolatedSamples = new short[6000];
    private boolean enabled;
    private InputCoupling inputCoupling;
    private VoltageDiv verticalDiv;
    private int verticalPosition;
    private AttenuationFactor attenuationFactor = AttenuationFactor.X1;
    private int[][] pwmArray = new int[9][2];
    private int minSample;
    private int maxSample;

    public Channel() {
        for (int i = 0; i < samples.length; i++) {
            samples[i] = 0;
        }
    }

    /**
     * Copies the settings and the PWM table element by element, but not name, samples, length or
     * the min/max values, which start as null or zero in the new object.
     */
    public Channel(Channel c) {
        this.enabled = c.isEnabled();
        this.inputCoupling = c.inputCoupling;
        this.verticalDiv = c.verticalDiv;
        this.verticalPosition = c.verticalPosition;
        this.attenuationFactor = c.attenuationFactor;
        for (int i = 0; i < c.pwmArray.length; i++) {
            for (int j = 0; j < c.pwmArray[i].length; j++) {
                this.pwmArray[i][j] = c.pwmArray[i][j];
            }
        }
    }

    public Channel(String sName) {
        name=sName;
        for (int i = 0; i <= samples.length - 1; i++) {
            samples[i] = 0;
        }
    }

    public short[] getSamples() {
        return samples;
    }

    public short[] getInterpolatedSamples() {
        return interpolatedSamples;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public InputCoupling getInputCoupling() {
        return inputCoupling;
    }

    public void setInputCoupling(InputCoupling inputCoupling) {
        this.inputCoupling = inputCoupling;
    }

    public VoltageDiv getVerticalDiv() {
        return verticalDiv;
    }

    public void setVerticalDiv(VoltageDiv verticalDiv) {
        this.verticalDiv = verticalDiv;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getVerticalPosition() {
        return verticalPosition;
    }

    /**
     * Clamps the value into IDSO1070.minSample..IDSO1070.maxSample, so callers may pass values
     * outside that range.
     */
    public void setVerticalPosition(int verticalPosition) {
        if (verticalPosition < IDSO1070.minSample)
            verticalPosition = IDSO1070.minSample;
        else if (verticalPosition > IDSO1070.maxSample)
            verticalPosition = IDSO1070.maxSample;
        this.verticalPosition = verticalPosition;
    }

    public AttenuationFactor getAttenuationFactor() {
        return attenuationFactor;
    }

    public void setAttenuationFactor(AttenuationFactor attenuationFactor) {
        this.attenuationFactor = attenuationFactor;
    }

    public int[][] getPwmArray() {
        return pwmArray;
    }

    public int getMaxSample() {
        return maxSample;
    }

    public void setMaxSample(int maxSample) {
        this.maxSample = maxSample;
    }

    public int getMinSample() {
        return minSample;
    }

    public void setMinSample(int minSample) {
        this.minSample = minSample;
    }

    public void clearSamples() {
        for (int i = 0; i < samples.length; i++) {
            samples[i] = 0;
        }
    }

    /**
     * Copies each signed byte into samples starting at offSet, so a byte 0xFF is stored as -1. An
     * offSet plus data.length above 6000 throws ArrayIndexOutOfBoundsException.
     */
    public void setSamplesData(int offSet, byte[] data) {
        //更新数据
        for (int i = offSet; i <= data.length - 1 + offSet; i++) {
            if (i - offSet == 0)
                samples[i] = data[i - offSet];
            else
                samples[i] = (data[i - offSet]);
        }
    }

    /**
     * Moves one ordinal up, clamped at VDIV_5V, so calling it at VDIV_5V returns VDIV_5V.
     */
    public VoltageDiv nextVoltageDiv() {
        int value = getVerticalDiv().ordinal() + 1;
        if (value > VoltageDiv.VDIV_5V.ordinal())
            value = VoltageDiv.VDIV_5V.ordinal();
        return VoltageDiv.values()[value];
    }

    /**
     * Moves one ordinal down, clamped at VDIV_10mV; Autoset calls it to step a channel's scale
     * during its search.
     */
    public VoltageDiv previousVoltageDiv() {
        int value = getVerticalDiv().ordinal() - 1;
        if (value < VoltageDiv.VDIV_10mV.ordinal())
            value = VoltageDiv.VDIV_10mV.ordinal();
        return VoltageDiv.values()[value];
    }
}

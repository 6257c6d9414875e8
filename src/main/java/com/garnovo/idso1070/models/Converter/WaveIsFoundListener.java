/*
 * Callback carrying a single flag that tells whether a waveform is being sent.
 */
package com.garnovo.idso1070.models.Converter;

public interface WaveIsFoundListener {
    void sends(boolean sendsAWaveForm);
}

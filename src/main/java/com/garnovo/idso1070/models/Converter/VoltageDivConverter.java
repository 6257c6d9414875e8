package com.garnovo.idso1070.models.Converter;

import com.garnovo.idso1070.models.AttenuationFactor;
import com.garnovo.idso1070.models.VoltageDiv;

public class VoltageDivConverter {
    private static final double[] VOLTS = {0.01, 0.02, 0.05, 0.1, 0.2, 0.5, 1, 2, 5};

    /**
     * Volts per vertical division at the probe tip: the division times the probe's factor.
     */
    public static double toVoltage(VoltageDiv voltageDiv, AttenuationFactor attenuationFactor) {
        return VOLTS[voltageDiv.ordinal()] * AttenuationFactorConverter.toValue(attenuationFactor);
    }
}

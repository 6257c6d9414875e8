/*
 * Maps an AttenuationFactor to its integer multiplier (1, 10, 100 or 1000) through one static
 * switch and keeps no state.
 */
package com.garnovo.idso1070.models.Converter;

import com.garnovo.idso1070.models.AttenuationFactor;

public class AttenuationFactorConverter {
    public static int toValue(AttenuationFactor attenuationFactor) {
        // Stays 0 for any constant the switch does not list; a null argument throws
        // NullPointerException at the switch instead.
        int value = 0;
        switch (attenuationFactor) {
            case X1:
                value = 1;
                break;
            case X10:
                value = 10;
                break;
            case X100:
                value = 100;
                break;
            case X1000:
                value = 1000;
                break;
        }
        return value;
    }
}

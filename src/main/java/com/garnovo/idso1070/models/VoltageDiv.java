/*
 * Volts-per-division settings in ascending order, from 10 mV to 5 V in 1-2-5 steps.
 */
package com.garnovo.idso1070.models;

public enum VoltageDiv {
    VDIV_10mV,
    VDIV_20mV,
    VDIV_50mV,
    VDIV_100mV,
    VDIV_200mV,
    VDIV_500mV,
    VDIV_1V,
    VDIV_2V,
    VDIV_5V
}

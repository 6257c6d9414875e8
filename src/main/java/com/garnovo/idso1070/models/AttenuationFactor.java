/*
 * Four attenuation settings; declaration order fixes each constant's ordinal.
 */
package com.garnovo.idso1070.models;

public enum AttenuationFactor {
    X1,

    X10,

    X100,

    X1000

}

package com.garnovo.idso1070.models;

/**
 * 枚举输入耦合。
 */
public enum InputCoupling {
    /**
     * 交流
     */
    AC,
    /**
     * 直流
     */
    DC,
    /**
     * 接地
     */
    GND,
}

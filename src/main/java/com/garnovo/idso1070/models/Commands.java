package com.garnovo.idso1070.models;

/*
命令
 */
public enum Commands {
    //强制触发
    FORCE_TRIGGER(0x01),
    //触发模式
    TRIGGER_MODE(0x02),
    //控制 POD 继电器
    SET_RELAY(0x03),
    //选择通道
    CHANNEL_SELECTION(0x04),
    //触发源选择
    TRIGGER_SOURCE(0x05),
    // CH1/CH2 分压器
    CHANNEL_VOLTS_DIV_125(0x06),
    //Pre-trigger 取样数量
    PRE_TRIGGER_LENGTH(0x07),
    //Post-trigger 取样数量
    POST_TRIGGER_LENGTH(0x08),
    //RAM 起始地址
    RAM_START_POSITION(0x09),
    //保留
    RESERVED_DATA_OUTPUT(0x0A),
    //CH1 PWM
    CH1_PWM(0x0B),
    //CH2 PWM
    CH2_PWM(0x0C),
    //Trig PWM
    TRIGGER_PWM(0x0D),
    /*
     Logic Analyzer Control (1)
     */
    LOGIC_ANALYZER_1(0x0E),
    /*
     Logic Analyzer Control (2)
     */
    LOGIC_ANALYZER_2(0x0F),
    /*
     Logic Analyzer Control (3)
     */
    LOGIC_ANALYZER_3(0x10),
    //采样频率
    SAMPLE_RATE(0x11),
    //频率分频器 (低字节)
    FREQ_DIV_LOW(0x12),
    //频率分频器 (高字节)
    FREQ_DIV_HIGH(0x13),
    //串口波特率
    SERIAL_BAUD_RATE(0x14),
    //取 RAM 通道
    RAM_CHANNEL_SELECTION(0x15),
    //读 RAM 数量
    READ_RAM_COUNT(0x16);
    /**
     * Each code is cast to a byte and written as byte 1 of a CommandPacket, so only its low 8 bits
     * reach the device.
     */
    private int value;

    Commands(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

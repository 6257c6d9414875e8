/*
 * Constants for the device link: the socket host and port, the fixed length of a reply frame, and
 * device commands written as space-separated hex byte text. Most command strings hold a two-byte
 * prefix ending in a space. INIT holds a comma-separated series of four-byte commands.
 */
package com.garnovo.idso1070.models;

public class NetConfig {
    public static final String HOST = "192.168.1.1";
    public static final int PORT = 8870;


    public static String AUTO_COLLECTION = "55 02 02 00"; //自动扫描设置
    public static final String TRIGGER_COLLECTION = "55 02 ";  //触发采集设置
    public static final String REKAT_GEAR = "55 03 ";  //时间档位
    public static final String CHANNEL_SELECT = "55 04 ";  //通道选择
    public static final String TRIGGER_SET = "55 05 ";  //触发电平
    public static final String VOLTAGE_GEAR = "55 06 "; //电压档位
    public static final String CF = "55 0D "; //触发斜率

    public static final String ZERO_LEVEL_CH2 = "55 0C ";  //CH2零电平
    public static final String ZERO_LEVEL_CH1 = "55 0B ";  //CH1零电平
    public static final String CONTROL_NUMBER_SAMPLING = "55 11 "; //控制数据采集
    public static final String DIVIDING_COEFFICIENT_LOW = "55 12 ";  //分频系数低
    public static final String DIVIDING_COEFFICIENT_HIGH = "55 13 "; //分频系数高
    public static final String READ_CAPTURE_ADDRESS="AA 02 ";  //拿波形
    public static final String READ_DOTS="AA 04 ";  //数波形
    /**
     * TCPConnector.logResponse skips logging any reply whose echoed command, as upper-cased hex
     * text, equals this string.
     */
    public static final String GET_DATA="AA 04 00 00";
    public static final String INIT = "55 11 00 00,55 12 f3 01,55 13 00 00,55 04 02 00,55 15 00 00,55 06 00 00,55 03 80 00,55 03 10 00,55 03 02 00,55 06 00 00,55 03 40 00,55 03 04 00,55 03 01 00,55 05 91 00,55 07 e3 03,55 08 f2 03,55 16 d0 77,57 04 00 00,57 03 00 00,ee aa 00 00,AA 02 00 00";

    /**
     * The 509-byte frame length that IDSO1070_Parser reads.
     */
    public static final int DATA_SIZE = 509;

    public static final String READ_VERSION = "57 04 00 00";
    public static final String READ_BATTERY = "57 03 00 00";
}

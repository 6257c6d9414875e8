/*
 * Packs the five static short tables into one little-endian byte array, two bytes per short, in
 * the fixed order of the puts below.
 */
package com.garnovo.idso1070.models;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

class EeromData {

    static short[] nCaliLevel = new short[2 * 100];//校准因子
    static short[] nFpgaAlert = new short[20 * 2];//Fpga的参数
    static short szProduct[] = new short[100 * 2];//产品信息
    static short szUser[] = new short[25 * 2];//用户信息
    static short[][] adDiffFixData = new short[2][256];

    static byte[] getBytes() {
        // Here len is (200 + 40 + 200 + 50 + 2 × 256) × 2 = 2004 bytes, so the puts fill the array
        // exactly.
        int len=(nCaliLevel.length+nFpgaAlert.length+szProduct.length+szUser.length+adDiffFixData[0].length*adDiffFixData.length)*2;
        byte[] eeromData = new byte[len];
        ShortBuffer sb = ByteBuffer.wrap(eeromData).order(
                ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        sb.put(nCaliLevel);//校准因子
        sb.put(nFpgaAlert);//Fpga参数
        sb.put(szProduct);//产品信息
        sb.put(szUser);//用户信息
        sb.put(adDiffFixData[0]);
        sb.put(adDiffFixData[1]);
        return eeromData;
    }
}

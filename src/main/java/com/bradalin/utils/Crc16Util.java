/*
 * Computes a 16-bit CRC with polynomial 0x1021, bit by bit from each byte's top bit, seeded by
 * lastCrc16 so results can chain across buffers.
 */
package com.bradalin.utils;

public class Crc16Util {
    /**
     * 计算16位CRC并返回一个short
     */
    public static short GetCrc16(int lastCrc16, byte[] pBuf, int lenth) {
        int tempLen = lenth;
        int CRC_CCITT = 0x1021;
        int crc16 = lastCrc16;
        if (pBuf == null)
            return 0;

        /* 循环计算每个数据的CRC 16*/
        // Loop checking each data byte, 8 shifts in total.
        short dataTrue = 0;
        int index = 0;
        while (tempLen-- != 0) {
            // 因为每次计算CRC 的数据都是8bits，因此在这里每次都要做8次循环来判断和计算
            for (int j = 128; j != 0; j /= 2) {
                // The two XORs cancel when both the overflow bit and the data bit are set, so
                // reduction happens only when exactly one is 1.
                crc16 *= 2; /* 左移一位 */

                /* 原来最高位（第17位）是1，进行CRC校验 */
                if ((crc16 & 0x10000) != 0)
                    crc16 ^= 0x11021;

                /* 判断数据位是否为1 ，如果为true则需要异或 */
                dataTrue = (short) (pBuf[index] & j);
                if (dataTrue != 0)
                    crc16 ^= CRC_CCITT;
            }
            index++;
        }
        /* 返回最终计算完的CRC 值 */
        return (short) crc16;
    }
}

/*
 * Tests the byte layouts that the device service exchanges: sub-device entries, message heads and
 * options, whole frames and the CRC16. Each test encodes known values and checks the exact bytes
 * or decodes them back. One test also sends a truncated frame through the stubbed device service
 * after AC.init, and expects that no reply is sent.
 */
package com.bradalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradalin.common.ACMessageHead;
import com.bradalin.common.ACMessageOption;
import com.bradalin.common.ACMessage;
import com.bradalin.common.ACSubDevice;
import com.bradalin.stubs.ShadowDeviceService;
import com.bradalin.utils.Crc16Util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {

    @Test
    public void subDeviceEntriesKeepTheirLayout() {
        // An entry is 24 bytes. Domain id 0x0102 fills bytes 4 and 5 of a 6-byte big-endian field,
        // and sub id 3 fills byte 7. "abc" starts at byte 8, and zeros pad the rest of the 16-byte
        // id.
        byte[] one = ACSubDevice.getBytes(new ACSubDevice(0x0102, 3, "abc"));
        byte[] expected = new byte[24];
        expected[4] = 1;
        expected[5] = 2;
        expected[7] = 3;
        System.arraycopy("abc".getBytes(StandardCharsets.UTF_8), 0, expected, 8, 3);
        assertArrayEquals(expected, one);

        // Sixteen characters fill the id field with no terminating zero. This checks that decoding
        // stops at the field's end.
        String fullId = "0123456789abcdef";
        byte[] list = ACSubDevice.getBytes(Arrays.asList(new ACSubDevice(0x0102, 3, "abc"),
                new ACSubDevice(0xA0B0C0D0E0F0L, 0xFFFF, fullId)));
        // A 4-byte prefix, whose first byte is the entry count 2, followed by two 24-byte entries.
        assertEquals(4 + 2 * 24, list.length);
        assertEquals(2, list[0]);
        assertArrayEquals(expected, Arrays.copyOfRange(list, 4, 28));
        ACSubDevice second = ACSubDevice.getSubDevice(Arrays.copyOfRange(list, 28, 52));
        // All 48 bits of the domain id and all 16 bits of the sub id survive the round trip.
        assertEquals(0xA0B0C0D0E0F0L, second.getDomainId());
        assertEquals(0xFFFF, second.getSubDomainId());
        assertEquals(fullId, second.getPhysicalDeviceId());
        // Decoding stops at the first zero byte, so the padding is dropped.
        assertEquals("abc", ACSubDevice.getSubDevice(one).getPhysicalDeviceId());
    }

    @Test
    public void shortOrTruncatedFramesAreDropped() throws Exception {
        ACMessageOption option = new ACMessageOption();
        option.setOptCode(2);
        option.setOptLen(1);
        option.setOptBytes(new byte[]{5});
        List<ACMessageOption> options = new ArrayList<>();
        options.add(option);
        // A frame with one option of 1 data byte and a 3-byte payload. That makes 8 head bytes, 5
        // option bytes and 3 payload bytes.
        byte[] whole = MessagesTest.frame(0x41, 1, new byte[]{1, 2, 3}, options);
        assertEquals(3, ACMessage.getZMessage(whole).getPayload().length);
        // Length 7 cuts into the head, 10 cuts into the option, and whole length minus 1 drops the
        // last payload byte. Each one must decode to null.
        for (int length : new int[]{0, 7, 10, whole.length - 1}) {
            assertNull(ACMessage.getZMessage(Arrays.copyOf(whole, length)));
        }

        com.bradalin.clientservice.AC.init(Host.give(Host.settings()), "codec-1");
        // Only the 8 head bytes are delivered, while the head declares a 1-byte payload. The frame
        // cannot be decoded, so nothing may be sent back.
        ShadowDeviceService.deliver(Arrays.copyOf(MessagesTest.frame(0x28, 1, new byte[]{1},
                new ArrayList<>()), 8));
        assertTrue(ShadowDeviceService.sentFrames().isEmpty());
    }

    @Test
    public void headAndOptionsRoundTrip() {
        ACMessageHead head = new ACMessageHead((short) 1, (short) 200, (short) 0xC8, (short) 2,
                300, 0xBEEF);
        byte[] bytes = ACMessageHead.getZMessageHeadBytes(head);
        // The head is one byte each for version, message id, code and option count, then a 2-byte
        // big-endian payload length (300 = 0x012C) and a 2-byte CRC.
        assertArrayEquals(new byte[]{1, (byte) 200, (byte) 0xC8, 2, 1, 0x2C, (byte) 0xBE, (byte) 0xEF},
                bytes);
        // The two heads are compared through toString, so the test depends on toString showing
        // every field.
        assertEquals(head.toString(), ACMessageHead.getZMessageHead(ByteBuffer.wrap(bytes)).toString());

        List<ACMessageOption> options = new ArrayList<>();
        for (int code : new int[]{0x0102, 3}) {
            ACMessageOption option = new ACMessageOption();
            option.setOptCode(code);
            option.setOptLen(code == 3 ? 0 : 2);
            option.setOptBytes(code == 3 ? new byte[0] : new byte[]{9, 8});
            options.add(option);
        }
        byte[] optionBytes = ACMessageOption.getZMessageOptionBytes(options);
        // Each option is a 2-byte code, a 2-byte length and then its data. For example, code
        // 0x0102 with data {9,8} gives 1,2,0,2,9,8, and a zero-length option gives only its 4
        // header bytes.
        assertArrayEquals(new byte[]{1, 2, 0, 2, 9, 8, 0, 3, 0, 0}, optionBytes);
        assertEquals(options.toString(),
                ACMessageOption.getZMessageOption((short) 2, ByteBuffer.wrap(optionBytes)).toString());
    }

    @Test
    public void crc16MatchesTheXmodemCheckValue() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        // 0x31C3 is the standard check value for CRC-16/XMODEM over "123456789". The mask compares
        // only the low 16 bits.
        assertEquals(0x31C3, Crc16Util.GetCrc16(0, check, check.length) & 0xFFFF);
        // With no data, the result is 0 even though the seed is 7.
        assertEquals(0, Crc16Util.GetCrc16(7, null, 0));
    }
}

/*
 * Identifies a sub-device by domain id, sub-domain id and physical device id, and converts it to
 * and from a 24-byte record. Each record starts with an 8-byte big-endian block: bytes 0-5 hold
 * the low 48 bits of domainId, and bytes 6-7 hold the low 16 bits of subDomainId. The record ends
 * with 16 bytes of device id. getBytes(List) puts a 4-byte header before several records, while
 * getSubDevice reads one record starting at index 0.
 */
package com.bradalin.common;

import com.bradalin.utils.ACUtils;

import java.nio.ByteBuffer;
import java.util.List;

public class ACSubDevice {
    protected long domainId;
    protected long subDomainId;
    protected String physicalDeviceId;

    public ACSubDevice(long domainId, long subDomainId, String physicalDeviceId) {
        this.domainId = domainId;
        this.subDomainId = subDomainId;
        this.physicalDeviceId = physicalDeviceId;
    }


    public long getDomainId() {
        return domainId;
    }

    public void setDomainId(long domainId) {
        this.domainId = domainId;
    }

    public long getSubDomainId() {
        return subDomainId;
    }

    public void setSubDomainId(long subDomainId) {
        this.subDomainId = subDomainId;
    }

    public String getPhysicalDeviceId() {
        return physicalDeviceId;
    }

    public void setPhysicalDeviceId(String physicalDeviceId) {
        this.physicalDeviceId = physicalDeviceId;
    }

    /**
     * The output is 4 + 24 * n bytes: a count byte, three zero bytes, then one record per device
     * in list order. The count is cast to byte, so only its low 8 bits are written.
     */
    public static byte[] getBytes(List<ACSubDevice> subDevices) {
        int length = subDevices.size();
        ByteBuffer buffer = ByteBuffer.allocate(4 + length * 24);
        buffer.put((byte) length);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        for (ACSubDevice subDevice : subDevices) {
            long domainId = subDevice.getDomainId();
            long subDomainId = subDevice.getSubDomainId();
            String physicalDeviceId = subDevice.getPhysicalDeviceId();

            byte[] Domain = new byte[8];
            // Example: domainId 0x010203040506 with subDomainId 7 gives 01 02 03 04 05 06 00 07.
            Domain[7] = (byte) ((subDomainId >> 0) & 0xFF);
            Domain[6] = (byte) ((subDomainId >> 8) & 0xFF);

            Domain[5] = (byte) ((domainId >> 0) & 0xFF);
            Domain[4] = (byte) ((domainId >> 8) & 0xFF);
            Domain[3] = (byte) ((domainId >> 16) & 0xFF);
            Domain[2] = (byte) ((domainId >> 24) & 0xFF);
            Domain[1] = (byte) ((domainId >> 32) & 0xFF);
            Domain[0] = (byte) ((domainId >> 40) & 0xFF);

            buffer.put(Domain);
            // Each id goes through its own zero-filled 16-byte buffer, so a shorter id is padded
            // with zeros. An id longer than 16 bytes makes put throw BufferOverflowException.
            buffer.put(ByteBuffer.allocate(16).put(ACUtils.stringToBytes(physicalDeviceId)).array());
        }
        return buffer.array();
    }

    /**
     * Produces one 24-byte record with no count header. Any bytes left after the id stay zero
     * because ByteBuffer.allocate zero-fills the buffer.
     */
    public static byte[] getBytes(ACSubDevice subDevice) {
        ByteBuffer buffer = ByteBuffer.allocate(24);
        long domainId = subDevice.getDomainId();
        long subDomainId = subDevice.getSubDomainId();
        String physicalDeviceId = subDevice.getPhysicalDeviceId();

        byte[] Domain = new byte[8];
        Domain[7] = (byte) ((subDomainId >> 0) & 0xFF);
        Domain[6] = (byte) ((subDomainId >> 8) & 0xFF);

        Domain[5] = (byte) ((domainId >> 0) & 0xFF);
        Domain[4] = (byte) ((domainId >> 8) & 0xFF);
        Domain[3] = (byte) ((domainId >> 16) & 0xFF);
        Domain[2] = (byte) ((domainId >> 24) & 0xFF);
        Domain[1] = (byte) ((domainId >> 32) & 0xFF);
        Domain[0] = (byte) ((domainId >> 40) & 0xFF);

        buffer.put(Domain);
        buffer.put(ACUtils.stringToBytes(physicalDeviceId));
        return buffer.array();
    }

    /**
     * Needs at least 24 bytes and reads from index 0. Output of getBytes(List) must therefore be
     * parsed by skipping its 4-byte header and passing each record separately.
     */
    public static ACSubDevice getSubDevice(byte[] bytes) {
        // shift as long so the upper bytes of the 48-bit domain id are kept
        long majorDomainId = ((long) (bytes[0] & 0xFF) << 40) +
                ((long) (bytes[1] & 0xFF) << 32) +
                ((long) (bytes[2] & 0xFF) << 24) +
                ((long) (bytes[3] & 0xFF) << 16) +
                ((bytes[4] & 0xFF) << 8) +
                (bytes[5] & 0xFF);

        // Int shifts are enough here because the result fits in 16 bits.
        long subDomainId = ((bytes[6] & 0xFF) << 8) + (bytes[7] & 0xFF);
        byte[] bPhysicalDeviceId = new byte[16];
        for (int i = 0; i < 16; i++) {
            bPhysicalDeviceId[i] = bytes[i + 8];
        }
        String physicalDeviceId = ACUtils.bytesToString(bPhysicalDeviceId);
        return new ACSubDevice(majorDomainId, subDomainId, physicalDeviceId);
    }


    @Override
    public String toString() {
        return "ACSubDevice{" +
                "domainId=" + domainId +
                ", subDomainId=" + subDomainId +
                ", physicalDeviceId='" + physicalDeviceId + '\'' +
                '}';
    }
}

/*
 * Sends one SNTP client request over UDP port 123 and turns the server's transmit timestamp into
 * milliseconds since 1970. requestTime must succeed before getTime means anything; until then
 * getTime returns 0, and a failed request leaves the previous value in place.
 */
package de.norlalin.htd.android.lib.util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A one-shot SNTP (RFC 4330) query: asks the server for the time and keeps the answer corrected
 * by half the round trip.
 */
public class SntpClient {

    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    /**
     * Seconds from 1900 to 1970: 70 years of 365 days plus the 17 leap days between them.
     */
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;

    private long time;

    /** True when the server answered within the timeout. */
    public boolean requestTime(String host, int timeoutMs) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeoutMs);
            InetAddress address = InetAddress.getByName(host);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            buffer[0] = 0x1b; // LI 0, version 3, mode 3 (client)
            long requestTime = System.currentTimeMillis();
            socket.send(new DatagramPacket(buffer, buffer.length, address, NTP_PORT));
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTime = System.currentTimeMillis();
            // Bytes 40 to 47 of the reply are the transmit timestamp; the request buffer is reused
            // to receive the answer.
            long transmitTime = readTimestamp(buffer, 40);
            // Adds half the measured round trip, e.g. a server time of 1000 ms and a round trip of
            // 80 ms give 1040 ms.
            time = transmitTime + (responseTime - requestTime) / 2;
            return true;
        } catch (Exception e) {
            AppLog.debug("SntpClient", "request failed: " + e.getMessage());
            return false;
        }
    }

    /** The server time in ms since 1970, from the last successful request. */
    public long getTime() {
        return time;
    }

    private static long readTimestamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        // The fraction counts units of 1/2^32 second, so 0x80000000 gives 500 ms.
        return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
    }

    private static long read32(byte[] buffer, int offset) {
        // Masking with 0xff stops sign extension, and the first byte is widened to long before its
        // shift so a set top bit still gives a positive value.
        return ((long) (buffer[offset] & 0xff) << 24) | ((buffer[offset + 1] & 0xff) << 16)
                | ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
    }
}

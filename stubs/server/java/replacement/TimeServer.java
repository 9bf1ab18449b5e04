/*
 * Replacement time server: stands in for the public NTP pool (0.de.pool.ntp.org) that the ticketing
 * library asks when the device's automatic time is off (SntpClientTask, the ticket display's clock
 * check). An SNTP server (RFC 4330) on UDP port 123 of this machine, answering its own clock. A
 * test may set that clock off (setOffsetForTest) to stand for a device whose clock is wrong.
 */
package replacement;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public final class TimeServer {

    private static final long SECONDS_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;
    private static final String STARTED = "replacement.ntp.started";
    private static final String OFFSET = "replacement.ntp.offset";

    private TimeServer() {
    }

    /**
     * Starts listening. One server serves the JVM, whichever Robolectric sandbox (class loader)
     * starts it first; the clock offset is kept in a system property, so each sandbox's tests set it.
     */
    static void start() {
        if (System.getProperties().putIfAbsent(STARTED, Boolean.TRUE) != null) return;
        DatagramSocket socket;
        try {
            socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 123));
        } catch (IOException e) {
            // a time server of this machine holds the port: it answers instead
            System.err.println("replacement time server not started: " + e);
            return;
        }
        Thread serving = new Thread(() -> serve(socket), "replacement-ntp");
        serving.setDaemon(true);
        serving.start();
    }

    /** Sets this server's clock off the machine's by that many milliseconds (0: the machine's). */
    public static void setOffsetForTest(long millis) {
        System.setProperty(OFFSET, Long.toString(millis));
    }

    private static void serve(DatagramSocket s) {
        byte[] request = new byte[48];
        while (!s.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(request, request.length);
                s.receive(in);
                long now = System.currentTimeMillis() + Long.getLong(OFFSET, 0);
                byte[] reply = new byte[48];
                // A real SNTP server copies the request's version number into its reply and fills
                // in the root delay, root dispersion, reference identifier and reference
                // timestamp. This stub always answers version 3 and leaves those fields zero.
                reply[0] = 0x1c; // LI 0, version 3, mode 4 (server)
                reply[1] = 1; // stratum 1
                System.arraycopy(request, 40, reply, 24, 8); // originate: the client's transmit time
                timestamp(reply, 32, now); // receive
                timestamp(reply, 40, now); // transmit
                s.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
            } catch (IOException e) {
                System.err.println("replacement time server: " + e);
            }
        }
    }

    private static void timestamp(byte[] b, int at, long millis) {
        long seconds = millis / 1000 + SECONDS_1900_TO_1970;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (seconds >>> (24 - 8 * i));
            b[at + 4 + i] = (byte) (fraction >>> (24 - 8 * i));
        }
    }
}

/*
 * The drone stand-in's UDP control link on drone.host:BaseApplication.UDP_PORT: decodes the 11-byte
 * control packets (printed when they change), answers the model query 'B' and the heartbeats
 * (0x09), notes the video requests (0x08) and prints every other command. Remote buttons go to the
 * address the app last sent from, as {0x5A, 0x08 photo | 0x09 record | 0x0A start | 0x0B stop}.
 */
package drone;

import com.valdelix.baselibrary.base.BaseApplication;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

class ControlLink implements Closeable, Runnable {

    private static final String[] BUTTONS = {"photo", "record", "start", "stop"};

    private final Drone drone;
    private final DatagramSocket socket;
    private volatile SocketAddress app;
    volatile String lastPacket;
    private String heartbeatFrom;

    ControlLink(Drone drone) throws java.io.IOException {
        this.drone = drone;
        socket = new DatagramSocket(new InetSocketAddress(drone.host, BaseApplication.UDP_PORT));
        Drone.daemon("drone-udp", this);
    }

    @Override
    public void run() {
        byte[] buffer = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            while (true) {
                socket.receive(packet);
                app = packet.getSocketAddress();
                handle(Arrays.copyOf(packet.getData(), packet.getLength()));
            }
        } catch (java.io.IOException e) {
            // closed
        }
    }

    private void handle(byte[] b) throws java.io.IOException {
        int cmd = b.length == 0 ? -1 : b[0] & 0xFF;
        if (cmd == 0xFF && b.length == 11) {
            String text = decode(b);
            if (!text.equals(lastPacket))
                Drone.log("control " + text);
            lastPacket = text;
            return;
        }
        switch (cmd) {
            case 0x09:
                send(new byte[]{0x09});
                String from = ip(b);
                if (!from.equals(heartbeatFrom))
                    drone.command("heartbeat from " + from);
                heartbeatFrom = from;
                break;
            case 0x08:
                boolean wasOn = drone.videoOn();
                drone.videoRequested = Drone.now();
                if (!wasOn)
                    drone.command("video requested by " + ip(b));
                break;
            case 'B':
                drone.command("model query");
                send(drone.model.getBytes(StandardCharsets.US_ASCII));
                break;
            case 0x01:
            case 0x02:
                drone.command("flip " + (cmd == 0x02 ? "on" : "off"));
                break;
            case 0x0B:
                drone.command("camera switch " + (b.length > 1 ? b[1] : 0));
                break;
            case BaseApplication.CMD_RECORD:
                drone.command("record " + (b.length > 1 && b[1] == 1 ? "start" : "stop"));
                break;
            case BaseApplication.CMD_I_FRAME:
                drone.command("I-frame");
                break;
            case BaseApplication.CMD_COUNTRY:
                drone.command("country " + new String(b, 1, b.length - 1, StandardCharsets.US_ASCII));
                break;
            default:
                drone.command("unknown " + hex(b));
        }
    }

    /** Sticks, trims and flags of a control packet, and whether its checksum holds. */
    static String decode(byte[] b) {
        int sum = 0;
        for (int i = 1; i <= 10; i++)
            sum += b[i] & 0xFF;
        int f = b[9] & 0xFF;
        return String.format("throttle=%d yaw=%d pitch=%d roll=%d trims=%d/%d/%d speed=%d%s%s%s%s%s%s%s %s",
                b[2] & 0xFF, b[3] & 0xFF, b[4] & 0xFF, b[5] & 0xFF, b[6] & 0x3F, b[7] & 0xFF, b[8] & 0xFF, f & 3,
                (b[6] & 0x40) != 0 ? " calibrate" : "", (b[6] & 0x80) != 0 ? " altitude-hold" : "",
                (f & 0x04) != 0 ? " roll360" : "", (f & 0x10) != 0 ? " headless" : "",
                (f & 0x20) != 0 ? " stop" : "", (f & 0x40) != 0 ? " take-off" : "", (f & 0x80) != 0 ? " land" : "",
                (sum & 0xFF) == 0xFF ? "checksum ok" : "CHECKSUM BAD");
    }

    boolean press(String button) {
        if (Scene.command(button))
            return true;
        int i = Arrays.asList(BUTTONS).indexOf(button);
        if (i < 0 || app == null)
            return false;
        try {
            send(new byte[]{BaseApplication.MSG_REMOTE_KEY, (byte) (0x08 + i)});
        } catch (java.io.IOException e) {
            return false;
        }
        Drone.log("remote button " + button);
        return true;
    }

    private void send(byte[] data) throws java.io.IOException {
        socket.send(new DatagramPacket(data, data.length, app));
    }

    private static String ip(byte[] b) {
        return b.length < 5 ? "?" : (b[1] & 0xFF) + "." + (b[2] & 0xFF) + "." + (b[3] & 0xFF) + "." + (b[4] & 0xFF);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02X ", x));
        return sb.toString().trim();
    }

    @Override
    public void close() {
        socket.close();
    }
}

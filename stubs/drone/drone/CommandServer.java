/*
 * The drone stand-in's TCP port 8888 on drone.host. A connection whose first frame asks for the
 * original photo ({0..9, 0x11, 0x11, 0, 0}, {0..9, 0x16, 0x16} or {0..9, 0x17, 0x17, n, n bytes})
 * gets FF FF, the 4-byte big-endian length and a JPEG of the current frame. Any other connection is
 * the transMode 1 command link: 12-byte frames {0..9, cmd, cmd}, 0x25 heartbeat, 0x21/0x22 record.
 */
package drone;

import com.valdelix.baselibrary.base.BaseApplication;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

class CommandServer implements Closeable {

    private final Drone drone;
    private final TcpPort port;

    CommandServer(Drone drone) throws IOException {
        this.drone = drone;
        port = new TcpPort(new InetSocketAddress(drone.host, BaseApplication.TCP_PORT), "drone-tcp", this::serve);
    }

    private void serve(Socket client) {
        boolean link = false;
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] frame = new byte[12];
            while (!port.isClosed()) {
                in.readFully(frame);
                int cmd = frame[10] & 0xFF;
                if (!link && (cmd == 0x11 || cmd == 0x16 || cmd == 0x17)) {
                    in.skipBytes(cmd == 0x11 ? 2 : cmd == 0x17 ? in.readUnsignedByte() : 0);
                    byte[] jpeg = VideoServer.jpeg(drone.width, drone.height, drone.frame());
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    byte[] head = {(byte) 0xFF, (byte) 0xFF, (byte) (jpeg.length >> 24), (byte) (jpeg.length >> 16),
                            (byte) (jpeg.length >> 8), (byte) jpeg.length};
                    out.write(concat(head, jpeg));
                    out.flush();
                    drone.command("original photo " + drone.width + "x" + drone.height + ", " + jpeg.length + " bytes");
                    return;
                }
                if (cmd == 0x25) // noted before the link is told, so that the video is on once it is
                    drone.tcpHeartbeat = Drone.now();
                if (!link)
                    drone.command("tcp link open");
                link = true;
                if (cmd == BaseApplication.TCP_RECORD_START || cmd == BaseApplication.TCP_RECORD_STOP)
                    drone.command("record " + (cmd == BaseApplication.TCP_RECORD_START ? "start" : "stop") + " (tcp)");
                else if (cmd != 0x25)
                    drone.command("tcp " + ControlLink.hex(frame));
            }
        } catch (IOException e) {
            // the app went away
        }
        if (link)
            drone.command("tcp link closed");
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    @Override
    public void close() throws IOException {
        port.close();
    }
}

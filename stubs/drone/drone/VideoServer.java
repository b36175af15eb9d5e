/*
 * The drone stand-in's video for the video SDK stand-in (com.fh.lib.FHSDK), TCP on
 * drone.host:FHSDK.VIDEO_PORT. The player sends 'Y' (planar I420) or 'J' (JPEG) and the wanted
 * width and height (big-endian ints); while the app asks for video, each frame goes out as width,
 * height, length (big-endian ints) and the bytes, drone.fps times a second.
 */
package drone;

import com.fh.lib.FHSDK;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import javax.imageio.ImageIO;

class VideoServer implements Closeable {

    private final Drone drone;
    private final TcpPort port;

    VideoServer(Drone drone) throws IOException {
        this.drone = drone;
        port = new TcpPort(new InetSocketAddress(drone.host, FHSDK.VIDEO_PORT), "drone-video", this::stream);
    }

    private void stream(Socket client) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            boolean jpeg = in.readByte() == 'J';
            int w = in.readInt(), h = in.readInt();
            drone.width = w;
            drone.height = h;
            boolean on = false;
            while (!port.isClosed()) {
                if (drone.videoOn() != on) {
                    on = !on;
                    Drone.log(on ? "video on: " + w + "x" + h + (jpeg ? " JPEG" : " I420") : "video off");
                }
                if (on) {
                    byte[] frame = jpeg ? jpeg(w, h, drone.frame()) : i420(w, h, drone.frame());
                    out.writeInt(w);
                    out.writeInt(h);
                    out.writeInt(frame.length);
                    out.write(frame);
                    out.flush();
                }
                Thread.sleep(on ? 1000 / drone.fps : 100);
            }
        } catch (IOException | InterruptedException e) {
            // the player went away
        }
    }

    /** A moving pattern: a checkerboard sliding right and a white square crossing it, tinted blue. */
    static byte[] i420(int w, int h, long n) {
        byte[] f = new byte[w * h * 3 / 2];
        int shift = (int) (n * 6), box = Math.max(h / 4, 1), bx = (int) (n * 12 % Math.max(w - box, 1)), by = (h - box) / 2;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean inBox = x >= bx && x < bx + box && y >= by && y < by + box;
                f[y * w + x] = (byte) (inBox ? 235 : (((x + shift) >> 5) + (y >> 5)) % 2 == 0 ? 60 : 170);
            }
        }
        Scene.draw(f, w, h, bx, by, box);
        java.util.Arrays.fill(f, w * h, w * h + w * h / 4, (byte) 150);
        java.util.Arrays.fill(f, w * h + w * h / 4, f.length, (byte) 110);
        return f;
    }

    /** The same pattern as a (grey) JPEG. */
    static byte[] jpeg(int w, int h, long n) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        System.arraycopy(i420(w, h, n), 0, ((DataBufferByte) image.getRaster().getDataBuffer()).getData(), 0, w * h);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    @Override
    public void close() throws IOException {
        port.close();
    }
}

/*
 * The drone stand-in's MJPEG camera for udpDevType 7, played by the IjkVideoView stand-in: HTTP on
 * the port and path of PlayInfo.RTSPUrl (bound to drone.host). A GET of that path gets a
 * multipart/x-mixed-replace stream of JPEG parts, each with its Content-Length: VideoServer's moving
 * pattern at PlayInfo's frame size, drone.fps a second, while the app asks for video. Without the
 * request the stream stalls, so the player's read timeout gives its error path.
 */
package drone;

import com.fh.lib.PlayInfo;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

class MjpegServer implements Closeable {

    private final Drone drone;
    private final String path;
    private final TcpPort port;

    MjpegServer(Drone drone) throws IOException {
        this.drone = drone;
        URI uri = URI.create(PlayInfo.RTSPUrl);
        path = uri.getRawPath();
        port = new TcpPort(new InetSocketAddress(drone.host, uri.getPort()), "drone-mjpeg", this::stream);
    }

    private void stream(Socket client) {
        try (Socket s = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            String[] request = String.valueOf(in.readLine()).split(" ");
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                // request headers
            }
            OutputStream out = s.getOutputStream();
            if (request.length < 2 || !request[0].equals("GET") || !request[1].equals(path)) {
                out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            Drone.log("mjpeg stream to " + s.getRemoteSocketAddress());
            int w = PlayInfo.frameWidth, h = PlayInfo.frameHeight;
            while (!port.isClosed()) {
                long start = Drone.now();
                if (drone.videoOn()) {
                    byte[] jpeg = VideoServer.jpeg(w, h, drone.frame());
                    out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII));
                    out.write(jpeg);
                    out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
                Thread.sleep(Math.max(1, 1000 / drone.fps - (Drone.now() - start)));
            }
        } catch (IOException | InterruptedException e) {
            // the player went away
        }
    }

    @Override
    public void close() throws IOException {
        port.close();
    }
}

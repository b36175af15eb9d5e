/*
 * Stand-in for the toy drone (a device, not rebuilt): a plain Java program that plays the drone on
 * this machine, bound only to the drone.host address. UDP control link (ControlLink), video for the
 * video SDK stand-in (VideoServer), TCP 8888 command link and original photo (CommandServer).
 * Console lines photo / record / start / stop press the drone's remote buttons; quit ends it.
 *   Settings: drone.host (127.0.0.1), drone.model ("drone1"), drone.fps (10).
 */
package drone;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;

public class Drone {

    public final InetAddress host;
    public volatile String model = System.getProperty("drone.model", "drone1");
    public final int fps = Integer.getInteger("drone.fps", 10);
    final long startTime = now();
    final List<String> commands = new ArrayList<>();
    private final List<Closeable> parts = new ArrayList<>();
    ControlLink control;
    volatile long videoRequested;
    volatile long tcpHeartbeat;
    volatile int width = 1280, height = 720;

    public Drone() throws IOException {
        host = InetAddress.getByName(System.getProperty("drone.host", "127.0.0.1"));
    }

    public Drone start() throws IOException {
        parts.add(control = new ControlLink(this));
        parts.add(new VideoServer(this));
        parts.add(new CommandServer(this));
        parts.add(new MjpegServer(this));
        parts.add(DroneFtp.start(host.getHostAddress(), DroneFtp.PORT, new java.io.File(System.getProperty("drone.ftp.root", "target/drone-ftp")), null));
        log("up on " + host.getHostAddress() + ", model " + model);
        return this;
    }

    public void stop() {
        for (Closeable part : parts) {
            try {
                part.close();
            } catch (IOException ignored) {
            }
        }
        parts.clear();
    }

    /** The last control packet, decoded (null before the first one). */
    public String lastPacket() {
        return control.lastPacket;
    }

    /** Every command received but the control packets, in order. */
    public List<String> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    /** Presses a remote button: photo, record, start or stop; false when the app is not known yet. */
    public boolean press(String button) {
        return control.press(button);
    }

    /** The video runs while the app asks for it (UDP 0x08) or its TCP link beats. */
    public boolean videoOn() {
        long t = now();
        return t - videoRequested < 2500 || t - tcpHeartbeat < 3000;
    }

    /** The number of the current video frame. */
    long frame() {
        return (now() - startTime) * fps / 1000;
    }

    static void daemon(String name, Runnable run) {
        Thread thread = new Thread(run, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** Milliseconds of the wall clock (read through java.time, which Robolectric leaves real). */
    static long now() {
        return Clock.systemUTC().millis();
    }

    void command(String text) {
        synchronized (commands) {
            commands.add(text);
        }
        log(text);
    }

    static void log(String text) {
        System.out.println("[drone] " + text);
    }

    public static void main(String[] args) throws Exception {
        Drone drone = new Drone().start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null && !line.trim().equals("quit")) {
            if (!line.trim().isEmpty() && !drone.press(line.trim()))
                log("no such button or no app yet: " + line.trim());
        }
        if (line == null) // no console: run until killed
            Thread.currentThread().join();
        drone.stop();
    }
}

/* The drone stand-in's TCP server: each connection is served on its own thread; close ends them all. */
package drone;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

class TcpPort implements Closeable {

    private final ServerSocket server = new ServerSocket();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    TcpPort(InetSocketAddress address, String name, Consumer<Socket> serve) throws IOException {
        server.bind(address);
        Drone.daemon(name, () -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    clients.add(client);
                    Drone.daemon(name + "-client", () -> {
                        serve.accept(client);
                        clients.remove(client);
                    });
                }
            } catch (IOException e) {
                // closed
            }
        });
    }

    boolean isClosed() {
        return server.isClosed();
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket client : clients)
            client.close();
    }
}

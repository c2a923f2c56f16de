/*
 * Part of the replacement servers in stubs/server: binds a MockWebServer to its fixed localhost port, waiting while
 * another run on this machine still holds that port.
 */
package stubs;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;

import okhttp3.mockwebserver.MockWebServer;

public final class LocalPort {

    /** Prepares the server for one try (dispatcher, TLS); a failed start needs a fresh MockWebServer. */
    public interface Setup {
        void prepare(MockWebServer server);
    }

    private LocalPort() {
    }

    public static MockWebServer start(int port, long waitMillis, Setup setup) throws IOException {
        long end = System.currentTimeMillis() + waitMillis;
        while (true) {
            MockWebServer server = new MockWebServer();
            setup.prepare(server);
            try {
                server.start(InetAddress.getByName("localhost"), port);
                return server;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    throw new IOException(interrupted);
                }
            }
        }
    }
}

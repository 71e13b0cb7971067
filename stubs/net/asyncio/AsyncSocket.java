package net.asyncio;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the asyncio socket library (not served here): writes a buffer to a TCP server on
 * an I/O thread, so it may be called from any thread, and tells whether the whole buffer went out.
 */
public final class AsyncSocket {

    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int SEND_TIMEOUT_MS = 30000;

    private static final ExecutorService IO = Executors.newCachedThreadPool();

    private AsyncSocket() {
    }

    /**
     * Connects to host:port, writes data and closes. False when the host can't be reached, the
     * write fails or it takes longer than the send timeout.
     */
    public static boolean sendBuffer(String host, int port, byte[] data) {
        Future<Boolean> send = IO.submit(() -> {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                socket.setSoTimeout(SEND_TIMEOUT_MS);
                OutputStream out = socket.getOutputStream();
                out.write(data);
                out.flush();
                socket.shutdownOutput();
                return true;
            } catch (IOException | IllegalArgumentException e) {
                return false;
            }
        });
        try {
            return send.get(SEND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            send.cancel(true);
            return false;
        } catch (ExecutionException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}

/*
 * Copies one direction of a proxied connection byte by byte to out and keeps a copy of everything
 * sent. At end of stream it stores that copy in the shared list. It then waits on the latch for
 * the opposite direction before closing its own socket.
 */
package dk.lansabex.nsp.accesshandler.utils.mtom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class MultipartProxyHandler implements Runnable {

    private final InputStream in;

    private final OutputStream out;

    private Socket socket;

    private CountDownLatch latch;

    private List<ByteArrayOutputStream> storage;

    private ByteArrayOutputStream bytes;


    public MultipartProxyHandler(InputStream in, OutputStream out, Socket socket, CountDownLatch latch, List<ByteArrayOutputStream> storage) throws IOException {
        this.bytes = new ByteArrayOutputStream();

        this.in = in;
        this.out = out;

        this.socket = socket;
        this.latch = latch;

        this.storage = storage;
    }

    @Override
    public void run() {
        try {
            // A read of -1 marks end of stream, and an empty stream still stores an empty buffer.
            int value = in.read();
            while (value != -1) {
                // Pass the value to the output stream
                out.write(value);
                bytes.write(value);
                value = in.read();
            }
            out.flush();
            // Several handler threads add to the same LinkedList, which has no locking of its own.
            synchronized (storage) {
                storage.add(bytes);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Still runs after an IOException, so the partner handler is not left waiting even though
        // nothing was stored.
        try {
            // Wait for both directions to finish before closing the socket
            latch.countDown();
            latch.await();
            // Closes only the socket this handler was given, while the partner handler closes the
            // other one.
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

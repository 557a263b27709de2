/*
 * Relays TCP traffic from a listening port to a local service port and records every byte in both
 * directions. start() opens the listening socket and runs the accept loop on the pool. Each
 * accepted connection opens a matching service connection and gets two handler tasks, one per
 * direction, which share a latch. Recorded request and response streams build up in the two shared
 * lists until stop() closes the listener and drains the pool.
 */
package dk.lansabex.nsp.accesshandler.utils.mtom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MultipartProxy implements Runnable {

    private final ExecutorService executorService;
    private final List<ByteArrayOutputStream> requests;
    private final List<ByteArrayOutputStream> responses;

    private ServerSocket serverSocket;
    private int outputPort;

    public MultipartProxy() {
        // The accept loop holds one of the five threads and each connection needs two more, so
        // only two connections relay at once. Tasks for further connections wait in the pool's
        // queue.
        this.executorService = Executors.newFixedThreadPool(5, MultipartProxy::thread);
        this.requests = new LinkedList<>();
        this.responses = new LinkedList<>();
    }

    public void start(int inputPort, int outputPort) throws IOException {
        this.outputPort = outputPort;

        this.serverSocket = new ServerSocket(inputPort);
        executorService.execute(this);
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket clientSocket = serverSocket.accept();

                InputStream clientInputStream = clientSocket.getInputStream();
                OutputStream clientOutputStream = clientSocket.getOutputStream();

                // The service connection is opened only after a client connects, so each client
                // gets its own service socket.
                Socket serviceSocket = new Socket("localhost", outputPort);

                InputStream serviceInputStream = serviceSocket.getInputStream();
                OutputStream serviceOutputStream = serviceSocket.getOutputStream();

                // Shared by both directions, so neither socket is closed until both copies reach
                // end of stream.
                CountDownLatch latch = new CountDownLatch(2);

                executorService.execute(new MultipartProxyHandler(clientInputStream, serviceOutputStream, clientSocket, latch, requests));
                executorService.execute(new MultipartProxyHandler(serviceInputStream, clientOutputStream, serviceSocket, latch, responses));
            }
        } catch (SocketException e) {
            // Closing the server socket in stop() makes accept() throw this exception, so that
            // case is treated as a normal shutdown and not printed.
            if (!e.getMessage().equals("Socket closed")) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        try {
            serverSocket.close();
            executorService.shutdown();
            // Gives handlers up to 20 seconds to finish before interrupting them.
            if (!executorService.awaitTermination(20, TimeUnit.SECONDS)) {
                System.err.println("Could not close proxy");
                executorService.shutdownNow();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live list, which handler threads append to while holding a lock on the list.
     */
    public List<ByteArrayOutputStream> getRequests() {
        return requests;
    }

    public List<ByteArrayOutputStream> getResponses() {
        return responses;
    }

    private static Thread thread(Runnable runnable) {
        Thread t = new Thread(runnable);
        // Daemon threads do not keep the JVM running, and the nanoTime suffix makes each name
        // distinct.
        t.setName("MultipartProxy-" + System.nanoTime());
        t.setDaemon(true);
        return t;
    }
}

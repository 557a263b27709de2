/*
 * Stress-tests ReadWriteBuffer from many threads at once. 100,000 tasks run on 32 worker threads.
 * Each task writes a random array into its own buffer one byte at a time, reads it back, and
 * counts a data failure on the first mismatch. The main thread prints progress and the pool counts
 * every second until all tasks finish, and it passes only if no task saw corrupted data.
 */
package dk.lansabex.nsp.accesshandler.io.buffer;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class ReadWriteBufferTest {

    private ExecutorService executor;
    private Random random = new Random();
    /**
     * Both counters are updated from all worker threads, so atomics keep the increments from being
     * lost.
     */
    private AtomicLong finished = new AtomicLong(0);
    private AtomicLong datafail = new AtomicLong(0);

    @BeforeEach
    public void setup() {
        // Workers are daemon threads, made by thread(), so a task that hangs cannot keep the JVM
        // alive after the test ends.
        executor = Executors.newFixedThreadPool(32, this::thread);
    }

    @Test
    public void testManyThreadsUsingBuffers() throws Exception {
        for (int i = 0; i < 100_000; i++) {
            executor.execute(this::test);
        }
        executor.shutdown();
        log();
        // awaitTermination returns false every second while tasks remain, and each time a progress
        // line is printed.
        while (!executor.awaitTermination(1, TimeUnit.SECONDS)) {
            log();
        }
        log();
        Assertions.assertEquals(0L, datafail.get());
    }

    private void log() {
        final long done = finished.get();
        final long failed = datafail.get();
        final int numActive = BufferPool.instance().getNumActive();
        final int numIdle = BufferPool.instance().getNumIdle();
        System.out.println("done=" + done + "\tfailed=" + failed + "\tnumActive=" + numActive + "\tnumIdle=" + numIdle);
    }

    private void test() {
        try (ReadWriteBuffer buffer = new ReadWriteBuffer()) {
            // Sizes range from 1024 to 3071 bytes.
            final int size = random.nextInt(2048) + 1024;
            byte[] inputData = new byte[size];
            byte[] outputData = new byte[size];
            random.nextBytes(inputData);
            for (int i = 0; i < inputData.length; i++) {
                buffer.write(inputData[i]);
            }
            buffer.size();
            for (int i = 0; i < outputData.length; i++) {
                outputData[i] = (byte) buffer.read();
            }
            for (int i = 0; i < inputData.length; i++) {
                if (inputData[i] != outputData[i]) {
                    datafail.incrementAndGet();
                    break;
                }
            }
        } catch (Exception e) {
            // An exception is printed but not counted in datafail, and the task still increments
            // finished below.
            e.printStackTrace();
        }
        finished.incrementAndGet();
    }

    private Thread thread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    }

}

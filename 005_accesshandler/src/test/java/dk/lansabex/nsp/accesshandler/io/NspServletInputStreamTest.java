/*
 * Checks that NspServletInputStream, after buffer() is called, keeps a request body in pooled
 * buffers of a fixed size and gives the bytes back unchanged. Each test wraps a random byte array
 * in a ServletInputStreamWrapper and calls buffer(). It then reads everything with one read call,
 * checks the buffer counts while the stream is open, closes it, and checks again. The shared
 * BufferPool singleton is cleared before every test, so the buffer counts start at zero and no
 * test sees buffers left behind by another.
 */
package dk.lansabex.nsp.accesshandler.io;

import dk.lansabex.nsp.accesshandler.io.buffer.BufferFactory;
import dk.lansabex.nsp.accesshandler.io.buffer.BufferPool;
import dk.lansabex.nsp.accesshandler.utils.ServletInputStreamWrapper;

import jakarta.servlet.ServletInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class NspServletInputStreamTest {

    /**
     * With buffers this small, a body of a few hundred bytes needs several buffers, so the
     * boundary cases can be tested with short arrays.
     */
    private static final int bufferSize = 32;

    @BeforeAll
    public static void setBufferSize() {
        // The pool is cleared before the size changes, so idle buffers made at another size are
        // dropped before the 32-byte size applies.
        BufferPool.instance().clear();
        BufferFactory.setBufferSize(bufferSize);
    }

    @AfterAll
    public static void resetBufferSize() {
        // BufferFactory and BufferPool are static and shared, so the default size is restored and
        // the pool emptied for other test classes that run in the same JVM.
        BufferFactory.setBufferSize(8192);
        BufferPool.instance().clear();
    }

    @BeforeEach
    public void clearPool() {
        BufferPool.instance().clear();
    }

    @Test
    public void testSizeMatches() throws IOException {
        Assertions.assertEquals(0, BufferPool.instance().getNumActive());
        // 128 bytes exactly fill 4 buffers of 32 bytes, with no partial last buffer.
        byte[] input = bytes(bufferSize * 4);
        ServletInputStream delegate = new ServletInputStreamWrapper(new ByteArrayInputStream(input));
        NspServletInputStream nspServletInputStream = new NspServletInputStream(delegate);
        // buffer() is called before any read; the used-buffer counts asserted below are taken
        // after this call.
        nspServletInputStream.buffer();
        byte[] output = new byte[bufferSize * 4];
        // A single read call is expected to return the whole body, across buffer boundaries;
        // assertArrayEquals below fails if read is smaller than the input length.
        int read = nspServletInputStream.read(output);
        Assertions.assertEquals(4L, nspServletInputStream.getBufferStats().getNumUsedBuffers());
        nspServletInputStream.close();
        // Closing is expected to release every used buffer, so nothing stays checked out of the
        // pool.
        Assertions.assertEquals(0L, nspServletInputStream.getBufferStats().getNumUsedBuffers());
        assertArrayEquals(input, output, read);
        Assertions.assertEquals(0, nspServletInputStream.getBufferStats().getNumActiveBuffers());
        // The 4 released buffers are expected to sit idle in the pool, ready for reuse.
        Assertions.assertEquals(4, nspServletInputStream.getBufferStats().getNumIdleBuffers());
        Assertions.assertEquals(0, BufferPool.instance().getNumActive());
    }

    @Test
    public void testSizeMinusOne() throws IOException {
        Assertions.assertEquals(0, BufferPool.instance().getNumActive());
        // 127 bytes still need ceil(127 / 32) = 4 buffers, the last one holding 31 bytes.
        byte[] input = bytes(bufferSize * 4 - 1);
        ServletInputStream delegate = new ServletInputStreamWrapper(new ByteArrayInputStream(input));
        NspServletInputStream nspServletInputStream = new NspServletInputStream(delegate);
        nspServletInputStream.buffer();
        // The output array is one buffer larger than the input, so read has room to return more
        // bytes than were written; the length check below catches that.
        byte[] output = new byte[bufferSize * 5];
        int read = nspServletInputStream.read(output);
        Assertions.assertEquals(4L, nspServletInputStream.getBufferStats().getNumUsedBuffers());
        nspServletInputStream.close();
        Assertions.assertEquals(0L, nspServletInputStream.getBufferStats().getNumUsedBuffers());
        assertArrayEquals(input, output, read);
        Assertions.assertEquals(0, nspServletInputStream.getBufferStats().getNumActiveBuffers());
        Assertions.assertEquals(4, nspServletInputStream.getBufferStats().getNumIdleBuffers());
        Assertions.assertEquals(0, BufferPool.instance().getNumActive());
    }

    @Test
    public void testSizePlusOne() throws IOException {
        Assertions.assertEquals(0, BufferPool.instance().getNumActive());
        // 129 bytes need ceil(129 / 32) = 5 buffers, the fifth holding a single byte.
        byte[] input = bytes(bufferSize * 4 + 1);
        ServletInputStream delegate = new ServletInputStreamWrapper(new ByteArrayInputStream(input));
        NspServletInputStream nspServletInputStream = new NspServletInputStream(delegate);
        nspServletInputStream.buffer();
        byte[] output = new byte[bufferSize * 5];
        int read = nspServletInputStream.read(output);
        Assertions.assertEquals(5L, nspServletInputStream.getBufferStats().getNumUsedBuffers());
        nspServletInputStream.close();
        Assertions.assertEquals(0L, nspServletInputStream.getBufferStats().getNumUsedBuffers());
        assertArrayEquals(input, output, read);
        Assertions.assertEquals(0, nspServletInputStream.getBufferStats().getNumActiveBuffers());
        Assertions.assertEquals(5, nspServletInputStream.getBufferStats().getNumIdleBuffers());
        Assertions.assertEquals(0, BufferPool.instance().getNumActive());
    }

    @Test
    public void testReuseBuffers() throws IOException {
        Assertions.assertEquals(0, BufferPool.instance().getNumActive());
        byte[] input = bytes(bufferSize * 4);
        ServletInputStream delegate = new ServletInputStreamWrapper(new ByteArrayInputStream(input));
        NspServletInputStream nspServletInputStream = new NspServletInputStream(delegate);
        nspServletInputStream.buffer();
        byte[] output = new byte[bufferSize * 5];
        int read = nspServletInputStream.read(output);
        Assertions.assertEquals(4L, nspServletInputStream.getBufferStats().getNumUsedBuffers());
        nspServletInputStream.close();
        Assertions.assertEquals(0L, nspServletInputStream.getBufferStats().getNumUsedBuffers());
        assertArrayEquals(input, output, read);
        Assertions.assertEquals(0, nspServletInputStream.getBufferStats().getNumActiveBuffers());
        Assertions.assertEquals(4, nspServletInputStream.getBufferStats().getNumIdleBuffers());

        // A second stream of 160 bytes needs 5 buffers, while 4 idle ones are already in the pool
        // from the first stream.
        input = bytes(bufferSize * 5);
        delegate = new ServletInputStreamWrapper(new ByteArrayInputStream(input));
        nspServletInputStream = new NspServletInputStream(delegate);
        nspServletInputStream.buffer();
        read = nspServletInputStream.read(output);
        Assertions.assertEquals(5L, nspServletInputStream.getBufferStats().getNumUsedBuffers());
        nspServletInputStream.close();
        Assertions.assertEquals(0L, nspServletInputStream.getBufferStats().getNumUsedBuffers());
        assertArrayEquals(input, output, read);
        Assertions.assertEquals(0, nspServletInputStream.getBufferStats().getNumActiveBuffers());
        // The idle count is expected to be 5, not 4 + 5 = 9, after the second close.
        Assertions.assertEquals(5, nspServletInputStream.getBufferStats().getNumIdleBuffers());
        Assertions.assertEquals(0, BufferPool.instance().getNumActive());
    }

    /**
     * Checks only the first expected.length bytes of actual, because the output array can be
     * longer than what was read; the size check first makes sure read returned exactly the input
     * length.
     */
    private void assertArrayEquals(byte[] expected, byte[] actual, int actualSize) {
        Assertions.assertEquals(expected.length, actualSize);
        for (int i = 0; i < expected.length; i++) {
            Assertions.assertEquals(expected[i], actual[i]);
        }
    }

    private byte[] bytes(int size) {
        final byte[] bytes = new byte[size];
        for (int i = 0; i < bytes.length; i++) {
            // Math.random() * 2 - 1 lies in [-1, 1), so after scaling and truncation the bytes
            // range from -127 to 126 and are never -128.
            bytes[i] = (byte) (((Math.random() * 2 - 1) * Byte.MAX_VALUE));
        }
        return bytes;
    }

}

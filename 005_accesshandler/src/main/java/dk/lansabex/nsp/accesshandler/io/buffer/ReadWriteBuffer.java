/*
 * Growable byte store built as a singly linked chain of pooled Buffer blocks; blocks are borrowed
 * from BufferPool as writes fill them and all returned by close. It has one consuming read cursor,
 * and makeInputStream adds independent readers that each start at the first byte. The stream
 * helper walks the chain for size, getNumBuffers and close, and guards against a cycle in it.
 */
package dk.lansabex.nsp.accesshandler.io.buffer;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public class ReadWriteBuffer implements AutoCloseable
{
    /**
     * Every block this instance holds, used to detect the pool handing out a block that is already
     * in the chain.
     */
    private final Set<Buffer> buffers = new HashSet<>();
    private Buffer firstBuffer;
    private Buffer writeBuffer;
    private Buffer readBuffer;

    public ReadWriteBuffer() throws IOException
    {
        // Resets this thread's allocation flag so BufferStats later shows whether this buffer
        // needed new blocks.
        BufferFactory.setBufferAllocated(false);
        try
        {
            Buffer buffer = borrowBuffer();
            writeBuffer = readBuffer = firstBuffer = buffer;
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
    }

    public void write(int b) throws IOException
    {
        try
        {
            // A new block is linked only when the current one is full; with 1024-byte blocks, 1500
            // bytes fill one block and put 476 in a second.
            if (writeBuffer.isFull())
            {
                Buffer nextBuffer = borrowBuffer();
                writeBuffer.setNext(nextBuffer);
                writeBuffer = nextBuffer;
            }
            writeBuffer.write(b);
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
    }

    public int read()
    {
        if (readBuffer == null) return -1;
        int b = readBuffer.read();
        // Moves to the next block only when the current one is full and exhausted. If it is not
        // full, the reader has caught up with the writer and -1 is returned, though bytes written
        // later can still be read.
        if (b == -1 && readBuffer.isFull() && readBuffer.getNext() != null)
        {
            this.readBuffer = readBuffer.getNext();
            return this.readBuffer.read();
        }
        return b;
    }

    public long size()
    {
        return stream()
                .map(Buffer::size)
                .reduce(0L, Long::sum);
    }

    public long getNumBuffers()
    {
        return stream().count();
    }

    public InputStream makeInputStream()
    {
        // Reading through a View leaves the consuming cursor used by read untouched.
        Buffer startBuffer = firstBuffer;
        return new InputStream()
        {
            Buffer.View readView = startBuffer.createView();

            @Override
            public int read() throws IOException
            {
                int b = readView.read();
                if (b == -1 && readView.getBuffer().isFull() && readView.getBuffer().getNext() != null)
                {
                    readView = readView.getBuffer().getNext().createView();
                    return readView.read();
                }
                return b;
            }
        };
    }

    public void writeTo(ReadWriteBuffer outputBuffer) throws IOException
    {
        try (InputStream in = makeInputStream())
        {
            int b = in.read();
            while (b != -1)
            {
                outputBuffer.write(b);
                b = in.read();
            }
        }
    }

    private Stream<Buffer> stream()
    {
        Set<Buffer> seen = new HashSet<>();
        List<Buffer> bufferList = new LinkedList<>();
        Buffer buffer = firstBuffer;
        while (buffer != null)
        {
            // On a cycle, every block seen so far is invalidated in the pool rather than returned,
            // and then the call fails.
            if (seen.contains(buffer))
            {
                for (Buffer invalidBuffer : bufferList)
                {
                    try
                    {
                        BufferPool.instance().invalidateObject(invalidBuffer);
                    }
                    catch (RuntimeException e)
                    {
                        throw e;
                    }
                    catch (Exception e)
                    {
                        throw new IllegalStateException(e);
                    }
                }
                throw new IllegalStateException("Buffer cyckle detected");
            }
            seen.add(buffer);
            bufferList.add(buffer);
            buffer = buffer.getNext();
        }

        return bufferList.stream();
    }

    @Override
    public void close() throws IOException
    {
        try
        {
            stream().forEach(this::returnBuffer);
            // Nulls the pointers so read returns -1 and size is 0 afterwards; write must not be
            // called after close.
            readBuffer = writeBuffer = firstBuffer = null;
            buffers.clear();
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
    }

    private Buffer borrowBuffer() throws Exception
    {
        Buffer buffer = BufferPool.instance().borrowObject();
        // Borrowing a block that is already linked would turn the chain into a loop, so the block
        // is discarded and an error raised.
        if (buffers.contains(buffer))
        {
            BufferPool.instance().invalidateObject(buffer);
            throw new IllegalStateException("Buffer pool returned already used buffer");
        }
        buffers.add(buffer);
        // Clears any positions and link left by the block's previous user.
        buffer.reset();
        return buffer;
    }

    private void returnBuffer(Buffer buffer)
    {
        buffers.remove(buffer);
        try
        {
            BufferPool.instance().returnObject(buffer);
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}

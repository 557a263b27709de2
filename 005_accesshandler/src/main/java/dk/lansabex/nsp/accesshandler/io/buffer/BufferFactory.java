/*
 * Commons Pool factory that creates the Buffer blocks handed out by BufferPool, with no-op
 * activation, passivation and destruction hooks and validation that always passes. Block size is a
 * static field, so the last constructor or setBufferSize call applies to all blocks created after
 * it.
 */
package dk.lansabex.nsp.accesshandler.io.buffer;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

public class BufferFactory extends BasePooledObjectFactory<Buffer>
{
    /**
     * Per-thread flag, set whenever create runs because the pool had no idle block;
     * ReadWriteBuffer's constructor clears it and BufferStats reads it.
     */
    private static ThreadLocal<Boolean> bufferAllocated = ThreadLocal.withInitial(() -> false);
    private static int bufferSize = 1024;

    public BufferFactory(int bufferSize)
    {
        BufferFactory.bufferSize = bufferSize;
    }

    public static void setBufferSize(int bufferSize) {
        BufferFactory.bufferSize = bufferSize;
    }

    public static void setBufferAllocated(boolean bufferAllocated)
    {
        BufferFactory.bufferAllocated.set(bufferAllocated);
    }

    public static boolean getBufferAllocated()
    {
        return bufferAllocated.get();
    }

    @Override
    public Buffer create() throws Exception
    {
        bufferAllocated.set(true);
        return new Buffer(bufferSize);
    }

    @Override
    public PooledObject<Buffer> wrap(Buffer buffer)
    {
        return new DefaultPooledObject<>(buffer);
    }

    @Override
    public void passivateObject(PooledObject<Buffer> pooledObject) throws Exception { }

    @Override
    public void activateObject(PooledObject<Buffer> p) throws Exception { }

    @Override
    public void destroyObject(PooledObject<Buffer> p) throws Exception { }

    @Override
    public boolean validateObject(PooledObject<Buffer> p)
    {
        return true;
    }
}

/*
 * Snapshot, taken at construction, of how one ReadWriteBuffer and the shared pool are using
 * blocks.
 */
package dk.lansabex.nsp.accesshandler.io.buffer;

public class BufferStats
{
    /**
     * True if any block was newly created on this thread since the last ReadWriteBuffer was
     * constructed on it.
     */
    private final boolean bufferAllocated = BufferFactory.getBufferAllocated();
    private final long numUsedBuffers;
    private final int numActiveBuffers;
    private final int numIdleBuffers;

    public BufferStats(ReadWriteBuffer buffer)
    {
        this.numUsedBuffers = buffer.getNumBuffers();
        this.numActiveBuffers = BufferPool.instance().getNumActive();
        this.numIdleBuffers = BufferPool.instance().getNumIdle();
    }

    public boolean isBufferAllocated() {
        return bufferAllocated;
    }

    public long getNumUsedBuffers() {
        return numUsedBuffers;
    }

    public int getNumActiveBuffers() {
        return numActiveBuffers;
    }

    public int getNumIdleBuffers() {
        return numIdleBuffers;
    }
}

/*
 * Fixed-size byte block used as one link in a ReadWriteBuffer chain, with separate read and write
 * positions and a next pointer. Views give additional, independent read positions over the same
 * bytes.
 */
package dk.lansabex.nsp.accesshandler.io.buffer;

public class Buffer
{
    private Buffer next;

    private int readIndex;
    private int writeIndex;

    private final byte[] bytes;

    public Buffer(int bufferSize)
    {
        bytes = new byte[bufferSize];
        reset();
    }

    public int read()
    {
        if (readIndex < writeIndex)
        {
            // Masking returns bytes as 0..255, so a stored 0xFF reads as 255 and is never confused
            // with -1 for no data.
            return bytes[readIndex++] & 0xFF;
        }
        return -1;
    }

    /**
     * No bounds check here: callers must test isFull first.
     */
    public void write(int b)
    {
        bytes[writeIndex++] = (byte) b;
    }

    public boolean isFull()
    {
        return writeIndex >= bytes.length;
    }

    public long size()
    {
        return writeIndex;
    }

    /**
     * Also clears next, so a block reused from the pool carries no old chain.
     */
    public void reset()
    {
        writeIndex = 0;
        readIndex = 0;
        next = null;
    }

    public Buffer getNext()
    {
        return next;
    }

    public void setNext(Buffer next)
    {
        this.next = next;
    }

    public View createView() { return new View(); }

    public class View
    {
        private int viewReadIndex;

        public int read()
        {
            if (viewReadIndex < writeIndex)
            {
                return bytes[viewReadIndex++] & 0xFF;
            }
            return -1;
        }

        public Buffer getBuffer()
        {
            return Buffer.this;
        }
    }
}

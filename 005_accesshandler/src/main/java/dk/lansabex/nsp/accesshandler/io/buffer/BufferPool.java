/*
 * Single process-wide pool of Buffer blocks, shared by every ReadWriteBuffer and sized from the
 * servlet handler configuration.
 */
package dk.lansabex.nsp.accesshandler.io.buffer;

import dk.lansabex.nsp.accesshandler.config.NspServletHandlerConfiguration;

import java.time.Duration;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

public class BufferPool extends GenericObjectPool<Buffer>
{
    private static final Duration DISABLED = Duration.ofMillis(-1L);
    /**
     * Declared before singleton so it is already initialised when the constructor reads the buffer
     * size.
     */
    private static final NspServletHandlerConfiguration CONFIG = new NspServletHandlerConfiguration();
    private static BufferPool singleton = new BufferPool();

    private BufferPool()
    {
        super(new BufferFactory(CONFIG.getBufferSize()), createPoolConfig());
    }

    private static GenericObjectPoolConfig<Buffer> createPoolConfig()
    {
        GenericObjectPoolConfig<Buffer> config = new GenericObjectPoolConfig<>();
        // A value of -1 removes the limits on total and idle blocks, so borrowing never waits and
        // every returned block is kept.
        config.setMaxTotal(-1);
        config.setBlockWhenExhausted(true);
        config.setMaxWait(DISABLED);
        config.setMaxIdle(-1);
        config.setMinIdle(0);
        config.setTestOnBorrow(false);
        config.setTestOnReturn(false);
        // Eviction is disabled, so idle blocks stay in the pool for the life of the process.
        config.setTimeBetweenEvictionRuns(DISABLED);
        config.setNumTestsPerEvictionRun(-1);
        config.setMinEvictableIdleDuration(DISABLED);
        config.setTestWhileIdle(false);
        // LIFO hands out the most recently returned block first.
        config.setLifo(true);
        config.setSoftMinEvictableIdleDuration(DISABLED);
        return config;
    }

    public static BufferPool instance()
    {
        return singleton;
    }
}

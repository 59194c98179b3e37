/*
 * Delegates each call to a wrapped stream, but read and skip catch IOException, store it in
 * pendingException and report end of stream or zero bytes instead. recycle clears both fields and
 * queues the instance in a shared pool.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Queue;

public class PooledInputStream extends InputStream {
    /**
     * Shared by all instances; recycle locks the queue itself before adding to it.
     */
    public static final Queue<PooledInputStream> POOL;
    static {
        POOL = new ArrayDeque<>(0);
    }

    public InputStream wrapped;
    /**
     * Holds the latest read or skip failure; a caller seeing -1 must check it to tell a failure
     * from a real end of stream.
     */
    public IOException pendingException;

    @Override
    public int available() throws IOException {
        return wrapped.available();
    }

    @Override
    public void close() throws IOException {
        wrapped.close();
    }

    /**
     * Afterwards wrapped is null, so the instance needs a new wrapped stream before further use.
     */
    public void recycle() {
        pendingException = null;
        wrapped = null;
        synchronized (POOL) {
            POOL.offer(this);
        }
    }

    @Override
    public void mark(int readLimit) {
        wrapped.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
       return wrapped.markSupported();
    }

    @Override
    public int read() {
        try {
            return wrapped.read();
        } catch (IOException e) {
            pendingException = e;
            return -1;
        }
    }

    @Override
    public int read(byte[] buffer) {
        try {
            return wrapped.read(buffer);
        } catch (IOException e) {
            pendingException = e;
            return -1;
        }
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) {
        try {
            return wrapped.read(buffer, byteOffset, byteCount);
        } catch (IOException e) {
           pendingException = e;
           return -1;
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        wrapped.reset();
    }

    @Override
    public long skip(long byteCount) {
        try {
            return wrapped.skip(byteCount);
        } catch (IOException e) {
            pendingException = e;
           return 0L;
        }
    }
}

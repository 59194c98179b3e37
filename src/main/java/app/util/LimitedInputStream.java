/*
 * After mark, caps reads and skips to the mark's byte limit and counts it down as bytes pass;
 * reset lifts the cap. Integer.MIN_VALUE in limit means no cap is active.
 */
package app.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Limits the number of bytes that can be read from or skipped within a stream
 * to the read limit passed to {@link #mark(int)}, until {@link #reset()} is called.
 */
public class LimitedInputStream extends FilterInputStream {
    public int limit = Integer.MIN_VALUE;

        public LimitedInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int available() throws IOException {
            return limit == Integer.MIN_VALUE
                    ? super.available()
                    : Math.min(limit, super.available());
        }

        /**
         * Returns -1 when the limit is used up, the limit when the request exceeds it, else the
         * request; e.g. with limit 10, a request for 50 becomes 10, and after that read the limit
         * is 0 so the next call gives -1.
         */
        public final long clampToLimit(long desired) {
            if (limit == 0) {
                return -1;
            }
            return limit != Integer.MIN_VALUE && desired > limit ? limit : desired;
        }

        /**
         * Skips the -1 end marker, so reaching end of stream does not raise the remaining limit.
         */
        public final void consumeLimit(long consumed) {
            if (limit != Integer.MIN_VALUE && consumed != -1) {
                limit -= consumed;
            }
        }

    @Override
    public synchronized void mark(int byteLimit) {
        super.mark(byteLimit);
        limit = byteLimit;
    }

    @Override
    public int read() throws IOException {
        if (clampToLimit(1L) == -1) {
            return -1;
        }
        final int result = super.read();
        consumeLimit(1);
        return result;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        len = (int) clampToLimit(len);
        if (len == -1) {
            return -1;
        }
        final int result = super.read(b, off, len);
        consumeLimit(result);
        return result;
    }

    @Override
    public synchronized void reset() throws IOException {
        super.reset();
        limit = Integer.MIN_VALUE;
    }

        @Override
        public long skip(long n) throws IOException {
            n = clampToLimit(n);
            // An exhausted limit means nothing is skipped, reported as 0 rather than -1.
            if (n == -1) {
                return 0;
            }
            final long result = super.skip(n);
            consumeLimit(result);
            return result;
        }
    }

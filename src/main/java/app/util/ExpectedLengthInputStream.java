/*
 * Counts the bytes a wrapped stream returns and turns an early end of stream into an IOException;
 * every read path passes its result through accountForRead.
 */
package app.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that ensures we read exactly as many bytes as we expect from a stream passed into
 * the constructor.
 */
public final class ExpectedLengthInputStream extends FilterInputStream {
    public final long expectedLength;
    public int bytesRead;

    public ExpectedLengthInputStream(InputStream other, long expectedLength) {
        super(other);
        this.expectedLength = expectedLength;
    }

    @Override
    public synchronized int available() throws IOException {
        // Reports the larger of the bytes still expected and the wrapped stream's own estimate,
        // cast to int.
        return (int) Math.max(expectedLength - bytesRead, in.available());
    }

    /**
     * Adds non-negative counts; a -1 with bytes still owed throws, e.g. expected 100, read 60,
     * then end of stream fails with "read: 60". An end after all 100 passes through.
     */
    public final int accountForRead(int read) throws IOException {
        if (read >= 0) {
            bytesRead += read;
        } else if (expectedLength - bytesRead > 0) {
            throw new IOException(
                    "Failed to read all expected data"
                            + ", expected: "
                            + expectedLength
                            + ", but read: "
                            + bytesRead);
        }
        return read;
    }

    @Override
    public synchronized int read() throws IOException {
        int result = super.read();
        // A single-byte read counts as 1, or as the end marker once the stream is exhausted.
        accountForRead(result >= 0 ? 1 : -1);
        return result;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0 /*byteOffset*/, buffer.length /*byteCount*/);
    }

    @Override
    public synchronized int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        return accountForRead(super.read(buffer, byteOffset, byteCount));
    }
}

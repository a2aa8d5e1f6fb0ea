/*
 * Wraps another input stream and counts the bytes that pass through read and skip. The total is
 * reported once to the callback the first time the wrapped stream signals end of stream. mark and
 * reset keep the count in step with the wrapped stream's position.
 */
package com.instabug.apm.networkinterception.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

public class APMCountableInputStream extends InputStream {

    private final InputStream stream;
    private final Callback callback;
    /**
     * Counts bytes read or skipped so far; reset restores it to the marked value.
     */
    private long count = 0;
    /**
     * -1 means mark has not been called, so reset fails.
     */
    private int mark = -1;
    /**
     * Makes onReadCompleted fire at most once, even if read is called again after end of stream.
     */
    private boolean callbackCompleted = false;

    public APMCountableInputStream(InputStream stream, Callback callback) {
        this.stream = stream;
        this.callback = callback;
    }

    @Override
    public int read() throws IOException {
        int b = stream.read();
        if (b != -1) {
            count++;
        } else {
            if (!callbackCompleted) {
                callbackCompleted = true;
                callback.onReadCompleted(count);
            }
        }
        return b;
    }

    @Override
    public int read(@NonNull byte[] b, int off, int len) throws IOException {
        int read = stream.read(b, off, len);
        if (read != -1) {
            count += read;
        } else {
            if (!callbackCompleted) {
                callbackCompleted = true;
                callback.onReadCompleted(count);
            }
        }
        return read;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = stream.skip(n);
        // Adds only the bytes actually skipped, which may be fewer than n.
        count += skipped;
        return skipped;
    }

    @Override
    public void mark(int readlimit) {
        stream.mark(readlimit);
        // Remembers the count so that reset can restore it. For example, mark after 100 bytes,
        // read 50 more, then reset: count goes back to 100.
        mark = (int) count;
    }

    @Override
    public void reset() throws IOException {
        if (stream.markSupported()) {
            if (mark != -1) {
                stream.reset();
                count = mark;
            } else {
                throw new IOException("Mark not set");
            }
        } else {
            throw new IOException("Mark not supported");
        }
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    @Nullable
    public String getBody() {
        return null;
    }

    public interface Callback {
        void onReadCompleted(long contentLength);
    }
}

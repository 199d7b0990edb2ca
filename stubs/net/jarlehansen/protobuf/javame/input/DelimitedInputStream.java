/*
 * Stand-in for the javame protobuf runtime's DelimitedInputStream (net.jarlehansen.protobuf.javame,
 * not served): a stream that ends after the given number of bytes of the stream it reads, so a
 * delimited message is read without the bytes after it.
 */
package net.jarlehansen.protobuf.javame.input;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DelimitedInputStream extends FilterInputStream {

    private int remaining;

    public DelimitedInputStream(InputStream inputStream, int size) {
        super(inputStream);
        remaining = size;
    }

    @Override
    public int read() throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int b = super.read();
        if (b >= 0) {
            remaining--;
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int n = super.read(buffer, offset, Math.min(length, remaining));
        if (n > 0) {
            remaining -= n;
        }
        return n;
    }

    @Override
    public int available() throws IOException {
        return Math.min(super.available(), remaining);
    }
}

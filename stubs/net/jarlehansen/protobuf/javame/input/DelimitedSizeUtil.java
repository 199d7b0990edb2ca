/*
 * Stand-in for the javame protobuf runtime's DelimitedSizeUtil (net.jarlehansen.protobuf.javame,
 * not served): reads the varint length that prefixes a delimited message.
 */
package net.jarlehansen.protobuf.javame.input;

import com.google.protobuf.CodedInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class DelimitedSizeUtil {

    private DelimitedSizeUtil() {
    }

    public static int readDelimitedSize(InputStream inputStream) throws IOException {
        int firstByte = inputStream.read();
        if (firstByte == -1) {
            throw new EOFException();
        }
        return CodedInputStream.readRawVarint32(firstByte, inputStream);
    }
}

/*
 * Stand-in for the javame protobuf runtime's OutputWriter (net.jarlehansen.protobuf.javame, not
 * served): writes a message's fields, each with its tag, through protobuf-java's CodedOutputStream.
 */
package net.jarlehansen.protobuf.javame.output;

import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

public class OutputWriter {

    private final CodedOutputStream output;

    public OutputWriter(CodedOutputStream output) {
        this.output = output;
    }

    public void writeInt(int fieldNumber, int value) throws IOException {
        output.writeInt32(fieldNumber, value);
    }

    public void writeLong(int fieldNumber, long value) throws IOException {
        output.writeInt64(fieldNumber, value);
    }
}

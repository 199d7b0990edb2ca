/*
 * Stand-in for the javame protobuf runtime's InputReader (net.jarlehansen.protobuf.javame, not
 * served): reads a message's fields one tag at a time through protobuf-java's CodedInputStream.
 */
package net.jarlehansen.protobuf.javame.input;

import com.google.protobuf.CodedInputStream;

import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;

import java.io.IOException;
import java.io.InputStream;

public class InputReader {

    private final CodedInputStream input;
    private final UnknownTagHandler unknownTagHandler;
    private int previousTag;

    public InputReader(InputStream inputStream, UnknownTagHandler unknownTagHandler) {
        this(CodedInputStream.newInstance(inputStream), unknownTagHandler);
    }

    public InputReader(byte[] data, UnknownTagHandler unknownTagHandler) {
        this(CodedInputStream.newInstance(data), unknownTagHandler);
    }

    private InputReader(CodedInputStream input, UnknownTagHandler unknownTagHandler) {
        this.input = input;
        this.unknownTagHandler = unknownTagHandler;
    }

    /**
     * Reads the next tag; 0 at the end of the message.
     */
    public int getNextFieldNumber() throws IOException {
        previousTag = input.readTag();
        return previousTag >>> 3;
    }

    /**
     * Reads past the content of the tag just read, whatever its wire type, and tells the unknown
     * tag handler about it.
     */
    public void getPreviousTagDataTypeAndReadContent() throws IOException {
        input.skipField(previousTag);
        unknownTagHandler.unknownTag(previousTag >>> 3, previousTag & 7);
    }

    public int readInt(int fieldNumber) throws IOException {
        return input.readInt32();
    }

    public long readLong(int fieldNumber) throws IOException {
        return input.readInt64();
    }

    public String readString(int fieldNumber) throws IOException {
        return input.readString();
    }
}

/*
 * Stand-in for the javame protobuf runtime's ComputeSizeUtil (net.jarlehansen.protobuf.javame, not
 * served): the encoded size of a field, tag included; protobuf-java's CodedOutputStream counts it.
 */
package net.jarlehansen.protobuf.javame;

import com.google.protobuf.CodedOutputStream;

public final class ComputeSizeUtil {

    private ComputeSizeUtil() {
    }

    public static int computeIntSize(int fieldNumber, int value) {
        return CodedOutputStream.computeInt32Size(fieldNumber, value);
    }

    public static int computeLongSize(int fieldNumber, long value) {
        return CodedOutputStream.computeInt64Size(fieldNumber, value);
    }
}

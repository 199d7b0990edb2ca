/*
 * Interaction is a protobuf message with four required scalar fields: class_ (field 1), group1
 * (field 3), group2 (field 4) and ixn_id2 (field 5, a long). Parsing follows the same path as the
 * other message classes: an InputReader using the shared unknown-tag handler feeds parseFields,
 * which fills a Builder one field at a time. The Builder records which setters were called, and
 * the constructor refuses to create a message unless all four were set. For output, computeSize
 * and writeFields both cover the same four fields.
 */
package com.ralnotor.troposphere.interactions.proto;

import java.io.IOException;
import java.io.InputStream;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.ComputeSizeUtil;
import net.jarlehansen.protobuf.javame.UninitializedMessageException;
import net.jarlehansen.protobuf.javame.input.DelimitedInputStream;
import net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil;
import net.jarlehansen.protobuf.javame.input.InputReader;
import net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl;
import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;
import net.jarlehansen.protobuf.javame.output.OutputWriter;

@SuppressWarnings("hiding")
public final class Interaction extends AbstractOutputWriter {
    private static final int fieldNumberClass_ = 1;
    /**
     * Field number 2 is not handled here, so a field 2 in the input goes down the unknown-field
     * path.
     */
    private static final int fieldNumberGroup1 = 3;
    private static final int fieldNumberGroup2 = 4;
    public final static int fieldNumberIxn_id2 = 5;
    /**
     * Shared by every Interaction parse and replaced class-wide by setUnknownTagHandler.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
    private final int class_;
    private final int group1;
    private final int group2;
    private final long ixn_id2;

    private Interaction(Builder builder) {
        // If any of the four flags is false, the constructor throws UninitializedMessageException
        // listing each flag. For example, a Builder with only class_ and group1 set reports
        // ixn_id:false and group2:false. Because parseFields calls build, input that lacks any of
        // these fields fails with this exception.
        if (!builder.hasClass_ || !builder.hasIxn_id2 || !builder.hasGroup1 || !builder.hasGroup2) {
            throw new UninitializedMessageException("Not all required fields were included (false = not included in message), " +
                " class_:" + builder.hasClass_ + " ixn_id:" + builder.hasIxn_id2 + " group1:" + builder.hasGroup1 + " group2:" + builder.hasGroup2);
        }
        this.class_ = builder.class_;
        this.ixn_id2 = builder.ixn_id2;
        this.group1 = builder.group1;
        this.group2 = builder.group2;
    }

    /**
     * No field of Interaction is a nested message, so this total starts and stays at 0.
     */
    private int computeNestedMessageSize() {
        int size = 0;
        return size;
    }

    static int getNextFieldNumber(InputReader inputReader) throws IOException {
        return inputReader.getNextFieldNumber();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static Interaction parseDelimitedFrom(InputStream inputStream) throws IOException {
        int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
        InputReader inputReader = new InputReader(new DelimitedInputStream(inputStream, size), unknownTagHandler);
        return parseFields(inputReader);
    }

    /**
     * Setters overwrite rather than append, so when a field repeats the last value wins. For
     * example, class_ = 2 followed by class_ = 5 leaves 5. Empty input reaches build with no flags
     * set and throws.
     */
    static Interaction parseFields(InputReader inputReader) throws IOException {
        int fieldNumber = getNextFieldNumber(inputReader);
        Builder builder = newBuilder();
        // A field number of zero or less ends the message.
        while (fieldNumber > 0) {
            if (!populateBuilderWithField(inputReader, builder, fieldNumber)) {
                // Skips past the content of a field this class does not know, so the next tag is
                // read from the right position.
                inputReader.getPreviousTagDataTypeAndReadContent();
            }
            fieldNumber = getNextFieldNumber(inputReader);
        }
        return builder.build();
    }

    public static Interaction parseFrom(InputStream inputStream) throws IOException {
        InputReader inputReader = new InputReader(inputStream, unknownTagHandler);
        return parseFields(inputReader);
    }

    public static Interaction parseFrom(byte[] data) throws IOException {
        InputReader inputReader = new InputReader(data, unknownTagHandler);
        return parseFields(inputReader);
    }

    /**
     * Field 5 is read as a long and the other three as ints; the reader call must match the type
     * the sender used for that field number.
     */
    static boolean populateBuilderWithField(InputReader inputReader, Builder builder, int fieldNumber) throws IOException {
        switch(fieldNumber) {
            case fieldNumberClass_:
                builder.setClass_(inputReader.readInt(fieldNumber));
                return true;
            case fieldNumberGroup1:
                builder.setGroup1(inputReader.readInt(fieldNumber));
                return true;
            case fieldNumberGroup2:
                builder.setGroup2(inputReader.readInt(fieldNumber));
                return true;
            case fieldNumberIxn_id2:
                builder.setIxn_id2(inputReader.readLong(fieldNumber));
                return true;
            default:
                return false;
        }
    }

    /**
     * Sets the unknown tag handler for this proto class. If a custom implementation is not set, the DefaultUnknownTagHandlerImpl
     * will be used.
     */
    public static void setUnknownTagHandler(UnknownTagHandler unknownTagHandler) {
        Interaction.unknownTagHandler = unknownTagHandler;
    }

    @Override
    public int computeSize()  {
        // Sums the encoded size of each field through ComputeSizeUtil. It covers the same four
        // fields with the same int and long types that writeFields emits, so a field added to one
        // must be added to the other.
        int size = 0;
    
        size += ComputeSizeUtil.computeIntSize(fieldNumberClass_, class_);
        size += ComputeSizeUtil.computeLongSize(fieldNumberIxn_id2, ixn_id2);
        size += ComputeSizeUtil.computeIntSize(fieldNumberGroup1, group1);
        size += ComputeSizeUtil.computeIntSize(fieldNumberGroup2, group2);
        size += computeNestedMessageSize();
        return size;
    }

    public int getClass_() {
        return this.class_;
    }

    public int getGroup1() {
        return this.group1;
    }

    public int getGroup2() {
        return this.group2;
    }

    public long getIxn_id2() {
        return this.ixn_id2;
    }

    @Override
    public String toString() {
        String output = this.getClass().getName() + "(";
        output += "class_ = " + this.class_ + "   ";
        output += "ixn_id2 = " + this.ixn_id2 + "   ";
        output += "group1 = " + this.group1 + "   ";
        output += "group2 = " + this.group2 + "   ";
        output += ")";
        return output;
    }

    @Override
    public void writeFields(OutputWriter outputWriter) throws IOException {
        // Fields are written in the order 1, 5, 3, 4, not in numeric order; parseFields accepts
        // fields in any order, so this does not affect reading back.
        outputWriter.writeInt(fieldNumberClass_, class_);
        outputWriter.writeLong(fieldNumberIxn_id2, ixn_id2);
        outputWriter.writeInt(fieldNumberGroup1, group1);
        outputWriter.writeInt(fieldNumberGroup2, group2);
    }



    /**
     * The values start at zero, and the has flags track whether a setter was called, so explicitly
     * setting 0 still counts as present.
     */
    public static class Builder {
        private int class_;
        private int group1;
        private int group2;
        private long ixn_id2;

        private boolean hasClass_ = false;
        private boolean hasIxn_id2 = false;
        private boolean hasGroup1 = false;
        private boolean hasGroup2 = false;

        private Builder() {
        }

        public Interaction build() {
            return new Interaction(this);
        }

        public Builder setClass_(int class_) {
            // Calling a setter again overwrites the value, and the flag stays true.
            this.class_ = class_;
            this.hasClass_ = true;
            return this;
        }

        public Builder setGroup1(int group1) {
            this.group1 = group1;
            this.hasGroup1 = true;
            return this;
        }

        public Builder setGroup2(int group2) {
            this.group2 = group2;
            this.hasGroup2 = true;
            return this;
        }

        public Builder setIxn_id2(long ixn_id2) {
            this.ixn_id2 = ixn_id2;
            this.hasIxn_id2 = true;
            return this;
        }

    }
}

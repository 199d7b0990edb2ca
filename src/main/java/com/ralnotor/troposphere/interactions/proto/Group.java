/*
 * Group holds two lists of integers read from protobuf wire data, where each field 1 value is
 * appended to drugs and each field 2 value to ixns. The three parse entry points each wrap their
 * input in an InputReader that uses the class-wide unknown-tag handler, then pass it to
 * parseFields. parseFields reads field after field and dispatches each through
 * populateBuilderWithField, which fills a Builder. build then hands the Builder's lists to the new
 * Group by reference.
 */
package com.ralnotor.troposphere.interactions.proto;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import net.jarlehansen.protobuf.javame.AbstractOutputWriter;
import net.jarlehansen.protobuf.javame.input.DelimitedInputStream;
import net.jarlehansen.protobuf.javame.input.DelimitedSizeUtil;
import net.jarlehansen.protobuf.javame.input.InputReader;
import net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl;
import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;
import net.jarlehansen.protobuf.javame.output.OutputWriter;

@SuppressWarnings("hiding")
public final class Group extends AbstractOutputWriter {
    /**
     * Wire field numbers used as case labels in populateBuilderWithField; they must match the
     * numbers the sender uses for these repeated fields.
     */
    private static final int fieldNumberDrugs = 1;
    private static final int fieldNumberIxns = 2;
    /**
     * Shared by every Group parse, so a handler installed through setUnknownTagHandler applies to
     * all parses that start after that call.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
    private final ArrayList<Integer> drugs;
    private final ArrayList<Integer> ixns;

    /**
     * The Group keeps the Builder's own list objects rather than copies, so elements added to the
     * same Builder after build also show up in this Group.
     */
    private Group(Builder builder) {
        this.drugs = builder.drugs;
        this.ixns = builder.ixns;
    }

    static int getNextFieldNumber(InputReader inputReader) throws IOException {
        return inputReader.getNextFieldNumber();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static Group parseDelimitedFrom(InputStream inputStream) throws IOException {
        // The length prefix is read first, and the reader is then built on a DelimitedInputStream
        // of that size rather than on the raw stream.
        int size = DelimitedSizeUtil.readDelimitedSize(inputStream);
        InputReader inputReader = new InputReader(new DelimitedInputStream(inputStream, size), unknownTagHandler);
        return parseFields(inputReader);
    }

    /**
     * Each occurrence of field 1 or 2 appends one element, so input with field 1 = 7, field 1 = 9
     * and field 2 = 4 gives drugs [7, 9] and ixns [4]. Empty input gives a Group with two empty
     * lists.
     */
    static Group parseFields(InputReader inputReader) throws IOException {
        int fieldNumber = getNextFieldNumber(inputReader);
        Builder builder = newBuilder();
        // A field number of zero or less ends the message.
        while (fieldNumber > 0) {
            if (!populateBuilderWithField(inputReader, builder, fieldNumber)) {
                // An unrecognised field's content must still be consumed, otherwise the next
                // getNextFieldNumber would read from the middle of that field.
                inputReader.getPreviousTagDataTypeAndReadContent();
            }
            fieldNumber = getNextFieldNumber(inputReader);
        }
        return builder.build();
    }

    public static Group parseFrom(InputStream inputStream) throws IOException {
        InputReader inputReader = new InputReader(inputStream, unknownTagHandler);
        return parseFields(inputReader);
    }

    public static Group parseFrom(byte[] data) throws IOException {
        InputReader inputReader = new InputReader(data, unknownTagHandler);
        return parseFields(inputReader);
    }

    /**
     * Returns true only when the field was read here, and false tells the caller to skip its
     * content.
     */
    static boolean populateBuilderWithField(InputReader inputReader, Builder builder, int fieldNumber) throws IOException {
        switch(fieldNumber) {
            case fieldNumberDrugs:
                builder.addElementDrugs(inputReader.readInt(fieldNumber));
                return true;
            case fieldNumberIxns:
                builder.addElementIxns(inputReader.readInt(fieldNumber));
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
        Group.unknownTagHandler = unknownTagHandler;
    }

    @Override
    public int computeSize()  {
        return 0;
    }

    public ArrayList<Integer> getDrugs() {
        // The live list is returned, so changes made by the caller alter this Group.
        return this.drugs;
    }

    public ArrayList<Integer> getIxns() {
        return this.ixns;
    }

    @Override
    public String toString() {
        // For example, drugs [7, 9] and ixns [4] give the class name followed by "(drugs = [7, 9]
        // ixns = [4]   )".
        String output = this.getClass().getName() + "(";
        output += "drugs = " + this.drugs + "   ";
        output += "ixns = " + this.ixns + "   ";
        output += ")";
        return output;
    }

    @Override
    public void writeFields(OutputWriter outputWriter) throws IOException {
    }



    /**
     * Both lists start empty. The add methods append to the current list, and the set methods swap
     * in the caller's list.
     */
    public static class Builder {
        private ArrayList<Integer> drugs = new ArrayList<Integer>();
        private boolean hasDrugs = false;
        private ArrayList<Integer> ixns = new ArrayList<Integer>();
        private boolean hasIxns = false;

        private Builder() {
        }

        public Builder addElementDrugs(int drugs) {
            if (!this.hasDrugs) {
                this.hasDrugs = true;
            }
            this.drugs.add(drugs);
            return this;
        }

        public Builder addElementIxns(int ixns) {
            if (!this.hasIxns) {
                this.hasIxns = true;
            }
            this.ixns.add(ixns);
            return this;
        }

        public Group build() {
            return new Group(this);
        }

        public Builder setDrugs(ArrayList<Integer> drugs) {
            if (!this.hasDrugs) {
                this.hasDrugs = true;
            }
            // The caller's list itself is stored, so a later addElementDrugs appends into that
            // same list.
            this.drugs = drugs;
            return this;
        }

        public Builder setIxns(ArrayList<Integer> ixns) {
            if (!this.hasIxns) {
                this.hasIxns = true;
            }
            this.ixns = ixns;
            return this;
        }

    }
}

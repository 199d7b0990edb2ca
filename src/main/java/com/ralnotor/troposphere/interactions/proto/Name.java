/*
 * Reads one name entry of the interactions database from its protobuf bytes: parseFrom walks the
 * tags in order, the last name field seen wins, and each drugs field adds one drug table index. A
 * message with no name field keeps the empty name.
 */
package com.ralnotor.troposphere.interactions.proto;

import java.io.IOException;
import java.util.ArrayList;

import net.jarlehansen.protobuf.javame.input.InputReader;
import net.jarlehansen.protobuf.javame.input.taghandler.DefaultUnknownTagHandlerImpl;
import net.jarlehansen.protobuf.javame.input.taghandler.UnknownTagHandler;

/**
 * Protobuf message for one name a drug is known by: name is field 1 and drugs (indexes into the
 * drug table, repeated) field 2, since a name may stand for several drugs.
 */
public final class Name {
    private static final int fieldNumberName = 1;
    private static final int fieldNumberDrugs = 2;
    /**
     * One handler is shared by every parse; it is only handed to each InputReader.
     */
    private static UnknownTagHandler unknownTagHandler = DefaultUnknownTagHandlerImpl.newInstance();
    private String name = "";
    private final ArrayList<Integer> drugs = new ArrayList<Integer>();

    private Name() {
    }

    public static Name parseFrom(byte[] data) throws IOException {
        InputReader inputReader = new InputReader(data, unknownTagHandler);
        Name message = new Name();
        int fieldNumber = inputReader.getNextFieldNumber();
        // The loop stops once getNextFieldNumber gives zero or less, which is taken as the end of
        // the entry's bytes.
        while (fieldNumber > 0) {
            switch (fieldNumber) {
                case fieldNumberName:
                    message.name = inputReader.readString(fieldNumber);
                    break;
                case fieldNumberDrugs:
                    message.drugs.add(inputReader.readInt(fieldNumber));
                    break;
                default:
                    // Reading an unknown field's content moves the reader past it, so later known
                    // fields still parse.
                    inputReader.getPreviousTagDataTypeAndReadContent();
            }
            fieldNumber = inputReader.getNextFieldNumber();
        }
        return message;
    }

    /**
     * Hands out the message's own list, so changes made to it show in this Name.
     */
    public ArrayList<Integer> getDrugs() {
        return this.drugs;
    }

    public String getName() {
        return this.name;
    }
}

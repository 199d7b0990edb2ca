/*
 * Stand-in for the javame protobuf runtime's UnknownTagHandler (net.jarlehansen.protobuf.javame,
 * not served): told of each field a message reads past because it does not know its number.
 */
package net.jarlehansen.protobuf.javame.input.taghandler;

public interface UnknownTagHandler {

    void unknownTag(int fieldNumber, int wireType);
}

/*
 * Stand-in for the javame protobuf runtime's DefaultUnknownTagHandlerImpl
 * (net.jarlehansen.protobuf.javame, not served): the handler the messages use unless told
 * otherwise; unknown fields are dropped.
 */
package net.jarlehansen.protobuf.javame.input.taghandler;

public final class DefaultUnknownTagHandlerImpl implements UnknownTagHandler {

    private DefaultUnknownTagHandlerImpl() {
    }

    public static UnknownTagHandler newInstance() {
        return new DefaultUnknownTagHandlerImpl();
    }

    @Override
    public void unknownTag(int fieldNumber, int wireType) {
    }
}

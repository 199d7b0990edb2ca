/*
 * Stand-in for the javame protobuf runtime's UninitializedMessageException
 * (net.jarlehansen.protobuf.javame, not served): a message built without a required field.
 */
package net.jarlehansen.protobuf.javame;

public class UninitializedMessageException extends RuntimeException {

    public UninitializedMessageException(String message) {
        super(message);
    }
}

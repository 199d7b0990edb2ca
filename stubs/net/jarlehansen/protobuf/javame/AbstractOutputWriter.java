/*
 * Stand-in for the javame protobuf runtime's AbstractOutputWriter (net.jarlehansen.protobuf.javame,
 * not served): the base of the generated messages, which tell their size and write their fields.
 */
package net.jarlehansen.protobuf.javame;

import net.jarlehansen.protobuf.javame.output.OutputWriter;

import java.io.IOException;

public abstract class AbstractOutputWriter {

    public abstract int computeSize();

    public abstract void writeFields(OutputWriter outputWriter) throws IOException;
}

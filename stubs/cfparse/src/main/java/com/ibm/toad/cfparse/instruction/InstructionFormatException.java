/*
 * Stand-in for the outside class-file library: instruction text that cannot be parsed.
 */
package com.ibm.toad.cfparse.instruction;

public class InstructionFormatException extends Exception {
    private static final long serialVersionUID = 1L;

    public InstructionFormatException(String message) {
        super(message);
    }
}

/*
 * Stand-in for the outside class-file library: instruction classification helpers.
 */
package com.ibm.toad.cfparse.utils;

import com.ibm.toad.cfparse.ConstantPool;
import com.ibm.toad.cfparse.instruction.MutableCodeSegment;

public final class InstrUtils {
    /** Kinds returned by instrType. */
    public static final int OTHER = 0, BRANCH = 1, SWITCH = 2, INVOKE = 3, RETURN = 4;

    private InstrUtils() {
    }

    public static int instrType(int opcode) {
        if (opcode >= 172 && opcode <= 177) {
            return RETURN;
        }
        if ((opcode >= 153 && opcode <= 168) || opcode == 198 || opcode == 199 || opcode == 200 || opcode == 201) {
            return BRANCH;
        }
        if (opcode == 170 || opcode == 171) {
            return SWITCH;
        }
        return opcode >= 182 && opcode <= 186 ? INVOKE : OTHER;
    }

    /** Not provided: maximum stack depths are computed when the class is written. */
    public static int getMaxStack(ConstantPool cp, MutableCodeSegment mcs) {
        throw new UnsupportedOperationException("max stack is computed when the class is written");
    }
}

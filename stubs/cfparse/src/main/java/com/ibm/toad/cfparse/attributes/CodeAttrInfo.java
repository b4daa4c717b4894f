/*
 * Stand-in for the outside class-file library: the Code attribute of one method, a view on the
 * method's instructions, exception handlers and maximum values.
 */
package com.ibm.toad.cfparse.attributes;

import com.ibm.toad.cfparse.instruction.BaseInstruction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodNode;

public class CodeAttrInfo extends AttrInfo {
    /**
     * One exception-table entry of a code segment. start, end and handler are tag numbers of that
     * segment. The end is the first instruction after the range, or, when endInclusive is set,
     * the last instruction inside it.
     */
    public static class ExceptionInfo {
        private int start, end, handler;
        private final String type;
        private final boolean endInclusive;

        /** type is an internal class name, or null to catch everything. */
        public ExceptionInfo(int start, int end, int handler, String type, boolean endInclusive) {
            this.start = start;
            this.end = end;
            this.handler = handler;
            this.type = type;
            this.endInclusive = endInclusive;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public int getHandler() {
            return handler;
        }

        public void setStart(int start) {
            this.start = start;
        }

        public void setEnd(int end) {
            this.end = end;
        }

        public void setHandler(int handler) {
            this.handler = handler;
        }

        public String getType() {
            return type;
        }

        public boolean isEndInclusive() {
            return endInclusive;
        }
    }

    private final MethodNode method;
    private boolean dirty;

    /** dirty: maximum values and frames must be computed when the class is written. */
    public CodeAttrInfo(MethodNode method, boolean dirty) {
        super("Code", null);
        this.method = method;
        this.dirty = dirty;
    }

    public MethodNode getMethod() {
        return method;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public int getMaxStack() {
        return method.maxStack;
    }

    public void setMaxStack(int maxStack) {
        method.maxStack = maxStack;
    }

    public int getMaxLocals() {
        return method.maxLocals;
    }

    public void setMaxLocals(int maxLocals) {
        method.maxLocals = maxLocals;
    }

    /**
     * LineNumberTable, LocalVariableTable (with its type table) and StackMapTable, when present.
     * The line-number start PCs are added up with the lengths of BaseInstruction.getLength.
     */
    public AttrInfoList getAttrs() {
        List<AttrInfo> list = new ArrayList<AttrInfo>();
        List<Integer> pcs = new ArrayList<Integer>(), lines = new ArrayList<Integer>();
        Map<LabelNode, Integer> labelPc = new HashMap<LabelNode, Integer>();
        boolean frames = false;
        int pc = 0;
        for (AbstractInsnNode n = method.instructions.getFirst(); n != null; n = n.getNext()) {
            if (n instanceof LabelNode) {
                labelPc.put((LabelNode) n, pc);
            } else if (n instanceof LineNumberNode) {
                Integer at = labelPc.get(((LineNumberNode) n).start);
                pcs.add(at == null ? pc : at);
                lines.add(((LineNumberNode) n).line);
            } else if (n instanceof FrameNode) {
                frames = true;
            } else if (n.getOpcode() >= 0) {
                pc += BaseInstruction.lengthOf(n, pc);
            }
        }
        if (!lines.isEmpty()) {
            int[] p = new int[pcs.size()], l = new int[pcs.size()];
            for (int i = 0; i < p.length; i++) {
                p[i] = pcs.get(i);
                l[i] = lines.get(i);
            }
            list.add(new LineNumberAttrInfo(p, l, () -> {
                for (AbstractInsnNode n : method.instructions.toArray()) {
                    if (n instanceof LineNumberNode) {
                        method.instructions.remove(n);
                    }
                }
            }));
        }
        if (method.localVariables != null && !method.localVariables.isEmpty()) {
            list.add(new AttrInfo("LocalVariableTable", () -> method.localVariables = null));
        }
        if (frames) {
            list.add(new AttrInfo("StackMapTable", () -> {
                for (AbstractInsnNode n : method.instructions.toArray()) {
                    if (n instanceof FrameNode) {
                        method.instructions.remove(n);
                    }
                }
                dirty = true;
            }));
        }
        return new AttrInfoList(this, list, null);
    }

    public String toString() {
        return "Code(max_stack=" + method.maxStack + ", max_locals=" + method.maxLocals + ", instructions="
                + method.instructions.size() + ", handlers=" + method.tryCatchBlocks.size() + ", attributes="
                + getAttrs() + ")";
    }
}

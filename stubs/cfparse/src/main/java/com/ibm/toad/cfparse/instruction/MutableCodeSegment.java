/*
 * Stand-in for the outside class-file library: the editable instruction list of one method.
 * It works on a copy: the method changes only in updateCodeAttrInfo. Branch targets and
 * exception boundaries are tag names, resolved late, at update time; instructions that are
 * targets when the code is loaded get automatic tags "T$<n>" (n counts across the JVM).
 */
package com.ibm.toad.cfparse.instruction;

import com.ibm.toad.cfparse.ConstantPool;
import com.ibm.toad.cfparse.attributes.CodeAttrInfo;
import com.ibm.toad.cfparse.attributes.CodeAttrInfo.ExceptionInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TryCatchBlockNode;

public class MutableCodeSegment {
    private static final AtomicLong NEXT_TAG = new AtomicLong();
    private final ConstantPool cp;
    private final boolean lineNumbers;
    private StringInstructionFactory factory;
    private Vector instructions = new Vector();
    private final List<String> tags = new ArrayList<String>();
    private final List<ExceptionInfo> exceptions = new ArrayList<ExceptionInfo>();

    /** As the three-argument form without line numbers. */
    public MutableCodeSegment(ConstantPool cp, CodeAttrInfo code) {
        this(cp, code, false);
    }

    /** lineNumbers: put a line_number pseudo-instruction before each line's first instruction. */
    public MutableCodeSegment(ConstantPool cp, CodeAttrInfo code, boolean lineNumbers) {
        this(cp, code, lineNumbers, new StringInstructionFactory());
    }

    public MutableCodeSegment(ConstantPool cp, CodeAttrInfo code, boolean lineNumbers, StringInstructionFactory factory) {
        this.cp = cp;
        this.lineNumbers = lineNumbers;
        this.factory = factory;
        MethodNode m = code.getMethod();
        Set<LabelNode> used = new HashSet<LabelNode>();
        for (AbstractInsnNode n = m.instructions.getFirst(); n != null; n = n.getNext()) {
            used.addAll(targets(n));
        }
        for (TryCatchBlockNode t : m.tryCatchBlocks) {
            used.add(t.start);
            used.add(t.end);
            used.add(t.handler);
        }
        Map<LabelNode, BaseInstruction> at = new HashMap<LabelNode, BaseInstruction>();
        List<LabelNode> pending = new ArrayList<LabelNode>();
        Map<BaseInstruction, AbstractInsnNode> branches = new HashMap<BaseInstruction, AbstractInsnNode>();
        BaseInstruction line = null, last = null;
        for (AbstractInsnNode n = m.instructions.getFirst(); n != null; n = n.getNext()) {
            if (n instanceof LabelNode && used.contains(n)) {
                pending.add((LabelNode) n);
            } else if (n instanceof LineNumberNode && lineNumbers) {
                line = StringInstructionFactory.fromNode(n, cp);
            } else if (n.getOpcode() >= 0) {
                if (line != null) {
                    instructions.add(line);
                    line = null;
                }
                last = StringInstructionFactory.fromNode(n, cp);
                if (!pending.isEmpty()) {
                    last.setTag(newTag());
                    for (LabelNode l : pending) {
                        at.put(l, last);
                    }
                    pending.clear();
                }
                if (last.targets != null) {
                    branches.put(last, n);
                }
                instructions.add(last);
            }
        }
        for (Map.Entry<BaseInstruction, AbstractInsnNode> e : branches.entrySet()) {
            List<LabelNode> t = targets(e.getValue());
            for (int i = 0; i < t.size(); i++) {
                e.getKey().targets[i] = at.get(t.get(i)).getTag();
            }
        }
        for (TryCatchBlockNode t : m.tryCatchBlocks) {
            BaseInstruction start = at.get(t.start), end = at.get(t.end);
            boolean inclusive = end == null;
            if (start == null) {
                continue;
            }
            if (inclusive) {
                end = last;
                if (end.getTag() == null) {
                    end.setTag(newTag());
                }
            }
            exceptions.add(new ExceptionInfo(tagFor(start.getTag(), true), tagFor(end.getTag(), true),
                    tagFor(at.get(t.handler).getTag(), true), t.type, inclusive));
        }
    }

    private static String newTag() {
        return "T$" + NEXT_TAG.incrementAndGet();
    }

    /** Labels a jump or switch node refers to: the target, or the default followed by the cases. */
    private static List<LabelNode> targets(AbstractInsnNode n) {
        List<LabelNode> l = new ArrayList<LabelNode>();
        if (n instanceof JumpInsnNode) {
            l.add(((JumpInsnNode) n).label);
        } else if (n instanceof TableSwitchInsnNode) {
            l.add(((TableSwitchInsnNode) n).dflt);
            l.addAll(((TableSwitchInsnNode) n).labels);
        } else if (n instanceof LookupSwitchInsnNode) {
            l.add(((LookupSwitchInsnNode) n).dflt);
            l.addAll(((LookupSwitchInsnNode) n).labels);
        }
        return l;
    }

    public void setInstructionFactory(StringInstructionFactory factory) {
        this.factory = factory;
    }

    /** Parses "[tag: ]text" into an instruction of this segment's class file; it is not added. */
    public BaseInstruction create(String text) throws InstructionFormatException {
        return factory.create(text, cp);
    }

    /** The live list of BaseInstruction. */
    public Vector getInstructions() {
        return instructions;
    }

    public void setInstructions(Vector instructions) {
        this.instructions = instructions;
    }

    /**
     * Appends an exception-table entry. end names the last instruction covered; type is "all" or
     * a dotted class name.
     */
    public void createExceptionBlock(String start, String end, String handler, String type) {
        exceptions.add(new ExceptionInfo(tagFor(start, true), tagFor(end, true), tagFor(handler, true),
                "all".equals(type) ? null : type.replace('.', '/'), true));
    }

    public int getNumExceptions() {
        return exceptions.size();
    }

    /** The live entry; its ints are tag numbers of this segment. */
    public CodeAttrInfo.ExceptionInfo getException(int i) {
        return exceptions.get(i);
    }

    /** The tag name of a tag number, or null when out of range. */
    public String getTag(int n) {
        return n >= 0 && n < tags.size() ? tags.get(n) : null;
    }

    /** The number of a tag name, registered when new and create is set; -1 when unknown. */
    public int tagFor(String tag, boolean create) {
        int n = tags.indexOf(tag);
        if (n < 0 && create) {
            tags.add(tag);
            n = tags.size() - 1;
        }
        return n;
    }

    /** Position of the first instruction with that tag, not counting line_number; -1 when absent. */
    public int tag2Inum(String tag) {
        int i = 0;
        for (Object o : instructions) {
            BaseInstruction bi = (BaseInstruction) o;
            if (tag.equals(bi.getTag())) {
                return i;
            }
            if (bi.getOpCode() != BaseInstruction.LINE_NUMBER) {
                i++;
            }
        }
        return -1;
    }

    /**
     * Writes the instructions, exception entries and line numbers into the code attribute. Local
     * variable tables and frames of the method are dropped; maximum values and frames are
     * computed when the class is written. An unresolved tag gives IllegalStateException and
     * leaves the code unchanged.
     */
    public void updateCodeAttrInfo(CodeAttrInfo code) {
        Map<String, LabelNode> labels = new HashMap<String, LabelNode>();
        Map<String, Integer> position = new HashMap<String, Integer>();
        for (int i = 0; i < instructions.size(); i++) {
            BaseInstruction bi = (BaseInstruction) instructions.get(i);
            String tag = bi.getOpCode() == BaseInstruction.LINE_NUMBER ? null : bi.getTag();
            if (tag != null && !labels.containsKey(tag)) {
                labels.put(tag, new LabelNode());
                position.put(tag, i);
            }
        }
        Map<String, LabelNode> after = new HashMap<String, LabelNode>();
        List<TryCatchBlockNode> handlers = new ArrayList<TryCatchBlockNode>();
        for (ExceptionInfo e : exceptions) {
            String start = getTag(e.getStart()), end = getTag(e.getEnd()), handler = getTag(e.getHandler());
            for (String t : new String[] {start, end, handler}) {
                if (!labels.containsKey(t)) {
                    throw new IllegalStateException("unresolved tag " + t + " in an exception entry");
                }
            }
            int from = position.get(start), to = position.get(end) + (e.isEndInclusive() ? 1 : 0);
            if (to < from) {
                throw new IllegalStateException("exception range " + start + " to " + end + " runs backwards");
            }
            if (to > from) {
                LabelNode endLabel = labels.get(end);
                if (e.isEndInclusive()) {
                    endLabel = after.get(end);
                    if (endLabel == null) {
                        after.put(end, endLabel = new LabelNode());
                    }
                }
                handlers.add(new TryCatchBlockNode(labels.get(start), endLabel, labels.get(handler), e.getType()));
            }
        }
        InsnList out = new InsnList();
        int line = -1;
        for (int i = 0; i < instructions.size(); i++) {
            BaseInstruction bi = (BaseInstruction) instructions.get(i);
            if (bi.getOpCode() == BaseInstruction.LINE_NUMBER) {
                line = ((LineNumberNode) bi.node).line;
                continue;
            }
            String tag = bi.getTag();
            boolean first = tag != null && position.get(tag) == i;
            LabelNode here = first ? labels.get(tag) : null;
            if (here != null) {
                out.add(here);
            }
            if (line >= 0) {
                if (here == null) {
                    out.add(here = new LabelNode());
                }
                out.add(new LineNumberNode(line, here));
                line = -1;
            }
            out.add(bi.build(labels));
            if (first && after.containsKey(tag)) {
                out.add(after.get(tag));
            }
        }
        MethodNode m = code.getMethod();
        m.instructions = out;
        m.tryCatchBlocks = handlers;
        m.localVariables = null;
        m.visibleLocalVariableAnnotations = null;
        m.invisibleLocalVariableAnnotations = null;
        code.setDirty(true);
    }

    /** An array as long as the encoded instructions. */
    public byte[] getCode() {
        int offset = 0;
        for (Object o : instructions) {
            offset += ((BaseInstruction) o).getLength(offset);
        }
        return new byte[offset];
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Object o : instructions) {
            BaseInstruction bi = (BaseInstruction) o;
            sb.append(bi.getTag() == null ? "" : bi.getTag() + ": ").append(bi).append('\n');
        }
        return sb.toString();
    }
}

/*
 * Stand-in for the outside class-file library: one instruction of a code segment. Branch and
 * switch targets are tag names, resolved only when the segment is written back; a line_number
 * pseudo-instruction (opcode 254, length 0) stands for a LineNumberTable entry.
 */
package com.ibm.toad.cfparse.instruction;

import com.ibm.toad.cfparse.ConstantPool;
import java.util.Collections;
import java.util.Map;
import org.objectweb.asm.ConstantDynamic;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class BaseInstruction {
    /** Opcode of the line_number pseudo-instruction. */
    static final int LINE_NUMBER = 254;
    /** JVM mnemonics by opcode, 0 to 201. */
    static final String[] NAMES = ("nop aconst_null iconst_m1 iconst_0 iconst_1 iconst_2 iconst_3 iconst_4 iconst_5"
            + " lconst_0 lconst_1 fconst_0 fconst_1 fconst_2 dconst_0 dconst_1 bipush sipush ldc ldc_w ldc2_w"
            + " iload lload fload dload aload" + shortForms("load") + " iaload laload faload daload aaload baload"
            + " caload saload istore lstore fstore dstore astore" + shortForms("store") + " iastore lastore fastore"
            + " dastore aastore bastore castore sastore pop pop2 dup dup_x1 dup_x2 dup2 dup2_x1 dup2_x2 swap"
            + " iadd ladd fadd dadd isub lsub fsub dsub imul lmul fmul dmul idiv ldiv fdiv ddiv irem lrem frem drem"
            + " ineg lneg fneg dneg ishl lshl ishr lshr iushr lushr iand land ior lor ixor lxor iinc i2l i2f i2d"
            + " l2i l2f l2d f2i f2l f2d d2i d2l d2f i2b i2c i2s lcmp fcmpl fcmpg dcmpl dcmpg ifeq ifne iflt ifge"
            + " ifgt ifle if_icmpeq if_icmpne if_icmplt if_icmpge if_icmpgt if_icmple if_acmpeq if_acmpne goto jsr"
            + " ret tableswitch lookupswitch ireturn lreturn freturn dreturn areturn return getstatic putstatic"
            + " getfield putfield invokevirtual invokespecial invokestatic invokeinterface invokedynamic new"
            + " newarray anewarray arraylength athrow checkcast instanceof monitorenter monitorexit wide"
            + " multianewarray ifnull ifnonnull goto_w jsr_w").split(" ");
    /** newarray element types by operand minus 4. */
    static final String[] ARRAY_TYPES = "T_BOOLEAN T_CHAR T_FLOAT T_DOUBLE T_BYTE T_SHORT T_INT T_LONG".split(" ");

    /** Instruction template (cloned when written); jumps and switches hold no labels here. */
    final AbstractInsnNode node;
    /** Jump target, or switch default followed by the case targets; null for other instructions. */
    final String[] targets;
    private final ConstantPool cp;
    private String tag;

    BaseInstruction(AbstractInsnNode node, String[] targets, ConstantPool cp) {
        this.node = node;
        this.targets = targets;
        this.cp = cp;
    }

    private static String shortForms(String kind) {
        StringBuilder sb = new StringBuilder();
        for (char t : "ilfda".toCharArray()) {
            for (int n = 0; n < 4; n++) {
                sb.append(' ').append(t).append(kind).append('_').append(n);
            }
        }
        return sb.toString();
    }

    /** The JVM opcode of the printed mnemonic (28 for iload_2, 21 for iload v7); 254 for line_number. */
    public int getOpCode() {
        int op = node.getOpcode();
        if (node instanceof LineNumberNode) {
            return LINE_NUMBER;
        }
        if (node instanceof VarInsnNode && op != Opcodes.RET && ((VarInsnNode) node).var < 4) {
            return (op < Opcodes.ISTORE ? 26 + (op - Opcodes.ILOAD) * 4 : 59 + (op - Opcodes.ISTORE) * 4)
                    + ((VarInsnNode) node).var;
        }
        if (node instanceof LdcInsnNode && isTwoWords(((LdcInsnNode) node).cst)) {
            return 20;
        }
        return op;
    }

    private static boolean isTwoWords(Object cst) {
        return cst instanceof Long || cst instanceof Double
                || (cst instanceof ConstantDynamic && ((ConstantDynamic) cst).getSize() == 2);
    }

    /** The tag, or null when the instruction has none. */
    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    private boolean isWide() {
        if (node instanceof IincInsnNode) {
            IincInsnNode i = (IincInsnNode) node;
            return i.var > 255 || i.incr != (byte) i.incr;
        }
        return node instanceof VarInsnNode && ((VarInsnNode) node).var > 255;
    }

    /** Encoded size at that byte offset (switch padding depends on it); 0 for line_number. */
    public int getLength(int offset) {
        int pad = 3 - (offset & 3);
        switch (node.getType()) {
            case AbstractInsnNode.LINE:
                return 0;
            case AbstractInsnNode.INT_INSN:
                return node.getOpcode() == Opcodes.SIPUSH ? 3 : 2;
            case AbstractInsnNode.VAR_INSN:
                return getOpCode() != node.getOpcode() ? 1 : isWide() ? 4 : 2;
            case AbstractInsnNode.IINC_INSN:
                return isWide() ? 6 : 3;
            case AbstractInsnNode.LDC_INSN:
                return getOpCode() == 20 ? 3 : 2;
            case AbstractInsnNode.METHOD_INSN:
                return node.getOpcode() == Opcodes.INVOKEINTERFACE ? 5 : 3;
            case AbstractInsnNode.INVOKE_DYNAMIC_INSN:
                return 5;
            case AbstractInsnNode.MULTIANEWARRAY_INSN:
                return 4;
            case AbstractInsnNode.TABLESWITCH_INSN:
                return 1 + pad + 12 + 4 * (targets.length - 1);
            case AbstractInsnNode.LOOKUPSWITCH_INSN:
                return 1 + pad + 8 + 8 * (targets.length - 1);
            case AbstractInsnNode.INSN:
                return 1;
            default:
                return 3;
        }
    }

    /** Encoded size of an instruction node at that byte offset. */
    public static int lengthOf(AbstractInsnNode n, int offset) {
        int count = n instanceof TableSwitchInsnNode ? ((TableSwitchInsnNode) n).labels.size()
                : n instanceof LookupSwitchInsnNode ? ((LookupSwitchInsnNode) n).labels.size() : 0;
        return new BaseInstruction(n, new String[count + 1], null).getLength(offset);
    }

    /** The bytes of a line_number pseudo-instruction: 0xFE and the line as an unsigned short. */
    public byte[] getCode(ConstantPool cp, int offset) {
        // In this stub only line_number gets bytes and every other instruction throws
        // UnsupportedOperationException, while the library's getCode gives the encoded bytes of
        // any instruction at that offset.
        if (!(node instanceof LineNumberNode)) {
            throw new UnsupportedOperationException("bytes are only given for line_number, not for " + this);
        }
        int line = ((LineNumberNode) node).line;
        return new byte[] {(byte) LINE_NUMBER, (byte) (line >> 8), (byte) line};
    }

    /** A fresh node for this instruction, its targets resolved through the tag labels. */
    AbstractInsnNode build(Map<String, LabelNode> labels) {
        if (targets == null) {
            return node.clone(Collections.<LabelNode, LabelNode>emptyMap());
        }
        LabelNode[] l = new LabelNode[targets.length];
        for (int i = 0; i < l.length; i++) {
            l[i] = labels.get(targets[i]);
            if (l[i] == null) {
                throw new IllegalStateException("unresolved tag " + targets[i] + " in \"" + this + "\"");
            }
        }
        LabelNode[] cases = java.util.Arrays.copyOfRange(l, 1, l.length);
        if (node instanceof TableSwitchInsnNode) {
            TableSwitchInsnNode t = (TableSwitchInsnNode) node;
            return new TableSwitchInsnNode(t.min, t.max, l[0], cases);
        }
        if (node instanceof LookupSwitchInsnNode) {
            int[] keys = new int[cases.length];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = ((LookupSwitchInsnNode) node).keys.get(i);
            }
            return new LookupSwitchInsnNode(l[0], keys, cases);
        }
        return new JumpInsnNode(node.getOpcode(), l[0]);
    }

    private static String javaName(String internal) {
        return Type.getObjectType(internal).getClassName();
    }

    /** Canonical text without the tag. */
    public String toString() {
        int op = getOpCode();
        if (op == LINE_NUMBER) {
            return "line_number " + ((LineNumberNode) node).line;
        }
        String name = NAMES[op];
        switch (node.getType()) {
            case AbstractInsnNode.INT_INSN:
                int v = ((IntInsnNode) node).operand;
                return name + (op == Opcodes.NEWARRAY ? " " + ARRAY_TYPES[v - 4] : " #" + v);
            case AbstractInsnNode.VAR_INSN:
                int var = ((VarInsnNode) node).var;
                return op != node.getOpcode() ? name : (var > 255 ? "wide " : "") + name + " v" + var;
            case AbstractInsnNode.IINC_INSN:
                IincInsnNode i = (IincInsnNode) node;
                return (isWide() ? "wide " : "") + name + " v" + i.var + " #" + i.incr;
            case AbstractInsnNode.LDC_INSN:
                return name + " " + constant(((LdcInsnNode) node).cst);
            case AbstractInsnNode.TYPE_INSN:
                return name + " " + javaName(((TypeInsnNode) node).desc);
            case AbstractInsnNode.FIELD_INSN:
                FieldInsnNode f = (FieldInsnNode) node;
                return name + " " + Type.getType(f.desc).getClassName() + " " + javaName(f.owner) + "." + f.name;
            case AbstractInsnNode.METHOD_INSN:
                MethodInsnNode m = (MethodInsnNode) node;
                StringBuilder sb = new StringBuilder(name).append(' ').append(Type.getReturnType(m.desc).getClassName())
                        .append(' ').append(javaName(m.owner)).append('.').append(m.name).append('(');
                Type[] args = Type.getArgumentTypes(m.desc);
                for (int a = 0; a < args.length; a++) {
                    sb.append(a > 0 ? ", " : "").append(args[a].getClassName());
                }
                sb.append(')');
                if (op == Opcodes.INVOKEINTERFACE) {
                    sb.append(" #").append(Type.getArgumentsAndReturnSizes(m.desc) >> 2).append(" #0");
                } else if (m.itf) {
                    sb.append(" itf");
                }
                return sb.toString();
            case AbstractInsnNode.INVOKE_DYNAMIC_INSN:
                return name + " @" + cp.opaqueId(node);
            case AbstractInsnNode.MULTIANEWARRAY_INSN:
                MultiANewArrayInsnNode ma = (MultiANewArrayInsnNode) node;
                return name + " " + Type.getType(ma.desc).getClassName() + " #" + ma.dims;
            case AbstractInsnNode.JUMP_INSN:
                return name + " " + targets[0];
            case AbstractInsnNode.TABLESWITCH_INSN:
                TableSwitchInsnNode t = (TableSwitchInsnNode) node;
                StringBuilder ts = new StringBuilder(name).append(' ').append(targets[0]).append(" #").append(t.min)
                        .append("- #").append(t.max);
                for (int c = 1; c < targets.length; c++) {
                    ts.append(' ').append(targets[c]);
                }
                return ts.toString();
            case AbstractInsnNode.LOOKUPSWITCH_INSN:
                StringBuilder ls = new StringBuilder(name).append(' ').append(targets[0]).append(" #")
                        .append(targets.length - 1).append(targets.length > 1 ? " " : "");
                for (int c = 1; c < targets.length; c++) {
                    ls.append("(#").append(((LookupSwitchInsnNode) node).keys.get(c - 1)).append(',').append(targets[c])
                            .append(')');
                }
                return ls.toString();
            default:
                return name;
        }
    }

    private String constant(Object c) {
        if (c instanceof Integer) {
            return "#" + c;
        } else if (c instanceof Float) {
            return "#" + c + "f";
        } else if (c instanceof Long) {
            return "#" + c + "L";
        } else if (c instanceof Double) {
            return "#" + c + "d";
        } else if (c instanceof String) {
            StringBuilder sb = new StringBuilder("\"");
            for (char ch : ((String) c).toCharArray()) {
                int e = "\"\\\n\t\r\b\f".indexOf(ch);
                if (e >= 0) {
                    sb.append('\\').append("\"\\ntrbf".charAt(e));
                } else if (ch < 0x20 || ch == 0x7f) {
                    sb.append(String.format("\\u%04x", (int) ch));
                } else {
                    sb.append(ch);
                }
            }
            return sb.append('"').toString();
        } else if (c instanceof Type && ((Type) c).getSort() != Type.METHOD) {
            return "class " + ((Type) c).getClassName();
        }
        return "@" + cp.opaqueId(c);
    }
}

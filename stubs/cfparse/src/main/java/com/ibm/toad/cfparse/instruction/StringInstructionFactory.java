/*
 * Stand-in for the outside class-file library: the parser of instruction text, the inverse of
 * BaseInstruction.toString(). The form is "[tag: ]mnemonic operands", for example
 * "ifeq origstart", "bipush #100", "ldc \"text\"", "astore v7", "wide iload v300",
 * "iinc v5 #-1", "getstatic java.io.PrintStream java.lang.System.out",
 * "invokevirtual java.lang.Object java.util.HashMap.put(java.lang.Object, java.lang.Object)",
 * "tableswitch D #-3- #2 a b c d e f", "lookupswitch D #2 (#1,a)(#5,b)", "line_number 12".
 */
package com.ibm.toad.cfparse.instruction;

import com.ibm.toad.cfparse.ConstantPool;
import com.ibm.toad.cfparse.utils.CPUtils;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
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

public class StringInstructionFactory {
    private static final Map<String, Integer> OPCODES = new HashMap<String, Integer>();
    private static final Pattern TABLE = Pattern.compile("(\\S+)\\s+#\\s*(-?\\d+)\\s*-\\s*#\\s*(-?\\d+)(.*)");
    private static final Pattern LOOKUP = Pattern.compile("(\\S+)\\s+#\\s*(\\d+)(.*)");
    private static final Pattern PAIR = Pattern.compile("\\s*\\(\\s*#\\s*(-?\\d+)\\s*,\\s*([^\\s)]+)\\s*\\)");

    static {
        for (int i = 0; i < BaseInstruction.NAMES.length; i++) {
            OPCODES.put(BaseInstruction.NAMES[i], i);
        }
        OPCODES.put("iconst_-1", Opcodes.ICONST_M1);
    }

    public StringInstructionFactory() {
    }

    /** Parses "[tag: ]text"; the result belongs to the class file of cp and is not added anywhere. */
    public BaseInstruction create(String text, ConstantPool cp) throws InstructionFormatException {
        String s = text.trim();
        String tag = null;
        int colon = s.indexOf(':');
        if (colon > 0 && isTag(s.substring(0, colon).trim())) {
            tag = s.substring(0, colon).trim();
            s = s.substring(colon + 1).trim();
        } else if (colon == 0) {
            // an empty tag (": text", as StandaloneBcm builds it) means no tag
            s = s.substring(1).trim();
        }
        BaseInstruction bi;
        try {
            bi = parse(s, cp);
        } catch (RuntimeException e) {
            throw new InstructionFormatException("bad instruction \"" + text + "\": " + e);
        }
        if (bi == null) {
            throw new InstructionFormatException("bad instruction \"" + text + "\"");
        }
        if (tag != null && bi.getOpCode() == BaseInstruction.LINE_NUMBER) {
            throw new InstructionFormatException("line_number cannot carry a tag: \"" + text + "\"");
        }
        bi.setTag(tag);
        return bi;
    }

    /** The instruction for a node read from a class file; jump and switch targets are filled in later. */
    static BaseInstruction fromNode(AbstractInsnNode n, ConstantPool cp) {
        int targets = n instanceof JumpInsnNode ? 1 : n instanceof TableSwitchInsnNode
                ? 1 + ((TableSwitchInsnNode) n).labels.size() : n instanceof LookupSwitchInsnNode
                ? 1 + ((LookupSwitchInsnNode) n).labels.size() : 0;
        if (targets == 0) {
            return new BaseInstruction(n.clone(Collections.<LabelNode, LabelNode>emptyMap()), null, cp);
        }
        AbstractInsnNode template = n instanceof TableSwitchInsnNode
                ? new TableSwitchInsnNode(((TableSwitchInsnNode) n).min, ((TableSwitchInsnNode) n).max, null)
                : n instanceof LookupSwitchInsnNode ? new LookupSwitchInsnNode(null, toArray(((LookupSwitchInsnNode) n)
                .keys), new LabelNode[0]) : new JumpInsnNode(n.getOpcode(), null);
        return new BaseInstruction(template, new String[targets], cp);
    }

    private static int[] toArray(java.util.List<Integer> l) {
        int[] a = new int[l.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = l.get(i);
        }
        return a;
    }

    /** A tag has no spaces and none of : " , ( ). */
    static boolean isTag(String s) {
        return s.length() > 0 && !s.matches(".*[\\s:\",()].*");
    }

    private static String tag(String s) {
        if (!isTag(s)) {
            throw new IllegalArgumentException("bad tag \"" + s + "\"");
        }
        return s;
    }

    private static int num(String s) {
        s = s.trim();
        return Integer.parseInt(s.startsWith("#") ? s.substring(1).trim() : s);
    }

    private static int local(String s) {
        s = s.trim();
        int v = Integer.parseInt(s.startsWith("v") ? s.substring(1) : s);
        if (v < 0 || v > 65535) {
            throw new IllegalArgumentException("local variable out of range");
        }
        return v;
    }

    /** Internal name of a Java class or array name (slashes accepted). */
    private static String internal(String javaName) {
        javaName = javaName.trim();
        if (javaName.isEmpty() || javaName.contains(" ")) {
            throw new IllegalArgumentException("bad class name \"" + javaName + "\"");
        }
        return javaName.endsWith("[]") ? CPUtils.java2internal(javaName) : javaName.replace('.', '/');
    }

    private static BaseInstruction simple(AbstractInsnNode n, ConstantPool cp) {
        return new BaseInstruction(n, null, cp);
    }

    private static BaseInstruction parse(String s, ConstantPool cp) {
        String[] mw = s.split("\\s+", 2);
        String a = mw.length > 1 ? mw[1].trim() : "";
        boolean wide = mw[0].equals("wide");
        if (wide) {
            mw = a.split("\\s+", 2);
            a = mw.length > 1 ? mw[1].trim() : "";
        }
        if (mw[0].equals("line_number")) {
            return simple(new LineNumberNode(Integer.parseInt(a), null), cp);
        }
        Integer code = OPCODES.get(mw[0]);
        if (code == null) {
            return null;
        }
        int op = code;
        boolean var = (op >= 21 && op <= 25) || (op >= 54 && op <= 58) || op == Opcodes.RET || op == Opcodes.IINC;
        if (wide && !var) {
            return null;
        }
        if ((op >= 26 && op <= 45) || (op >= 59 && op <= 78)) {
            int first = op < 59 ? 26 : 59;
            return a.isEmpty() ? simple(new VarInsnNode(first - 5 + (op - first) / 4, (op - first) % 4), cp) : null;
        }
        if (var) {
            if (op != Opcodes.IINC) {
                return simple(new VarInsnNode(op, local(a)), cp);
            }
            String[] p = a.split("\\s+");
            int incr = num(p[1]);
            return p.length == 2 && incr == (short) incr ? simple(new IincInsnNode(local(p[0]), incr), cp) : null;
        }
        if ((op >= 153 && op <= 168) || op >= 198) {
            return new BaseInstruction(new JumpInsnNode(op == 200 ? Opcodes.GOTO : op == 201 ? Opcodes.JSR : op, null),
                    new String[] {tag(a)}, cp);
        }
        switch (op) {
            case Opcodes.BIPUSH:
            case Opcodes.SIPUSH:
                int v = num(a);
                return v == (op == Opcodes.BIPUSH ? (byte) v : (short) v) ? simple(new IntInsnNode(op, v), cp) : null;
            case Opcodes.NEWARRAY:
                int t = java.util.Arrays.asList(BaseInstruction.ARRAY_TYPES).indexOf(a);
                return t < 0 ? null : simple(new IntInsnNode(op, t + 4), cp);
            case 18:
            case 19:
            case 20:
                Object c = constant(a, op == 20, cp);
                return c == null ? null : simple(new LdcInsnNode(c), cp);
            case Opcodes.TABLESWITCH:
                Matcher m = TABLE.matcher(a);
                if (!m.matches()) {
                    return null;
                }
                String rest = m.group(4).trim();
                String[] cases = rest.isEmpty() ? new String[0] : rest.split("\\s+");
                int low = Integer.parseInt(m.group(2)), high = Integer.parseInt(m.group(3));
                if (high < low || cases.length != (long) high - low + 1) {
                    return null;
                }
                String[] targets = new String[cases.length + 1];
                targets[0] = tag(m.group(1));
                for (int i = 0; i < cases.length; i++) {
                    targets[i + 1] = tag(cases[i]);
                }
                return new BaseInstruction(new TableSwitchInsnNode(low, high, null), targets, cp);
            case Opcodes.LOOKUPSWITCH:
                Matcher lm = LOOKUP.matcher(a);
                if (!lm.matches()) {
                    return null;
                }
                TreeMap<Integer, String> pairs = new TreeMap<Integer, String>();
                Matcher pm = PAIR.matcher(lm.group(3));
                int end = 0, n = 0;
                while (pm.find() && pm.start() == end) {
                    pairs.put(Integer.valueOf(pm.group(1)), tag(pm.group(2)));
                    end = pm.end();
                    n++;
                }
                if (!lm.group(3).substring(end).trim().isEmpty() || n != pairs.size()
                        || n != Integer.parseInt(lm.group(2))) {
                    return null;
                }
                int[] keys = new int[n];
                String[] lt = new String[n + 1];
                lt[0] = tag(lm.group(1));
                int k = 0;
                for (Map.Entry<Integer, String> e : pairs.entrySet()) {
                    keys[k] = e.getKey();
                    lt[++k] = e.getValue();
                }
                return new BaseInstruction(new LookupSwitchInsnNode(null, keys, new LabelNode[0]), lt, cp);
            case Opcodes.GETSTATIC:
            case Opcodes.PUTSTATIC:
            case Opcodes.GETFIELD:
            case Opcodes.PUTFIELD:
                String[] f = a.split("\\s+");
                int dot = f[1].lastIndexOf('.');
                return f.length != 2 ? null : simple(new FieldInsnNode(op, internal(f[1].substring(0, dot)),
                        f[1].substring(dot + 1), CPUtils.java2internal(f[0])), cp);
            case Opcodes.INVOKEVIRTUAL:
            case Opcodes.INVOKESPECIAL:
            case Opcodes.INVOKESTATIC:
            case Opcodes.INVOKEINTERFACE:
                return invoke(op, a, cp);
            case Opcodes.INVOKEDYNAMIC:
                Object indy = opaque(a, cp);
                return indy instanceof InvokeDynamicInsnNode ? simple((InvokeDynamicInsnNode) indy, cp)
                        : null;
            case Opcodes.NEW:
            case Opcodes.ANEWARRAY:
            case Opcodes.CHECKCAST:
            case Opcodes.INSTANCEOF:
                return simple(new TypeInsnNode(op, internal(a)), cp);
            case Opcodes.MULTIANEWARRAY:
                String[] md = a.split("\\s+");
                int dims = num(md[1]);
                return md.length == 2 && dims > 0 && md[0].endsWith("[]")
                        ? simple(new MultiANewArrayInsnNode(CPUtils.java2internal(md[0]), dims), cp) : null;
            case 196:
                return null;
            default:
                return a.isEmpty() ? simple(new InsnNode(op), cp) : null;
        }
    }

    private static BaseInstruction invoke(int op, String a, ConstantPool cp) {
        int lp = a.indexOf('('), rp = a.indexOf(')', lp);
        String[] head = a.substring(0, lp).trim().split("\\s+");
        int dot = head[1].lastIndexOf('.');
        if (head.length != 2 || rp < 0 || dot <= 0) {
            return null;
        }
        StringBuilder desc = new StringBuilder("(");
        String params = a.substring(lp + 1, rp).trim();
        if (!params.isEmpty()) {
            for (String p : params.split(",")) {
                desc.append(CPUtils.java2internal(p.trim()));
            }
        }
        desc.append(')').append(CPUtils.java2internal(head[0]));
        String tail = a.substring(rp + 1).trim();
        boolean itf = op == Opcodes.INVOKEINTERFACE || tail.equals("itf");
        boolean tailOk = op == Opcodes.INVOKEINTERFACE ? tail.isEmpty() || tail.matches("#\\s*\\d+\\s+#\\s*0")
                : tail.isEmpty() || (tail.equals("itf") && op != Opcodes.INVOKEVIRTUAL);
        return tailOk ? simple(new MethodInsnNode(op, internal(head[1].substring(0, dot)), head[1].substring(dot + 1),
                desc.toString(), itf), cp) : null;
    }

    private static Object opaque(String a, ConstantPool cp) {
        Object c = a.startsWith("@") && cp != null ? cp.opaque(Integer.parseInt(a.substring(1).trim())) : null;
        if (c == null) {
            throw new IllegalArgumentException(a + " is not a constant of this class file");
        }
        return c;
    }

    /** The constant of ldc (twoWords false) or ldc2_w (true), or null when the kinds do not match. */
    private static Object constant(String a, boolean twoWords, ConstantPool cp) {
        Object c;
        if (a.startsWith("\"") && a.endsWith("\"") && a.length() > 1) {
            c = unescape(a.substring(1, a.length() - 1));
        } else if (a.startsWith("class ")) {
            String in = internal(a.substring(6));
            c = in.startsWith("[") ? Type.getType(in) : Type.getObjectType(in);
        } else if (a.startsWith("@")) {
            c = opaque(a, cp);
            return c instanceof InvokeDynamicInsnNode ? null : c;
        } else if (a.startsWith("#")) {
            String n = a.substring(1).trim();
            char last = n.charAt(n.length() - 1);
            String body = "fFlLdD".indexOf(last) >= 0 ? n.substring(0, n.length() - 1) : n;
            boolean real = "fFdD".indexOf(last) >= 0 || (last != 'L' && last != 'l' && body.matches(".*[.eEIN].*"));
            if (last == 'f' || last == 'F' || (real && !twoWords && last != 'd' && last != 'D')) {
                c = Float.valueOf(body);
            } else if (real) {
                c = Double.valueOf(body);
            } else if (last == 'L' || last == 'l' || twoWords) {
                c = Long.valueOf(body);
            } else {
                c = Integer.valueOf(body);
            }
        } else {
            return null;
        }
        return twoWords == (c instanceof Long || c instanceof Double) ? c : null;
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                int e = "ntrbf".indexOf(c);
                if (e >= 0) {
                    c = "\n\t\r\b\f".charAt(e);
                } else if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                    i += 4;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }
}

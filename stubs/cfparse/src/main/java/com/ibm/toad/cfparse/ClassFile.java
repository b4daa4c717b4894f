/*
 * Stand-in for the outside class-file library: a parsed class file that can be changed and
 * written back.
 */
package com.ibm.toad.cfparse;

import com.ibm.toad.cfparse.attributes.AttrInfo;
import com.ibm.toad.cfparse.attributes.AttrInfoList;
import com.ibm.toad.cfparse.attributes.CodeAttrInfo;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ByteVector;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.JSRInlinerAdapter;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.MethodNode;

public class ClassFile {
    private static final String OBJECT = "java/lang/Object";
    ClassNode node;
    final List<MethodInfo> methodInfos = new ArrayList<MethodInfo>();
    final List<FieldInfo> fieldInfos = new ArrayList<FieldInfo>();
    /**
     * The constant pool here is built with no argument and is never given this class's bytes or
     * node, unlike the library's ClassFile, whose getCP returns the constant pool read from the
     * parsed class file.
     */
    private final ConstantPool cp = new ConstantPool();
    private final MethodInfoList methods = new MethodInfoList(this);
    private final FieldInfoList fields = new FieldInfoList(this);
    private final InterfaceList interfaces = new InterfaceList(this);

    /** Reads one whole class from the stream; input that cannot be parsed gives an IOException. */
    public ClassFile(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            bytes.write(buf, 0, n);
        }
        try {
            ClassNode n = new ClassNode();
            new ClassReader(bytes.toByteArray()).accept(n, 0);
            adopt(n, new boolean[n.methods.size()]);
        } catch (RuntimeException e) {
            throw new IOException("cannot parse class file: " + e, e);
        }
    }

    /** Takes n as the class; dirty tells, per method, whether its code still has to be finished. */
    private void adopt(ClassNode n, boolean[] dirty) {
        node = n;
        methodInfos.clear();
        fieldInfos.clear();
        for (int i = 0; i < dirty.length; i++) {
            methodInfos.add(new MethodInfo(n.methods.get(i), dirty[i]));
        }
        for (FieldNode f : n.fields) {
            fieldInfos.add(new FieldInfo(f));
        }
    }

    /** Dotted class name. */
    public String getName() {
        return node.name.replace('/', '.');
    }

    /** Renames the class (dotted or slashed name) and every reference to it inside the class. */
    public void setName(String name) {
        String internal = name.replace('.', '/');
        if (!internal.equals(node.name)) {
            boolean[] dirty = new boolean[methodInfos.size()];
            for (int i = 0; i < dirty.length; i++) {
                dirty[i] = methodInfos.get(i).getCode() != null && methodInfos.get(i).getCode().isDirty();
            }
            ClassNode n = new ClassNode();
            node.accept(new ClassRemapper(n, new SimpleRemapper(Opcodes.ASM9, node.name, internal)));
            adopt(n, dirty);
        }
    }

    /** Dotted super class name, or null for java.lang.Object. */
    public String getSuperName() {
        return node.superName == null ? null : node.superName.replace('/', '.');
    }

    public int getAccess() {
        return node.access;
    }

    public ConstantPool getCP() {
        return cp;
    }

    public FieldInfoList getFields() {
        return fields;
    }

    public MethodInfoList getMethods() {
        return methods;
    }

    public InterfaceList getInterfaces() {
        return interfaces;
    }

    /** Class attributes by name, including those unknown to the reader; add puts in an empty marker. */
    public AttrInfoList getAttrs() {
        List<AttrInfo> list = new ArrayList<AttrInfo>();
        String[][] known = {{node.sourceFile, "SourceFile"}, {node.sourceDebug, "SourceDebugExtension"},
            {node.signature, "Signature"}, {node.outerClass, "EnclosingMethod"}, {node.nestHostClass, "NestHost"}};
        for (String[] k : known) {
            if (k[0] != null) {
                list.add(new AttrInfo(k[1], null));
            }
        }
        if (!node.innerClasses.isEmpty()) {
            list.add(new AttrInfo("InnerClasses", null));
        }
        if (node.visibleAnnotations != null) {
            list.add(new AttrInfo("RuntimeVisibleAnnotations", null));
        }
        if (node.attrs != null) {
            for (Attribute a : node.attrs) {
                list.add(new AttrInfo(a.type, () -> node.attrs.remove(a)));
            }
        }
        return new AttrInfoList(this, list, name -> {
            Attribute a = new Attribute(name) {
                protected ByteVector write(ClassWriter cw, byte[] code, int len, int maxStack, int maxLocals) {
                    return new ByteVector();
                }
            };
            if (node.attrs == null) {
                node.attrs = new ArrayList<Attribute>();
            }
            node.attrs.add(a);
            return new AttrInfo(name, () -> node.attrs.remove(a));
        });
    }

    /**
     * Writes the class with every change. Each changed method gets its subroutines inlined
     * (version 50 and above) and its frames and maximum values computed; other methods stay as
     * they were read. A class that cannot be written validly gives an IOException.
     */
    public void write(DataOutputStream out) throws IOException {
        try {
            for (MethodInfo mi : methodInfos) {
                CodeAttrInfo code = mi.getCode();
                if (code != null && code.isDirty()) {
                    finish(mi.getNode());
                    code.setDirty(false);
                }
            }
            ClassWriter cw = new ClassWriter(0);
            node.accept(cw);
            out.write(cw.toByteArray());
        } catch (RuntimeException e) {
            throw new IOException("cannot write class " + getName() + ": " + e, e);
        }
    }

    private void finish(MethodNode m) {
        boolean frames = (node.version & 0xFFFF) >= Opcodes.V1_6;
        boolean jsr = false, empty = true;
        for (AbstractInsnNode n : m.instructions.toArray()) {
            if (n instanceof FrameNode) {
                m.instructions.remove(n);
            }
            jsr |= n.getOpcode() == Opcodes.JSR;
            empty &= n.getOpcode() < 0;
        }
        if (empty) {
            throw new IllegalStateException("method " + m.name + m.desc + " has no code");
        }
        if (frames && jsr) {
            String[] exc = m.exceptions.toArray(new String[0]);
            MethodNode inlined = new MethodNode(Opcodes.ASM9, m.access, m.name, m.desc, m.signature, exc);
            m.accept(new JSRInlinerAdapter(inlined, m.access, m.name, m.desc, m.signature, exc));
            m.instructions = inlined.instructions;
            m.tryCatchBlocks = inlined.tryCatchBlocks;
            m.localVariables = inlined.localVariables;
        }
        ClassNode one = new ClassNode();
        one.version = node.version;
        one.access = node.access;
        one.name = node.name;
        one.superName = node.superName;
        one.interfaces = node.interfaces;
        one.methods.add(m);
        ClassWriter cw = new ClassWriter(frames ? ClassWriter.COMPUTE_FRAMES : ClassWriter.COMPUTE_MAXS) {
            private final Map<String, String> supers = new HashMap<String, String>();

            protected String getCommonSuperClass(String a, String b) {
                Set<String> chain = new HashSet<String>();
                for (String t = a; t != null; t = superOf(t)) {
                    chain.add(t);
                }
                for (String t = b; t != null; t = superOf(t)) {
                    if (chain.contains(t)) {
                        return t;
                    }
                }
                return OBJECT;
            }

            /** Super class read from the .class resource without loading it; Object when unknown. */
            private String superOf(String t) {
                if (t.equals(OBJECT)) {
                    return null;
                }
                if (t.equals(node.name)) {
                    return node.superName;
                }
                String s = supers.get(t);
                if (s == null) {
                    s = OBJECT;
                    ClassLoader[] loaders = {Thread.currentThread().getContextClassLoader(),
                        ClassFile.class.getClassLoader(), ClassLoader.getSystemClassLoader()};
                    for (ClassLoader l : loaders) {
                        try (InputStream in = l == null ? null : l.getResourceAsStream(t + ".class")) {
                            if (in != null) {
                                String sup = new ClassReader(in).getSuperName();
                                s = sup == null ? OBJECT : sup;
                                break;
                            }
                        } catch (IOException | RuntimeException e) {
                            // unreadable: try the next loader
                        }
                    }
                    supers.put(t, s);
                }
                return s;
            }
        };
        one.accept(cw);
        ClassNode back = new ClassNode();
        new ClassReader(cw.toByteArray()).accept(back, 0);
        MethodNode r = back.methods.get(0);
        m.instructions = r.instructions;
        m.tryCatchBlocks = r.tryCatchBlocks;
        m.localVariables = r.localVariables;
        m.visibleLocalVariableAnnotations = r.visibleLocalVariableAnnotations;
        m.invisibleLocalVariableAnnotations = r.invisibleLocalVariableAnnotations;
        m.maxStack = r.maxStack;
        m.maxLocals = r.maxLocals;
    }

    public String toString() {
        return getName();
    }
}

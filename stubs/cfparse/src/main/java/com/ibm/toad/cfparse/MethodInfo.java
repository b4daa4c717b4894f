/*
 * Stand-in for the outside class-file library: one method of a class file.
 */
package com.ibm.toad.cfparse;

import com.ibm.toad.cfparse.attributes.AttrInfo;
import com.ibm.toad.cfparse.attributes.AttrInfoList;
import com.ibm.toad.cfparse.attributes.CodeAttrInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;

public class MethodInfo {
    private final MethodNode node;
    private final CodeAttrInfo code;

    MethodInfo(MethodNode node, boolean dirty) {
        this.node = node;
        this.code = new CodeAttrInfo(node, dirty);
    }

    MethodNode getNode() {
        return node;
    }

    /** The Code attribute, or null for abstract and native methods. */
    CodeAttrInfo getCode() {
        return (node.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) == 0 ? code : null;
    }

    public String getName() {
        return node.name;
    }

    public int getAccess() {
        return node.access;
    }

    public void setAccess(int access) {
        node.access = access;
    }

    public String getDesc() {
        return node.desc;
    }

    /** Replaces the descriptor; the method's frames are then computed again at write. */
    public void setDesc(String desc) {
        if (!desc.equals(node.desc)) {
            node.desc = desc;
            code.setDirty(true);
        }
    }

    /** Java name of the return type, such as "void". */
    public String getReturnType() {
        return Type.getReturnType(node.desc).getClassName();
    }

    /** Java names of the parameter types, such as "java.lang.String[]". */
    public String[] getParams() {
        Type[] args = Type.getArgumentTypes(node.desc);
        String[] names = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            names[i] = args[i].getClassName();
        }
        return names;
    }

    public AttrInfoList getAttrs() {
        List<AttrInfo> list = new ArrayList<AttrInfo>();
        if (getCode() != null) {
            list.add(code);
        }
        String[] known = {node.exceptions.isEmpty() ? null : "Exceptions", node.signature == null ? null : "Signature",
            node.visibleAnnotations == null ? null : "RuntimeVisibleAnnotations",
            node.invisibleAnnotations == null ? null : "RuntimeInvisibleAnnotations",
            node.annotationDefault == null ? null : "AnnotationDefault"};
        for (String name : known) {
            if (name != null) {
                list.add(new AttrInfo(name, null));
            }
        }
        if (node.attrs != null) {
            for (Attribute a : node.attrs) {
                list.add(new AttrInfo(a.type, () -> node.attrs.remove(a)));
            }
        }
        return new AttrInfoList(this, list, null);
    }

    /**
     * Gives this method copies of all attributes of the method the list belongs to: its code
     * (instructions, exception handlers, line numbers, local variables, maximum values),
     * exceptions, signature, annotations and unknown attributes.
     */
    public void setAttrs(AttrInfoList attrs) {
        MethodNode src = ((MethodInfo) attrs.getOwner()).node;
        Map<LabelNode, LabelNode> labels = new HashMap<LabelNode, LabelNode>();
        for (AbstractInsnNode n = src.instructions.getFirst(); n != null; n = n.getNext()) {
            if (n instanceof LabelNode) {
                labels.put((LabelNode) n, new LabelNode());
            }
        }
        InsnList insns = new InsnList();
        for (AbstractInsnNode n = src.instructions.getFirst(); n != null; n = n.getNext()) {
            insns.add(n.clone(labels));
        }
        node.instructions = insns;
        node.tryCatchBlocks = new ArrayList<TryCatchBlockNode>();
        for (TryCatchBlockNode t : src.tryCatchBlocks) {
            node.tryCatchBlocks.add(new TryCatchBlockNode(labels.get(t.start), labels.get(t.end), labels.get(t.handler), t.type));
        }
        node.localVariables = null;
        if (src.localVariables != null) {
            node.localVariables = new ArrayList<LocalVariableNode>();
            for (LocalVariableNode v : src.localVariables) {
                node.localVariables.add(new LocalVariableNode(v.name, v.desc, v.signature, labels.get(v.start), labels.get(v.end), v.index));
            }
        }
        node.maxStack = src.maxStack;
        node.maxLocals = src.maxLocals;
        node.exceptions = new ArrayList<String>(src.exceptions);
        node.signature = src.signature;
        node.access = (node.access & ~Opcodes.ACC_DEPRECATED) | (src.access & Opcodes.ACC_DEPRECATED);
        node.visibleAnnotations = copy(src.visibleAnnotations);
        node.invisibleAnnotations = copy(src.invisibleAnnotations);
        node.visibleParameterAnnotations = src.visibleParameterAnnotations == null ? null : src.visibleParameterAnnotations.clone();
        node.invisibleParameterAnnotations = src.invisibleParameterAnnotations == null ? null : src.invisibleParameterAnnotations.clone();
        node.visibleAnnotableParameterCount = src.visibleAnnotableParameterCount;
        node.invisibleAnnotableParameterCount = src.invisibleAnnotableParameterCount;
        node.visibleTypeAnnotations = null;
        node.invisibleTypeAnnotations = null;
        node.annotationDefault = src.annotationDefault;
        node.parameters = copy(src.parameters);
        node.attrs = copy(src.attrs);
        code.setDirty(((MethodInfo) attrs.getOwner()).code.isDirty());
    }

    private static <T> List<T> copy(List<T> l) {
        return l == null ? null : new ArrayList<T>(l);
    }

    public String toString() {
        return node.name + node.desc;
    }
}

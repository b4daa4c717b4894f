package com.welnomex.bcm;

import com.welnomex.bcm.logging.IBCMLogConstants;
import com.ibm.tivoli.logging.jflt.LogLevel;
import com.ibm.toad.cfparse.ConstantPool;
import com.ibm.toad.cfparse.MethodInfo;
import com.ibm.toad.cfparse.attributes.CodeAttrInfo;
import com.ibm.toad.cfparse.instruction.BaseInstruction;
import com.ibm.toad.cfparse.instruction.MutableCodeSegment;
import com.ibm.toad.cfparse.utils.Access;
import com.ibm.toad.cfparse.utils.CPUtils;
import com.ibm.toad.cfparse.utils.InstrUtils;

import java.util.ArrayList;
import java.util.Vector;

/**
 *  Common methods for utilizing the ClassFile Parser API.
 **/
public class CFParseUtils {
    
    /**
     * generateMethodDescriptorString Genereates a string that describes the method.
     *
     * @param MethodInfo methodInfo - The method we'll generate the string for.
     * @return String - The generated string for the method.
     */
    public static String generateMethodDescriptorString(MethodInfo methodInfo) {
    	final String METHOD = "generateMethodDescriptorString(MethodInfo methodInfo)";
    	if ( IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX) ) {
    		IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, CFParseUtils.class, METHOD, methodInfo);
    	}
	
    	// Get the name of the method.
    	String methodName = methodInfo.getName();
	
    	// Obtain a string representation of the method.
    	StringBuffer methodDescriptor = new StringBuffer();
	
    	// Obtain the access specifiers, return type and method name and prepend it.
    	methodDescriptor.append(Access.getMethodAsString(methodInfo.getAccess()));
    	// The layout is access, space, return type, space, name, then the comma-separated
    	// parameters in parentheses. For example, "public", "void", foo and {"int",
    	// "java.lang.String"} give "public void foo(int, java.lang.String)". getMethodSignature
    	// depends on exactly these spaces.
    	methodDescriptor.append(" "+methodInfo.getReturnType());
    	methodDescriptor.append(" "+methodName+"(");
	
    	// Get the parameters
    	String[] parms = methodInfo.getParams();
    	for ( int j=0; j<parms.length; j++) {
    		methodDescriptor.append(parms[j]+ ", ");
		}
    	// Drops the trailing ", " left by the loop. With no parameters the guard leaves "foo("
    	// alone, giving "foo()".
    	if (parms.length > 0) {
    		methodDescriptor.setLength(methodDescriptor.length()-2);
    	}
	
    	// Now append the closing parenthesis
    	methodDescriptor.append(")");
	
    	if ( IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX) ) {
    		IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, CFParseUtils.class, METHOD, methodDescriptor.toString());
    	}
    	return methodDescriptor.toString();
    }
    
    /**
     * getMethodSignature Obtains the method signature for the passed in method.
     * 
     * @param       methodInfo - The method we get the signature for.
     * @return      String - The method signature. (ex: ()V )
     */
    public static String getMethodSignature(MethodInfo methodInfo) {
    	final String METHOD = "getMethodSignature(MethodInfo methodInfo)";
    	if ( IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX) ) {
    		IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, CFParseUtils.class, METHOD, methodInfo);
    	}
	
    	// Initialize
    	String sig = null;
    	String desc = generateMethodDescriptorString(methodInfo);
    	
    	// Obtain the start of the parameters.
    	int parmStartIndex = desc.indexOf('(');
	
    	// Back up to obtain the start of the method name.
    	int methodNameStartIndex = desc.lastIndexOf(' ', parmStartIndex-1);
	
    	// Back up to obtain the start of the return type.
    	int retvalStartIndex = desc.lastIndexOf(' ', methodNameStartIndex-1);
	
    	// Convert this back into an internal signature because that is the format of the signature we return.
    	// (ie:  class com.Foo -> Lcom/Foo;
    	String methodSignature = CPUtils.java2internal(desc.substring(retvalStartIndex));
	
    	// Strip the return value down into the format of a signature.
    	int startSig = methodSignature.indexOf(' ');
    	// Keeps the converted text from its first space onward, and trim removes that space.
    	sig = methodSignature.substring(startSig).trim();
	
    	if ( IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX) ) {
    		IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, CFParseUtils.class, METHOD, sig);
    	}
    	return sig;
    }
    
    /**
     * setMaxStackSize Increases the maxStack by the specified size passed in.
     * 
     * @param code      - The code attribute that will have the maxStack reset.
     * @param mcs       - The mutable code segment we'll expand.
     * @param cp        - The constant pool that we could use to get the length of the
     *                    item we will put there.
     * @param incrSize  - The amount to add to the current stack size.
     */
    protected static void setMaxStackSize(CodeAttrInfo code, MutableCodeSegment mcs, ConstantPool cp, int incrSize) {
    	// get the current max stack size
    	int currentSize = code.getMaxStack();
    	
    	// increase that by the increment passed in
    	code.setMaxStack(currentSize+incrSize);
    }

    /**
     * setMaxStackSize Sets the maxStack based on the specified size passed in.
     * 
     * @param code      - The code attribute that will have the maxStack reset.
     * @param mcs       - The mutable code segment we'll expand.
     * @param cp        - The constant pool that we could use to get the length of the
     *                    item we will put there.
     * @param minSize   - The minimum size we want the stack size to be.
     */
    protected static void setMaxStackSizeOld(CodeAttrInfo code, MutableCodeSegment mcs, ConstantPool cp, int minSize) {
    	final String METHOD = "setMaxStackSize(CodeAttrInfo code, MutableCodeSegment mcs, ConstantPool cp, int minSize)";
    	if ( IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX) ) {
    		IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, CFParseUtils.class, METHOD, new Object[]{code, mcs, cp, new Integer(minSize)});
    	}

    	// First attempt to use the API to calculate it.
    	boolean stackSet = false;
    	// The computed depth is floored at minSize. For example, a computed 4 with minSize 6 sets
    	// 6, and a computed 8 sets 8.
    	try {
    		int iStackSize = InstrUtils.getMaxStack(cp, mcs);
    		if (iStackSize < minSize) {
    			// never go below the requested minimum
    			iStackSize = minSize;
    		}

    		code.setMaxStack(iStackSize);
    		stackSet = true;
    	}
    	catch (Throwable t) {
    		// Ignore.  We have a backup plan below.
    	}
    	
    	// This runs on any Throwable, including one from setMaxStack itself after the depth was
    	// computed. The fallback adds minSize rather than flooring, so a current 3 with minSize 6
    	// becomes 9.
    	if (stackSet == false) {
    		// get the current max stack size
    		int currentSize = code.getMaxStack();
    		
    		// increase that by the minimum
    		code.setMaxStack(currentSize+minSize);
    	}
    	
    	
    	
    	if ( IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX) ) {
    		IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, CFParseUtils.class, METHOD);
    	}
    }
    
    /**
     * removeNOPs Removes the NOOPs (NoOperations) out of here.
     *
     * @param mc - the code segment passed in that we work on.
     */
    protected static void removeNOPs(MutableCodeSegment mc) {
    	final String METHOD = "removeNOPs(MutableCodeSegment mc)";
    	if ( IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX) ) {
    		IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, CFParseUtils.class, METHOD, mc);
    	}

        // This edits the instruction list in place and writes it back only if a NOP was removed.
        Vector instructions = mc.getInstructions();
        
        int instIndex = 0;
        
        // These are the two arrays that tell us where we need to move our tags
        // if they are put on a NOP and something else follows (which they should).
        ArrayList nopTags = new ArrayList();
        ArrayList replaceTags = new ArrayList();
        boolean nopRemoved = false;
        boolean tagsToReplace = false;
        
        while (instIndex < instructions.size()) {
            BaseInstruction currentInstruction = (BaseInstruction)instructions.get(instIndex);
            int opCode = currentInstruction.getOpCode();
            // opcode 0 is NOP
            if ( (opCode == 0) && ((instIndex+1) < instructions.size()) ) {
            	// Move the jump so that it points to this guys item next o list if it is the nop is the target of a jump.
            	String tag = currentInstruction.getTag();
            	if ( (tag != null) && (tag.length() > 0) ) {
            		// Try to find this guy's next guy's tag to replace the original guy's tag
            		BaseInstruction nextInstruction = null;
            		int nextInstIndex = instIndex+1;
            		do {
            			// The search starts right after the NOP and skips opcode 254 entries. If
            			// only those follow, nextInstruction stays null and the NOP's tag is
            			// dropped with it.
            			nextInstruction = (BaseInstruction)instructions.get(nextInstIndex++);
            			// opcode 254 is the line_number pseudo-instruction
            			if (nextInstruction.getOpCode() == 254) {
            				// skip these guys because the nop must be before them
            				nextInstruction = null;
            			}
            		}
            		while ( (nextInstruction == null) &&
            				(nextInstIndex < instructions.size()) );
            		if (nextInstruction != null) {
            			String nextTag = nextInstruction.getTag();
            			// If the follower already has a tag, branches must be redirected.
            			// Otherwise the follower simply takes over the NOP's tag and needs no
            			// redirect.
            			if ( (nextTag != null) && (nextTag.length() != 0) ) {
            				nopTags.add(tag);
            				replaceTags.add(nextTag);
            				tagsToReplace = true;
            			}
            			else {
            				// just use the tag we have
            				nextInstruction.setTag(tag);
            			}
            		}
            	}
            	// The index is not advanced because the next instruction has shifted into this
            	// slot, which also handles runs of NOPs.
            	instructions.remove(instIndex);
            	nopRemoved = true;
            }
            else {
            	++instIndex;
            }
        }
        if (nopRemoved) {
            mc.setInstructions(instructions);
            if (tagsToReplace) {
            	// Pairs are applied in discovery order, which chains them. For NOP(A), NOP(B),
            	// X(C) the pairs are A->B then B->C. Branches to A therefore reach B first and
            	// then C.
            	for (int i=0; i<nopTags.size(); i++) {
            		BCMComponentBase.redirectBranches(mc,
            										  (String) nopTags.get(i),
            										  (String) replaceTags.get(i),
            										  null);
            	}
            }
        }
               		
    	if ( IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX) ) {
    		IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, CFParseUtils.class, METHOD);
    	}
    }
}

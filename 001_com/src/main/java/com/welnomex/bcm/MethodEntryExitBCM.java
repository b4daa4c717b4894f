package com.welnomex.bcm;

import com.welnomex.bcm.logging.IBCMLogConstants;
import com.welnomex.bcm.stdalone.ClassToModify;
import com.ibm.tivoli.logging.jflt.LogLevel;
import com.ibm.toad.cfparse.ClassFile;
import com.ibm.toad.cfparse.ConstantPool;
import com.ibm.toad.cfparse.MethodInfo;
import com.ibm.toad.cfparse.attributes.CodeAttrInfo;
import com.ibm.toad.cfparse.instruction.BaseInstruction;
import com.ibm.toad.cfparse.instruction.InstructionFormatException;
import com.ibm.toad.cfparse.instruction.MutableCodeSegment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * Adds entry, exit and exception-exit callbacks to instrumented methods. The fields below carry
 * state for one method from modifyMethodStart through examineInstruction to modifyMethodEnd.
 */
class MethodEntryExitBCM extends BCMComponentBase
{
    public static final String COPYRIGHT = "Licensed Materials - Property of IBM\n\n\n" +
        "(C) Copyright IBM Corp. 2004 All Rights Reserved.\n\n" +
        "US Government Users Restricted Rights - Use, duplication or\n" + 
        "disclosure restricted by GSA ADP Schedule Contract with IBM Corp." +
        "\n\n@(#)28   1.2   bcm/src/java/com/welnomex/bcm/MethodEntryExitBCM.java, am_bcm, " +
        "itcam6 12/10/04 18:30:50\n";


    // Methods with more instructions than this are never treated as trivial
    private static final int MAX_TRIVIAL_METHOD_INSTRUCTIONS = 10;

    // Constants related to the BCM runtime implementation
    private static final String bcmRuntimeClassName = "com.welnomex.probe.l3trace.BcmRuntime";
    private static final String level3EnabledField = "level3TracingEnabled";
    private static final String methodEntryCallbackName = "userMethodEnter";
    private static final String methodExitCallbackName = "userMethodExit";
    private static final String methodExceptionExitCallbackName = "userMethodExceptionExit";

    /**
     * Gates examineInstruction and modifyMethodEnd. It is set only once modifyMethodStart has
     * chosen to instrument the current method.
     */
    private boolean methodBeingModified = false;
    private int MethodId;
    /**
     * Local slot holding the entry result: 0 when tracing was off on entry, otherwise what
     * userMethodEnter returned. Every inserted exit path loads this slot.
     */
    private int localVariableIndex;
    /**
     * Numbers the ORL_/NRL_ label pairs. modifyMethodStart resets it for each method.
     */
    private int returnIndex;
    
    
    public MethodEntryExitBCM(ApplicationBCMEngine bcmEngine, ClassToModify classToModify)
    {
        super(bcmEngine, classToModify);
        
        final String METHOD = "MethodEntryExitBCM(ApplicationBCMEngine bcmEngine, ClassToModify classToModify)";
        
        if (BcmSystem.isTraceLoggingEnabled_)
        {
            IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD, bcmEngine, classToModify);
            IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD);
        }
    }


    public boolean instrumentationRequired()
    {
        return classToModify.modifyClassForMethodEntryExit();
    }    
    
    
    public void modifyMethodStart(ClassFile classGen, MethodInfo methodGen, MutableCodeSegment mcs)
    {
        final String METHOD = "modifyMethodStart(ClassFile classGen, MethodInfo methodGen, ConstantPool cpg)";
        
        if (BcmSystem.isTraceLoggingEnabled_)
            IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD, new Object[] {classGen, methodGen, mcs});
        
        super.modifyMethodStart(classGen, methodGen, mcs);
        // Labels restart for each method, so they only need to be unique within one method.
        returnIndex = 0;
        
        try
        {
            String methodName = methodGen.getName();
            String methodSignature = getMethodSignature(methodGen);
            
            // Cleared before any check, so a skipped method, including the trivial-method early
            // return, never inherits the previous method's flag.
            methodBeingModified = false;

            if (classToModify.shouldMethodBeInstrumented(methodName, methodSignature))
            {
                CodeAttrInfo code = (CodeAttrInfo) methodGen.getAttrs().get("Code");
                
                ConstantPool CP = classGen.getCP();
                
                if (CP != null && code != null)
                {
                    // Get the vector of instructions
                    Vector instructions = mcs.getInstructions();
                    
                    if (instructions != null && instructions.size() > 0)
                    {                
                        // If we are ignoring trivial methods, then leave this one alone if it is one
                        if (classToModify.shouldIgnoreTrivial() &&
                            isTrivialMethod(mcs, instructions))
                        {
                            return;
                        }

                        methodBeingModified = true;
                        // This id is pushed as the int argument to every callback this method
                        // makes.
                        MethodId = bcmEngine.registerMethod(methodName, methodSignature);
                        localVariableIndex = bcmEngine.getLocalVariableIndex();
                    
                        // Create the new instruction list
                        ArrayList newInstructions = new ArrayList();
                        
                        // Start of the inserted code: push the initial value
                        // of the local variable that holds the traceEnabled flag
                        newInstructions.add(
                           mcs.create("newstart: iconst_0"));
                        
                        // Set up the local variable that will hold the traceEnabled
                        // return value
                        newInstructions.add(
                            mcs.create(StandaloneBcm.getLocalVariableRefInstruction(StandaloneBcm.LOCAL_VAR_REF_STORE,
                                                                                    "int",
                                                                                    localVariableIndex)));
                        
                        // The 0 stored above is what the exit code and handler see when this flag
                        // is false. The store must come before the branch because those paths load
                        // the slot whichever way the branch goes.
                        newInstructions.add(
                            mcs.create("getstatic boolean " + 
                                       bcmRuntimeClassName + "." + level3EnabledField));

                        // origstart also opens the range guarded by the handler from
                        // modifyMethodEnd. The entry callback sits before it and is therefore not
                        // covered.
                        newInstructions.add(
                            mcs.create("ifeq " + "origstart"));
                                    
                        String pushInstruction = ApplicationBCMEngine.getPushInstruction(MethodId);

                        newInstructions.add(mcs.create(pushInstruction));                            
                        
                        String invokeStr = "invokestatic boolean " +
                                              bcmRuntimeClassName + "." +
                                              MethodEntryExitBCM.methodEntryCallbackName +
                                              "(int)";                                                  

                        // The boolean result is kept as an int. A 0 here makes every exit in this
                        // call skip its callback.
                        newInstructions.add(mcs.create(invokeStr));
                        
                        // Now the index of the local variable that will receive
                        // the return value for the "userMethodEnter"
                        
                        newInstructions.add(
                            mcs.create(StandaloneBcm.getLocalVariableRefInstruction(StandaloneBcm.LOCAL_VAR_REF_STORE,
                                                                                    "int",
                                                                                    localVariableIndex)));
                                                                                    
                        // Last, we create a branch target, the branch AROUND the previous code 
                        // can't branch properly to an empty instruction
                        newInstructions.add(
                            mcs.create("origstart: nop"));
                        
                        // Now we have the new instructions - add to the existing
                        // instructions. In a constructor they go after the first invokespecial
                        // <init>, as in Probifier: a handler range may not cover the super(...) call.
                        int insertAt = 0;
                        if (methodName.equals("<init>")) {
                            while (insertAt < instructions.size()) {
                                String instruction = instructions.get(insertAt++).toString();
                                if (instruction.matches("invokespecial .*\\.<init>\\(.*")) {
                                    break;
                                }
                            }
                        }
                        instructions.addAll(insertAt, newInstructions);
                        
                        // Both flags are raised only after the prologue has been prepended.
                        bcmEngine.classWasModified = true;
                        bcmEngine.currentMethodWasModified = true;                            
                    }
                }
            }
        }
        catch (InstructionFormatException ife)
        {
            if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
                IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD, ife);
        }
        
        if (BcmSystem.isTraceLoggingEnabled_)
            IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD);
    }
    
    
    /**
     * Wraps each return opcode with a conditional userMethodExit call. Exits through athrow are
     * left to the handler added in modifyMethodEnd.
     */
    public void examineInstruction(BaseInstruction currentInstruction,
                                   ApplicationBCMComponent.CodeIterator mci,
                                   MutableCodeSegment mcs, ClassFile cf,
                                   MethodInfo mi, int lineNumber)
    {
        final String METHOD = "examineInstruction(BaseInstruction currentInstruction" +
                              ", MutableCodeSegment mcs, MutableCodeIterator mci" +
                              ", ClassFile cf, MethodInfo methodInfo" +
                              ", int lineNumber)";
        
        if (BcmSystem.isTraceLoggingEnabled_)
        {
            IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD, 
            								  new Object[] {currentInstruction,
            								                mci,
            								                mcs,
            												cf,
            												mi,
            												new Integer(lineNumber)
            								                });
        }
     
        if (methodBeingModified)
        {
            try
            {
            	String originalReturnLabel;
                // See if we are at an "return" bytecode
                switch (currentInstruction.getOpCode())
                {
                    // Opcodes 172-177 are the six return forms. The inserted code has zero net
                    // stack effect, so any return value stays on the stack for the return.
                    case 172: // ireturn
                    case 173: // lreturn
                    case 174: // freturn
                    case 175: // dreturn
                    case 176: // areturn
                    case 177: // return
                    	
                    	/* Insert the userMethodExit call in front of the return and move
                    	 * the return's label onto it, so that branches to the return pass through it */
                    	originalReturnLabel = "ORL_" + returnIndex++;
                    	// Post-increment: the first return gets ORL_0 and NRL_1, the second ORL_1
                    	// and NRL_2, so neither prefix repeats within a method.
                    	String newReturnLabel = "NRL_" + returnIndex;
                    	
                    	ArrayList instructionsToInsert = new ArrayList();
                        String invokeStr;
                        
                        // Reloads the entry result rather than the tracing flag. A call entered
                        // with tracing off never reports an exit, even if tracing is switched on
                        // meanwhile.
                        instructionsToInsert.add(mcs.create( newReturnLabel+ ": " + 
                        		 							 StandaloneBcm.getLocalVariableRefInstruction(StandaloneBcm.LOCAL_VAR_REF_LOAD,
                        		 							                                              "int",
                        		 							                                              localVariableIndex) ));
                        
                        instructionsToInsert.add(
                        	mcs.create("ifeq " + originalReturnLabel));
                        
                        String pushInstruction = ApplicationBCMEngine.getPushInstruction(MethodId);

                        instructionsToInsert.add(mcs.create(pushInstruction)); 
                                                
                        // Now we need the method exit invocation...
                        invokeStr = "invokestatic void " + 
                                           bcmRuntimeClassName + "." +
                                           MethodEntryExitBCM.methodExitCallbackName +
                                           "(int)";                                                  

                        instructionsToInsert.add(mcs.create(invokeStr));
                        // Landing point for the skip branch, directly in front of the return.
                        instructionsToInsert.add(
	                    		 mcs.create(originalReturnLabel + ": nop"));
                        
                        // Insert the new instructions before the return bytecode
                        mci.previous();
                        // The iterator was stepped back first, so these adds land ahead of the
                        // return, in this order.
                        for (int i = 0; i < instructionsToInsert.size(); i++)
                        {
                            mci.add(instructionsToInsert.get(i));
                        }
                        
                        String originalReturnTag = currentInstruction.getTag();
                        
                        // An untagged return has no incoming branches to redirect.
                        if ((originalReturnTag != null) && (originalReturnTag.length() > 0))
                        {
                        	// Branches aimed at the return now land on NRL_, so they also pass
                        	// through the exit callback.
                        	redirectBranches(mcs, originalReturnTag, newReturnLabel, null);
                        }
                        break;
                    
                    default:
                    	break;
                }
            }
            catch (InstructionFormatException ife)
            {
                if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
                    IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD, ife);
            }
        }

        if (BcmSystem.isTraceLoggingEnabled_)
            IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD);
    }
        
    /**
     * Appends a handler for any Throwable over origstart..lastTag. It reports
     * userMethodExceptionExit and rethrows.
     */
    public void modifyMethodEnd(ClassFile classGen, MethodInfo methodGen, MutableCodeSegment mcs)
    {
        final String METHOD = "modifyMethodEnd(ClassFile classGen, MethodInfo methodGen, ConstantPool cpg)";
        
        if (BcmSystem.isTraceLoggingEnabled_)
            IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD, new Object[] {classGen, methodGen, mcs});
            
        if (methodBeingModified)
        {
            try
            {            
                // Get the code attribute
                CodeAttrInfo  code = (CodeAttrInfo) methodGen.getAttrs().get("Code");
                
                // Get our vector of instructions
                Vector listOfInstructions = mcs.getInstructions();

                // Get the last instruction and its tag               
                BaseInstruction lastInstruction = 
                    (BaseInstruction) listOfInstructions.get(listOfInstructions.size() - 1);
                
                    
                // After any rewriting of branches, the handler block will still 
                // need to refer to the last existing block of the original code
                    
                // If the last instruction is not already tagged, then tag it as 
                // the tagged instruction
                String lastTag = lastInstruction.getTag();
                
                // If we need to tag the last instruction, do so now...
                if ((lastTag == null) || (lastTag.length() == 0))
                {
                    // The last instruction is tagged before the handler is appended, so the
                    // guarded range ends at the original code and never covers the handler itself.
                    lastTag = "lastTag";
                    lastInstruction.setTag(lastTag);
                }
                
                // Now add the exception handler and rethrow instructions
                ArrayList newInstructions = new ArrayList();
                String invokeStr;
                
                // On entry the JVM leaves the thrown Throwable on the operand stack. The load and
                // ifeq leave it untouched.
                newInstructions.add(mcs.create("handler: " + 
                   StandaloneBcm.getLocalVariableRefInstruction(StandaloneBcm.LOCAL_VAR_REF_LOAD,
                                                                "int",
                                                                localVariableIndex)));


                // Now we have the instruction that loads whether tracing 
                // was enabled on method entry - if it was not, branch 
                // straight to the rethrow
                newInstructions.add(
                    mcs.create("ifeq rethrow"));
                                  
                // The callback consumes one copy of the Throwable, and the other remains for
                // athrow, so the same exception is rethrown.
                newInstructions.add(mcs.create("dup"));                            

                String pushInstruction = ApplicationBCMEngine.getPushInstruction(MethodId);
                newInstructions.add(mcs.create(pushInstruction));                              
                
                invokeStr = "invokestatic void " + 
                bcmRuntimeClassName + "." +
                MethodEntryExitBCM.methodExceptionExitCallbackName +
                "(java.lang.Throwable, int)";                                                  

                newInstructions.add(mcs.create(invokeStr));
                
                // Both paths arrive here with only the Throwable on the stack.
                newInstructions.add(mcs.create("rethrow: athrow"));
                                    
                // Add these instruction to the vector of instructions
                listOfInstructions.addAll(newInstructions);
                
                // Create the exception block inside the mcs -
                mcs.createExceptionBlock(
                                  "origstart", 
                                  lastTag, 
                                  "handler",
                                  "java.lang.Throwable");
            }
            catch (InstructionFormatException ife)
            {
                if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
                    IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD, ife);
            }
        }
        
        if (BcmSystem.isTraceLoggingEnabled_)
            IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD);
    } 
    
    // A trivial method is one that is small, has no backward branches and doesn't call anything
    private boolean isTrivialMethod(MutableCodeSegment mc, Vector il)
    {
        // Runs before the prologue is inserted, so il is the method's own code. The size limit
        // counts every entry in il, line_number entries included.
        final String METHOD = "isTrivialMethod(MutableCodeSegment mc, Vector il)";
        
        if (BcmSystem.isTraceLoggingEnabled_)
            IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD, mc, il);
        
        // If this method has more instructions than the limit, it cannot be trivial
        if (il.size() > MAX_TRIVIAL_METHOD_INSTRUCTIONS)
            return false;
    
        // No loops
        // No method or interface invocation
    
        // Go through the instruction list, returning as soon as we
        // find something that makes the method non-trivial
        
        Iterator instIter = il.iterator();
        // Counts only non-line_number entries. A branch whose tag2Inum target is below this count
        // is treated as a backward branch.
        int counter = 0;
        
        while (instIter.hasNext())
        {
            BaseInstruction Instr = (BaseInstruction) instIter.next();
      
            int opCode = Instr.getOpCode();
            String instStr = Instr.toString();
            
            // See if we have a branch bytecode and the target's position
            // is before our current position          
            if (isBranchInstruction(opCode))
            {
                // Since we know the instruction is "<opcode> <target>"
                // we get the position of the space and the target tag
                int targetStart = instStr.indexOf(' ');
                // Relies on toString giving "<opcode> <target>". Everything after the first space
                // is taken as the target tag.
                String targetTag = instStr.substring(targetStart).trim();
                int tag2Inum = mc.tag2Inum(targetTag);
                
                // A branch back to an instruction we've already seen
                // is treated as a loop, so the method is not trivial
                if (tag2Inum < counter)
                {
                    if (BcmSystem.isTraceLoggingEnabled_)
                        IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD, false);
                    return false;
                }
            }
            // invokevirtual, invokespecial, invokestatic, invokeinterface
            else if ((opCode >= 182) &&
                     (opCode <= 185))
            {   
                // Any call makes the method non-trivial.
                if (BcmSystem.isTraceLoggingEnabled_)
                    IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD, false);
                return false;
            }
            
            
            // If the instruction isn't a line_number
            // pseudo-instruction, increase the counter
            if (!instStr.startsWith("line_number"))
                counter++;
        }
        
        if (BcmSystem.isTraceLoggingEnabled_)
            IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD, true);
    
        return true;
    }


    protected String getTagPrefix()
    {
        return "M_";
    }
}

package com.welnomex.bcm;

import com.welnomex.bcm.bootstrap.LockAnalysisBootstrap;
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

import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Vector;

/**
 * Inserts lock-analysis probes around every monitorenter and monitorexit of a method. It also
 * turns synchronized methods into explicit monitorenter/monitorexit code so their monitor can be
 * probed too. The per-method fields below are shared across calls and reset in modifyMethodStart,
 * so one instance must handle one method at a time.
 */
public class LockAnalysisBCM extends BCMComponentBase {
	public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp\n"
			+ "\n"
			+ "\n"
			+ "(C) Copyright Example Corp. 2004 All Rights Reserved.\n"
			+ "\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n"
			+ "\n"
			+ "@(#)27   1.2   bcm/src/java/com/welnomex/bcm/LockAnalysisBCM.java, am_bcm, claret 12/10/04 18:58:27\n";
	private static final String LOCK_ANALYSIS_RUNTIME_CLASS_NAME = "com.welnomex.probe.lock.LockAnalysisRuntime";
	private static final String LOCK_ANALYSIS_BOOTSTRAP_CLASS_NAME = "com.welnomex.bcm.bootstrap.LockAnalysisBootstrap";

	private static final String GET_CLASS_OBJECT_BY_KEY_METHOD_NAME = "getClassObjectByKey";
	private static final String GET_MONITOR_CONTENTION_FLAG_METHOD_NAME = "getMonitorContentionFlag";
	private static final String RECORD_BEFORE_MONITOR_ENTER_METHOD_NAME = "recordBeforeMonitorEnter";
	private static final String RECORD_AFTER_MONITOR_ENTER_METHOD_NAME = "recordAfterMonitorEnter";
	private static final String RECORD_AFTER_MONITOR_EXIT_METHOD_NAME = "recordAfterMonitorExit";
	private static final String RECORD_BEFORE_MONITOR_EXIT_METHOD_NAME = "recordBeforeMonitorExit";
	
	// per-method state, reset in modifyMethodStart
	private int wrappedLockAddressStoreIndex;
	/**
	 * Local slot holding the contention flag; -1 until generateControlIl allocates it. Every probe
	 * loads it, so that call must come before any probe is emitted.
	 */
	private int controlStoreIndex;
	/**
	 * Flag-reading instructions, built at most once per method and inserted only in
	 * modifyMethodEnd; null means no probe was emitted.
	 */
	private Vector control_instrs;

	/**
	 * Set only when wrapSynchronizedMethod has inserted the wrapper; return probing and the
	 * catch-all handler depend on it.
	 */
	private boolean wrappedMethod;
	private LockAnalysisBootstrap lockAnalysisBootstrap;

	/**
	 * Tag of the monitorenter inserted by the wrapper. examineInstruction uses it to skip that
	 * instruction, and it starts the catch-all range.
	 */
	private String monitorEnterWrapLabel;
	private boolean currentMethodBCMd;

	public LockAnalysisBCM(ApplicationBCMEngine bcmEngine, ClassToModify classToModify) {
		super(bcmEngine,classToModify);
		final String METHOD = "LockAnalysisBCM(ApplicationBCMEngine bcmEngine, ClassToModify classToModify)";
		if (BcmSystem.isTraceLoggingEnabled_) {
			IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX,this,METHOD,bcmEngine,classToModify);
		}
		this.lockAnalysisBootstrap = LockAnalysisBootstrap.getLockAnalysisBootstrap();
		if (BcmSystem.isTraceLoggingEnabled_) {
			IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,this,METHOD);
		}
	}

	public void modifyMethodStart(ClassFile classGen, MethodInfo methodGen,
			MutableCodeSegment mc) {
		final String METHOD = "modifyMethodStart(ClassFile classGen, MethodInfo methodGen, MutableCodeSegment mc)";
		if (BcmSystem.isTraceLoggingEnabled_) {
			IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX,this,METHOD,new Object[]{classGen, methodGen, mc});
		}
		super.modifyMethodStart(classGen, methodGen, mc);
		
		// Reset the per-method state and read the method access flags
		boolean AllowedToModifyUIDOfClass = true;
		currentMethodBCMd = false;
		wrappedMethod = false;
		controlStoreIndex = -1;
		wrappedLockAddressStoreIndex = -1;
		control_instrs = null;
		monitorEnterWrapLabel = null;
		int access_flags = methodGen.getAccess();
		
		//  Ignore abstract methods (ACC_ABSTRACT)
		if ((access_flags & Modifier.ABSTRACT) != 0)
			return;
		
		// The serialVersionUID is computed before any access flag is changed, because the default
		// UID depends on method modifiers. If the computation throws, synchronized methods are not
		// wrapped.
		if ((bcmEngine.SerialUIDDefined == false)) {
			try {
				bcmEngine.calculateSerialVersionUIDValue(classGen);
				bcmEngine.SerialUIDRequired = true;
			} catch (Exception e) {
				if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR)) { IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,this,METHOD,e); }
				AllowedToModifyUIDOfClass = false;
				bcmEngine.SerialUIDRequired = false;
			}
		}
		
		//  Synchronized Methods are those methods which are not marked as Native (ACC_NATIVE), and are marked
		//  as Synchronized (ACC_SYNCHRONIZED).
		
		if (((access_flags & Modifier.SYNCHRONIZED) != 0) &&
				((access_flags & Modifier.NATIVE) == 0) && (AllowedToModifyUIDOfClass==true))	{
			// Need to wrap the synchronized method as we cannot actually inspect the 'lock' from
			// the code within the method.
			
			// Mark the class and method as modified
			bcmEngine.classWasModified = true;
			bcmEngine.currentMethodWasModified = true;
			wrapSynchronizedMethod(bcmEngine.className, classGen, methodGen, mc);
			currentMethodBCMd = true;
		}
		
		if (BcmSystem.isTraceLoggingEnabled_) {
			IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,this,METHOD);
		}
	}

	/**
	 * Explicit monitor instructions take their lock from the stack, hence index -1. Returns in a
	 * wrapped method get the monitorexit that the JVM no longer performs.
	 */
	public void examineInstruction(BaseInstruction currentInstruction,
			ApplicationBCMComponent.CodeIterator mci, MutableCodeSegment mcs, ClassFile cf,
			MethodInfo methodInfo, int lineNumber) {
		final String METHOD = "examineInstruction(BaseInstruction currentInstruction, CodeIterator mci, MutableCodeSegment mcs, ClassFile cf, MethodInfo methodInfo, int lineNumber)";
		if (BcmSystem.isTraceLoggingEnabled_) {
			IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX,this,METHOD,new Object[]{currentInstruction,mci,mcs,cf,methodInfo,new Integer(lineNumber)});
		}
		try {
			int opcode = currentInstruction.getOpCode();
			switch(opcode) {
				case 172: // ireturn
				case 173: // lreturn
				case 174: // freturn
				case 175: // dreturn
				case 176: // areturn
				case 177: // return
						//  Here we need to deal with any outstanding synchronized method that we have
						//  wrapped, and we need to make sure that we finished it appropriately.  We must
						//  complete the monitor_exit that should have happened from this code, and release
						//  the lock on the synchronization mutex:
						if (wrappedMethod) {
							// With ACC_SYNCHRONIZED cleared the JVM does not release the monitor
							// on return, so an explicit load of the lock and a monitorexit go in
							// front of each return.
							currentMethodBCMd = true;
							
							// First, we need to complete the Monitor Exit Probing:
							mci.previous();
							
							// Use an unique tag to be able to use branch redirection 
							// to jump to the monitor exit probe code.
							String firstTag = createUniqueTag();
							
							// Include the tag in the first monitor exit probe instruction
							mci.add(mcs.create(firstTag + ": " + 
								StandaloneBcm.getLocalVariableRefInstruction(StandaloneBcm.LOCAL_VAR_REF_LOAD,"java.lang.Object",wrappedLockAddressStoreIndex)));
							
							// Create a 'monitor exit' instruction and add it.
							BaseInstruction newMonitorExit = mcs.create("monitorexit");
							// The lock is reloaded from its local, so a return value already on
							// the stack stays below it and is untouched by the monitorexit.
							mci.add(newMonitorExit);
							
							// If the current instruction is branch target,
							// any branch to it need to jump to the monitor exit probe
							// so the 'monitor exit' is actually recorded.
							String currentInstTag = currentInstruction.getTag();
							if (currentInstTag != null) {
								redirectBranches(mcs, currentInstTag, firstTag, null);
							}
							
							// Perform lock monitoring hooks after the 'monitor exit'
							handleMonitorExit(newMonitorExit,mcs,mci,cf,methodInfo,wrappedLockAddressStoreIndex);
						}
					break;
				case 194: // monitorenter
					currentMethodBCMd = true;
					// Skip the 'monitor enter' added by the wrapping performed in 'modifyMethodStart'
					if ((currentInstruction.getTag() != null) &&
							currentInstruction.getTag().equals(monitorEnterWrapLabel)) {
					} else {
						// Only explicit monitorenters reach here; the wrapper's own was probed
						// when it was inserted, and probing it again would record every entry
						// twice.
						handleMonitorEnter(currentInstruction,mcs,mci,cf,methodInfo,-1);		
					}
					bcmEngine.classWasModified=true;
					bcmEngine.currentMethodWasModified=true;
					lockAnalysisBootstrap.setLockAnalysisInstrumentationPerformed(true);
					break;
				
				case 195: // monitorexit
					currentMethodBCMd = true;		
					// The lock is still on the stack, so -1 makes handleMonitorExit copy it into a
					// new local for the after probe, since monitorexit consumes it.
					handleMonitorExit(currentInstruction,mcs,mci,cf,methodInfo,-1);		
					bcmEngine.classWasModified=true;
					bcmEngine.currentMethodWasModified=true;
					lockAnalysisBootstrap.setLockAnalysisInstrumentationPerformed(true);
					break;
				
				default:
			}
		} catch (InstructionFormatException e) {
			if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR)) { IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,this,METHOD,e); }
		}
		if (BcmSystem.isTraceLoggingEnabled_) {
			IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,this,METHOD);
		}
	}
	
	/**
	* Create a new local variable to record the lock monitoring enabled condition.
	* Wrap the profiling Java calls around the monitor enter instruction.
	* @param monitorEnterHandle - Instruction Handle of 'monitor enter' instruction.
	* @param mcs - The Code of the method being modified.
	* @param mci - The Code Iterator of the method being modified.
	* @param classGen - The Class being Modified.
	* @param methodGen - The Meta Data of the Method being Modified.
	* @param locVarContainingLockObject - The index of the local variable containing 
	* the lock object to be wrapped.  If negative, then the object is on the stack.
	*/
	private void handleMonitorEnter(BaseInstruction monitorEnterHandle,
			MutableCodeSegment mcs, ApplicationBCMComponent.CodeIterator mci,
			ClassFile classGen, MethodInfo methodGen,
			int locVarContainingLockObject) {
		// The code must end up as: [dup; store lock] if the lock is on the stack, the before
		// probe, the handleMonitorTag nop, the monitor instruction, the after probe, then the
		// afterTag nop. Each ifeq only skips its probe if its target nop lies behind that probe.
		final String METHOD = "handleMonitorEnter(BaseInstruction monitorEnterHandle, MutableCodeSegment mcs, CodeIterator mci, ClassFile classGen, MethodInfo methodGen, int locVarContainingLockObject)";
		if (BcmSystem.isTraceLoggingEnabled_) {
			IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX,this,METHOD,new Object[]{monitorEnterHandle,mcs,mci,classGen,methodGen,new Integer(locVarContainingLockObject)});
		}
		try {
			// Need to save the position in the iteration and then we
			// can place probes immediately before and after the 'monitor enter'
			mci.rememberPosition();

			// If there are branches to the 'monitor enter',
			// they must jump to the call of 'recordBeforeMonitorEnter()'
			// Therefore place create a unique tag and place the tag
			// right before the call of 'recordBeforeMonitorEnter()'
			String beforeTag = createUniqueTag();
			
			// Before the 'monitor enter', do following to record the 'monitor enter'
			// 'dup' - duplicate the lock reference in stack
			// 'invokestatic' - code to call 'recordBeforeMonitorEnter()'
			mci.previous();
			
			// following is to skip the call of 'recordBeforeMonitorEnter()'
			// so it can be used as a target to jump to
			// (can't place the tag right before 'invokestatic' because
			// 'dup' will corrupt the operand stack)
			String handleMonitorTag = createUniqueTag();
			mci.add(mcs.create(handleMonitorTag + ": nop"));
			mci.next();

			// Use branch to jump appropriately here
			String afterTag = createUniqueTag();
			mci.add(mcs.create(afterTag + ": nop"));

			// The number of steps back depends on the inserts above; adding or removing an insert
			// changes where the before probe lands.
			mci.previous();
			mci.previous();
			mci.previous();
			
			// Built once per method however many monitor instructions are probed; its local must
			// exist before the probe below loads it.
			if (control_instrs == null) {
				control_instrs = generateControlIl(mcs);
			}
			
			// If the locVarContainingLockObject has not been provided, then we may need to store the object on the stack
			int newlockAddressStoreIndex = locVarContainingLockObject;
			// The after probe cannot reach a lock that monitorenter has popped, so a lock on the
			// stack is first copied into a new local. A caller-supplied index is used as is, and
			// no dup/store is added.
			if (newlockAddressStoreIndex < 0) {
				newlockAddressStoreIndex = bcmEngine.getLocalVariableIndex();
				
				// Insert a Dup instruction followed by Store instruction at the current
				// position.  As this class has the same label to be putted into
				// previous(), this instruction will be used as a target for any branch
				// from previous()
				mci.add(mcs.create(beforeTag + ": dup"));
				
				// Store the lock reference in the new local variable
				mci.add(mcs.create(StandaloneBcm.getLocalVariableRefInstruction(StandaloneBcm.LOCAL_VAR_REF_STORE,"java.lang.Object",newlockAddressStoreIndex)));
			}
			
			// Find previous branch targets of the 'monitorEnter', and redirect all branches
			// to the probe code placed before it
			String monitorEnterHandleTag = monitorEnterHandle.getTag();
			if (monitorEnterHandleTag != null) {
				redirectBranches(mcs, monitorEnterHandleTag, beforeTag, null);
			}
 
			// Move through the code sequence and insert the new IL appropriately.		
			mci.add(mcs.create(StandaloneBcm.getLocalVariableRefInstruction(StandaloneBcm.LOCAL_VAR_REF_LOAD,"int",controlStoreIndex)));
			// A flag of 0 jumps straight to the handleMonitorTag nop, leaving the stack exactly as
			// before.
			mci.add(mcs.create("ifeq " + handleMonitorTag));
			// With lock L on top: dup gives L L, pushing the id gives L L id, swap gives L id L,
			// and the call consumes id and L, leaving L for the monitor instruction.
			mci.add(mcs.create("dup"));
			// The same id is pushed again for the after probe so both records name the same
			// method.
			int MethodId = bcmEngine.registerMethod(methodGen.getName(),getMethodSignature(methodGen));
			String pushMethodIdStr = StandaloneBcm.getPushIntInstruction(MethodId);
			mci.add(mcs.create(pushMethodIdStr));
			mci.add(mcs.create("swap"));
			mci.add(mcs.create("invokestatic void " + LOCK_ANALYSIS_RUNTIME_CLASS_NAME + "." + RECORD_BEFORE_MONITOR_ENTER_METHOD_NAME + "(int, java.lang.Object)"));
			mci.restoreRememberedPosition();
			// The lock is no longer on the stack here, so the after probe reads it from
			// newlockAddressStoreIndex; the flag is tested again.
			mci.add(mcs.create(StandaloneBcm.getLocalVariableRefInstruction(StandaloneBcm.LOCAL_VAR_REF_LOAD,"int",controlStoreIndex)));
			mci.add(mcs.create("ifeq " + afterTag));
			String hmaPushStr = StandaloneBcm.getPushIntInstruction(MethodId);
			mci.add(mcs.create(hmaPushStr));
			mci.add(mcs.create(StandaloneBcm.getLocalVariableRefInstruction(StandaloneBcm.LOCAL_VAR_REF_LOAD,"java.lang.Object",newlockAddressStoreIndex)));
			mci.add(mcs.create("invokestatic void " + LOCK_ANALYSIS_RUNTIME_CLASS_NAME + "." + RECORD_AFTER_MONITOR_ENTER_METHOD_NAME + "(int, java.lang.Object)"));
			
		} catch (InstructionFormatException e) {
			if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR)) { IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,this,METHOD,e); }
		}
		if (BcmSystem.isTraceLoggingEnabled_) {
			IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,this,METHOD);
		}
	}
	
	/**
	* Wrap the profiling Java calls around the monitor exit instruction.
	* @param monitorExitHandle - Instruction Handle of 'monitor exit' instruction.
	* @param mcs - The Code of the method being modified.
	* @param mci - The Code Iterator of the method being modified.
	* @param classGen - The Class being Modified.
	* @param methodGen - The Meta Data of the Method being Modified.
	* @param locVarContainingLockObject - The index of the local variable containing 
	* the lock object to be wrapped.  If negative, then the object is on the stack.
	*/
	private void handleMonitorExit(BaseInstruction monitorExitHandle,
			MutableCodeSegment mcs, ApplicationBCMComponent.CodeIterator mci,
			ClassFile classGen, MethodInfo methodGen,
			int locVarContainingLockObject) {
		// Mirrors handleMonitorEnter step for step with the exit probes; a layout change in one
		// needs the same change in the other.
		final String METHOD = "handleMonitorExit(BaseInstruction monitorExitHandle, MutableCodeSegment mcs, CodeIterator mci, ClassFile classGen, MethodInfo methodGen, int locVarContainingLockObject)";
		if (BcmSystem.isTraceLoggingEnabled_) {
			IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX,this,METHOD,new Object[]{monitorExitHandle,mcs,mci,classGen,methodGen,new Integer(locVarContainingLockObject)});
		}
		try {
				// Need to save the position in the iteration and then we
				// can place probes immediately before and after the 'monitor exit'
				mci.rememberPosition();

				// If there are branches to the 'monitor exit',
				// they must jump to the call of 'recordBeforeMonitorExit()'
				// Therefore place create a unique tag and place the tag
				// right before the call of 'recordBeforeMonitorExit()'
				String beforeTag = createUniqueTag();
				
				// Before the 'monitor exit', do following to record the 'monitor exit'
				// 'dup' - duplicate the lock reference in stack
				// 'invokestatic' - code to call 'recordBeforeMonitorExit()'
				mci.previous();
				
				// following is to skip the call of 'recordBeforeMonitorExit()'
				// so it can be used as a target to jump to
				// (can't place the tag right before 'invokestatic' because
				// 'dup' will corrupt the operand stack)
				String handleMonitorTag = createUniqueTag();
				mci.add(mcs.create(handleMonitorTag + ": nop"));
				mci.next();

				// Use branch to jump appropriately here
				String afterTag = createUniqueTag();
				mci.add(mcs.create(afterTag + ": nop"));

				mci.previous();
				mci.previous();
				mci.previous();
				
				if (control_instrs == null) {
					control_instrs = generateControlIl(mcs);
				}
				
				// If the locVarContainingLockObject has not been provided, then we may need to store the object on the stack
				int newlockAddressStoreIndex = locVarContainingLockObject;
				if (newlockAddressStoreIndex < 0) {
					newlockAddressStoreIndex = bcmEngine.getLocalVariableIndex();
					
					// Insert a Dup instruction followed by Store instruction at the current
					// position.  As this class has the same label to be putted into
					// previous(), this instruction will be used as a target for any branch
					// from previous()
					mci.add(mcs.create(beforeTag + ": dup"));
					
					// Store the lock reference in the new local variable
					mci.add(mcs.create(StandaloneBcm.getLocalVariableRefInstruction(StandaloneBcm.LOCAL_VAR_REF_STORE,"java.lang.Object",newlockAddressStoreIndex)));
				}
				
				// Find previous branch targets of the 'monitorExit', and redirect all branches
				// to the probe code placed before it
				String monitorExitHandleTag = monitorExitHandle.getTag();
				if (monitorExitHandleTag != null) {
					redirectBranches(mcs, monitorExitHandleTag, beforeTag, null);
				}
	 
				// Move through the code sequence and insert the new IL appropriately.		
				mci.add(mcs.create(StandaloneBcm.getLocalVariableRefInstruction(StandaloneBcm.LOCAL_VAR_REF_LOAD,"int",controlStoreIndex)));
				mci.add(mcs.create("ifeq " + handleMonitorTag));
				mci.add(mcs.create("dup"));
				int MethodId = bcmEngine.registerMethod(methodGen.getName(),getMethodSignature(methodGen));
				String pushMethodIdStr = StandaloneBcm.getPushIntInstruction(MethodId);
				mci.add(mcs.create(pushMethodIdStr));
				mci.add(mcs.create("swap"));
				mci.add(mcs.create("invokestatic void " + LOCK_ANALYSIS_RUNTIME_CLASS_NAME + "." + RECORD_BEFORE_MONITOR_EXIT_METHOD_NAME + "(int, java.lang.Object)"));
				mci.restoreRememberedPosition();
				mci.add(mcs.create(StandaloneBcm.getLocalVariableRefInstruction(StandaloneBcm.LOCAL_VAR_REF_LOAD,"int",controlStoreIndex)));
				mci.add(mcs.create("ifeq " + afterTag));
				String hmaPushStr = StandaloneBcm.getPushIntInstruction(MethodId);
				mci.add(mcs.create(hmaPushStr));
				mci.add(mcs.create(StandaloneBcm.getLocalVariableRefInstruction(StandaloneBcm.LOCAL_VAR_REF_LOAD,"java.lang.Object",newlockAddressStoreIndex)));
				mci.add(mcs.create("invokestatic void " + LOCK_ANALYSIS_RUNTIME_CLASS_NAME + "." + RECORD_AFTER_MONITOR_EXIT_METHOD_NAME + "(int, java.lang.Object)"));
			
		} catch (InstructionFormatException e) {
			if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR)) { IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,this,METHOD,e); }
		}
		if (BcmSystem.isTraceLoggingEnabled_) {
			IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,this,METHOD);
		}
	}
			
	/**
	 * Runs after all instructions were examined; methods with no probe and no wrapper get nothing
	 * added.
	 */
	public void modifyMethodEnd(ClassFile classGen, MethodInfo methodGen,
			MutableCodeSegment mcs) {
		final String METHOD = "modifyMethodEnd(ClassFile classGen, MethodInfo methodGen, MutableCodeSegment mcs)";
		if (BcmSystem.isTraceLoggingEnabled_) {
			IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX,this,METHOD,new Object[]{classGen, methodGen, mcs});
		}
		// Only methods that were instrumented need the control code and the exception block
		if (this.currentMethodBCMd) {
			try {
				ApplicationBCMComponent.CodeIterator mci = new ApplicationBCMComponent.CodeIterator(mcs);
				
				// If any control structures were generated while handling the monitor instructions,
				// add them
				if (control_instrs != null) {
					// These must execute before any probe loads controlStoreIndex.
					for (Iterator iter = control_instrs.iterator(); iter.hasNext();) {
						BaseInstruction inst = (BaseInstruction) iter.next();
						mci.add(mcs.create(inst.toString()));
					}
				}
				
				//  Where we created the wrapping earlier on, we must finish off the job that we started.
				if (wrappedMethod) {
					
					// Move to the end of the method
					while (mci.hasNext()) mci.next();
					
					// First instruction will be a nop so that it can be referred to as the exception handler
					mci.add(mcs.create("end: nop"));

					// Load the lock object and release it with a monitor exit, followed by ATHROW
					// to rethrow the exception.
					mci.add(mcs.create(StandaloneBcm.getLocalVariableRefInstruction(StandaloneBcm.LOCAL_VAR_REF_LOAD,"java.lang.Object",wrappedLockAddressStoreIndex)));
					
					// Catch-all handler of the wrapped body: the thrown exception is on the stack,
					// the lock is loaded above it and released, and the exit probes use the lock's
					// local since its index is passed in. The handler starts at "end", after the
					// covered range, so it does not cover itself.
					BaseInstruction monitorExitInstruction = mcs.create("monitorexit");
					mci.add(monitorExitInstruction);
					handleMonitorExit(monitorExitInstruction,mcs,mci,classGen,methodGen,wrappedLockAddressStoreIndex);
					
					while (mci.hasNext()) mci.next();
					// After the monitor is released the original exception is rethrown. The fixed
					// "end" tag allows only one such handler per method.
					mci.add(mcs.create("athrow"));
					// Add the exception block covering the wrapped method body
					mcs.createExceptionBlock(monitorEnterWrapLabel, "end", "end", "all");
				}

			} catch (InstructionFormatException e) {
				if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR)) { IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,this,METHOD,e); }
			}
		}
		if (BcmSystem.isTraceLoggingEnabled_) {
			IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,this,METHOD);
		}
	}
	
	/**
	 * Locks the same object the JVM would lock for a synchronized method, at the method start, so
	 * the monitor becomes visible to the probes. Methods without a Code attribute are left alone
	 * and wrappedMethod stays false.
	 */
	public void wrapSynchronizedMethod(String subject_class_name,
			ClassFile original, MethodInfo methodGen,
			MutableCodeSegment mcs) {
		
		final String METHOD = "wrapSynchronizedMethod(String subject_class_name, ClassFile original, MethodInfo methodGen, MutableCodeSegment mcs)";
		if (BcmSystem.isTraceLoggingEnabled_) {
			IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX,this,METHOD,new Object[]{subject_class_name, original, methodGen, mcs});
		}

		try {
			CodeAttrInfo code = (CodeAttrInfo)methodGen.getAttrs().get("Code");
			ConstantPool CP = original.getCP();
			
			// Only wrap methods that have a Code attribute
			if ((CP!=null) && (code != null))
			{
				// Insert the wrapping code at the start of the method
				ApplicationBCMComponent.CodeIterator mci = new ApplicationBCMComponent.CodeIterator(mcs);
				// Unique so it cannot clash with tags already in the method.
				monitorEnterWrapLabel = createUniqueTag();
				BaseInstruction monitorEnterInstruction = mcs.create(monitorEnterWrapLabel + ": " + "monitorenter");

				if ((Modifier.STATIC & methodGen.getAccess()) != 0) {
					// Static method (ACC_STATIC): lock on the class object obtained from Class.forName,
					// kept in a new local variable
					wrappedLockAddressStoreIndex = bcmEngine.getLocalVariableIndex();
					// The Class is looked up by name at run time; the stored copy serves the exits
					// and the handler, the dup'd copy is consumed by monitorenter.
					mci.add(mcs.create("ldc " + "\"" + subject_class_name + "\""));
					mci.add(mcs.create("invokestatic java.lang.Class java.lang.Class.forName(java.lang.String)"));
					mci.add(mcs.create("dup"));
					mci.add(mcs.create(StandaloneBcm.getLocalVariableRefInstruction(StandaloneBcm.LOCAL_VAR_REF_STORE,"java.lang.Object",wrappedLockAddressStoreIndex)));
					mci.add(monitorEnterInstruction);
				} else {
					// Instance method: lock on 'this' (local variable 0)
					wrappedLockAddressStoreIndex = 0;
					// Local 0 holds this in an instance method, so no new local is needed.
					mci.add(mcs.create(StandaloneBcm.getLocalVariableRefInstruction(StandaloneBcm.LOCAL_VAR_REF_LOAD,"java.lang.Object",wrappedLockAddressStoreIndex)));
					mci.add(monitorEnterInstruction);
				}
				
				// The lock is already in a local, so no dup/store is added. The ACC_SYNCHRONIZED
				// bit is then flipped with XOR, which clears it only because modifyMethodStart
				// calls this just for methods that have it set.
				handleMonitorEnter(monitorEnterInstruction,mcs,mci,original,methodGen,wrappedLockAddressStoreIndex);

				// Mark it as not synchronized (ACC_SYNCHRONIZED)
				methodGen.setAccess(methodGen.getAccess() ^ Modifier.SYNCHRONIZED);
				
				// Add/Modify the Serial Version Field
				if ((bcmEngine.SerialUIDRequired)) {
					// Only when modifyMethodStart computed the UID without error.
					bcmEngine.defineSerialVersionUIDField(original, original.getCP());
				}
				
				wrappedMethod = true;
				
			}
		} catch (InstructionFormatException e) {
			if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR)) { IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,this,METHOD,e); }
		}
		if (BcmSystem.isTraceLoggingEnabled_) {
			IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,this,METHOD);
		}
	}
	
	/**
	 * @see com.welnomex.bcm.BCMComponentBase#instrumentationRequired()
	 */
	public boolean instrumentationRequired() {
		return classToModify.modifyClassForLockAnalysis();
	}

	/**
	 * Allocates the flag local and returns, without inserting, the code that stores
	 * getMonitorContentionFlag() in it. A 0 makes every probe in the method skip its call.
	 */
	private Vector generateControlIl(MutableCodeSegment mcs) {
		final String METHOD = "generateControlIl(MutableCodeSegment mcs)";
		if (BcmSystem.isTraceLoggingEnabled_) {
			IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX,this,METHOD,mcs);
		}
		controlStoreIndex = bcmEngine.getLocalVariableIndex();
		Vector instructions = new Vector();
		try {
			instructions.add(mcs.create("invokestatic int " + LOCK_ANALYSIS_RUNTIME_CLASS_NAME + "." + GET_MONITOR_CONTENTION_FLAG_METHOD_NAME + "()"));
			instructions
				.add(mcs.create(StandaloneBcm.getLocalVariableRefInstruction(StandaloneBcm.LOCAL_VAR_REF_STORE,"int",controlStoreIndex)));
		} catch (InstructionFormatException e) {
			if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR)) { IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,this,METHOD,e); }
		}
		if (BcmSystem.isTraceLoggingEnabled_) {
			IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,this,METHOD,instructions);
		}
		return instructions;
	}
	/**
	 * @see com.welnomex.bcm.BCMComponentBase#getTagPrefix()
	 */
	protected String getTagPrefix() {
		return "L_";
	}
}

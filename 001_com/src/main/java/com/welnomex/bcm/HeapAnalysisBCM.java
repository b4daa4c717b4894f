package com.welnomex.bcm;

import com.welnomex.bcm.bootstrap.HeapAnalysisBootstrap;
import com.welnomex.bcm.logging.IBCMLogConstants;
import com.welnomex.bcm.stdalone.ClassToModify;
import com.ibm.tivoli.logging.jflt.LogLevel;
import com.ibm.toad.cfparse.ClassFile;
import com.ibm.toad.cfparse.MethodInfo;
import com.ibm.toad.cfparse.instruction.BaseInstruction;
import com.ibm.toad.cfparse.instruction.InstructionFormatException;
import com.ibm.toad.cfparse.instruction.MutableCodeSegment;

import java.util.Vector;

/**
 * Bytecode Component for enabling heapanalysis in classes loaded in some application.
 */
public class HeapAnalysisBCM extends BCMComponentBase {

	public static final String COPYRIGHT = "Licensed Materials - Property of Northwind Systems\n\n\n"
			+ "(C) Copyright Northwind Systems 2004 All Rights Reserved.\n\n"
			+ "US Government Users Restricted Rights - Use, duplication or\n"
			+ "disclosure restricted by GSA ADP Schedule Contract with Northwind Systems.\n\n"
			+ "@(#)26   1.2   bcm/src/java/com/welnomex/bcm/HeapAnalysisBCM.java, am_bcm, itcam6 12/10/04 18:30:43\n";

	/**
	 * These are the JVM newarray type codes. The matching one is passed to
	 * newPrimitiveArrayAllocationComplete.
	 */
	public static final byte T_BOOLEAN = 4, T_CHAR = 5, T_FLOAT = 6,
			T_DOUBLE = 7, T_BYTE = 8, T_SHORT = 9, T_INT = 10, T_LONG = 11;

	/**
	 * Each row lists class name, method name, signature, and the class being allocated. Column 3
	 * is also compared against the call's return type.
	 */
	private static final String[][] HEAP_ALLOCATION_METHOD_CALLS = 
	{
		// ClassName, InvocationMethodName, InvocationSignature, ClassBeingAllocated
		{"java.lang.StringBuffer", "toString", "()Ljava/lang/String;", "java.lang.String"}

	};

	private static final String HEAP_ANALYSIS_RUNTIME_CLASS_NAME = "com.welnomex.probe.heap.HeapAnalysisRuntime";

	private static final String HEAP_ANALYSIS_BOOTSTRAP_CLASS_NAME = "com.welnomex.bcm.bootstrap.HeapAnalysisBootstrap";

	private static final String HEAP_ANALYSIS_ENABLE_ARRAY_NAME = "isHeapAnalysisEnabledForClass";

	private static final String HEAP_ANALYSIS_START_ALLOC_EXIT_NAME = "heapAllocationStart";

	private static final String HEAP_ANALYSIS_END_ALLOC_EXIT_NAME = "heapAllocationEnd";

	private static final String HEAP_ANALYSIS_CONSTRUCTOR_COMPLETE_EXIT_NAME = "heapAllocationConstructorComplete";

	private static final String HEAP_ANALYSIS_MULTI_ARRAY_COMPLETE_EXIT_NAME = "multidimensionalArrayAllocationComplete";

	private static final String HEAP_ANALYSIS_PRIMITIVE_ARRAY_COMPLETE_EXIT_NAME = "newPrimitiveArrayAllocationComplete";

	private static final String HEAP_ANALYSIS_OBJECT_ARRAY_COMPLETE_EXIT_NAME = "newObjectArrayAllocationComplete";

	// Local variable slot where array length values are stored
	private int SaveArrayLengthLocNum = -1;

	// Local variable slot in which the flag indicating whether heapanalysis is
	// enabled for the target class is stored
	private int HeapAllocEnabledLocNum = -1;

	private HeapAnalysisBootstrap heapAnalysisBootstrap;

	public HeapAnalysisBCM(ApplicationBCMEngine bcmEngine,
			ClassToModify classToModify) {		
		super(bcmEngine, classToModify);
		String METHOD = "HeapAnalysisBCM(ApplicationBCMEngine bcmEngine, ClassToModify classToModify)";
		if (BcmSystem.isTraceLoggingEnabled_) {
			IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this,
					METHOD, bcmEngine, classToModify);
		}  
		// Find the heapanalysis bootstrap class
		heapAnalysisBootstrap = HeapAnalysisBootstrap
				.getHeapAnalysisBootstrap();
		if (BcmSystem.isTraceLoggingEnabled_) {
			IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD);
		}		
	}

	/**
	 * Reset the values of local variable slots that are used to store temporary
	 * values.
	 */
	public void modifyMethodStart(ClassFile classGen, MethodInfo methodGen,
			MutableCodeSegment mc) {
		String METHOD="modifyMethodStart(ClassFile classGen, MethodInfo methodGen, MutableCodeSegment mc)";  
		if(BcmSystem.isTraceLoggingEnabled_)
		IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD, new Object[]{classGen,methodGen,mc});
		super.modifyMethodStart(classGen, methodGen, mc);
		// Actual locations will be allocated during examineInstruction()
		// processing
		HeapAllocEnabledLocNum = -1;
		// Slots are per method, so both are cleared for each method. -1 means not yet allocated,
		// and allocation happens lazily, so a method with no instrumented allocation gets no extra
		// locals.
		SaveArrayLengthLocNum = -1;
		if(BcmSystem.isTraceLoggingEnabled_)
		IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this,METHOD);
	}

	/**
	 * Instruments object and array allocations (new, newarray, anewarray,
	 * multianewarray) and calls of known allocating methods, so that the heap
	 * analysis runtime is notified when an allocation of an instrumented class
	 * completes. When allocation times are collected, a call to
	 * heapAllocationStart is inserted in front of the allocation as well.
	 */
	public void examineInstruction(BaseInstruction currentInstructionHandle,
			ApplicationBCMComponent.CodeIterator mci, MutableCodeSegment mcs,
			ClassFile cf, MethodInfo methodGen, int lineNumber) {
		String METHOD="examineInstruction(BaseInstruction currentInstructionHandle, CodeIterator mci, MutableCodeSegment mcs, ClassFile cf, MethodInfo methodGen, int lineNumber)";
		if(BcmSystem.isTraceLoggingEnabled_)
			IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD, new Object[]{currentInstructionHandle,new Integer(lineNumber)});
		
		if (lineNumber < 0) {
			// use 0 for unknown lines
			lineNumber = 0;
		}

		try {
			switch (currentInstructionHandle.getOpCode()) {
			case 187: // new
			case 188: // newarray
			case 197: // multianewarray
			case 189: // anewarray
				String ClassNameBeingAllocated = null;
				byte PrimitiveArrayType = 0;
				int opCode = currentInstructionHandle.getOpCode();
				if (opCode == 187) {
					String newInstr = currentInstructionHandle.toString()
							.trim();
					// Everything after the first space is the class name, so "new
					// java.lang.String" gives "java.lang.String".
					int startOfClassName = newInstr.indexOf(' ');
					ClassNameBeingAllocated = newInstr
							.substring(startOfClassName).trim();
				} else if (opCode == 197) {
					String newInstr = currentInstructionHandle.toString()
							.trim();
					int startOfClassName = newInstr.indexOf(' ');
					// For multianewarray the class name ends at the second space, before the
					// dimensions operand. Without a second space the rest of the text is the name.
					int endOfClassName = newInstr.indexOf(' ',
							startOfClassName + 1);
					if (endOfClassName < 0)
						ClassNameBeingAllocated = newInstr.substring(
								startOfClassName).trim();
					else
						ClassNameBeingAllocated = newInstr.substring(
								startOfClassName, endOfClassName).trim();
				} else if (opCode == 189) {
					String newInstr = currentInstructionHandle.toString()
							.trim();
					int startOfClassName = newInstr.indexOf(' ');
					int endOfClassName = newInstr.indexOf(' ',
							startOfClassName + 1);
					if (endOfClassName < 0)
						ClassNameBeingAllocated = newInstr.substring(
								startOfClassName).trim();
					else
						ClassNameBeingAllocated = newInstr.substring(
								startOfClassName, endOfClassName).trim();
					// anewarray names the element class, so "[]" is appended. "anewarray
					// java.lang.Object" therefore gives "java.lang.Object[]".
					ClassNameBeingAllocated = ClassNameBeingAllocated + "[]";
				} else {
					// newarray
					String newInstr = currentInstructionHandle.toString()
							.trim();
					int startOfClassName = newInstr.indexOf(' ');
					int endOfClassName = newInstr.indexOf(' ',
							startOfClassName + 1);
					String allocType = null;
					if (endOfClassName < 0)
						allocType = newInstr.substring(startOfClassName).trim();
					else
						allocType = newInstr.substring(startOfClassName,
								endOfClassName).trim();
					// The type code becomes a Java array type name, for example T_INT gives
					// "int[]", which is the form shouldHeapAllocationBeInstrumented is asked
					// about.
					if (allocType.equals("T_BOOLEAN")) {
						PrimitiveArrayType = T_BOOLEAN;
						ClassNameBeingAllocated = "boolean[]";
					} else if (allocType.equals("T_BYTE")) {
						PrimitiveArrayType = T_BYTE;
						ClassNameBeingAllocated = "byte[]";
					} else if (allocType.equals("T_CHAR")) {
						PrimitiveArrayType = T_CHAR;
						ClassNameBeingAllocated = "char[]";
					} else if (allocType.equals("T_DOUBLE")) {
						PrimitiveArrayType = T_DOUBLE;
						ClassNameBeingAllocated = "double[]";
					} else if (allocType.equals("T_FLOAT")) {
						PrimitiveArrayType = T_FLOAT;
						ClassNameBeingAllocated = "float[]";
					} else if (allocType.equals("T_INT")) {
						PrimitiveArrayType = T_INT;
						ClassNameBeingAllocated = "int[]";
					} else if (allocType.equals("T_LONG")) {
						PrimitiveArrayType = T_LONG;
						ClassNameBeingAllocated = "long[]";
					} else if (allocType.equals("T_SHORT")) {
						PrimitiveArrayType = T_SHORT;
						ClassNameBeingAllocated = "short[]";
					} else {
						// Unknown array type: nothing is instrumented
						PrimitiveArrayType = 0;
						ClassNameBeingAllocated = "[]";
						break;
					}
				}
				// Nothing is inserted, and the modified flags stay unchanged, unless the class
				// filter selects this allocated type.
				if (classToModify
						.shouldHeapAllocationBeInstrumented(ClassNameBeingAllocated)) {

					boolean MeasureHeapDelays = classToModify
							.shouldCollectObjectAllocationTimes();
					int MethodId = bcmEngine.registerMethod(methodGen.getName(),
							BCMComponentBase.getMethodSignature(methodGen));
					// This index selects the entry in
					// HeapAnalysisBootstrap.isHeapAnalysisEnabledForClass that every inserted
					// baload reads.
					int HeapCollectionClassIndex = heapAnalysisBootstrap
							.getHeapAnalysisIndexForClass(ClassNameBeingAllocated);
					// This peeks at the instruction after the allocation without moving the
					// iterator. Only the NEW path uses it, to require a following dup.
					BaseInstruction IHPastAllocation = (BaseInstruction) mci
							.next();
					String IHPastAllocationTag = createUniqueTag();
					mci.previous();
					if (opCode == 197) {
						/**
						 * When allocation times are collected, a call to the
						 * heapAllocationStart method is inserted in front of
						 * the current instruction. If the current instruction
						 * has no label, it is given one, which serves as the
						 * branch target when heap analysis is not enabled.
						 * Otherwise the inserted sequence gets a new label and
						 * branches to the current instruction are redirected
						 * to it.
						 */
						if (MeasureHeapDelays) {
							String branchAroundTag = currentInstructionHandle
									.getTag();
							String haMeasureTag = null;
							if (branchAroundTag == null
									|| branchAroundTag.length() == 0) {
								// Give label to current instruction
								branchAroundTag = createUniqueTag();
								mci.set(mcs.create(branchAroundTag + ": "
										+ currentInstructionHandle.toString()));
							} else {
								// Create a label for the inserted sequence
								haMeasureTag = createUniqueTag();
							}
							// Create the call to the heapAllocationStart method
							// at the specified label
							Vector instructions = createCallToHeapAllocationStart(
									HeapCollectionClassIndex, MethodId,
									lineNumber, mcs, branchAroundTag,
									haMeasureTag);
							// The redirect runs before the vector is inserted. That leaves the new
							// ifeq aimed at branchAroundTag, which must still skip to the
							// allocation rather than loop back to haMeasureTag.
							if (haMeasureTag != null)
								// Redirect any branches from branchAroundTag to
								// haMeasureTag
								BCMComponentBase.redirectBranches(mcs,
										branchAroundTag, haMeasureTag, null);
							// Back up to the current instruction and insert the
							// call instructions in front of it.
							mci.previous();
							BCMComponentBase.insertInstructions(instructions,
									mcs, mci);
							// Reposition at the current instruction
							mci.next();
						}

						// Skip the completion call when heap analysis is not
						// enabled for the class
						if (MeasureHeapDelays) {
							// Load heap allocation active flag
							mci
									.add(mcs
											.create(StandaloneBcm
													.getLocalVariableRefInstruction(
															StandaloneBcm.LOCAL_VAR_REF_LOAD,
															"int",
															HeapAllocEnabledLocNum)));
							// This reads the flag stored by the start sequence rather than the
							// array. The completion call is then made exactly when the start call
							// was made, even if the array entry changes in between.
							mci.add(mcs.create("ifeq "
									+ IHPastAllocationTag));
						} else {
							// When times are not collected there is no flag slot, so the enabled
							// array is read directly with the same class index.
							mci
									.add(mcs
											.create("getstatic boolean[] com.welnomex.bcm.bootstrap.HeapAnalysisBootstrap.isHeapAnalysisEnabledForClass"));
							String heapCollectionClassIndexPushInstr = StandaloneBcm
									.getPushIntInstruction(HeapCollectionClassIndex);
							mci.add(mcs.create(heapCollectionClassIndexPushInstr));
							mci.add(mcs.create("baload"));
							mci.add(mcs.create("ifeq "
									+ IHPastAllocationTag));
						}

						// The allocated reference is on the stack here. The invokestatic consumes
						// this copy, which leaves the original for the instrumented code.
						mci.add(mcs.create("dup"));
						String heapCollectionClassIndexPushInstr = StandaloneBcm
								.getPushIntInstruction(HeapCollectionClassIndex);
						mci.add(mcs.create(heapCollectionClassIndexPushInstr));
						String methodIdPushInstr = StandaloneBcm
								.getPushIntInstruction(MethodId);
						mci.add(mcs.create(methodIdPushInstr));
						String lineNumberPushInstr = StandaloneBcm
								.getPushIntInstruction(lineNumber);
						mci.add(mcs.create(lineNumberPushInstr));
						// The boolean argument tells the runtime whether allocation times are
						// being collected for this site.
						if (MeasureHeapDelays)
							mci.add(mcs.create("iconst_1"));
						else
							mci.add(mcs.create("iconst_0"));
						mci
								.add(mcs
										.create("invokestatic void "
												+ HEAP_ANALYSIS_RUNTIME_CLASS_NAME
												+ "."
												+ HEAP_ANALYSIS_MULTI_ARRAY_COMPLETE_EXIT_NAME
												+ "(java.lang.Object,int,int,int,boolean)"));
						// The nop gives the ifeq a target just past the completion call.
						mci.add(mcs.create(IHPastAllocationTag
								+ ": nop"));
					}else if(opCode == 188 || opCode == 189) {

						// Declare local var
						if (SaveArrayLengthLocNum < 0) {
							// One length slot serves every newarray and anewarray in the method,
							// since each value is stored and reloaded within one allocation
							// sequence.
							SaveArrayLengthLocNum = bcmEngine
									.getLocalVariableIndex();
						}
						// Back up the code iterator to the current instruction
						mci.previous();
						// Save the size of the array in a local variable.
						// If the current instruction is a branch target,
						// branches are redirected to the inserted dup
						String branchAroundTag = currentInstructionHandle
								.getTag();
						if (branchAroundTag != null
								&& branchAroundTag.length() != 0) {
							//Give instruction a tag to serve as a target for redirected branch instructions
							String dupTag = createUniqueTag();
							// A jump to the original label must also pass through the dup and
							// store, or the saved length would be stale or unset on that path.
							mci.add(mcs.create(dupTag + ": " + "dup"));
							BCMComponentBase.redirectBranches(mcs,
									branchAroundTag, dupTag, null);
						} else
							mci.add(mcs.create("dup"));
						// newarray and anewarray consume the element count, so it is duplicated
						// and stored here before the instruction runs. The completion call reloads
						// it as the array length.
						mci
								.add(mcs
										.create(StandaloneBcm
												.getLocalVariableRefInstruction(
														StandaloneBcm.LOCAL_VAR_REF_STORE,
														"int",
														SaveArrayLengthLocNum)));
						// Repositioned at the current instruction
						mci.next();
						// Do heap allocation begin call
						if (MeasureHeapDelays) {
							if (branchAroundTag == null
									|| branchAroundTag.length() == 0) {
								// Give label to current instruction
								branchAroundTag = createUniqueTag();
								mci.set(mcs.create(branchAroundTag + ": "
										+ currentInstructionHandle.toString()));
							}
							// Branches to a labelled current instruction have
							// already been redirected to the inserted "dup"
							// instruction.

							Vector instructions = createCallToHeapAllocationStart(
									HeapCollectionClassIndex, MethodId,
									lineNumber, mcs, branchAroundTag, null);
							// Back up to current instruction and insert call
							// instructions in front of it.
							mci.previous();
							// The start sequence lands after the dup and store. Its ifeq targets
							// the instruction's own label, which now receives no redirected
							// branches, so skipping the start call still keeps the length saved.
							BCMComponentBase.insertInstructions(instructions,
									mcs, mci);
							// Reposition at the current instruction
							mci.next();
						}

						if (MeasureHeapDelays) {
							// Load heap allocation active flag
							mci
									.add(mcs
											.create(StandaloneBcm
													.getLocalVariableRefInstruction(
															StandaloneBcm.LOCAL_VAR_REF_LOAD,
															"int",
															HeapAllocEnabledLocNum)));
							mci.add(mcs.create("ifeq "
									+ IHPastAllocationTag));
						} else {
							mci
									.add(mcs
											.create("getstatic boolean[] com.welnomex.bcm.bootstrap.HeapAnalysisBootstrap.isHeapAnalysisEnabledForClass"));
							String heapCollectionClassIndexPushInstr = StandaloneBcm
									.getPushIntInstruction(HeapCollectionClassIndex);
							mci.add(mcs.create(heapCollectionClassIndexPushInstr));
							mci.add(mcs.create("baload"));
							mci.add(mcs.create("ifeq "
									+ IHPastAllocationTag));
						}
						mci.add(mcs.create("dup"));
						String heapCollectionClassIndexPushInstr = StandaloneBcm
								.getPushIntInstruction(HeapCollectionClassIndex);
						mci.add(mcs.create(heapCollectionClassIndexPushInstr));
						String methodIdPushInstr = StandaloneBcm
								.getPushIntInstruction(MethodId);
						mci.add(mcs.create(methodIdPushInstr));
						String lineNumberPushInstr = StandaloneBcm
								.getPushIntInstruction(lineNumber);
						mci.add(mcs.create(lineNumberPushInstr));
						mci
								.add(mcs
										.create(StandaloneBcm
												.getLocalVariableRefInstruction(
														StandaloneBcm.LOCAL_VAR_REF_LOAD,
														"int",
														SaveArrayLengthLocNum)));
						// Push T_<type> argument
						if (PrimitiveArrayType != 0) {
							// Only newarray sets a non-zero PrimitiveArrayType, since unknown
							// types left the switch earlier and anewarray leaves it 0. The
							// primitive exit therefore takes one extra argument.
							String primArrTypePushInstr = StandaloneBcm
									.getPushIntInstruction(PrimitiveArrayType);
							mci.add(mcs.create(primArrTypePushInstr));
						}
						
						if (MeasureHeapDelays)
							mci.add(mcs.create("iconst_1"));
						else
							mci.add(mcs.create("iconst_0"));
						if (opCode == 188)
							mci
									.add(mcs
											.create("invokestatic void "
													+ HEAP_ANALYSIS_RUNTIME_CLASS_NAME
													+ "."
													+ HEAP_ANALYSIS_PRIMITIVE_ARRAY_COMPLETE_EXIT_NAME
													+ "( java.lang.Object, int,int,int,int,byte,boolean)"));
						else
							mci
									.add(mcs
											.create("invokestatic void "
													+ HEAP_ANALYSIS_RUNTIME_CLASS_NAME
													+ "."
													+ HEAP_ANALYSIS_OBJECT_ARRAY_COMPLETE_EXIT_NAME
													+ "( java.lang.Object, int,int,int,int,boolean)"));
						mci.add(mcs.create(IHPastAllocationTag
								+ ": nop"));

					} else {
						// opcode is NEW

						// Only instrument when the NEW instruction is followed
						// by a dup (dup, dup_x1 or dup_x2), which keeps a
						// reference to the object for the constructor
						// completion call.
						int OpCodePastNew = IHPastAllocation.getOpCode();
						// Opcodes 89, 90 and 91 are dup, dup_x1 and dup_x2. The copy they make is
						// what remains on the stack after invokespecial <init> and is passed to
						// the completion call.
						if (OpCodePastNew == 89
								|| OpCodePastNew == 90 
								|| OpCodePastNew == 91) {
							if (MeasureHeapDelays) {
								String branchAroundTag = currentInstructionHandle
										.getTag();
								String haMeasureTag = null;
								if (branchAroundTag == null
										|| branchAroundTag.length() == 0) {
									// Give label to current instruction
									branchAroundTag = createUniqueTag();
									mci.set(mcs.create(branchAroundTag + ": "
											+ currentInstructionHandle.toString()));
								} else {
									// Create a label for the inserted sequence
									haMeasureTag = createUniqueTag();
								}
								// Redirecting before the start sequence exists leaves its ifeq
								// pointing at the NEW's original label.
								if (haMeasureTag != null)
									// Redirect any branches from branchAroundTag
									// to haMeasureTag
									BCMComponentBase.redirectBranches(mcs,
											branchAroundTag, haMeasureTag, null);
								Vector instructions = createCallToHeapAllocationStart(
										HeapCollectionClassIndex, MethodId,
										lineNumber, mcs, branchAroundTag,
										haMeasureTag);
								// Back up to the current instruction and insert
								// the call instructions in front of it.
								mci.previous();
								BCMComponentBase.insertInstructions(instructions,
										mcs, mci);
								// Move past the current instruction and the dup
								mci.next();
								// The end call goes after the NEW and its dup, so the timed span
								// covers only the NEW and not the constructor.
								mci.next();
								// Load heap allocation active flag
								mci
										.add(mcs
												.create(StandaloneBcm
														.getLocalVariableRefInstruction(
																StandaloneBcm.LOCAL_VAR_REF_LOAD,
																"int",
																HeapAllocEnabledLocNum)));
								// A separate label is needed because the end call is inserted
								// after the NEW and cannot reuse the NEW's own label as its skip
								// target.
								String branchAroundTag2 = createUniqueTag();
								mci.add(mcs.create("ifeq "
										+ branchAroundTag2));
								String heapCollectionClassIndexPushInstr = StandaloneBcm
										.getPushIntInstruction(HeapCollectionClassIndex);
								mci.add(mcs.create(heapCollectionClassIndexPushInstr));
								String methodIdPushInstr = StandaloneBcm
										.getPushIntInstruction(MethodId);
								mci.add(mcs.create(methodIdPushInstr));
								String lineNumberPushInstr = StandaloneBcm
										.getPushIntInstruction(lineNumber);
								mci.add(mcs.create(lineNumberPushInstr));
								// heapAllocationEnd takes only ints, so the two references from
								// NEW and dup stay untouched for the constructor call.
								mci
										.add(mcs
												.create("invokestatic void "
														+ HEAP_ANALYSIS_RUNTIME_CLASS_NAME
														+ "."
														+ HEAP_ANALYSIS_END_ALLOC_EXIT_NAME
														+ "(int,int,int)"));
								mci.add(mcs.create(branchAroundTag2
										+ ": nop"));
							}
							/**
							 * Find the instruction that invokes the <init>
							 * method on the same object instance we created
							 * with the preceding NEW instruction. Need to
							 * search as there can be other new
							 * instr-invokespecial pairs in between these two
							 * instr. Logic is to maintain count of NEWs found
							 * after the instrumented one; when we encounter an
							 * invoke_special we will check if any NEW was seen
							 * prior to that. If so, decrement the count by one
							 * else insert instrumentation.
							 */
							int NewCount = 0;
							// This search moves the shared iterator forward. The engine restores
							// the position after examineInstruction, so the instructions searched
							// here, nested allocations among them, are still examined.
							while (mci.hasNext()) {
								BaseInstruction Instr = (BaseInstruction) mci
										.next();
								int NextOpCode = Instr.getOpCode();
								if (NextOpCode == 187) {
									String instrString = Instr.toString();
									int startClName = instrString.indexOf(' ');
									String nextNewClassName = instrString
											.substring(startClName).trim();
									// Only NEWs of the same class are counted. An <init> of a
									// different class never matches the class name test below, so
									// it needs no balancing.
									if (ClassNameBeingAllocated
											.equals(nextNewClassName)) {
										NewCount++;
									}
								} else if (NextOpCode == 183) {
									String instrString = Instr.toString();
									// Use "(" as end token for the method name
									int endMethodName = instrString
											.indexOf('(');
									int startMethodName = instrString
											.lastIndexOf('.',
													endMethodName);
									int startClassName = instrString
											.lastIndexOf(' ',
													startMethodName);
									String invokeClassName = instrString
											.substring(
													startClassName,
													startMethodName).trim();
									String invokeMethodName = instrString
											.substring(
													startMethodName + 1,
													endMethodName).trim();
									if (invokeClassName.equals(ClassNameBeingAllocated)
											&& invokeMethodName
													.equals("<init>")) {
										// This might be the <init> call of an
										// object allocated by a later NEW of
										// the same class
										if (NewCount > 0) {
											// An <init> of the same class seen while NewCount is
											// positive belongs to a later NEW, so it is consumed
											// here and the search continues.
											NewCount--;
											continue;
										}
										String InstructionAfterInvokeSpecialTag = createUniqueTag();
										String heapCollectionClassIndexPushInstr = StandaloneBcm
												.getPushIntInstruction(HeapCollectionClassIndex);
										// After invokespecial <init>, the reference left by the
										// dup is on top of the stack. This check reads the enabled
										// array directly even when allocation times are collected.
										mci
												.add(mcs
														.create("getstatic boolean[] com.welnomex.bcm.bootstrap.HeapAnalysisBootstrap.isHeapAnalysisEnabledForClass"));
										mci.add(mcs.create(heapCollectionClassIndexPushInstr));
										mci.add(mcs.create("baload"));
										mci
												.add(mcs
														.create("ifeq "
																+ InstructionAfterInvokeSpecialTag));
										mci.add(mcs.create("dup"));
										heapCollectionClassIndexPushInstr = StandaloneBcm
												.getPushIntInstruction(HeapCollectionClassIndex);
										mci.add(mcs.create(heapCollectionClassIndexPushInstr));
										String methodIdPushInstr = StandaloneBcm
												.getPushIntInstruction(MethodId);
										mci.add(mcs.create(methodIdPushInstr));
										String lineNumberPushInstr = StandaloneBcm
												.getPushIntInstruction(lineNumber);
										mci.add(mcs.create(lineNumberPushInstr));
										// The constructor completion call always passes false,
										// independent of shouldCollectObjectAllocationTimes().
										mci.add(mcs.create("iconst_0"));
										mci
												.add(mcs
														.create("invokestatic void "
																+ HEAP_ANALYSIS_RUNTIME_CLASS_NAME
																+ "."
																+ HEAP_ANALYSIS_CONSTRUCTOR_COMPLETE_EXIT_NAME
																+ "(java.lang.Object,int,int,int,boolean)"));
										mci
												.add(mcs
														.create(InstructionAfterInvokeSpecialTag
																+ ": nop"));
										// This ends the while search, not the switch.
										break;
									}
								}
							}
						}
					}

					bcmEngine.classWasModified = true;
					bcmEngine.currentMethodWasModified = true;
					heapAnalysisBootstrap
							.setHeapAnalysisInstrumentationPerformed(true);
				} // end if (shouldHeapAllocationBeInstrumented())
				break;

			case 182: // invokevirtual
			case 184: // invokestatic
			case 185: // invokeinterface
				// Execution falls through into default, which does nothing.
				processInvokeInstrs(currentInstructionHandle, mci, mcs, methodGen,
						lineNumber);

			default:
				// NOOP
			}

		} catch (InstructionFormatException ife) {
			if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
				IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD, ife);
		}
		if (BcmSystem.isTraceLoggingEnabled_) {
			IBCMLogConstants.TRC_LOGGER
					.exit(LogLevel.DEBUG_MAX, this, METHOD);
		}
	}

	private void processInvokeInstrs(BaseInstruction currentInstructionHandle,
			ApplicationBCMComponent.CodeIterator mci, MutableCodeSegment mcs, MethodInfo methodGen,
			int lineNumber) throws InstructionFormatException {
		// Parses text such as "invokevirtual java.lang.String java.lang.StringBuffer.toString()".
		// The return type is the word before the class, the class runs up to the last '.' before
		// '(', the method name follows that '.', and the signature starts at '('.
		String instrText = currentInstructionHandle.toString();
		int sigStart = instrText.indexOf('(');
		int methodStart = instrText.lastIndexOf('.', sigStart);
		int classStart = instrText.lastIndexOf(' ', methodStart);
		int retValStart = instrText.lastIndexOf(' ', classStart - 1);
		String InvocationClassName = instrText.substring(classStart, methodStart)
				.trim();
		String InvocationMethodName = instrText
				.substring(methodStart + 1, sigStart).trim();
		String InvocationRetVal = instrText.substring(retValStart, classStart)
				.trim();
		// A table row matches on class, method name and return type, columns 0, 1 and 3. The
		// signature column is not compared.
		boolean IsHeapAllocationMethodCall = false;
		String ClassBeingAllocated = null;
		// Search through table to find if there is an invoke instruction that
		// creates an object
		// instance
		for (int i = 0; i < HEAP_ALLOCATION_METHOD_CALLS.length; i++)
			if (HEAP_ALLOCATION_METHOD_CALLS[i][0]
					.equals(InvocationClassName)
					&& HEAP_ALLOCATION_METHOD_CALLS[i][1]
							.equals(InvocationMethodName)
					&& HEAP_ALLOCATION_METHOD_CALLS[i][3]
							.equals(InvocationRetVal)) {
				IsHeapAllocationMethodCall = true;
				ClassBeingAllocated = HEAP_ALLOCATION_METHOD_CALLS[i][3];
				break;
			}

		if (IsHeapAllocationMethodCall) {
			if (classToModify
					.shouldHeapAllocationBeInstrumented(ClassBeingAllocated)) {

				boolean MeasureHeapDelays = classToModify
						.shouldCollectObjectAllocationTimes();
				int HeapCollectionClassIndex = heapAnalysisBootstrap
						.getHeapAnalysisIndexForClass(ClassBeingAllocated);
				String methodSignature = BCMComponentBase
						.getMethodSignature(methodGen);
				int MethodId = bcmEngine.registerMethod(
						methodGen.getName(), methodSignature);
				String IHPastInvocationTag = createUniqueTag();
				// The start call goes before the invoke. The completion check after it reads the
				// stored flag so that both calls are made or neither is.
				if (MeasureHeapDelays) {
					/**
					 * The following code sends control to IHPastInvocationTag
					 * if heap allocation is not enabled. If the current
					 * instruction has no label, one is created by putting a
					 * label on the current instruction.
					 */
					String branchAroundTag = currentInstructionHandle
							.getTag();
					String haMeasureTag = null;
					if (branchAroundTag == null
							|| branchAroundTag.length() == 0) {
						// Give label to current instruction
						String currentInst = currentInstructionHandle
								.toString();
						branchAroundTag = createUniqueTag();
						mci.set(mcs.create(branchAroundTag + ": "
								+ currentInst));
					} else {
						// Create a label for the inserted sequence
						haMeasureTag = createUniqueTag();
					}
					if (haMeasureTag != null)
						// Redirect any branches from branchAroundTag to
						// haMeasureTag
						BCMComponentBase.redirectBranches(mcs,
								branchAroundTag, haMeasureTag, null);

					Vector heapAllocStartInstrs = createCallToHeapAllocationStart(
							HeapCollectionClassIndex, MethodId, lineNumber, mcs,
							branchAroundTag, haMeasureTag);
					// Back up to current instruction and insert call
					// instructions in front of it.
					mci.previous();
					BCMComponentBase.insertInstructions(heapAllocStartInstrs, mcs,
							mci);
					// Reposition at the current instruction
					mci.next();
					// Load heap allocation active flag
					mci.add(mcs
							.create(StandaloneBcm
									.getLocalVariableRefInstruction(
											StandaloneBcm.LOCAL_VAR_REF_LOAD, "int",
											HeapAllocEnabledLocNum)));
					mci.add(mcs.create("ifeq "
							+ IHPastInvocationTag));
				} else {
					mci
							.add(mcs
									.create("getstatic boolean[] com.welnomex.bcm.bootstrap.HeapAnalysisBootstrap.isHeapAnalysisEnabledForClass"));
					String classIndexPushInstr = StandaloneBcm
							.getPushIntInstruction(HeapCollectionClassIndex);
					mci.add(mcs.create(classIndexPushInstr));
					mci.add(mcs.create("baload"));
					mci.add(mcs.create("ifeq "
							+ IHPastInvocationTag));
				}

				// The invoke left the returned object on the stack. One copy is passed to the
				// runtime and the other stays for the caller's code.
				mci.add(mcs.create("dup"));
				String classIndexPushInstr = StandaloneBcm
						.getPushIntInstruction(HeapCollectionClassIndex);
				mci.add(mcs.create(classIndexPushInstr));
				String methodIdPushInstr = StandaloneBcm
						.getPushIntInstruction(MethodId);
				mci.add(mcs.create(methodIdPushInstr));
				String lineNumberPushInstr = StandaloneBcm
						.getPushIntInstruction(lineNumber);
				mci.add(mcs.create(lineNumberPushInstr));
				if (MeasureHeapDelays)
					mci.add(mcs.create("iconst_1"));
				else
					mci.add(mcs.create("iconst_0"));
				mci
						.add(mcs
								.create("invokestatic void "
										+ HEAP_ANALYSIS_RUNTIME_CLASS_NAME
										+ "."
										+ HEAP_ANALYSIS_CONSTRUCTOR_COMPLETE_EXIT_NAME
										+ "(java.lang.Object,int,int,int,boolean)"));
				mci.add(mcs.create(IHPastInvocationTag + ": nop"));

				bcmEngine.classWasModified = true;
				bcmEngine.currentMethodWasModified = true;
				heapAnalysisBootstrap
						.setHeapAnalysisInstrumentationPerformed(true);
			}// end if (shouldHeapAllocationBeInstrumented())
		}// end if (IsHeapAllocationMethodCall)
	}

	public boolean instrumentationRequired() {
		return classToModify.modifyClassForHeapAnalysis();
	}

	private Vector createCallToHeapAllocationStart(int classIndex, int methodId,
			int lineNumber, MutableCodeSegment mc, String branchAroundTag, String haMeasureTag) {
		String METHOD = "createCallToHeapAllocationStart(int classIndex, int methodId, int lineNumber, MutableCodeSegment mc, String branchAroundTag)";
		if(BcmSystem.isTraceLoggingEnabled_)
			IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD, new Object[]{new Integer(classIndex),new Integer(methodId),new Integer(lineNumber),mc,branchAroundTag});
		// The sequence is labelled only when the allocating instruction already had a label.
		// Callers then redirect existing branches here so that jumps to the allocation also reach
		// the start call.
		String startTag = (haMeasureTag!=null) ? haMeasureTag+": " : "";
		Vector instructions = new Vector();
		try { 
			instructions.add(
					mc.create(startTag
								+ "getstatic boolean[] "
								+ HEAP_ANALYSIS_BOOTSTRAP_CLASS_NAME
								+ "."
								+ HEAP_ANALYSIS_ENABLE_ARRAY_NAME));
			String classIndexPushInstr = StandaloneBcm
					.getPushIntInstruction(classIndex);
			
			instructions.add(
					mc.create(classIndexPushInstr));
			
			instructions.add(
					mc.create("baload"));
			
			// One copy of the enabled flag is stored for the matching completion check and the
			// other feeds the ifeq below, so the sequence leaves the operand stack as it found it.
			instructions.add(
					mc.create("dup"));
			
			// The flag slot is allocated here, once per method. Every later load of
			// HeapAllocEnabledLocNum relies on this call having run first, otherwise the load
			// would use slot -1.
			if (HeapAllocEnabledLocNum < 0)
				HeapAllocEnabledLocNum = bcmEngine
						.getLocalVariableIndex();
			
			instructions.add(
					mc.create(
							StandaloneBcm.getLocalVariableRefInstruction(
									StandaloneBcm.LOCAL_VAR_REF_STORE, "int",
									HeapAllocEnabledLocNum)));
			
			// When heap analysis is disabled, this jumps to branchAroundTag, the label of the
			// allocating instruction itself, so only the start call is skipped and the allocation
			// still runs.
			instructions.add(
					mc.create("ifeq " + branchAroundTag));
			
			instructions.add(
					mc.create(classIndexPushInstr));
			
			String methodIdPushInstr = StandaloneBcm
					.getPushIntInstruction(methodId);
			
			instructions.add(
					mc.create(methodIdPushInstr));
			
			String lineNumberPushInstr = StandaloneBcm
					.getPushIntInstruction(lineNumber);
			
			instructions.add(
					mc.create(lineNumberPushInstr));
			
			instructions.add(
					mc.create("invokestatic void "
										+ HEAP_ANALYSIS_RUNTIME_CLASS_NAME
										+ "."
										+ HEAP_ANALYSIS_START_ALLOC_EXIT_NAME
										+ "( int,int,int ) "));
		} catch (InstructionFormatException ife) {
			
			if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
				IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD, ife);
		}
		if(BcmSystem.isTraceLoggingEnabled_)
			IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD,instructions);
		return instructions;
	}

	/**
	 * @see BCMComponentBase#getTagPrefix()
	 */
	protected String getTagPrefix() {
		return "H_";
	}
}

package com.welnomex.bcm;

import static com.welnomex.bcm.logging.IBCMLogConstants.TRC_LOGGER;

import com.welnomex.bcm.stdalone.ClassToModify;
import com.ibm.tivoli.logging.jflt.LogLevel;
import com.ibm.toad.cfparse.ClassFile;
import com.ibm.toad.cfparse.MethodInfo;
import com.ibm.toad.cfparse.attributes.CodeAttrInfo;
import com.ibm.toad.cfparse.instruction.BaseInstruction;
import com.ibm.toad.cfparse.instruction.InstructionFormatException;
import com.ibm.toad.cfparse.instruction.MutableCodeSegment;
import com.ibm.toad.cfparse.utils.Access;
import com.ibm.toad.cfparse.utils.CPUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This is the base for bytecode modification components. It supplies no-op hooks, a per-method tag
 * counter, and helpers that rewrite branch targets and switch instructions through their text
 * form.
 */
abstract class BCMComponentBase implements ApplicationBCMComponent {
	public static final String  COPYRIGHT = "Licensed Materials - Property of Example Corp.\n\n\n(C) Copyright Example Corp. 2004 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n@(#)09   1.2   bcm/src/java/com/welnomex/bcm/BCMComponentBase.java, am_bcm, itcam6 12/10/04 18:30:39\n";
	protected ApplicationBCMEngine      bcmEngine;
	protected ClassToModify             classToModify;
	/**
	 * This counter backs createUniqueTag. modifyMethodStart resets it to 0, so generated tags are
	 * unique only within one method.
	 */
	private   int uniqueLabelGenerator;
  
	
	/**
	 * Constructor
	 *
	 * @pre bcmEngine != null
	 * @param ApplicationBCMEngine bcmEngine
	 * @param ClassToModify        classToModify
	 */
	protected BCMComponentBase(ApplicationBCMEngine bcmEngine, ClassToModify classToModify) {
		final String METHOD = "BCMComponentBase(ApplicationBCMEngine bcmEngine, ClassToModify classToModify)";
		if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
			TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD, bcmEngine, classToModify);
		}

		this.bcmEngine       = bcmEngine;
		this.classToModify   = classToModify;

		if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
			TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD);
		}
		return;
	}

	
	/**
	 * Subclasses that override this must call super, or the tag counter is not reset between
	 * methods.
	 */
	public void modifyMethodStart(ClassFile classGen, MethodInfo methodGen, MutableCodeSegment mc) {
		// this method needs to reset the uniquelabelgenerator to 0
		this.uniqueLabelGenerator = 0;

		return;
	}

  
	public void modifyMethodEnd(ClassFile classGen, MethodInfo methodGen, MutableCodeSegment mc) {
		// the default implementation is null
		// this method should be overridden if needed
		return;
	}
  
	
	public void examineInstruction(BaseInstruction currentInstruction, ApplicationBCMComponent.CodeIterator mci, MutableCodeSegment mcs, ClassFile cf, MethodInfo mi, int lineNumber) {
		// the default implementation is null
		// this method should be overridden if needed
		return;
	}

	
	public void doOverallClassModificationStart(ClassFile cf) {
		// the default implementation is null
		// this method should be overridden if needed
		return;
	}
  
	
	public void doOverallClassModificationEnd(ClassFile cf) {
		// the default implementation is null
		// this method should be overridden if needed
		return;
	}
  
	
	public abstract boolean instrumentationRequired();

	
	/**
	 * Get the textual method signature (without method name) from the supplied method.
	 *
	 * @pre methodInfo != null
	 * @param  MethodInfo       methodInfo
	 * @return String           sig
	 */
	protected static String getMethodSignature(MethodInfo methodInfo) {
		final String METHOD = "getMethodSignature(MethodInfo methodInfo)";
		if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
			TRC_LOGGER.entry(LogLevel.DEBUG_MAX, BCMComponentBase.class, METHOD, methodInfo);
		}

		String sig = null;

		String desc = generateMethodDescriptorString(methodInfo);
		// The descriptor has the form "public static void main(java.lang.String[])". Searching
		// backwards from '(' finds the space before the name and then the one before the return
		// type, so the ", " separators inside the parameter list are never reached.
		int parmStartIndex     = desc.indexOf('(');    // search for the start of the parms
		int methodNameStartIndex = desc.lastIndexOf(' ', parmStartIndex-1);
		int retvalStartIndex     = desc.lastIndexOf(' ', methodNameStartIndex-1);

		// The substring starts at the space before the return type, which drops the access flags.
		// For the example above it is " void main(java.lang.String[])".
		String methodSignature = CPUtils.java2internal(desc.substring(retvalStartIndex));

		int startSig = methodSignature.indexOf(' ');
		sig = methodSignature.substring(startSig).trim();

		if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
			TRC_LOGGER.exit(LogLevel.DEBUG_MAX, BCMComponentBase.class, METHOD, sig);
		}
		return sig;
	}

	
	/**
	 * Generate a method descriptor string for the given <code>MethodInfo</code>.
	 *
	 * This descriptor does not include complete description of the member but sufficient
	 * information to identify it for tracing purposes.  I.e. it contains the access flags, return
	 * type, name, and parameter types.
	 *
	 * @pre methodInfo != null
	 * @param  MethodInfo methodInfo  The method for which a description is generated.
	 * @return String     descriptor  The description string for the method.
	 */
	private static String generateMethodDescriptorString(MethodInfo methodInfo) {
		final String METHOD = "generateMethodDescriptorString(MethodInfo methodInfo)";
		if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
			TRC_LOGGER.entry(LogLevel.DEBUG_MAX, BCMComponentBase.class, METHOD, methodInfo);
		}

		String   methodName       = methodInfo.getName();
		StringBuffer methodDescriptor = new StringBuffer();

		methodDescriptor.append(Access.getMethodAsString(methodInfo.getAccess()));
		methodDescriptor.append(" "+methodInfo.getReturnType());
		methodDescriptor.append(" "+methodName+"(");
		String parms[] = methodInfo.getParams();
		for (int j=0; j<parms.length; j++) {
			methodDescriptor.append(parms[j]+", ");
		}

		// The trailing ", " exists only when there were parameters, so an empty list gives
		// "name()". Parameters int and java.lang.String give "(int, java.lang.String)".
		if (parms.length > 0)  methodDescriptor.setLength(methodDescriptor.length() - 2);             // trim off last ","
		methodDescriptor.append(")");

		if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
			TRC_LOGGER.exit(LogLevel.DEBUG_MAX, BCMComponentBase.class, METHOD, methodDescriptor.toString());
		}
		return methodDescriptor.toString();
	}

	
	/*
	 * <p>
	 * Redirects all occurrences of a specified tag to an alternate tag
	 * within a bytecode instruction sequence.
	 * </p><p>
	 * The redirection applies to all branches that target
	 * the target being replaced (including switch statement, conditional branch,
	 * goto, jsr, and try/catch blocks)
	 * </p><p>
	 * Note that this method will modify the content of the <code>MutableCodeSegment</code> object
	 * referenced by mc.  Also note that this method will not clean up abandoned
	 * tags left behind as a result.
	 * </p>
	 *
	 * @pre mc != null
	 * @pre oldTarget != null
 	 * @pre newTarget != null
	 * @param MutableCodeSegment  mc         A MutableCodeSegment object containing the bytecode
	 *                                       sequence to be modified.
	 * @param String              oldTarget  The old tag to replace
	 * @param String              newTarget  The new tag for the redirection
	 */
	protected static void redirectBranches(MutableCodeSegment mc, String oldTarget, String newTarget, CodeAttrInfo code) {
		final String METHOD = "redirectBranches(MutableCodeSegment mc, String oldTarget, String newTarget, CodeAttrInfo code)";
		if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
			TRC_LOGGER.entry(LogLevel.DEBUG_MAX, BCMComponentBase.class, METHOD, new Object [] {mc, oldTarget, newTarget, code});
		}

		// Tag names are compared by exact string equality in all three passes: single-target
		// branches, switches, and exception table bounds.
		ApplicationBCMComponent.CodeIterator mci          = new ApplicationBCMComponent.CodeIterator(mc);
		boolean     changedExc    = false;

		// first handle the BranchInstructions
		while (mci.hasNext() ) {
			BaseInstruction inst = (BaseInstruction) mci.next();
			// The instruction's own label is read before rewriting and put back as "tag: " in
			// front of the new text, so the replacement built by mc.create keeps the label that
			// other branches may target.
			String originalTag = inst.getTag();
			String instStr = inst.toString().trim();
			if (isBranchInstruction(inst.getOpCode())) {
				// we have a branch instruction!
				// find the branch target (last token), and if it's what we're looking for and replace
				int targetStart = instStr.indexOf(' ');
				String instr  = instStr.substring(0, targetStart).trim();
				String targetTag = instStr.substring(targetStart).trim();
				if (targetTag.equals(oldTarget)) {
					// write the redirected instruction back to the underlying code
					try {
						StringBuffer newInstrText = new StringBuffer();
						if (originalTag != null && originalTag.length() > 0) {
							newInstrText.append(originalTag).append(": ");
						}
						newInstrText.append(instr).append(" ").append(newTarget);
						mci.set(mc.create(newInstrText.toString()));

						if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
							TRC_LOGGER.log(LogLevel.DEBUG_MIN, BCMComponentBase.class, METHOD, "Original instruction: " + instStr +"  replaced with " + newInstrText.toString());
						}
					} catch (UnsupportedOperationException e) {
						if (TRC_LOGGER.isLogging(LogLevel.ERROR)) {
							TRC_LOGGER.exception(LogLevel.ERROR, BCMComponentBase.class, METHOD, e);
						}
					} catch (InstructionFormatException e) {
						if (TRC_LOGGER.isLogging(LogLevel.ERROR)) {
							TRC_LOGGER.exception(LogLevel.ERROR, BCMComponentBase.class, METHOD, e);
						}
					}
				}

			} else if (inst.getOpCode() == 171 || inst.getOpCode() == 170) {   // lookupswitch or tableswitch
				try {
					// now for the SwitchInstructions, either LookUp Or Table
					SwitchInstruction si = null;
					boolean           instructionModified = false;
					if (inst.getOpCode() == 171) {
						// LookupSwitch
						si = new LookupSwitchInstruction(instStr);
					} else {
						// TableSwitch
						si = new TableSwitchInstruction(instStr);
					}

					// for either type of SwitchInstruction, the process of replacing old/new tags can be done by one method
					instructionModified = si.replaceAllOccurrencesOfTag(oldTarget, newTarget);

					// Only a switch that actually used oldTarget, as its default or as a case
					// target, is rewritten; the others are left untouched.
					if (instructionModified) {
						// write this instruction back to the underlying code stream
						String newInstrText = si.toString();
						if (originalTag != null && originalTag.length() > 0) {
							newInstrText = originalTag + ": "+ newInstrText;
						}
						mci.set(mc.create(newInstrText));

						if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
							TRC_LOGGER.log(LogLevel.DEBUG_MIN, BCMComponentBase.class, METHOD, "Original instruction: " + instStr +"  replaced with " + newInstrText);
						}
					}
				} catch (Exception e) {
					// Any failure, including IllegalArgumentException from either switch
					// constructor, is logged and leaves the switch unchanged.
					if (TRC_LOGGER.isLogging(LogLevel.ERROR)) {
						TRC_LOGGER.exception(LogLevel.ERROR, BCMComponentBase.class, METHOD, e);
					}
				}
			}
		}

		// Fix up the try-catch-finally blocks
		// first, alter all of the exception tables
		int numExceptions = mc.getNumExceptions();

		for(int i=0;i<numExceptions;++i) {
			CodeAttrInfo.ExceptionInfo ei = mc.getException(i);

			// Exception table bounds are ints. getTag turns each one into its tag name for
			// comparison, and tagFor turns newTarget back into an int. Start, end and handler are
			// checked independently, so one entry may have several fields moved.
			String      excStart   = mc.getTag(ei.getStart());
			String      excEnd     = mc.getTag(ei.getEnd());
			String      excHandler = mc.getTag(ei.getHandler());

			if (excStart != null && excStart.equals(oldTarget)) {
				// replace this one
				changedExc = true;
				int newStart = mc.tagFor(newTarget, true);
				ei.setStart(newStart);
			}
			if (excEnd != null && excEnd.equals(oldTarget)) {
				// replace this one
				changedExc = true;
				int newEnd = mc.tagFor(newTarget, true);
				ei.setEnd(newEnd);
			}
			if (excHandler != null && excHandler.equals(oldTarget)) {
				// replace this one
				changedExc = true;
				int newHandler = mc.tagFor(newTarget, true);
				ei.setHandler(newHandler);
			}
		}

		// now push these changes down thru code
		if (code != null) mc.updateCodeAttrInfo(code);

		// changedExc only decides whether this message is written.
		if (changedExc && TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
			TRC_LOGGER.log(LogLevel.DEBUG_MAX, BCMComponentBase.class, METHOD, " updated exception handler -- old: "+ oldTarget + " new: " + newTarget);
		}

		if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
			TRC_LOGGER.exit(LogLevel.DEBUG_MAX, BCMComponentBase.class, METHOD);
		}
		return;
	}

	
	/**
	 * Determine whether the supplied opcode is a branch instruction or not.
	 * <p>
	 * This method accepts the conditional branches and goto/jsr with their
	 * _w variants, all of which take a single branch target argument.
	 * </p><p>
	 * This method does not take either of the switching branch instructions as
	 * a valid op code: lookupswitch and tableswitch.
	 * </p>
	 *
	 * @param  int opcode           The opcode of the instruction to evaluate
	 * @return boolean isBranch     true if <b>opcode</b> represents a branch instruction
	 */
	protected static boolean isBranchInstruction(int opcode) {
		// All accepted opcodes take a single target operand, the form redirectBranches relies on.
		// The switch opcodes 170 and 171 have many targets and are handled separately.
		switch (opcode) {
			// if instructions: ifeq .. if_acmpne
			case 153:
			case 154:
			case 155:
			case 156:
			case 157:
			case 158:
			case 159:
			case 160:
			case 161:
			case 162:
			case 163:
			case 164:
			case 165:
			case 166:
			// goto, jsr
			case 167:
			case 168:
			// ifnull, ifnonnull
			case 198:
			case 199:
			// goto_w, jsr_w
			case 200:
			case 201:
				// single valued branch instructions
				return true;

			default:
				return false;
		}
	}

	
	/**
	 * Return a String containing the tag prefix that will
	 * be used with a counter value to generate unique bytecode tags.
	 *
	 * @return String  prefix   The prefix used to generate tags.
	 */
	protected abstract String getTagPrefix();

	
	/**
	 * Generate a unique bytecode tag. This method will create a
	 * unique tag using a counter value and the String
	 * obtained using getTagPrefix() and return that unique
	 * tag.
	 *
	 * @return String tag   The newly generated tag.
	 */
	protected String createUniqueTag() {
		// The counter is post-incremented, so the first tag after a reset ends in 0: a prefix "P"
		// yields "P0", then "P1". Tags are unique only if no tag already in the method is this
		// prefix followed by digits.
		return getTagPrefix() + uniqueLabelGenerator++;
	}


	/**
	 * Inserts a List of Instruction objects into the byte stream
	 * referenced by a MutableCodeSegment, through the supplied
	 * CodeIterator.
	 *
	 * @pre instructionsToInsert != null
	 * @pre mcs != null
	 * @pre mci != null
	 * @param instructionsToInsert The instructions to insert into the byte stream.
	 * @param mcs The MutableCodeSegment supplying services for the insertion.
	 * @param mci The CodeIterator specifying the current location in the byte stream.
	 */
	protected static void insertInstructions(List instructionsToInsert, MutableCodeSegment mcs, ApplicationBCMComponent.CodeIterator mci ) throws InstructionFormatException {
		// Instructions are created and added one at a time. If create throws, those already added
		// stay in the code segment.
		Iterator iter = instructionsToInsert.iterator();
		while(iter.hasNext()) {
			BaseInstruction inst = (BaseInstruction) iter.next();
			// remember to insert the tag if there's one
			String tag = inst.getTag();
			String instructionText = inst.toString();
			if (tag != null && tag.length() > 0) {
				instructionText = tag +": "+ instructionText;
			}
			mci.add(mcs.create(instructionText));
		}
	}
  
	/**
	 * Objects of this class represent a tableswitch instruction.
	 * <p>
	 * The format of the string version of a tableswitch instruction is
	 * <p><pre>
	 *   tableswitch defaulttag #lowrange- #highrange tag0 tag1 tag2 ...
	 * <pre></p>
	 */
	protected static class TableSwitchInstruction extends SwitchInstruction {
		/**
		 * lowrange and highrange bound the case values. A well-formed instance holds highrange -
		 * lowrange + 1 branch tags.
		 */
		int lowrange;
		int highrange;

    
		/*
		  tableswitch [defaulttag] [#[-]lowrange-] [#highrange] [tag]+
		*/

		// List of the tags for each of the branches
		ArrayList branchTags = new ArrayList();

    
		/**
		 * The trailing space is part of the name. The prefix check therefore also requires a
		 * separator, and toString needs no extra space after the name.
		 */
		private static final String TABLESWITCH_INSTRUCTION_NAME = "tableswitch ";

    
		/**
		 * Constructor 
		 *
		 * @pre instructionText != null
		 * @param String instructionText
		 * @exception IllegalArgumentException
		 */
		TableSwitchInstruction(String instructionText) throws IllegalArgumentException {
			final String METHOD = "TableSwitchInstruction(String instructionText)";
			if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
				TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD, instructionText);
			}

			// This becomes true only when every field parsed and the tag count matched the range.
			// Every other path ends in IllegalArgumentException.
			boolean OK = false;

			// trim off any leading or trailing whitespace
			instructionText = instructionText.trim();

			// check for the prolog specific to a table switch instruction
			if (instructionText.startsWith(TABLESWITCH_INSTRUCTION_NAME)) {

				// get rid of the Table Switch name
				instructionText = instructionText.substring(TABLESWITCH_INSTRUCTION_NAME.length()).trim();

				// find the end of the default tag in the instruction string
				int endOfDefaultTagOffset = instructionText.indexOf(' ');

				// the end of the tag should not be the first character, allow for other tests too
				if (endOfDefaultTagOffset > 0) {
					setDefaultTag(instructionText.substring(0, endOfDefaultTagOffset));

					// get rid of the spaces and the tag
					instructionText = instructionText.substring(endOfDefaultTagOffset+1).trim();

					// next character should be "#"
					if (instructionText.startsWith("#")) {

						// check to see if the lowrange begins with an embedded "-"
						int startOffset;
						// A negative lowrange is written as "#-3-". The sign is skipped so that
						// the next '-' found is the terminator, while parseInt still reads from
						// index 1 and keeps the sign, giving -3.
						if (instructionText.charAt(1) == '-') {
							startOffset = 2;
						} else {
							startOffset = 1;
						}

						// get the lowrange value
						int endLowRangeOffset = instructionText.indexOf('-',startOffset);

						// There must be at least one character between '#' and the terminating
						// '-'.
						if (endLowRangeOffset > 1) {
							try {
								lowrange = Integer.parseInt(instructionText.substring(1, endLowRangeOffset));

							} catch (NumberFormatException nfe) {
								throw new IllegalArgumentException();
							}

							// get rid of the number
							instructionText = instructionText.substring(endLowRangeOffset+1).trim();

							// get the highrange value
							if (instructionText.startsWith("#")) {
								int endHighRangeOffset = instructionText.indexOf(' ');

								if (endHighRangeOffset > 1) {

									try {
										highrange = Integer.parseInt(instructionText.substring(1, endHighRangeOffset));

									} catch (NumberFormatException nfe) {
										throw new IllegalArgumentException();
									}

									// number of branch tags implied by the range
									int numExpectedTags = highrange - lowrange + 1;

									// Example: "#-3- #2" expects 6 tags, one for each case value
									// from -3 through 2. A negative count, meaning highrange is
									// below lowrange - 1, is rejected.
									if (numExpectedTags >= 0) {

										// get rid of the highrange
										instructionText = instructionText.substring(endHighRangeOffset+1).trim();

										// how many tags are left
										StringTokenizer tokenizer = new StringTokenizer(instructionText, " ");
										// The count drops once per tag. An extra tag throws at
										// once, and too few tags leave the count above zero, which
										// fails the check after the loop.
										while(tokenizer.hasMoreTokens()) {

											// more tags than the range allows?
											if (numExpectedTags-- == 0)
												throw new IllegalArgumentException(instructionText);

											String nextTag = tokenizer.nextToken();
											branchTags.add(nextTag);
										}

										if (numExpectedTags == 0) {
											OK = true;
										}
									}
								}
							}
						}
					}
				}
			}


			if(!OK) {
				// something was wrong!
				throw new IllegalArgumentException(instructionText);
			}

			if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
				TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD);
			}
		}
    
		int getLowRange() {
			return lowrange;
		}

        
		int getHighRange() {
			return highrange;
		}
        
		/**
		 * The range setters, addBranchTag and removeBranchTag do not keep the tag count equal to
		 * highrange - lowrange + 1. toString output parses back only while the two agree.
		 */
		void setLowRange(int lowrange) {
			this.lowrange = lowrange;
		}
        
		void setHighRange(int highrange) {
			this.highrange = highrange;
		}
                
        
		int getNumBranchTags() {
			return branchTags.size();
		}
        
		String getBranchTag(int index) {
			final String METHOD = "getBranchTag(int index)";
			if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
				TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD, new Integer(index));
			}

			String sReturn = null;
			// Only the upper bound is checked. An index past the end gives null, and a negative
			// one reaches ArrayList.get, which throws.
			if (index < getNumBranchTags()) {
				sReturn = (String)branchTags.get(index);
			}

			if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
				TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD, sReturn);
			}
			return sReturn;
		}

        
		void setBranchTag(int index, String branchTag) {
			final String METHOD = "setBranchTag(int index, String branchTag)";
			if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
				TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD, new Integer(index), branchTag);
			}

			// An index past the end is silently ignored.
			if (index < getNumBranchTags()) {
				branchTags.set(index, branchTag);
			}

			if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
				TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD);
			}
		}
        
        
		void removeBranchTag(int index) {
			if (index < getNumBranchTags()) {
				branchTags.remove(index);
			}
		}
        
		void addBranchTag(String branchTag) {
			branchTags.add(branchTag);
		}
        
        
		/**
		 * This emits the same layout the constructor parses, for example "tableswitch D #-3- #2 a
		 * b c d e f".
		 */
		public String toString() {
			StringBuffer SB = new StringBuffer();
			SB.append(TABLESWITCH_INSTRUCTION_NAME).append(defaultTag)
				.append(" #").append(Integer.toString(lowrange)).append("-")
				.append(" #").append(Integer.toString(highrange));

			for(int i=0;i<branchTags.size();++i) {
				String nextTag = (String)branchTags.get(i);
				SB.append(" ").append(nextTag);
			}

			return SB.toString();
		}


		/**
		 * Replace the specified old tag with the specified new tag in the
		 * default tag and in all branch tags.
		 *
		 * @pre oldTag != null
		 * @pre newTag != null
		 * @param oldTag
		 * @param newTag
		 */
		boolean replaceAllOccurrencesOfTag(String oldTag, String newTag) {
			// This returns true if the default tag or any branch tag matched. Every matching entry
			// is replaced, not just the first.
			final String METHOD = "replaceAllOccurrencesOfTag(String oldTag, String newTag))";

			if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
				TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD, oldTag, newTag);
			}

			// this returns true if the old tag is the defaultTag
			boolean bReturn = super.replaceAllOccurrencesOfTag(oldTag, newTag);

			// check each one of the tags in the tableswitch, and replace all of the occurrences
			int numTags = branchTags.size();
			for(int i=0;i<numTags;++i) {
				String nextTag = (String)branchTags.get(i);
				if (nextTag.equals(oldTag)) {
					branchTags.set(i, newTag);
					changed = true;
					bReturn = true;
				}
			}

			if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
				TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD, bReturn);
			}
			return bReturn;
		}
	}//--- end of inner class TableSwitchInstruction


	/** 
	 * Objects of this class represent a lookupswitch instruction.
	 * <p>
	 * The format of the string version of a lookupswitch instruction is
	 * <p><pre>
	 *   lookupswitch defaulttag #npairs (#key,tag)(#key,tag) ...
	 * <pre></p>
	 * <p>
	 * The key values in the instruction are present in signed integer format.
	 * </p>
	 */
	protected static class LookupSwitchInstruction extends SwitchInstruction {

		/**
		 * One key and target entry of a lookupswitch; value is the signed case key.
		 */
		private class MatchPair {
			private int value;
			private String tag;

			/**
			 * Constructor
			 *
			 * @pre matchPairString != null
			 * @param String matchPairString
			 * @exception IllegalArgumentException
			 */
			MatchPair(String matchPairString) throws IllegalArgumentException {
				// Parentheses are optional, so both "(#-5,L3)" and "#-5,L3" give value -5 and tag
				// "L3".
				final String METHOD = "MatchPair(String matchPairString)";
				if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
					TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD, matchPairString);
				}

				// trim off any leading or trailing whitespace
				matchPairString = matchPairString.trim();

				// if there are parens, get rid of them
				if (matchPairString.startsWith("(") && matchPairString.endsWith(")")) {
					matchPairString = matchPairString.substring(1, matchPairString.length() - 1);
				}

				// trim off any leading or trailing whitespace
				matchPairString = matchPairString.trim();

				// check the next character for the pound sign
				if (matchPairString.startsWith("#")) {
					// trim off the pound sign
					matchPairString = matchPairString.substring(1);

					// find the comma in the string
					int commaOffset = matchPairString.indexOf(',');

					// there should be a comma in there somewhere, and not at either end
					if (commaOffset > 0 && commaOffset < matchPairString.length()-1) {

						// get the string version of the value
						String valueAsString = matchPairString.substring(0, commaOffset);
	
						// make sure there are no funny characters in the string
						try {
							// parseInt does not trim, so a space before the comma, as in "#5 ,L3",
							// is rejected.
							value = Integer.parseInt(valueAsString);
						} catch (NumberFormatException nfe) {
							throw new IllegalArgumentException();
						}

						// what's left must be the tag
						tag = matchPairString.substring(commaOffset+1).trim();

						if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
							TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD);
						}
						return;
					}
				}

				// something didn't work ...
				throw new IllegalArgumentException();
			}

        
			/**
			 * Constructor
			 *
			 * @pre tag != null
			 * @param value
			 * @param String tag
			 */
			MatchPair(int value, String tag) {
				final String METHOD = "MatchPair(int value, String tag)";
				if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
					TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD, new Integer(value), tag);
				}

				this.value = value;
				this.tag = tag;
  
				if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
					TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD);
				}
				return;
			}
        
        
			int getValue() {
				return value;
			}

        
			String getTag() {
				return tag;
			}

        
			void setTag(String newTag) {
				tag = newTag;
			}

        
			public String toString() {
				StringBuffer SB = new StringBuffer();
				SB.append("(#").append(Integer.toString(value)).append(",").append(tag).append(")");
				return SB.toString();
			}
		}


		/**
		 * insertMatch keeps this list in ascending key order, but the constructor adds parsed
		 * pairs in the order they appear without sorting.
		 */
		ArrayList matchPairs = new ArrayList();

    
		private static final String LOOKUPSWITCH_INSTRUCTION_NAME = "lookupswitch ";

    
		/**
		 * Constructor
		 *
		 * @pre instructionText != null
		 * @param String instructionText
		 * @exception IllegalArgumentException
		 */
		LookupSwitchInstruction(String instructionText) throws IllegalArgumentException {
			final String METHOD = "LookupSwitchInstruction(String instructionText)";
			if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
				TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD, instructionText);
			}

			boolean OK = false;
			// The original text is kept for exception messages, since instructionText is consumed
			// as parsing proceeds.
			String origInstructionText = instructionText;

			// trim off any leading or trailing whitespace
			instructionText = instructionText.trim();

			// check for the prolog specific to a lookup switch instruction
			if (instructionText.startsWith(LOOKUPSWITCH_INSTRUCTION_NAME)) {

				// get rid of the lookupswitch name
				instructionText = instructionText.substring(LOOKUPSWITCH_INSTRUCTION_NAME.length()).trim();

				// find the end of the default tag in the instruction string
				int endOfDefaultTagOffset = instructionText.indexOf(' ');

				// the end of the tag should not be the first character, allow for other tests too
				if (endOfDefaultTagOffset > 0) {
					setDefaultTag(instructionText.substring(0, endOfDefaultTagOffset));

					// get rid of the spaces and the tag
					instructionText = instructionText.substring(endOfDefaultTagOffset+1).trim();

					// if we're down to a pound sign, then we know we're on the right track
					if (instructionText.startsWith("#")) {

						// determine where the npairs integer is in the instruction
						int endOfNumPairsOffset = instructionText.indexOf(' ');
						int NumPairs = 0;

						// A space after the count means pairs follow. Exactly NumPairs
						// parenthesized pairs are read, and any text after them is not examined.
						if (endOfNumPairsOffset > 1) {
							try {
								NumPairs = Integer.parseInt(instructionText.substring(1, endOfNumPairsOffset));
							} catch (NumberFormatException nfe) {
								throw new IllegalArgumentException(origInstructionText);
							}
      
							// get rid of the field (including the pound sign)
							instructionText = instructionText.substring(endOfNumPairsOffset+1);

							// loop for NumPairs times and find the tokens between parens
							while(NumPairs-- > 0) {

								// trim off any garbage at the beginning
								instructionText = instructionText.trim();

								// get the next pair out of the string
								if (!instructionText.startsWith("(")) {
									throw new IllegalArgumentException(origInstructionText);
								}

								// find the end of the match pair
								int rightParenOffset = instructionText.indexOf(")");

								// The text starts with '(', so any ')' found is at offset 1 or
								// more, and -1 means the pair is unterminated.
								if (rightParenOffset > 0) {

									// this should be a match pair string
									MatchPair newPair = new MatchPair(instructionText.substring(0, rightParenOffset+1));
									matchPairs.add(newPair);

									// get rid of this part of the instruction
									instructionText = instructionText.substring(rightParenOffset+1);
       
								} else {
									throw new IllegalArgumentException(origInstructionText);
								}
							}

							OK = true;

						} else if (endOfNumPairsOffset == -1) {

							try {
								NumPairs = Integer.parseInt(instructionText.substring(1, instructionText.length()));
							} catch (NumberFormatException nfe) {
								throw new IllegalArgumentException(origInstructionText);
							}

							// With no space after the count nothing follows it, which is valid
							// only for "#0". For example, "#2" with no pairs is rejected.
							if (NumPairs == 0) {
								OK = true;
							}
						}
					}
				}
			}

			if(!OK) {
				// something was wrong!
				throw new IllegalArgumentException(origInstructionText);
			}

			if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
				TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD);
			}
		}

        
        
		/**
		 * Returns the current number of match pairs contained
		 * by this lookup switch instruction.
		 *
		 * @return                             numPairs The current number of match pairs.
		 */
		int getNumPairs() {
			return matchPairs.size();
		}

        
		/**
		 * Retrieves the match value at a specified offset in the list
		 * of match pairs.
		 *
		 * @param int        index             The index of the desired match value.
		 * @return                             matchValue The match value.
		 */
		int getMatchValue(int index) {
			final String METHOD = "getMatchValue(int index)";
			if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
				TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD, new Integer(index));
			}

			// An index past the end returns 0, which cannot be told apart from a real key of 0.
			int iRetValue = 0;

			if (index < getNumPairs()) {
				MatchPair nextMP = (MatchPair) matchPairs.get(index);
				iRetValue = nextMP.getValue();
			}

			if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
				TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD, iRetValue);
			}
			return iRetValue;
		}

        
		/**
		 * Retrieves the branch target tag associated with the match
		 * pair at a specified offset in the list of match pairs.
		 *
		 * @param int        index             The index of the desired match pair.
		 * @return String                      sRetValue The target tag associated with the match.
		 */
		String getMatchTag(int index) {
			final String METHOD = "getMatchTag(int index)";
			if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
				TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD, new Integer(index));
			}

			String sRetValue = null;

			if (index < getNumPairs()) {
				MatchPair nextMP = (MatchPair) matchPairs.get(index);
				sRetValue = nextMP.getTag();
			}

			if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
				TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD, sRetValue);
			}
			return sRetValue;
		}

        
		/**
		 * Removes the match pair at the specified offset from the
		 * list of match pairs.  The branch target for the match is also
		 * removed.
		 *
		 * @param int        index             The index of the desired match pair.
		 */
		void removeMatch(int index) {
			final String METHOD = "removeMatch(int index)";
			if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
				TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD, new Integer(index));
			}

			if (index < getNumPairs()) {
				matchPairs.remove(index);
			}

			if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
				TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD);
			}
		}

        
		/**
		 * Inserts a match pair into the list at the appropriate location in
		 * ascending key-value order.
		 *
		 * @pre tag != null
		 * @param int        value             The key value for the new match pair.
		 * @param String     tag               The branch target for the new match pair.
		 * @return                             index The index of the new match pair in the list.
		 */
		int insertMatch(int value, String tag) {
			final String METHOD = "insertMatch(int value, String tag)";
			if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
				TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD, new Integer(value), tag);
			}

			MatchPair newPair = new MatchPair(value, tag);
			int iReturn = insertMatch(newPair);

			if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
				TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD, iReturn);
			}
			return iReturn;
		}

        
		/**
		 * Inserts a match pair into the list at the appropriate location in
		 * ascending key-value order.
		 *
		 * @pre newPair != null
		 * @param MatchPair  newPair           The new match pair for the list.
		 * @return iReturnValue                The index where the pair was inserted
		 */
		private int insertMatch(MatchPair newPair) {
			final String METHOD = "insertMatch(MatchPair newPair)";
			if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
				TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD, newPair);
			}

			int iReturnValue = -1;

			// go through the list until we find one of a greater value than the new pair being inserted
			for(int i=0;i<getNumPairs();++i) {

				MatchPair MP = (MatchPair) matchPairs.get(i);
				// Strict less-than places a new pair after any pairs with the same key, and
				// duplicate keys are not rejected. Example: with keys 1, 5, 9, a new key 5 goes in
				// at index 2.
				if (newPair.getValue() < MP.getValue()) {

					// put this one ahead of this match pair
					matchPairs.add(i, newPair);
					iReturnValue = i;
					newPair = null;

					// this one has been inserted, we're done
					break;
				}
			}

			// if the new pair hasn't been inserted, it must be the highest value
			if (newPair != null) {
				matchPairs.add(newPair);
				iReturnValue = matchPairs.size()-1;
			}

			if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
				TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD, iReturnValue);
			}
			return iReturnValue;
		}

        
		/**
		 * Replaces the match pair at the indicated index with a newpair.
		 *
		 * @pre tag != null
		 * @param int        index             The index of the match pair to be modified.
		 * @param int        value             The new match value.
		 * @param String     tag               The tag of the new match pair.
		 * @return iReturn                     The index of the newly added match pair.
		 */
		int replaceMatch(final int index, final int value, String tag) {
			final String METHOD = "replaceMatch(int index, int value, String tag)";
			if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
				TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD, new Object [] { new Integer(index), new Integer(value), tag });
			}

			// the new value may belong at a different position, so remove and re-insert in key order
			removeMatch(index);
			// If index is out of range, nothing is removed but the pair is still inserted. The
			// returned position can differ from index because the pair is placed by key.
			int iReturn = insertMatch(value, tag);

			if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
				TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD, iReturn);
			}
			return iReturn;
		}

        
		/**
		 * Replaces the branch target associated with a match pair using
		 * the specified target tag.
		 *
		 * @pre tag != null
		 * @param int        index             The index of the match pair to be modified.
		 * @param String     tag               The tag of the new match pair.
		 */
		void replaceTag(int index, String tag) {
			final String METHOD = "replaceTag(int index, String tag)";
			if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
				TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD, new Integer(index), tag);
			}

			if (index < getNumPairs()) {
				MatchPair MP = (MatchPair) matchPairs.get(index);
				MP.setTag(tag);
			}

			if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
				TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD);
			}
		}

        
		public String toString() {
			StringBuffer SB = new StringBuffer();

			int numPairs = getNumPairs();
			// Pairs are written back to back, as in "lookupswitch D #2 (#1,a)(#5,b)". With no
			// pairs the output ends in "#0 ", which the constructor's trim reduces to the "#0"
			// form.
			SB.append(LOOKUPSWITCH_INSTRUCTION_NAME).append(defaultTag)
				.append(" #").append(Integer.toString(numPairs)).append(" ");

			for(int i=0;i<numPairs;++i) {
				MatchPair nextMP = (MatchPair) matchPairs.get(i);
				SB.append(nextMP.toString());
			}

			return SB.toString();
		}



		/**
		 * Replace the specified old tag with the specified new tag in the
		 * default tag and in all match pairs.
		 *
		 * @pre oldTag != null
		 * @pre newTag != null
		 * @param oldTag
		 * @param newTag
		 */
		boolean replaceAllOccurrencesOfTag(String oldTag, String newTag) {
			// This returns true if the default tag or any pair target matched. All matching pairs
			// are changed.
			boolean bReturn = super.replaceAllOccurrencesOfTag(oldTag, newTag);
			// this returns true if the old tag is the defaultTag

			// check each target tag in the match pairs
			int numPairs = getNumPairs();

			for(int i=0;i<numPairs;++i) {

				MatchPair nextMP = (MatchPair) matchPairs.get(i);
				if (nextMP.getTag().equals(oldTag)) {
					nextMP.setTag(newTag);
					changed = true;
					bReturn = true;
				}
			}

			return bReturn;
		}

	}//--- end of inner class LookupSwitchInstruction


	/**
	 * The SwitchInstruction abstract class is the superclass of the
	 * <code>LookupSwitchInstruction</code> and <code>TableSwitchInstruction</code> classes.
	 * It provides support for common functionality.
	 */
	protected abstract static class SwitchInstruction {
		/**
		 * This is null until a subclass constructor sets it. replaceAllOccurrencesOfTag
		 * dereferences it, and both constructors set it before checking the rest of the text.
		 */
		String defaultTag;
		/**
		 * Any replacement sets this flag and nothing here clears it. redirectBranches relies on
		 * the returned boolean instead.
		 */
		boolean changed = false;

    
		SwitchInstruction() { }

    
		String getDefaultTag() {
			return defaultTag;
		}

    
		void setDefaultTag(String tag) {
			defaultTag = tag;
		}


		/**
		 * Replace the specified old tag with the specified new tag.
		 *
		 * @pre oldTag != null
		 * @pre newTag != null
		 * @param oldTag
		 * @param newTag
		 */
		boolean replaceAllOccurrencesOfTag(String oldTag, String newTag) {
			final String METHOD = "replaceAllOccurrencesOfTag(String oldTag, String newTag)";
			if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
				TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD, oldTag, newTag);
			}

			boolean bReturn = false;

			if (defaultTag.equals(oldTag)) {
				defaultTag = newTag;
				changed = true;
				bReturn = true;
			}

			if (TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
				TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD, bReturn);
			}
			return bReturn;
		}
	}

}//--- end of BCMComponentBase

/*
 * Maps each entry of a method's LineNumberTable attribute to the instruction object that starts at
 * that entry's start PC, so a line number can later be found from an instruction. The constructor
 * walks the instruction list once, adding up instruction lengths to track byte offsets. The index
 * and offset never move backwards, so entries are expected in ascending start PC order. If the
 * walk fails, the error is logged and the remaining slots stay null; the lookup stops at the first
 * null slot.
 */
package com.welnomex.bcm;

import com.welnomex.bcm.logging.IBCMLogConstants;
import com.ibm.tivoli.logging.jflt.LogLevel;
import com.ibm.toad.cfparse.MethodInfo;
import com.ibm.toad.cfparse.attributes.CodeAttrInfo;
import com.ibm.toad.cfparse.attributes.LineNumberAttrInfo;
import com.ibm.toad.cfparse.instruction.BaseInstruction;
import com.ibm.toad.cfparse.instruction.MutableCodeSegment;

import java.util.Vector;

public class LineNumberTable {
	
	private class lineNumberToInstructionXREF {
	
		private int lineNumber;
		private BaseInstruction inst;
	
		private lineNumberToInstructionXREF(int lineNumber,
				BaseInstruction inst) {
			this.lineNumber = lineNumber;
			this.inst = inst;
		}

		public int getLineNumber() {
			return lineNumber;
		}

		public BaseInstruction getInstruction() {
			return inst;
		}
	}
	
	private LineNumberTable.lineNumberToInstructionXREF []table;
	
	public LineNumberTable( MethodInfo mi, MutableCodeSegment MCS )
	{
		String METHOD = "LineNumberTable(MethodInfo mi, MutableCodeSegment MCS)";
		try
		{
			// Grab the Code Attribute
			CodeAttrInfo code = (CodeAttrInfo) mi.getAttrs().get("Code");
			// Grab the LineNumberTable Attribute
			LineNumberAttrInfo LNAI = (LineNumberAttrInfo)code.getAttrs().get("LineNumberTable");

			// Without this attribute the table stays null and every lookup returns -1.
			if( LNAI != null )
			{
				this.table = new LineNumberTable.lineNumberToInstructionXREF [LNAI.length()];
				// grab all instructions...
				Vector il = MCS.getInstructions();
				
				// Walk the instructions to find the one at each line's start PC.
				int currentInstructionIndex = 0;
				// Byte offset of the instruction at currentInstructionIndex, starting at the first
				// instruction.
				int currentOffset = 0;
				
				try
				{
					for( int i = 0; i < LNAI.length(); i++ )
					{
						int nextLineNumber = LNAI.getLineNumber(i);
						int nextStartPC = LNAI.getStartPC(i);

						BaseInstruction currentInstruction = (BaseInstruction)il.get(currentInstructionIndex);


						// Example: with a 1-byte first instruction and a 2-byte second one, start
						// PC 3 advances the offset 0 to 1 to 3 and selects index 2. A start PC
						// that falls inside an instruction overshoots to the following one.
						while( nextStartPC > currentOffset )
						{
							// go to the next instruction in the table...
							currentOffset += currentInstruction.getLength(currentOffset);
							currentInstructionIndex++;
							currentInstruction = (BaseInstruction)il.get( currentInstructionIndex );
						}
						// Set the object at the array location.
						this.table[i] = new LineNumberTable.lineNumberToInstructionXREF( nextLineNumber, currentInstruction );											
					}
				}
				catch(Exception e)
				{
					// A start PC past the last instruction makes il.get throw, which ends the walk
					// here; slots filled so far stay usable.
					if(IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
					{

						IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD, e);
					}
				}
			}
		}
		catch( Throwable e )
		{
			// This also catches a method with no Code attribute, where code is null; the table
			// then stays null.
			if(IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
			{
				IBCMLogConstants.TRC_LOGGER.exit(LogLevel.ERROR, this, METHOD, e);
			}
		}		
	}
	
	public int getLineNumberForInstruction( BaseInstruction inst )
	{
		if( this.table != null )
		{
		
			for( int i = 0; i < this.table.length; i++ )
			{
				if( this.table[i] != null )
				{
					// Matching uses object identity, so the instruction must come from the same
					// code segment given to the constructor.
					if( inst == this.table[i].getInstruction() )
						return this.table[i].getLineNumber();
				}
				else
					break;
			}
		
			// Reached when no slot holds this instruction, or a null slot ended the scan early.
			return -1;
		}
		else
			return -1;
	}
}

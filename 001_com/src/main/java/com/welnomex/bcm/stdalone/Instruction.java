/*
 * Holds the description of one instruction as mostly string fields, such as the invoke kind, the
 * method to call, a local variable slot or a field to access, plus a list of MethodArgumentType
 * entries for argument types. prepare() does nothing, so values stay exactly as set. Only
 * arrayDimension is converted from text, through its setter. toString() reports just the fields
 * that were set.
 */
package com.welnomex.bcm.stdalone;

import java.util.Vector;

public class Instruction {

	public static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft\n\n\n(C) Copyright Examplesoft Inc. 2004 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Examplesoft Inc.\n\n @(#)87   1.5   bcm/src/java/com/welnomex/bcm/stdalone/Instruction.java, am_bcm, itcam6, 20060328161513 6/20/05 23:18:07";

	public String instructionType;

	public String methodInClassName;

	public String kindOfInvokeCall;

	public String methodToInvoke;

	public String methodReturnType;

	public Vector methodArgumentType = new Vector();

	public String indexOfLocalVariable;

	public String typeOfLocalVariable;

	public String fieldPresentInClass;

	public String kindOfField;

	public String fieldName;

	public String fieldType;

	/**
	 * Integer.parseInt on the trimmed text: " 2 " gives 2, while non-numeric text throws
	 * NumberFormatException and a null value throws NullPointerException.
	 */
	public void setarrayDimension(String value) {
	 this.arrayDimension = Integer.parseInt(value.trim());
   }  

	/**
	 * Stays 0 unless setarrayDimension or a direct assignment changes it.
	 */
	public int arrayDimension = 0 ;
	public short _kindOfInvokeCall;
	public int _indexOfLocalVariable;
	public String classOfLocalVariable;
	public short _kindOfField;

	private static java.lang.Class constantsClass = null;

	// Nothing to prepare for an instruction.
	public void prepare() throws Exception {
	}

	/**
	 * Names the element type that toString() casts each methodArgumentType entry to.
	 */
	public String getmethodArgumentTypeClassName() {
		return "com.welnomex.bcm.stdalone.MethodArgumentType";
	}

	/**
	 * This method turns the Instruction object into a string.
	 *
	 * @return instruction information as a string.
	 **/
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("Instruction[");


		// Fields left null are skipped, so the output lists only what was set, in this order
		// rather than the declaration order.
		if (methodInClassName != null) {
			buffer.append(" methodInClassName = ").append(methodInClassName );
		}
		if (kindOfInvokeCall != null) {
			buffer.append(" kindOfInvokeCall = ").append(kindOfInvokeCall);
		}

		if (methodToInvoke != null) {
			buffer.append(" methodToInvoke = ").append(methodToInvoke);
		}

		if (methodReturnType != null) {
			buffer.append(" methodReturnType = ").append(methodReturnType);
		}

		if (indexOfLocalVariable != null) {
			buffer.append(" indexOfLocalVariable = ").append(indexOfLocalVariable);
		}

		if (typeOfLocalVariable != null) {
			buffer.append(" typeOfLocalVariable = ").append(typeOfLocalVariable);
		}

		if (classOfLocalVariable != null) {
			buffer.append(" classOfLocalVariable = ").append(classOfLocalVariable);
		}

		if (instructionType != null) {
			buffer.append(" instructionType = ").append(instructionType);
		}




		if (fieldPresentInClass != null) {
			buffer.append(" fieldPresentInClass = ").append(fieldPresentInClass);
		}

		if (kindOfField != null) {
			buffer.append(" kindOfField = ").append(kindOfField);
		}

		if (fieldName != null) {
			buffer.append(" fieldName = ").append(fieldName);
		}

		if (fieldType != null) {
			buffer.append(" fieldType = ").append(fieldType);
		}

		// arrayDimension is a primitive, so it is written every time, even when 0.
		buffer.append(" arrayDimension = ").append(arrayDimension);
		// Each entry must be a MethodArgumentType or the cast throws ClassCastException; with
		// types "I" and "J" this appends " methodArgumentType = [ I, J,  methodArgumentType = ] ".
		if (methodArgumentType != null && methodArgumentType.size() > 0){
			buffer.append(" methodArgumentType = [ ");
			for(int i=0;i<methodArgumentType.size();i++){
				MethodArgumentType m = (MethodArgumentType) methodArgumentType.get(i);
				String argType = m.getmethodArgumentType();
				buffer.append(argType).append(", ");
			}
			
			buffer.append(" methodArgumentType = ] ");
		}

		buffer.append("]");

		return buffer.toString();
	}
}

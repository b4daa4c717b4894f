/*
 * Callback the class table drives once for each known class: it asks for a decision by the class
 * name, then hands that decision back with the class's index.
 */
package com.welnomex.bcm.bootstrap;

public interface HeapAnalysisEnabler
	{
	public static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft\n\n" +
	      "\n(C) Copyright Examplesoft 2004 All Rights Reserved.\n\n" +
												  "US Government Users Restricted Rights - " +
					"Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract " +
					"with Examplesoft.\n\n@(#)16   1.2   bcm/src/java/com/welnomex/bcm/bootstrap/HeapAnalysisEnabler.java, am_bcm, itcam6, 20060629093032 12/10/04 18:30:23\n";
	
	public boolean shouldHeapAnalysisBeEnabledForClass(String className);
	/**
	 * Receives the answer just given for the same class, paired with the index the table assigned
	 * to that class name.
	 */
	public void enableHeapAnalysisForClass(int classIndex, boolean enabled);
	
	}

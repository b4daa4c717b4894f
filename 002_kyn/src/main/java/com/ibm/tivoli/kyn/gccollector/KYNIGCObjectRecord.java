package com.ibm.tivoli.kyn.gccollector;

import com.ibm.tivoli.kyn.networkcontroller.protocol.KYNSample;

/**
 *
 * <UL>
 *   <LI> Should be used to identify objects that are to be returned by
 *        implementations of the KYNIGCParseEngine interface.
 * </UL>
 *
 */
interface KYNIGCObjectRecord
{
  public static final String COPYRIGHT =   
	"Licensed Materials - Property of IBM\n" + 
	"5724-L62\n\n\n" +
	"(C) Copyright IBM Corp. 2005 All Rights Reserved.\n\n" + 
	"US Government Users Restricted Rights - Use, duplication or\n" + 
	"disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n" +
	"@(#)73   1.2   itm.probe/src/java/com/ibm/tivoli/kyn/gccollector/KYNIGCObjectRecord.java, am_itm.probe, itcam6, 20070630_FP6 5/19/05 16:49:09\n" ;

  /**
   * Convert the object record to sample
   *
   * <p>KYNIBMGCLogMessageHandler calls toSample on every record it handles, and once more on each
   * nested GC cycle of an AF record.
   *
   * @return KYNSample
   */
  KYNSample toSample(int intervalTime);
}

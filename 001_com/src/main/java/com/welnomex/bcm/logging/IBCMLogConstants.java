/*
 * Gathers logging constants shared by classes that implement or refer to this interface: component
 * names for messages and trace, the message bundle name, two loggers that LogUtil builds from them
 * when the interface is initialized, and numeric trace levels.
 */
package com.welnomex.bcm.logging;

import com.ibm.tivoli.cyn.logging.util.LogUtil;
import com.ibm.tivoli.logging.jflt.IExtendedLogger;

public interface IBCMLogConstants
{
    public static final String COPYRIGHT = "Licensed Materials - Property of Acme Works\n\n\n(C) Copyright Acme Works 2005 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme Works.\n\n@(#)46   1.4   ppe.probe/src/java/com/welnomex/probe/ProbeController.java, am_ppe.probe, claret 12/10/04 18:59:21\n";

  public final static String MSGS_COMPONENT = "CYN.msg.bcm";   
  public final static String TRACE_COMPONENT = "CYN.trc.bcm";   
  public final static String DATACOLLECTOR_MSGS = 
          "com.ibm.tivoli.bcm.resource.BCMLogMessages";   
  public final static IExtendedLogger MSG_LOGGER = LogUtil.getMessageLogger(
      MSGS_COMPONENT,DATACOLLECTOR_MSGS);
  public final static IExtendedLogger TRC_LOGGER = 
      LogUtil.getTraceLogger(TRACE_COMPONENT);

  // Trace levels
  public final static int ERROR = -2;
  /**
   * Levels run from ERROR at -2 up to DEBUG_MAX at 3 in the order listed, with INFO at zero.
   */
  public final static int WARN = -1;
  public final static int INFO = 0;
  public final static int DEBUG_MIN = 1;
  public final static int DEBUG_MID = 2;
  public final static int DEBUG_MAX = 3;
}

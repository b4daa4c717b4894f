/*
 * Names the proxy's message and trace components and creates two shared loggers when the interface
 * is first initialized: a message logger using the PROXY_MSGS bundle, and a trace logger that
 * ProxyService uses.
 */
package com.welnomex.proxy;

import com.ibm.tivoli.cyn.logging.util.LogUtil;
import com.ibm.tivoli.logging.jflt.IExtendedLogger;

/**
 * The loggers of the proxy service.
 */
public interface ProxyConstants {

    public final static String MSGS_COMPONENT = "CYN.msg.proxy";
    public final static String TRACE_COMPONENT = "CYN.trc.proxy";
    public final static String PROXY_MSGS =
            "com.welnomex.proxy.resource.ProxyLogMessages";

    public final static IExtendedLogger MSG_LOGGER = LogUtil.getMessageLogger(
            MSGS_COMPONENT, PROXY_MSGS);
    public final static IExtendedLogger TRC_LOGGER =
            LogUtil.getTraceLogger(TRACE_COMPONENT);
}

package com.welnomex.bcm.stdalone;

import com.welnomex.bcm.logging.IBCMLogConstants;
import com.ibm.tivoli.logging.jflt.LogLevel;

import java.util.Vector;

/**
 * The class that accumulates the RequestInfo, MethodInfo and FieldInfo
 * elements of the configuration.
 *
 */
public class RequestInfoMap {
    public static final String COPYRIGHT =
    "Licensed Materials - Property of IBM\n\n" +
    "\n(C) Copyright IBM Corp. 2005 All Rights Reserved.\n\n" +
    "US Government Users Restricted Rights - Use, duplication or\n" +
    "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n" +
    "\n@(#)93   1.4   bcm/src/java/com/welnomex/bcm/stdalone/RequestInfoMap.java, am_bcm, itcam6, 20060328161513 6/29/05 10:48:14\n";

    /**
     * the attribute that contains the RequestInfo objects
     */
    public Vector requestInfo = new Vector();
    /**
     * To get the RequestInfo class name
     *
     * @return the className of the class corresponding to the requestInfo sub-element
     */
    public String getrequestInfoClassName() {
        return "com.welnomex.bcm.stdalone.RequestInfo";
    }

    /**
     * the attribute that contains the MethodInfo objects
     */
    public Vector methodInfo = new Vector();
    /**
     * To get the MethodInfo class name
     *
     * @return the className of the class corresponding to the methodInfo sub-element
     */
    public String getmethodInfoClassName() {
        return "com.welnomex.bcm.stdalone.MethodInfo";
    }

    /**
     * the attribute that contains the FieldInfo objects
     */
    public Vector fieldInfo = new Vector();
    /**
     * To get the FieldInfo class name
     *
     * @return the className of the class corresponding to the fieldInfo sub-element
     */
    public String getfieldInfoClassName() {
        return "com.welnomex.bcm.stdalone.FieldInfo";
    }

    /**
     * These arrays are null until prepare() runs, and they are filled by it.
     */
    public RequestInfo[] _requestInfo;
    public MethodInfo[] _methodInfo;
    public FieldInfo[] _fieldInfo;

    /**
     * To obtain the array of RequestInfo objects
     *
     * @return the array of RequestInfo implementations
     */
    public RequestInfo[] getrequestInfo() {
        final String METHOD = "getrequestInfo()";
        //Prepare lazily if prepare() has not been called yet
        if (_requestInfo == null && requestInfo.size() != 0)
            try {
                // This prepares all three element lists, not only requestInfo. An exception is
                // logged and not rethrown, so the caller gets whatever was assigned before the
                // failure, which may be null.
                this.prepare();
            } catch (Exception ex) {
                if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR)) {
                    IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,this,METHOD,ex);
                }
            }
        // Null when requestInfo is empty and prepare() has not been called, rather than an empty
        // array.
        return _requestInfo;
    }

    /**
     * To obtain the array of methodInfo objects
     *
     * @return the array of MethodInfo implementations
     */
    public MethodInfo[] getmethodInfo() {
        final String METHOD = "getmethodInfo()";
        //Prepare lazily if prepare() has not been called yet
        if (_methodInfo == null && methodInfo.size() != 0)
            try {
                // When _methodInfo is still null, the RequestInfo elements are prepared again here
                // as well.
                this.prepare();
            } catch (Exception ex) {
                if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR)) {
                    IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,this,METHOD,ex);
                }
            }
        return _methodInfo;
    }

    /**
     * To obtain the array of fieldInfo objects
     *
     * @return the array of FieldInfo implementations
     */
    public FieldInfo[] getfieldInfo() {
        final String METHOD = "getfieldInfo()";
        //Prepare lazily if prepare() has not been called yet
        if (_fieldInfo == null && fieldInfo.size() != 0)
            try {
                this.prepare();
            } catch (Exception ex) {
                if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR)) {
                    IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,this,METHOD,ex);
                }
            }
        return _fieldInfo;
    }

    /**
     * Builds the arrays from the Vector attributes and prepares each element.
     */
    public void prepare() throws Exception {
        //Transfer the objects into the _{request, method, field}Info arrays
        _requestInfo = (RequestInfo[]) requestInfo.toArray(new RequestInfo[0]);
        // An exception from a RequestInfo stops here, leaving _methodInfo and _fieldInfo
        // unchanged.
        for (int i = 0; i < _requestInfo.length; i++)
            _requestInfo[i].prepare();

        _methodInfo = (MethodInfo[]) methodInfo.toArray(new MethodInfo[0]);
        for (int i = 0; i < _methodInfo.length; i++)
            _methodInfo[i].prepare();

        _fieldInfo = (FieldInfo[]) fieldInfo.toArray(new FieldInfo[0]);
        for (int i = 0; i < _fieldInfo.length; i++)
            _fieldInfo[i].prepare();
    }



    /**
     * To return the contents of this object in a printable string format.
     */
    public String toString() {
        // Built from the Vectors, so it is usable before prepare().
        StringBuffer buffer = new StringBuffer();
        buffer.append("RequestInfoMap[");
        for (int i = 0; requestInfo != null && i < requestInfo.size(); i++)
            buffer.append("requestinfo = ").append(requestInfo.elementAt(i));
        for (int i = 0; methodInfo != null && i < methodInfo.size(); i++)
            buffer.append("methodInfo = ").append(methodInfo.elementAt(i));
        for (int i = 0; fieldInfo != null && i < fieldInfo.size(); i++)
            buffer.append("fieldInfo = ").append(fieldInfo.elementAt(i));
        buffer.append("]");
        return buffer.toString();
    }

}

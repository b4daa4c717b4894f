package com.welnomex.proxy;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

/**
 * 
 * <P>
 * It is a wrapper that reads the values of a ControllerAVMData object by
 * calling its methods by name through reflection.
 * <p>
 *
 */
public class ControllerAVMDataWrapper implements Serializable, Cloneable {
    /**
     * Automatic version control string
     */
    public static final String COPYRIGHT = 
        "Licensed Materials - Property of Examplesoft\n" + 
        "\n" + 
        "\n" + 
        "(C) Copyright Examplesoft Inc. 2005 All Rights Reserved.\n" + 
        "\n" + 
        "US Government Users Restricted Rights - Use, duplication or\n" + 
        "disclosure restricted by GSA ADP Schedule Contract with Examplesoft Inc.\n\n" + 
        "@(#)76   " + 
        "1.2   " + 
        "ppe.proxy/src/java/com/welnomex/proxy/ControllerAVMDataWrapper.java, am_ppe.proxy, itcam6, 20070630_FP6 " + 
        "1/11/05 13:01:03\n";
    private String _probeId;
    private boolean _probeEnabled;
    private int _modLevel;

    private transient Method _meth_getComponentID, _meth_isProbeEnabled, _meth_getModLevel;

    /**
     * 
     * @param obj A ControllerAVMData object; its component id, probe enabled
     *            flag and mod level are read by reflection.
     * @exception java.rmi.RemoteException if could not get the properties.
     */
    public ControllerAVMDataWrapper(Object obj) throws RemoteException {
        Class claz = obj.getClass();

        try {
            _meth_getComponentID = claz.getMethod("getComponentID", null);
            _meth_isProbeEnabled = claz.getMethod("isProbeEnabled", null);
            _meth_getModLevel = claz.getMethod("getModLevel", null);

            _probeId = (String) _meth_getComponentID.invoke(obj, null);
            _probeEnabled = ((Boolean) _meth_isProbeEnabled.invoke(obj, null)).booleanValue() ;
            _modLevel = ((Integer) _meth_getModLevel.invoke(obj, null)).intValue() ;
        } catch (Exception e) {
            throw new RemoteException("Failed to get ControllerAVMData", e);
        }
    }

    /**
     * Getter method for Probe ID.
     * @return Probe ID of this ControllerData
     */
    public final String getProbeId() {
        return _probeId;
    }
    /**
     * Getter method for ProbeEnabled.
     * @return probe enabled flag of this ControllerData 
     */
    public final boolean isProbeEnabled() {
        return _probeEnabled ;
    }
    
    /**
     * Getter method for modification level.
     * @return modification level of this ControllerData
     */
    public final int getModLevel() {
        return _modLevel ;
    }
    
    
    public String toString() {
        return new StringBuffer("ProbeId=").append(_probeId)
                .append(", mod level=").append(_modLevel)
                .append(", enabled =").append(_probeEnabled)
                .toString();
    }
    
}

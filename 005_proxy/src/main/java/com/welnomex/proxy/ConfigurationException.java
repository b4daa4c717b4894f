package com.welnomex.proxy;

/**
 *
 * <p>
 * A ConfigurationException signals a configuration error.
 * </p>
 *
 */
public class ConfigurationException extends Exception {    
    /**
    * Automatic version control string
    */
    public static final String  COPYRIGHT
        = "Licensed Materials - Property of Examplesoft\n"
        + "\n"
        + "\n"
        + "(C) Copyright Examplesoft Inc. 2005 All Rights Reserved.\n"
        + "\n"
        + "US Government Users Restricted Rights - Use, duplication or\n"
        + "disclosure restricted by GSA ADP Schedule Contract with Examplesoft Inc.\n\n"
        + "@(#)75   "
        + "1.2   "
        + "ppe.proxy/src/java/com/welnomex/proxy/ConfigurationException.java, am_ppe.proxy, itcam6, 20070630_FP6 "
        + "1/11/05 13:01:01\n";

    /**
     * Construct a ConfigurationException.
     */
    public ConfigurationException() {
        super();
    }

    /**
     * Construct a ConfigurationException.
     *
     * @param msg detail message of throwable error.
     */
    public ConfigurationException(String msg) {
        super(msg);
    }


}

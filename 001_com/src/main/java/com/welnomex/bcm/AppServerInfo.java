package com.welnomex.bcm;

/**
 * Identifies the server the code runs on by its node, server and platform names.
 */
public interface AppServerInfo
{   
    /**
     * Interface fields are implicitly public, static and final, so every implementing class
     * inherits this constant.
     */
    public static final String COPYRIGHT = "Licensed Materials - Property of Exemplar Inc.\n\n\n" +
                                           "(C) Copyright Exemplar Inc. 2005 All Rights Reserved.\n\n" +
                                           "US Government Users Restricted Rights - Use, duplication or\n" +
                                           "disclosure restricted by GSA ADP Schedule Contract with Exemplar Inc.\n\n" +
                                           "@(#)95   1.3   " + 
                                           "bcm/src/java/com/welnomex/bcm/AppServerInfo.java, am_bcm, itcam6, " +
                                           "20060328161513 12/30/04 09:07:37\n";
                                        
    /**
     * Obtains the node name for the relevant server.
     * 
     * @return  The name of the node the server is running on.
     */
    public String getNodeName();
    
    /**
     * Obtains the server name for the relevant server.
     * 
     * @return  The relevant server name.
     */
    public String getServerName();
    
    /**
     * Obtains the platform name of the relevant server.
     * 
     * @return  The platform name.
     */
    public String getPlatform();
}
// End of interface

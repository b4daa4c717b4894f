/*
 * Contract that BcmBootstrap reaches by reflection and a cast to hand class-file images to the
 * object created inside its private loader. The three instrumentClass overloads return class-file
 * bytes, and the remaining methods expose properties, message text, a request interceptor and
 * class loaders.
 */
package com.welnomex.bcm.bootstrap;

import java.util.Properties;

public interface BcmAnchorIntf
{
   public static final String COPYRIGHT =
      "Licensed Materials - Property of Example Vendor\n\n"
      + "\n(C) Copyright Example Vendor 2004 All Rights Reserved.\n\nUS Government Users Restricted Rights"
      + " - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract"
      + " with Example Vendor.\n\n@(#)04   1.6   bcm/src/java/com/welnomex/bcm/bootstrap/BcmAnchorIntf.java, am_bcm, itcam6, 20060629093032 7/13/05 18:34:10\n";

   /**
    * Byte values for the isSystemClass argument of the third instrumentClass overload, so a caller
    * can state yes or no, or leave the answer unknown.
    */
   public static final byte IS_SYSTEM_CLASS_UKNOWN = 0;
   public static final byte IS_SYSTEM_CLASS_YES = 1;
   public static final byte IS_SYSTEM_CLASS_NO = 2;

   public byte[] instrumentClass(String className,
                                 byte[] classFileImage,
                                 ClassLoader classLoader,
                                 int offset,
                                 int length);

   public byte[] instrumentClass(byte[] classFileImage, String className);

   public byte[] instrumentClass(String className,
                                 byte[] classFileImage,
                                 byte isSystemClass,
                                 int offset,
                                 int length);
   
   public Object getClassToModifyObject(String className, boolean readFileFlag);

   public WPSRequestInterceptorIntf createWPSRequestInterceptor();

   public Properties getBcmProperties();

   public String getMessageString(String cytKey);

   public boolean isWASPortal();

   public ClassLoader getBCMClassLoader();

   public void returnBCMClassLoader(ClassLoader loader);
}

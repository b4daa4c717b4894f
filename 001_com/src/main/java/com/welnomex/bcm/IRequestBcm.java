package com.welnomex.bcm;

import com.ibm.toad.cfparse.ClassFile;
import com.ibm.toad.cfparse.MethodInfo;

/**
 * Interface that defines a request marker.
 */
public interface IRequestBcm {

  /**
   * Copyright info.
   */
  public static final String COPYRIGHT =
    "Licensed Materials - Property of Example Corp\n\n"
      + "\n(C) Copyright Example Corp. 2005 All Rights Reserved.\n\n"
      + "US Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by "
      + "GSA ADP Schedule Contract with Example Corp.\n\n@(#)04   1.3   bcm/src/java/"
      + "com/welnomex/bcm/IRequestBcm.java, am_bcm, itcam6 12/30/04 09:07:54\n";

  /**
   * Method test for request start boundary.
   *
   * @param classFile Class being modified.
   * @param methodInfo Method information.
   * @return true if request is a request start boundary.
   */
  public boolean isStartRequestBoundary(ClassFile classFile, MethodInfo methodInfo);

  /**
   * Method test for request end boundary.
   *
   * @param classFile Class being modified.
   * @param methodInfo Method information.
   * @return true if request is a request end boundary.
   */
  public boolean isEndRequestBoundary(ClassFile classFile, MethodInfo methodInfo);

  /**
   * Modifies the request start.
   *
   * @param className Class name.
   * @param methodInfo Method information.
   * @return returns modified method.
   */
  public MethodInfo modifyStartRequest(String className, MethodInfo methodInfo);

  /**
   * Modifies the request end.
   *
   * @param className Class name.
   * @param methodInfo Method information.
   * @return returns modified method.
   */
  public MethodInfo modifyEndRequest(String className, MethodInfo methodInfo);
}

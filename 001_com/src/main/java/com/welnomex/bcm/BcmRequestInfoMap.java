package com.welnomex.bcm;

import com.welnomex.bcm.logging.IBCMLogConstants;
import com.welnomex.bcm.stdalone.FieldInfo;
import com.welnomex.bcm.stdalone.MethodInfo;
import com.welnomex.bcm.stdalone.RequestInfo;
import com.welnomex.bcm.stdalone.RequestInfoMap;
import com.welnomex.common.xml.XML2Object;
import com.ibm.tivoli.logging.jflt.LogLevel;

import java.io.File;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class represents the request information read from the configuration file(the request.xml)
 * 
 */

public class BcmRequestInfoMap {
    
  public final static String COPYRIGHT = "Licensed Materials - Property of Example Vendor\n\n\n" +
     "(C) Copyright Example Vendor 2004 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\n" +
     "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n @(#)98   1.11   " +
     "bcm/src/java/com/welnomex/bcm/BcmRequestInfoMap.java, am_bcm, itcam6 6/20/05 23:17:12";
    
  private HashSet registeredClassesForRequests = new HashSet();

  private HashSet registeredMethodNames = new HashSet();

  private HashSet registeredMethodSigs = new HashSet();

  private Vector requestInfosFromXml = new Vector();

  private Hashtable registeredClassesForNewMethods = new Hashtable();

  private Hashtable registeredClassesForNewFields = new Hashtable();

  private static BcmRequestInfoMap _instance = null;

  /**
   * Array of xml file names(configuration files), initialized with the default file names.
   * 
   * @see getDefaultXmlFileNames
   */
  private String[] _xmlFiles = getDefaultXmlFileNames();

  /*
   * gives the name of the file containing the different entity mappings for a given platform.
   */
  private String[] getDefaultXmlFileNames() {
    String platform = BcmSystem.getPlatform();
    return getXmlFileNames(platform);
  }

  public String[] getXmlFileNames(String platform) {
    final String METHOD = "getXmlFileNames(String platform)";

    Properties bcmProps = BcmSystem.getBcmProperties();
    String requestDir = BcmSystem.getDCHome() + File.separator + "etc" + File.separator;
    String requestFileNames = null;
    
    // Without BCM properties this returns null. getRegisteredClassNames then warns and returns
    // null.
    if (bcmProps == null ) {
	  IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD, "BCM_MAIN_BCMREQUESTINFOMAP_CLASSLOAD_EXCEPTION" );
	  return null;
    }
    
    if (platform != null) {
      // The platform must have at least three characters. Its first three are the prefix passed to
      // BcmSystem.search.
      String prefix = platform.substring(0, 3); 
      requestFileNames = BcmSystem.search(bcmProps, prefix, platform ); 
    }
    if ( requestFileNames != null ) {
      
    	 // File names may be separated by colons, spaces or tabs. Each one is joined to DC home's
    	 // etc directory, so "a.xml:b.xml" gives two paths.
    	 StringTokenizer st = new StringTokenizer(requestFileNames.trim(), ": \t"); //$NON-NLS-1$
         Vector completeFileNames = new Vector();

         while (st.hasMoreTokens()) {
        		 completeFileNames.add(requestDir + File.separator+ st.nextToken());
         }

      IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
					"BCM_MAIN_BCMREQUESTINFOMAP_REQUEST_FILE_MESSAGE", requestFileNames);

         String[] result = new String[completeFileNames.size()];
         completeFileNames.toArray(result);
         return result;
       } else {
	 
	  	if ( IBCMLogConstants.MSG_LOGGER.isLogging(LogLevel.WARN) ) {
			IBCMLogConstants.MSG_LOGGER.message(LogLevel.WARN, this, METHOD,
					"BCM_MAIN_BCMREQUESTINFOMAP_CLASSLOAD_EXCEPTION", platform);
	  	}
         return null;
    }
  }

  /**
   * returns a string array of xml file names
   * 
   * @see getDefaultXmlFileNames()
   */
  public String[] getXmlFileNames() {

    return _xmlFiles;
  }
  /**
   * sets the array of xml file names with the value given
   */
  public void setXmlFileNames(String[] xmlFiles) {

    _xmlFiles = xmlFiles;
  }

  /**
   * resets all the data
   */
  public void reset() {
    registeredClassesForRequests.clear();
    registeredMethodNames.clear();
    registeredMethodSigs.clear();
    requestInfosFromXml.clear();
    registeredClassesForNewMethods.clear();
    registeredClassesForNewFields.clear();
  }

  /**
   * Reads the given xml file and registers its request, new method and new field information.
   * 
   * @param xmlFileName
   *          Name of the xml file
   * @throws java.lang.Exception
   */
  public void initRequestInformation(String xmlFileName) throws Exception {
    final String METHOD = "initRequestInformation(String xmlFileName)";
    RequestInfoMap tmpFromXml = new RequestInfoMap();

    ClassLoader rememberContextClassLoader = Thread.currentThread().getContextClassLoader();
    // The XML converter runs with this class's loader as the thread context class loader, so it
    // resolves classes from this loader. The finally block restores the caller's loader even when
    // convert throws.
    Thread.currentThread().setContextClassLoader(BcmRequestInfoMap.class.getClassLoader());
    try {
      XML2Object.convert(xmlFileName, tmpFromXml);
    } finally {
      Thread.currentThread().setContextClassLoader(rememberContextClassLoader);
    }

    tmpFromXml.prepare();

    RequestInfo[] reqs = tmpFromXml.getrequestInfo();
    for (int i = 0; i < reqs.length; i++) {
      registerMethodInstrumentationInfo(reqs[i]);
    }

    registerNewMethodInfos(tmpFromXml.getmethodInfo());
    registerNewFieldInfos(tmpFromXml.getfieldInfo());

    // The parsed map is kept because getRequestInstrumentationInfo scans its RequestInfo entries.
    // The sets above only filter.
    requestInfosFromXml.add(tmpFromXml);

    if (IBCMLogConstants.MSG_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
      IBCMLogConstants.MSG_LOGGER.log(LogLevel.DEBUG_MIN, this, "BCM Initialized Info: "
          + registeredClassesForRequests + "\n" + registeredMethodNames + "\n"
          + registeredMethodSigs + "\n" + registeredClassesForNewMethods.keySet().toString() + "\n"
          + requestInfosFromXml);
    }
  }

  /**
   * Null entries are skipped. Class, name and signature go into separate sets, so the pairing
   * between them is lost here.
   */
  private void registerMethodInstrumentationInfo(RequestInfo info) {
    if (info == null) {
      return;
    }
    registeredClassesForRequests.add(info.className);
    registeredMethodNames.add(info.methodName);
    registeredMethodSigs.add(info.methodSignature);
  }

  /**
   * checks to see if an instance of type clsHier is participating in one of the requests
   */
  public boolean isClassParticipatingInARequest(String[] clsHier) {

    // An empty hierarchy gives false.
    for (int i = 0; i < clsHier.length; ++i) {
      if (registeredClassesForRequests.contains(clsHier[i])) {
        return true;
      }
    }
    return false;
  }

  public boolean isMethodARequestMethod(String[] clsHier, String mthdName) {
    return (isClassParticipatingInARequest(clsHier) && (registeredMethodNames.contains(mthdName)));
  }

  /**
   * If the class given by clsHier or its superclasses matches the className given by the configuration
   * file and if the methodName and Signature match with the values in the xmlfile, the method gets
   * back the RequestInfo(method already registered in the Bcm class)
   * 
   * @param clsHier
   *          Names of the class and its superclasses
   * @param methodName
   *          Method name
   * @param methodSignature
   *          Signature
   */
  public RequestInfo getRequestInstrumentationInfo(String[] clsHier, String methodName,
      String methodSignature) {
    final String METHOD = "getRequestInstrumentationInfo(String[] clsHier, String methodName, String methodSignature)";

    // Search: fast bulk filter first, then a finer search within the set
    if (BcmSystem.isTraceLoggingEnabled_)
      IBCMLogConstants.TRC_LOGGER.log(LogLevel.DEBUG_MIN, this, "BcmRequestInfoMap:BCM signature :"
          + methodSignature);

    // The three sets are flat and independent, so a name and a signature can each match while
    // belonging to different entries. They only reject most calls cheaply. The scan below then
    // requires class, method name and signature on the same RequestInfo. The first match in file
    // order, then entry order, wins.
    if (isClassParticipatingInARequest(clsHier)) {
      if (!registeredMethodNames.contains(methodName))
        return null;
      if (!registeredMethodSigs.contains(methodSignature))
        return null;

      for (int k = 0; k < requestInfosFromXml.size(); ++k) {
        RequestInfo[] requestInfos = ((RequestInfoMap) requestInfosFromXml.elementAt(k))
            .getrequestInfo();

        for (int i = 0; i < requestInfos.length; ++i) {
          RequestInfo info = requestInfos[i];
          boolean classNameMatched = isClassNameMatchesAny(info.getclassName(), clsHier);
          if (classNameMatched == false) {
            continue;
          }
          if (!info.getmethodName().equals(methodName)) {
            continue;
          }
          if (!info.getmethodSignature().equals(methodSignature)) {
            continue;
          }
          return info;
        }
      }
      return null;
    }

    return null;
  }

  private static boolean isClassNameMatchesAny(String classInXml, String[] clsHier) {

    for (int i = 0; i < clsHier.length; ++i) {
      if (classInXml.equals(clsHier[i])) {
        return true;
      }
    }
    return false;
  }

  /**
   * @param clsHier
   *        names of the class and its superclasses
   * @return the new methods registered for any of these classes
   */
  public MethodInfo[] getAllNewMethodsForClass(String[] clsHier) {
    Vector result = new Vector();
    for (int i = 0; i < clsHier.length; ++i) {
      Vector v = (Vector) registeredClassesForNewMethods.get(clsHier[i]);
      if (v != null) {
        result.addAll(v);
      }
    }
    // Returns an empty array, never null, when no class in the hierarchy has new methods.
    return (MethodInfo[]) result.toArray(new MethodInfo[0]);    
  }
  
  /**
   * @param clsHier
   *        names of the class and its superclasses
   * @return the new fields registered for any of these classes
   */
  public FieldInfo[] getAllNewFieldsForClass(String[] clsHier) {
    Vector result = new Vector();
    for (int i = 0; i < clsHier.length; ++i) {
      Vector v = (Vector) registeredClassesForNewFields.get(clsHier[i]);
      if (v != null) {
        result.addAll(v);
      }
    }
    return (FieldInfo[]) result.toArray(new FieldInfo[0]);
  }

  /**
   * Entries are grouped by className, and every entry is appended, including duplicates and
   * entries from later files.
   */
  private void registerNewMethodInfos(MethodInfo[] newMethods) {
    for (int i = 0; i < newMethods.length; ++i) {
      Vector v = (Vector) registeredClassesForNewMethods.get(newMethods[i].className);

      if (v == null) {
        v = new Vector();
        registeredClassesForNewMethods.put(newMethods[i].className, v);
      }
      v.add(newMethods[i]);
    }
  }

  private void registerNewFieldInfos(FieldInfo[] newFields) {
    for (int i = 0; i < newFields.length; ++i) {
      Vector v = (Vector) registeredClassesForNewFields.get(newFields[i].className);
      if (v == null) {
        v = new Vector();
        registeredClassesForNewFields.put(newFields[i].className, v);
      }
      v.add(newFields[i]);
    }
  }

  public static BcmRequestInfoMap getInstance() {

    if (_instance == null) {
      _instance = new BcmRequestInfoMap();
    }
    return _instance;
  }

  /**
   * Every call parses all files again and adds to the existing registrations. Entries from earlier
   * calls or earlier initRequestInformation calls stay and are added again. A null file list is
   * retried once from the platform defaults before giving up with null.
   */
  public String[] getRegisteredClassNames() {

    final String METHOD = "getRegisteredClassNames()";

    if (_xmlFiles == null)
      _xmlFiles = getDefaultXmlFileNames();
    if (_xmlFiles == null) {
      if (IBCMLogConstants.MSG_LOGGER.isLogging(LogLevel.WARN)) {
        IBCMLogConstants.MSG_LOGGER
            .message(LogLevel.WARN, this, METHOD, "BCM_MAIN_BCMREQUESTINFOMAP_NO_XML_WARNING");
      }
      return null;
    }

    for (int i = 0; i < _xmlFiles.length; ++i) {
      // A file that fails to load is logged and skipped, so the remaining files are still
      // registered.
      try {
        if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.WARN)) {
          IBCMLogConstants.TRC_LOGGER.log(LogLevel.WARN, this,
              "BcmRequestInfoMap: Processing file " + _xmlFiles[i]);
        }
        initRequestInformation(_xmlFiles[i]);
      } catch (Exception ex) {
        if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR)) {
          IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD, ex);
        }
      }
    }
    // The result lists request classes first, then new-method and new-field classes not already
    // present. Names already present are logged at INFO and not added twice. The order of the two
    // tables' key sets is unspecified.
    Vector cls = new Vector(registeredClassesForRequests);
    /*
     * Adding the concrete class names if newMethods or newFields are involved. Also removing the
     * duplicates from the list of the class names
     */
    Set classes = registeredClassesForNewMethods.keySet();
    Iterator iter = classes.iterator();
    while (iter.hasNext()) {
      String name = (String) iter.next();
      if (cls.contains(name))

        IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
            "BCM_MAIN_BCMREQUESTINFOMAP_EXISTS_MESSAGE", name);
      else
        cls.add(name);
    }
    classes = registeredClassesForNewFields.keySet();
    iter = classes.iterator();
    while (iter.hasNext()) {
      String name = (String) iter.next();
      if (cls.contains(name))
        IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
            "BCM_MAIN_BCMREQUESTINFOMAP_EXISTS_MESSAGE", name);
      else
        cls.add(name);
    }
    return (String[]) cls.toArray(new String[0]);
  }


}

/*
 * Decides whether a method of a parsed class file marks a request boundary for a session bean. A
 * method qualifies when it is public and its class lists javax.ejb.SessionBean among its own
 * interfaces. Its name must also not be one of six lifecycle callbacks, and it must match a public
 * method name of a class loaded by cutting the bean class name at its last "Bean". The
 * end-boundary test reuses the start test, and both modify methods return the method unchanged.
 */
package com.welnomex.bcm;

import com.welnomex.bcm.logging.IBCMLogConstants;
import com.ibm.tivoli.logging.jflt.LogLevel;
import com.ibm.toad.cfparse.ClassFile;
import com.ibm.toad.cfparse.InterfaceList;
import com.ibm.toad.cfparse.MethodInfo;
import com.ibm.toad.cfparse.utils.Access;

import java.lang.reflect.Method;

public class	EjbBcm	implements IRequestBcm
{
    public static final String	COPYRIGHT = "Licensed Materials - Property of ExampleCo\n\n\n(C) Copyright ExampleCo 2005 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with ExampleCo.\n\n@(#)01   1.3   bcm/src/java/com/welnomex/bcm/EjbBcm.java, am_bcm, itcam6 12/30/04 09:07:48\n";

    public static final String	BCM_UTIL_CLASS		= "com.welnomex.bcm.BcmUtil";
    public static final String	BEFORE_REQUEST_METHOD	= "beforeEjbRequest";
    public static final String	AFTER_REQUEST_METHOD	= "afterEjbRequest";
    /**
     * JVM descriptor for a method taking two Strings and an int and returning void.
     */
    public static final String	REQUEST_SIG		= "(Ljava/lang/String;Ljava/lang/String;I)V";
    public static final String	EJB_BEAN_INTERFACE	= "javax.ejb.SessionBean";

    private int	mBeforeReqRef;
    private int	mAfterReqRef;

    private ClassFile classFile = null;
    
    public EjbBcm(ClassFile cf) {
    	final String METHOD = "EjbBcm(ClassFile cf)";
    	if (BcmSystem.isTraceLoggingEnabled_) {
    		IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD, cf);
    	}
    	
    	classFile = cf;
    	
    	if (BcmSystem.isTraceLoggingEnabled_) {
    		IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD);
    	}
    }

    /**
     * Case-sensitive exact match on six callback names; a null name throws NullPointerException.
     */
    public boolean	isEjbInterfaceCall( String methName )
    {
	final String METHOD = "isEjbInterfaceCall( String methName )";
	if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.entry( LogLevel.DEBUG_MIN, this,
                METHOD, methName );
        }
        boolean	bReturn	= false;
        if (methName.equals( "ejbActivate" )
            || methName.equals( "ejbPassivate" )
            || methName.equals( "setSessionContext" )
            || methName.equals( "ejbLoad" )
            || methName.equals( "ejbStore" )
            || methName.equals( "ejbRemove" ))
        {
            bReturn	= true;
        }
	if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.exit( LogLevel.DEBUG_MIN, this,
                METHOD, bReturn );
        }
	return	bReturn;
    }


    /**
     * Matches by name alone, so any overload of that name in the loaded class counts, whatever its
     * parameters.
     */
    public boolean	isEjbRequestMethod(ClassFile clazz, MethodInfo requestMethod )
    {
		final String METHOD = "isEjbRequestMethod( ClassFile clazz, MethodInfo requestMethod  )";
		if ( BcmSystem.isTraceLoggingEnabled_ )
		{
			IBCMLogConstants.TRC_LOGGER.entry( LogLevel.DEBUG_MAX, this,
											   METHOD , clazz, requestMethod);
		}
		
		// so far so good... so now verify with the Remote interface (which the bean implements)
		Class remoteClass = this.getRemoteClass(clazz.getName());
		boolean	bReturn = false;
		
		if ( remoteClass != null )
		{
			// getMethods returns only public members, including inherited ones.
			Method[] allMethods = remoteClass.getMethods();
			for (int j=0; j<allMethods.length; j++)
			{
				Method classMeth = allMethods[j];
				if (classMeth.getName().equals( requestMethod.getName()))
				{
					bReturn =	true;
					break;
				}
			}
		}
		
		if ( BcmSystem.isTraceLoggingEnabled_ )
		{
			IBCMLogConstants.TRC_LOGGER.exit( LogLevel.DEBUG_MIN, this,
											  METHOD , bReturn );
		}
        return bReturn;
    }
    
    public Class	getRemoteClass( String className )
    {
		final String METHOD = "getRemoteClass( String className )";
		if ( BcmSystem.isTraceLoggingEnabled_ )
		{
			IBCMLogConstants.TRC_LOGGER.entry( LogLevel.DEBUG_MAX, this,
											   METHOD , className);
		}    	
        // first find the remote interface
		int beanIndex = className.lastIndexOf("Bean");
		Class returnClass = null;
		// Example: "com.x.AccountBean" yields "com.x.Account", and "com.x.BeanPoolBeanImpl" cuts
		// at the later "Bean" to give "com.x.BeanPool". A name without "Bean" returns null.
		if (beanIndex != -1)
		{
			String remoteClassName = className.substring(0, beanIndex);
			try
			{
				// Class.forName(String) uses the defining loader of EjbBcm. Exceptions are logged
				// and give null, but Errors such as LinkageError are not caught here.
				returnClass = Class.forName(remoteClassName);
			}
			catch (Exception exc)
			{
                if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR)) 
                {
                    IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD, exc);
                }
			}
		}
		
		if ( BcmSystem.isTraceLoggingEnabled_ )
		{
			IBCMLogConstants.TRC_LOGGER.exit( LogLevel.DEBUG_MIN, this,
											  METHOD , returnClass);
		}
		// no need to set the accessible  - we just need to get the method (for comparison) and name
		// don't need to invoke it
		return returnClass;
    }


    public boolean	isStartRequestBoundary(ClassFile clazz, MethodInfo requestMethod)
    {
		final String METHOD = "isStartRequestBoundary( ClassFile clazz, MethodInfo requestMethod )";
		if ( BcmSystem.isTraceLoggingEnabled_ )
		{
			IBCMLogConstants.TRC_LOGGER.entry( LogLevel.DEBUG_MAX, this,
											   METHOD , clazz, requestMethod);
		}
    	// only public methods can be request methods
       if (!Access.isPublic(requestMethod.getAccess()))
       {
          // Returns before the exit trace, so non-public methods leave only an entry record.
          return false;
       }

    	// so far so good ... so next check to see that we have a request method
    	InterfaceList allInterfaces = clazz.getInterfaces();
    	boolean	bReturn = false;
    	// Only interfaces declared directly in this class file are seen; SessionBean implemented
    	// through a superclass does not match.
    	for (int i = 0;i < allInterfaces.length(); ++i)
    	{
    		String interName = allInterfaces.getInterfaceName(i);
    		if (interName.equals( EjbBcm.EJB_BEAN_INTERFACE))
    		{
    			// A lifecycle callback name ends the search with false, even if the loaded class
    			// declares a method of that name.
    			if (this.isEjbInterfaceCall(requestMethod.getName()) == true)
    			{    	
    				break;
    			}	
    			else if (isEjbRequestMethod(clazz, requestMethod) == true)
    			{
    				bReturn = true;
    				break;
    			}
    		}
    	}

    	if ( BcmSystem.isTraceLoggingEnabled_ )
    	{
    		IBCMLogConstants.TRC_LOGGER.exit( LogLevel.DEBUG_MIN, this,
    										  METHOD , bReturn);
    	}
    	return bReturn;
    }

    public boolean		isEndRequestBoundary(ClassFile clazz, MethodInfo requestMethod)
    {
	// Start and end use the same test, so a method is either both boundaries or neither.
	return isStartRequestBoundary(clazz, requestMethod);
    }

    public MethodInfo	modifyStartRequest(String className, MethodInfo requestMethod )
    {
	// Returns the argument as is; no code is added to the method.
	return	requestMethod;
    }

    public MethodInfo	modifyEndRequest(String className, MethodInfo requestMethod )
    {
        return	requestMethod;
    }
}

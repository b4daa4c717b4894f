package com.welnomex.bcm.stdalone;

import java.util.Vector;

/**
 *
 * This class contains the user instrumentation information.
 */
 
public class UserInstrumentation {

	private UserClasses userClassesElement;

	private SystemClassesInstrumentation systemClassesElement;

	private boolean bEnableSignature;

	/**
	 * This is the user class that is read from the configuration XML.
	 */
	public Vector userClasses = new Vector();

	/**
	 * This is the system class that is read from the configuration XML.
	 */
	public Vector systemClasses = new Vector();

    /**
     * To obtain the name of the UserClasses class.
     *
     * @return the name of UserClasses class
     */
    public String getuserClassesClassName()
    {
      return "com.welnomex.bcm.stdalone.UserClasses";
    }

     /**
     * To obtain the name of the SystemClassesInstrumentation class.
     *
     * @return the name of SystemClassesInstrumentation class
     */
    public String getsystemClassesClassName()
    {
      return "com.welnomex.bcm.stdalone.SystemClassesInstrumentation";
    }

	/**
	 * Prepares the single userClasses and systemClasses elements, if present.
	 * Throws if more than one of either is defined.
	 */
	public void prepare()  throws Exception
	{
		// At most one of each is allowed. The check runs before either is prepared, so nothing is
		// prepared when it fails.
		if(userClasses.size() > 1 || systemClasses.size() > 1)
		{
			throw new Exception("Multiple userClasses or systemClasses tags defined");
		}
		
		if(userClasses.size() == 1)
		{
			// The element must be a UserClasses, or the cast throws ClassCastException.
			userClassesElement = (UserClasses) userClasses.get(0);
			userClassesElement.prepare();
		}

		if(systemClasses.size() == 1)
		{
			systemClassesElement = (SystemClassesInstrumentation) systemClasses.get(0);
			systemClassesElement.prepare();
		}
	}

	/**
	 * Sets the enableSignature flag from its string value.
	 */
	public void setenableSignature(String value)
	{
		// value must not be null. Only "true", in any case and after trimming, sets the flag.
		bEnableSignature = Boolean.valueOf(value.trim()).booleanValue();
	}

	public boolean getEnableSignature()
	{
		return bEnableSignature;
	}

	public UserClasses getUserClasses()
	{
		// Null until prepare() has run with exactly one userClasses element.
		return userClassesElement;
	}

	public SystemClassesInstrumentation getSystemClasses()
	{
		// Null until prepare() has run with exactly one systemClasses element.
		return systemClassesElement;
	}
} // End of UserInstrumentation

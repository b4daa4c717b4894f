package com.welnomex.bcm.stdalone;

import com.welnomex.bcm.logging.IBCMLogConstants;
import com.ibm.tivoli.logging.jflt.LogLevel;

import java.util.Vector;

/**
 * This class contains the information corresponding to a method that we would like to instrument.
 * The corresponding collection class is called RequestInfoMap.
 * The getXXXClassName() methods give the name of the class corresponding to sub-elements of this class
 * (for example the fetchStatement elements of this class).
 *
 * Multiple fetch, modify and overwrite statements are allowed.
 * The class has the relevant getters.
 */
public class RequestInfo {

	public static final String COPYRIGHT =
	"Licensed Materials - Property of IBM\n\n" +
	"\n(C) Copyright IBM Corp. 2005 All Rights Reserved.\n\n" +
	"US Government Users Restricted Rights - Use, duplication or\n" +
	"disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n" +
	"\n@(#)92   1.4.1.5   bcm/src/java/com/welnomex/bcm/stdalone/RequestInfo.java, am_bcm, itcam6, 20060328161513 9/19/05 18:52:17\n";

	//for supporting <requestInfo callbackCondition="MODLEVEL_CONDITIONAL"/>
	//or for supporting <requestInfo callbackCondition="MODLEVEL_AND_NESTEDREQUEST_CONDITIONAL"/>
	//default is CALLBACK_UNCONDITIONAL case (if nothing is mentioned)
	public static final byte CALLBACK_UNCONDITIONAL = 0;//UNCONDITIONAL should be 0 (i.e. default)
	public static final byte CALLBACK_MODLEVEL_CONDITIONAL = 1;
	public static final byte CALLBACK_MODLEVEL_AND_NESTEDREQUEST_CONDITIONAL = 2;
    public static final byte CALLBACK_MODLEVEL_AND_NESTEDREQUEST_CONDITIONAL_ENTRY = 3;
    public static final byte CALLBACK_MODLEVEL_AND_NESTEDREQUEST_CONDITIONAL_EXIT = 4;
	/**
	 * Index order must match the CALLBACK_* values, because prepare() stores the matching index as
	 * CallbackConditionalType.
	 */
	private static final String[] CallbackConditionalString = {"UNCONDITIONAL", "MODLEVEL_CONDITIONAL","MODLEVEL_AND_NESTEDREQUEST_CONDITIONAL","MODLEVEL_AND_NESTEDREQUEST_CONDITIONAL_ENTRY","MODLEVEL_AND_NESTEDREQUEST_CONDITIONAL_EXIT"};
	/**
	 * Stays CALLBACK_UNCONDITIONAL when callbackCondition is null or matches no entry of
	 * CallbackConditionalString.
	 */
	public byte CallbackConditionalType = CALLBACK_UNCONDITIONAL;

	public String getfetchStatementClassName()
	{
		return "com.welnomex.bcm.stdalone.FetchStatement";
	}


	public String getmodifyStatementClassName()
	{
		return "com.welnomex.bcm.stdalone.ModifyStatement";
	}

	public String getoverWriteStatementClassName()
	{
		return "com.welnomex.bcm.stdalone.OverWriteStatement";
	}


	//All Attributes
	public String className;
	public String methodName;
	public String methodSignature;
	/**
	 * prepare() compares this against CallbackConditionalString ignoring case.
	 */
	public String callbackCondition;//values should be same as what is defined in CallbackConditionalString
	//Default values for callBackClassName, methodNameForEntry and methodNameForExit
	public String callBackClassName = "com.welnomex.bcm.BcmUtil";
	public String callBackMethodNameForEntry = "";
	public String callBackMethodNameForExit = "";
	public String callBackMethodSignatureForEntry = "";
	public String callBackMethodSignatureForExit = "";
	public boolean instrumentFetchStatementForCallBackExit=true;
	public String needTimestamp = "" ;
	public boolean needTimestampB = false ; //parsed from needTimestamp
	public String callBackMethodExitNeedsReturnObject = "" ;
	public boolean callBackMethodExitNeedsReturnObjectB = false ; //parsed from callBackMethodExitNeedsReturnObject
	public String callBackActiveMask = "" ;
	/**
	 * Stays 0 when callBackActiveMask is empty or not valid hex, for example "1F" gives 31. Values
	 * above 7FFFFFFF overflow int and fail to parse, so they also leave it at 0.
	 */
	public int callBackActiveMaskInt  ; //callBackActiveMask parsed as hex
	public String callBackSecondaryActiveMask = "" ;
	public int callBackSecondaryActiveMaskInt  ; //callBackSecondaryActiveMask parsed as hex
	
	public Vector fetchStatement = new Vector();//multiple fetchStatement elements are allowed
	public Vector modifyStatement = new Vector();//multiple modifyStatement elements are allowed
	public Vector overWriteStatement = new Vector();//multiple overWriteStatement elements are allowed
	public FetchStatement[] _fetchStatement;
	public ModifyStatement[] _modifyStatement;
	public OverWriteStatement[] _overWriteStatement;



	/**
	 * Trims the attributes, applies defaults, parses the flags and masks,
	 * builds the arrays from the Vector attributes and prepares each statement.
	 */
	public void prepare()  throws Exception
	{
		
		// Method name recorded in error trace entries.
		final String METHOD = "prepare()";

		//Trim leading and trailing whitespaces
		className = className.trim();
		methodName = methodName.trim();
		methodSignature = methodSignature.trim();
		callBackClassName=callBackClassName.trim();
		callBackMethodNameForEntry=callBackMethodNameForEntry.trim();
		callBackMethodNameForExit=callBackMethodNameForExit.trim();
		callBackMethodSignatureForEntry=callBackMethodSignatureForEntry.trim();
		callBackMethodSignatureForExit=callBackMethodSignatureForExit.trim();
        // An omitted exit signature defaults to a void method taking two Strings.
        if (callBackMethodSignatureForExit.equals(""))
            callBackMethodSignatureForExit = "(Ljava/lang/String;Ljava/lang/String;)V"; //user neglected defining this attribute

        // This runs after the default is applied, so an omitted exit signature also turns
        // statement instrumentation off. Any other signature leaves the flag as it was, true by
        // default.
        if (callBackMethodSignatureForExit.equals("(Ljava/lang/String;Ljava/lang/String;)V"))
            instrumentFetchStatementForCallBackExit = false; //no need to instrument the fetch/modify/overwrite statements for callBack
        // Emptiness is tested before trimming, so a blank value is still parsed and gives false.
        // Only "true", in any case, gives true.
        if (needTimestamp != null
                && ! needTimestamp.equals("")) {
			needTimestamp=needTimestamp.trim();
			needTimestampB=Boolean.valueOf(needTimestamp).booleanValue();
		}
        if (callBackMethodExitNeedsReturnObject != null
                && ! callBackMethodExitNeedsReturnObject.equals("")) {
			callBackMethodExitNeedsReturnObject=callBackMethodExitNeedsReturnObject.trim();
			callBackMethodExitNeedsReturnObjectB=Boolean.valueOf(callBackMethodExitNeedsReturnObject).booleanValue();
		}
		// A parse failure is only logged and is not rethrown, so prepare() carries on with the
		// mask left at its previous value.
		if (callBackActiveMask!=null && callBackActiveMask.length()>0) {
			try {
				//read the String in hex format

				callBackActiveMaskInt=Integer.parseInt(callBackActiveMask, 16);
			} catch (NumberFormatException ex) {
                if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR)) {
                    IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,this,METHOD,ex);
                }

			}
		}
		if (callBackSecondaryActiveMask!=null && callBackSecondaryActiveMask.length()>0) {
			try {
				//read the String in hex format

				callBackSecondaryActiveMaskInt=Integer.parseInt(callBackSecondaryActiveMask, 16);
			} catch (NumberFormatException ex) {
                if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR)) {
                    IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,this,METHOD,ex);
                }

			}
		}
		// The arrays are copies of the Vectors at this point. Elements added to the Vectors later
		// do not show in the getters until prepare() runs again.
		_fetchStatement = (FetchStatement[]) fetchStatement.toArray(new FetchStatement[0]);
		_modifyStatement = (ModifyStatement[]) modifyStatement.toArray(new ModifyStatement[0]);
		_overWriteStatement = (OverWriteStatement[]) overWriteStatement.toArray(new OverWriteStatement[0]);
		
		// Statements are prepared in order. An exception from one stops the rest and propagates
		// out of this prepare().
		for(int j=0;j<_fetchStatement.length;j++)
		{
			_fetchStatement[j].prepare();
		}
		
		for(int j=0;j<_modifyStatement.length;j++)
		{
			_modifyStatement[j].prepare();
		}
		
		for(int j=0;j<_overWriteStatement.length;j++)
		{
			_overWriteStatement[j].prepare();
		}
				
		// The first name that matches wins. With no match the type keeps its current value.
		if (callbackCondition != null)
		for (byte i=0;i<CallbackConditionalString.length;i++) {
			if (CallbackConditionalString[i].equalsIgnoreCase(this.callbackCondition)) {
				this.CallbackConditionalType=i;
				break;
			}
		}


  }

   /**
	 * @return the name of the class where the instrumentation is to be performed
	 */
	public String getclassName()
	{
		return className;
	}

	/**
	 * @return the name of the method that is to be instrumented
	 */
	public String getmethodName()
	{
		return methodName;
	}

	/**
	 * @return the name of the associated callback class
	 */
	public String getCallBackClassName()
	{
		return callBackClassName;
	}

	/**
	 * @return the name of the associated callback method, when the method is being processed
	 */
	public String getCallBackMethodNameForEntry()
	{
		return callBackMethodNameForEntry;
	}

	/**
	 * @return the name of the associated callback method, when the method is done processing
	 */
	public String getCallBackMethodNameForExit()
	{
		return callBackMethodNameForExit;
	}

	/**
	 * @return the signature of the associated callback method, when the method is being processed
	 */
	public String getCallBackMethodSignatureForEntry()
	{
		return callBackMethodSignatureForEntry;
	}

	/**
	 * @return the signature of the associated callback method, when the method is done processing
	 */
	public String getCallBackMethodSignatureForExit()
	{
		return callBackMethodSignatureForExit;
	}

	/**
	 * @return the signature of the method that is to be instrumented
	 */
	public String getmethodSignature()
	{
		return methodSignature;
	}

	/**
	 * @return the fetchStatement of this statement
	 */
	public FetchStatement[] getfetchStatement()
	{
		// Null until prepare() has run.
		return _fetchStatement;
	}

	/**
	 * @return the modifyStatement of this statement
	 */
	public ModifyStatement[] getmodifyStatement()
	{
		return _modifyStatement;
	}

	/**
	 * @return the overWriteStatement of this statement
	 */
	public OverWriteStatement[] getoverWriteStatement()
	{
		return _overWriteStatement;
	}

	/**
	 * @return the result of evaluation of the attribute "needTimestamp"
	 */
	public boolean isTimestampNeeded()
	{
		return needTimestampB;
	}

	/**
	 * @return whether the fetch/modify/overwrite statements are instrumented for the exit callback
	 */
	public boolean isInstrumentFetchStatementForCallBackExitNeeded()
	{
		// False only when the exit signature is the default two-String void signature.
		return instrumentFetchStatementForCallBackExit;
	}



  

  /**
   * To return the contents of this object in a printable string format.
   */
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Requestinfo[");
    buffer.append("className = ").append(className);
    buffer.append(", methodName = ").append(methodName);
    buffer.append(", callBackClassName = ").append(callBackClassName);
    buffer.append(", callBackMethodNameForEntry = ").append(callBackMethodNameForEntry);
    buffer.append(", callBackMethodNameForExit = ").append(callBackMethodNameForExit);
		buffer.append(", methodSignature = ").append(methodSignature);
		// Reads the Vectors rather than the arrays, so it also works before prepare().
		for(int i=0;fetchStatement!=null && i<fetchStatement.size();i++)
			buffer.append(", fetchstatement = ").append(fetchStatement.elementAt(i));
		for(int i=0;modifyStatement!=null && i<modifyStatement.size();i++)
			buffer.append(", modifystatement = ").append(modifyStatement.elementAt(i));
		for(int i=0;overWriteStatement!=null && i<overWriteStatement.size();i++)
			buffer.append(", overWritestatement = ").append(overWriteStatement.elementAt(i));
    buffer.append("]");
    return buffer.toString();
  }

}

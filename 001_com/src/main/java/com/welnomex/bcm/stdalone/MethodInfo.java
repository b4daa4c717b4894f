/*
 * Describes a new method to add to a class: the target class name, the new method's name, whether
 * it is static, and an ordered list of FetchStatement objects. Callers fill the public fields,
 * then call prepare(), which trims the names and turns the fetchStatement Vector into the
 * _fetchStatement array, preparing each statement in turn. The getters return those prepared
 * values, so read them after prepare().
 */
package com.welnomex.bcm.stdalone;

import com.welnomex.bcm.logging.IBCMLogConstants;
import com.ibm.tivoli.logging.jflt.LogLevel;

import java.util.Vector;

public class MethodInfo {

	public static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft\n\n\n(C) Copyright Examplesoft Inc. 2004 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Examplesoft Inc.\n\n@(#)89   1.4   bcm/src/java/com/welnomex/bcm/stdalone/MethodInfo.java, am_bcm, itcam6, 20060328161513 6/20/05 23:18:03\n";

	public String className;

	public String newMethodName;

	public Vector fetchStatement = new Vector();

	public boolean isNewMethodStatic;
        /**
         * JVM method descriptor for a method that takes no parameters and returns java.util.Map.
         */
        public static final String NEW_METHOD_SIGNATURE = "()Ljava/util/Map;";


	public FetchStatement _fetchStatement[];

        public String getfetchStatementClassName() {
            return "com.welnomex.bcm.stdalone.FetchStatement";
        }

        /**
         * Returns the wrapper type name for the boolean isNewMethodStatic, logging the call when
         * DEBUG_MIN tracing is on.
         */
        public String getisNewMethodStaticClassName() {
	  final String METHOD = "getisNewMethodStaticClassName()";

	   if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
                IBCMLogConstants.TRC_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD, "MethodInfo Info:  came in methodinfo getclass name");
            }
            return "java.lang.Boolean";
        }

        // This method returns void and takes a String as a parameter and we
        // handle that as a special case because we want to set the types to
        // be appropriate for the type of this member
        public void setisNewMethodStatic(String value) {
             final String METHOD = "setisNewMethodStatic(String value)";

	   if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
              IBCMLogConstants.TRC_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD, "MethodInfo Info:  came in methodinfo setIs name 1" + value);
            }
                // Boolean.valueOf yields true only for "true" in any letter case after trimming,
                // so " TRUE " gives true and "yes" gives false; a null value throws
                // NullPointerException at trim.
                this.isNewMethodStatic = Boolean.valueOf(value.trim()).booleanValue();
        }

	public void prepare() throws Exception {

		// Both names must be non-null, or trim() throws NullPointerException before any statement
		// is prepared.
		this.className = this.className.trim();
		this.newMethodName = this.newMethodName.trim();

                this._fetchStatement = (FetchStatement[]) fetchStatement.toArray(new FetchStatement[0]);

		for (int i=0; i<_fetchStatement.length; ++i  ){
		    _fetchStatement[i].prepare();
		}


	}


	public String getclassName() {
		return className;
	}
	public String getnewMethodName() {
		return newMethodName;
	}
	public FetchStatement[] getfetchStatement() {
		return _fetchStatement;
	}



	/**
	* This method turns the MethodInfo object into a string.
	*
	* @return method information as a string.
	**/
	public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("MethodInfo[");
		buffer.append("className = ").append(className);
		buffer.append(", newMethodName = ").append(newMethodName);
		buffer.append(", isNewMethodStatic = ").append(isNewMethodStatic);
		// Walks the Vector rather than the prepared array, so this output also works before
		// prepare().
		for (int i=0;fetchStatement != null && i<fetchStatement.size() ; i++) {
			buffer.append(", fetchstatement = ").append(fetchStatement.elementAt(i));
		}

		buffer.append("]");

		return buffer.toString();
	}
}

package com.welnomex.bcm;

import com.welnomex.bcm.logging.IBCMLogConstants;
import com.ibm.tivoli.logging.jflt.LogLevel;
import com.ibm.toad.cfparse.ClassFile;
import com.ibm.toad.cfparse.FieldInfoList;
import com.ibm.toad.cfparse.MethodInfo;
import com.ibm.toad.cfparse.MethodInfoList;
import com.ibm.toad.cfparse.attributes.AttrInfo;
import com.ibm.toad.cfparse.attributes.AttrInfoList;
import com.ibm.toad.cfparse.attributes.CodeAttrInfo;
import com.ibm.toad.cfparse.instruction.BaseInstruction;
import com.ibm.toad.cfparse.instruction.InstructionFormatException;
import com.ibm.toad.cfparse.instruction.MutableCodeSegment;
import com.ibm.toad.cfparse.instruction.StringInstructionFactory;
import com.ibm.toad.cfparse.utils.Access;
import com.ibm.toad.cfparse.utils.CPUtils;
import com.ibm.toad.cfparse.utils.InstrUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.xerces.impl.xpath.regex.RegularExpression;

//-----------------------------------------------------------------------------
/**
 * This class modifies class files for instrumented classes. The class files
 * are parsed; methods are parsed and changed
 * as needed. This method instruments classes/methods by adding calls to
 * BcmUtil.beforeMethod and afterMethod to these classes/methods.
 */
public class Probifier implements IClassModifier
{
    public static final String COPYRIGHT =
        "Licensed Materials - Property of IBM\n\n" +
        "\n" +
        "(C) Copyright IBM Corp. 2004 All Rights Reserved.\n\n" +
        "US Government Users Restricted Rights - Use, duplication or\n" +
        "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n" + "@(#)06   1.7   bcm/src/java/com/welnomex/bcm/Probifier.java, am_bcm, itcam6 2/9/05 21:09:17\n";

    /**
     * ArrayList containing the request BCMs
     */
    private ArrayList mBcmList;

    /**
     * Holds the regular expressions used to determine which methods are to be
     * instrumented. These expressions are used to match against
     * [class name].[method name].
     */
    private ArrayList mRegExpList = new ArrayList();

    /**
     * Method reference indices (unused)
     */
    private int mBeforeMethRef;
    private int mAfterMethRef;
    private int mGetMethodIdRef;
    private int mFlushMethodIdsRef;
    private int mClassUnloadRef;

    // CLASS CONSTANTS
    final static String BCM_UTIL_CLASS = "com.welnomex.bcm.BcmUtil";
    final static String BEFORE_METHOD_METHOD = "beforeMethod";
    final static String AFTER_METHOD_METHOD = "afterMethod";
    final static String METHOD_SIG = "(I)V";
    final static String METHOD_SIG_JAVA = "(int)";
    final static String GET_METHODID_METHOD = "getMethodId";
    final static String GET_METHODID_SIG =
        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I";
    final static String GET_METHODID_SIG_JAVA = "(java.lang.String, java.lang.String, java.lang.String)";
    final static String FLUSH_METHODIDS_METHOD = "flushMethodIds";
    final static String FLUSH_METHODIDS_SIG = "(Ljava/lang/String;)I";
    final static String FLUSH_METHODIDS_SIG_JAVA = "(java.lang.String)";
    final static String CLASS_UNLOAD_METHOD = "classUnload";
    final static String CLASS_UNLOAD_SIG = "(Ljava/lang/String;)V";

    final static String INCLUDE_LIST_PROP = "am.bcm.includeList";

    private boolean allowMethodEntryExit = false;

    // ---- public Probifier -------------------
    public Probifier()
    {
        final String METHOD = "Probifier()";
        // LOG TRACE
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN,this,METHOD);
        }

        // The include list and am.allow.methodEntryExit are read only once, when the object is
        // constructed. Without am.bcm.includeList the expression list stays empty.
        String incList = System.getProperty(INCLUDE_LIST_PROP);
        if (incList != null)
        {
            setIncludeList(incList);
        }
        else
        {
            IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO,this,METHOD,"BCM_MAIN_PROBIFIER_NO_REGULAR_EXPR_MESSAGE");
        }
        // If am.allow.methodEntryExit is set, probifyWithMethodEntryExit is used;
        // otherwise probifyWOmethodEntryExit is used.
        // Default is false.
        allowMethodEntryExit = (null != System.getProperty("am.allow.methodEntryExit")) ? true : false;

        // LOG TRACE
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN,this,METHOD);
        }
    }

    // ---- boolean isClassLoad -------------------
    boolean isClassLoad(String className, String methodName)
    {
        // Just look for <clinit> and not className,"<clinit>"
        if (methodName.equals("<clinit>"))
        {
            return true;
        } // if

        return false;
    } // isClassLoad

    // ---- Method modifyClassLoad -------------------
    MethodInfo modifyClassLoad(String className, MethodInfo classLoadMethod,
        com.ibm.toad.cfparse.ClassFile cf)
        throws com.ibm.toad.cfparse.instruction.InstructionFormatException
    {
        final String METHOD = "modifyClassLoad(String className, MethodInfo classLoadMethod, ClassFile cf)";
        // LOG TRACE
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX,this,METHOD,
                new Object[]{className,classLoadMethod,cf});
        }

        // This collects the new prologue. The original instructions are appended after it, so
        // every ID field is set before any original static initializer code runs.
        Vector instructions = new Vector();

        // Get the code from the existing method
        CodeAttrInfo code = (CodeAttrInfo) classLoadMethod.getAttrs().get("Code");

        // Create a MutableCodeSegment so we can manipulate the instructions
        MutableCodeSegment mc = new MutableCodeSegment(cf.getCP(), code, true);

        // Set the instruction factory
        mc.setInstructionFactory(new StringInstructionFactory());

        // Insert code to load the probe IDs for each instrumented method
        MethodInfoList methods = cf.getMethods();
        for (int i = 0; i < methods.length(); i++)
        {
            MethodInfo theMethod = methods.get(i);

            // This is the same filter used to add the ID fields, so each putstatic here has a
            // matching field.
            if (isUnfilteredMethod(className, theMethod))
            {
                /**
                 * Insert method id load instructions at the top of the <clinit>
                 * <pre>
                 * ldc 'className'
                 * ldc 'theMethod.getName()'
                 * ldc 'getMethodSignature(theMethod)'
                 * invokestatic BcmUtil.getMethodId(java.lang.String, java.lang.String, java.lang.String)
                 * putstatic 'className.getMethodIdVar(theMethod)'
                 * </pre>
                 */
                String methodName = theMethod.getName();
                String signature = getMethodSignature(theMethod);
                String staticVarName = getMethodIdVar(theMethod);

                instructions.add(
                    mc.create("ldc \"" + className + "\""));
                instructions.add(
                    mc.create("ldc \"" + methodName + "\""));
                instructions.add(
                    mc.create("ldc \"" + signature + "\""));
                instructions.add(
                    mc.create("invokestatic int " + BCM_UTIL_CLASS + "." +
                        GET_METHODID_METHOD + GET_METHODID_SIG_JAVA));
                instructions.add(
                    mc.create("putstatic int " + className + "." +
                        staticVarName));
            } // if
        } // for

        /**
         * Insert the flushIds code at the top of the <clinit> method
         * <pre>
         * ldc 'className'
         * invokestatic BcmUtil.flushMethodIds(java.lang.String)
         * putstatic 'className.getFlushIdsVar(className)'
         * </pre>
         */
        String flushVarName = getFlushIdsVar(className);

        instructions.add(
            mc.create("ldc \"" + className + "\""));
        instructions.add(
            mc.create("invokestatic int " + BCM_UTIL_CLASS + "." +
                FLUSH_METHODIDS_METHOD + FLUSH_METHODIDS_SIG_JAVA));
        instructions.add(
            mc.create("putstatic int " + className + "." +
                flushVarName));

        // Retrieve the current instruction vector
        Vector oldInstrs = mc.getInstructions();

        // Append the original instructions after the new ones
        instructions.addAll(oldInstrs);

        // Set these instruction back into the MutableCodeSegment
        mc.setInstructions(instructions);

        // 3 is the depth reached by the three ldc strings pushed before the getMethodId call; the
        // original code after them keeps the depth it needs.
        code.setMaxStack(Math.max(code.getMaxStack(), 3));
        code.setMaxLocals(code.getMaxLocals() + 2);

        // Update the code attr info
        mc.updateCodeAttrInfo(code);

        // LOG TRACE
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,this,METHOD,classLoadMethod);
        }

        return classLoadMethod;
    } // modifyClassLoad

    // ---- boolean isUnfilteredMethod -------------------
    /**
     * <p>This method determines whether this method is to be
     * instrumented. There are a number of test cases:
     * <ul>
     * <li><clinit> method is not instrumented</li>
     * <li>Certain packages are excluded: java.*, etc.</li>
     * <li>Generated ties, stubs and EJS container classes are excluded</li>
     * <li>class.method must match one of the include regular expressions</li>
     * </ul>
     */
    boolean isUnfilteredMethod(String className, MethodInfo theMethod)
    {
        // LOG TRACE
        final String METHOD = "isUnfilteredMethod(String className, MethodInfo theMethod)";
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX,this,METHOD,className,theMethod);
        }

        String methName = theMethod.getName();

        // Disable static class initialization blocks
        if (methName.equals("<clinit>"))
        {
            return false;
        } // if

        // Certain packages are excluded: java.*, com.ibm.*, etc.

        if (className.startsWith("java.") || className.startsWith("org.omg.") ||
            className.startsWith("com.welnomex.") || className.startsWith("org.omg.") ||
                className.startsWith("org.xml.") || className.startsWith("org.apache.") ||
                    className.startsWith("org.w3c.") || className.startsWith("com.oracle.") ||
                        className.startsWith("com.sun.") || className.startsWith("sun.") ||
                            className.startsWith("COM.SUN.") || className.startsWith("com.ibm."))
        {
            // LOG TRACE
            if ( BcmSystem.isTraceLoggingEnabled_ )
            {
                IBCMLogConstants.TRC_LOGGER.log(LogLevel.DEBUG_MIN,this,METHOD,"Probifier Info: " + className);
            }

            // LOG TRACE
            if ( BcmSystem.isTraceLoggingEnabled_ )
            {
                IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,this,METHOD,false);
            }
            return false;
        }

        // Skip generated ties, stubs and EJS container classes
        if ((className.indexOf("_Tie")  != -1) ||
            (className.indexOf("EJSRemote") != -1) ||
            (className.indexOf("EJSJDBCPersister") != -1) ||
            (className.indexOf("EJSStateful") != -1) ||
            (className.indexOf("EJSRemoteStateful") != -1) ||
            (className.indexOf("_Stub") != -1))
        {
            // LOG TRACE
            if ( BcmSystem.isTraceLoggingEnabled_ )
            {
                IBCMLogConstants.TRC_LOGGER.log(LogLevel.DEBUG_MIN,this,METHOD,"Probifier Info: " + className);
            }

            // LOG TRACE
            if ( BcmSystem.isTraceLoggingEnabled_ )
            {
                IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,this,METHOD,false);
            }
            return false;
        }

        boolean returnVal = false;

        /**
         * We use regular expressions to match against class.method and
         * include methods for tracing.
         */
        String matchStr = className + "." + theMethod.getName();
        // With an empty list every method returns false. The first matching expression wins, and
        // the order only affects which expression the trace names.
        for (int i = 0; i < mRegExpList.size(); i++)
        {
            RegularExpression re = (RegularExpression) mRegExpList.get(i);
            if (re.matches(matchStr))
            {
                // LOG TRACE
                if ( BcmSystem.isTraceLoggingEnabled_ )
                {
                    IBCMLogConstants.TRC_LOGGER.log(LogLevel.DEBUG_MIN,this,METHOD,"Probifier Info: Method " + matchStr +
                        " matches against Regexp " + re);
                }

                returnVal = true;
                break;
            } // if
        } // for

        if (!returnVal)
        {
            // LOG TRACE
            if ( BcmSystem.isTraceLoggingEnabled_ )
            {
                IBCMLogConstants.TRC_LOGGER.log(LogLevel.DEBUG_MIN,this,METHOD,"Probifier Info: Method " + matchStr +
                    " does not match any expression; skipping...");
            }
        } // if

        // LOG TRACE
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,this,METHOD,returnVal);
        }
        return returnVal;
    } // isUnfilteredMethod

    // ---- Method setIncludeList -------------------
    /**
     * Sets the list of methods that WILL be included in the counting
     * process. The list of methods is a comma-delimited list of
     * regular expressions against class.method to match.
     *
     * @param commaDelimStr a comma-delimited list of Regular
     *            Expressions to match against class.method
     */
    public void setIncludeList(String commaDelimStr)
    {
        final String METHOD = "setIncludeList(String commaDelimStr)";

        //LOG TRACE
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN,this,METHOD,commaDelimStr);
        }

        // StringTokenizer skips empty tokens. Spaces are kept as part of the expression, and an
        // expression cannot contain a comma.
        StringTokenizer toke = new StringTokenizer(commaDelimStr, ",");
        while (toke.hasMoreTokens())
        {
            String regExpStr = toke.nextToken();
            IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO,this,METHOD,"BCM_MAIN_PROBIFIER_ADDING_MESSAGE",regExpStr);

            RegularExpression re = new RegularExpression(regExpStr);
            // Expressions are appended, so repeated calls accumulate. main adds "." after any list
            // read from the property.
            mRegExpList.add(re);
        } // while

        // LOG TRACE
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN,this,METHOD);
        }
    } // setIncludeList

    // ---- String getFlushIdsVar -------------------
    String getFlushIdsVar(String className)
    {
        // For example, "com.foo.Bar" gives "FLUSH_IDS_com_foo_Bar".
        String flushVarName = "FLUSH_IDS_" + className;
        flushVarName = flushVarName.replace('.', '_');

        return flushVarName;
    } // getFlushIdsVar

    // ---- String getMethodIdVar -------------------
    /**
     * Creates a unique variable name for a particular method
     * such that it can be manipulated in the CFParser parlance.
     *
     * @param theMethod represents the method to be modified
     *
     * @return a string
     */
    String getMethodIdVar(MethodInfo theMethod)
    {
        final String METHOD = "getMethodIdVar(MethodInfo theMethod)";
        // LOG TRACE
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX,this,METHOD,theMethod);
        }

        /*-Create a unique name for the method id variable for the specified
         *-method based on its signature:
         */

        String staticVarName = theMethod.getName() + "_" +
            getMethodSignature(theMethod).
                replace('/', '_').toUpperCase() + "_ID";

        // These replacements turn characters that cannot appear in a field name into letters. For
        // example, "<init>" becomes "XinitY" and "(" becomes "Q".
        staticVarName = staticVarName.replace('.', '_');
        staticVarName = staticVarName.replace('<', 'X');
        staticVarName = staticVarName.replace('>', 'Y');
        staticVarName = staticVarName.replace('(', 'Q');
        staticVarName = staticVarName.replace(')', 'P');
        staticVarName = staticVarName.replace(';', '1');
        staticVarName = staticVarName.replace('[', 'A');

        // LOG TRACE
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,this,METHOD,staticVarName);
        }
        return staticVarName;
    } // getMethodIdVar

    // ---- static String getMethodSignature -------------------
    /**
     * Retrieves a method signature based on a method's param types and return type
     *
     * @param methodInfo the method to return the signature for
     *
     * @return a BCM method signature
     */
    private static String getMethodSignature(MethodInfo methodInfo)
    {
        final String METHOD = "getMethodSignature(MethodInfo methodInfo)";

        // LOG TRACE
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            // A static method has no this to use as the log source, so the class object is used
            // instead.
            IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX,
                Probifier.class,
                METHOD,methodInfo);
        }

        String sig = null;

        String desc = generateMethodDescriptorString(methodInfo);

        // The search runs backwards from '(' so that any number of access words is skipped. For
        // "public static void addTime(java.lang.String, long)" the substring is " void
        // addTime(java.lang.String, long)".
        int parmStartIndex = desc.indexOf('(');
        int methodNameStartIndex = desc.lastIndexOf(' ', parmStartIndex - 1);
        int retvalStartIndex =
            desc.lastIndexOf(' ', methodNameStartIndex - 1);
        String methodSignature = desc.substring(retvalStartIndex);

        methodSignature = CPUtils.java2internal(methodSignature);

        int startSig = methodSignature.indexOf(' ');
        sig = methodSignature.substring(startSig).trim();

        // LOG TRACE
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,
                Probifier.class,
                METHOD,sig);
        }

        return sig;
    } // getMethodSignature

    // ---- static String generateMethodDescriptorString -------------------
    /**
     * Generates a Java-type method descriptor for a given method.
     * A method descriptor is in the following format:
     *  [access] [return type] [methodname]([param type, param type ...])
     *
     * Ex) public void addTime(java.lang.String, long)
     *
     * @param methodInfo the method for which a descriptor will be returned.
     *
     * @return the descriptor string
     */
    private static String generateMethodDescriptorString(MethodInfo methodInfo)
    {
        final String METHOD = "generateMethodDescriptorString(MethodInfo methodInfo)";

        // LOG TRACE
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX,
                Probifier.class,
                METHOD,methodInfo);
        }

        String methodName = methodInfo.getName();

        StringBuffer methodDescriptor = new StringBuffer();

        // Add the access
        methodDescriptor.append(Access.getMethodAsString(methodInfo.getAccess()));

        // Add the return type
        methodDescriptor.append(" " + methodInfo.getReturnType());

        // Add the name, prefaced by a space and followed by a paren
        methodDescriptor.append(" " + methodName + "(");

        // Now add the parameter types
        String[] parms = methodInfo.getParams();
        for (int j = 0; j < parms.length; j++)
        {
            methodDescriptor.append(parms[j] + ", ");
        } // for

        // Drop the trailing ", " and close the paren:
        if (parms.length > 0)
        {
            methodDescriptor.setLength(methodDescriptor.length() - 2);
        } // if
        methodDescriptor.append(")");

        // LOG TRACE
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,
                Probifier.class,
                METHOD,methodDescriptor.toString());
        }

        return methodDescriptor.toString();
    } // generateMethodDescriptorString

    // ---- Method modifyMethodLevel -------------------
    /**
     * This method changes a particular MethodInfo in place
     * so that encapsulated callbacks are made when this method is
     * executed.
     *
     * This code just inserts a beforeMethod and afterMethod callback
     * into the method to measure the timing of methods without actually
     * using probes.
     *
     * The beforeMethod callback is inserted at the start of the method
     * (after the super constructor call in constructors). A finally
     * subroutine calling afterMethod is created. Each return is preceded
     * by jsr(subroutine) so that the finally clause is executed. Finally,
     * a catch-all exception block is added to catch any Throwable and
     * the finally clause is executed before rethrowing.
     */
    MethodInfo modifyMethodLevel(String className, MethodInfo theMethod,
        com.ibm.toad.cfparse.ClassFile cf)
    {
        final String METHOD = "modifyMethodLevel(String className, MethodInfo theMethod, ClassFile cf)";
        // LOG TRACE
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX,this,METHOD,new Object[]{className,theMethod,cf});
        }

        try
        {
            // LOG TRACE
            if ( BcmSystem.isTraceLoggingEnabled_ )
            {
                IBCMLogConstants.TRC_LOGGER.log(LogLevel.DEBUG_MIN,this,METHOD,"Probifier Info:Modifying method " +
                    theMethod.getName() + " in class " + className);
            }

            // Get the code from the existing method
            CodeAttrInfo code = (CodeAttrInfo) theMethod.getAttrs().get("Code");

            // An abstract or native method has no code -- don't instrument
            if (code == null)
            {
                // LOG TRACE
                if ( BcmSystem.isTraceLoggingEnabled_ )
                {
                    IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,this,METHOD,theMethod);
                }
                return theMethod;
            }

            // Create a MutableCodeSegment so we can manipulate the instructions
            MutableCodeSegment mc = new MutableCodeSegment(cf.getCP(), code, true);

            // Set the instruction factory
            mc.setInstructionFactory(new StringInstructionFactory());

            // Create a new vector for the instrumented instruction set
            Vector newInstructions = new Vector();

            // Claim some local storage for the exception, the ret address and
            // return value
            int newOffset = code.getMaxLocals();
            // Slots are taken from maxLocals + 1 upward, so slot maxLocals itself stays unused.
            // With maxLocals 4, the exception goes in v5, the jsr return address in v6 and a saved
            // return value in v7.
            int offsetForStoringException  = ++newOffset;
            int offsetForStoringJSRRet     = ++newOffset;
            int offsetForStoringReturn     = ++newOffset;

            // Get the current set of instructions
            Vector origInstrs = mc.getInstructions();

            // The method is empty -- don't instrument
            if (origInstrs.size() <= 0)
            {
                // LOG TRACE
                if ( BcmSystem.isTraceLoggingEnabled_ )
                {
                    IBCMLogConstants.TRC_LOGGER.log(LogLevel.DEBUG_MIN,this,METHOD,"Probifier Info:   Method " +
                        theMethod.getName() + " is empty; ignoring...");
                }

                // LOG TRACE
                if ( BcmSystem.isTraceLoggingEnabled_ )
                {
                    IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,this,METHOD,theMethod);
                }
                return theMethod;
            }


            // //////////////////////////////////////////////////
            // Instrument the instructions
            // //////////////////////////////////////////////////
            final String startLabel     = "stf";
            final String finallyLabel   = "fin";
            final String handlerLabel   = "steh"; // String to Exception Handler

            // This must produce the same name as the field added in probifyWithMethodEntryExit and
            // set by putstatic in <clinit>. The getstatic reads the ID assigned there.
            String staticVarName = getMethodIdVar(theMethod);
            String entryLoadInstr = "stf: getstatic int " + className + "." +
                staticVarName;
            String entryInvokeInstr = "invokestatic void " + BCM_UTIL_CLASS +
                "." + BEFORE_METHOD_METHOD + METHOD_SIG_JAVA;

            /**
             * Insert the method entry call
             * <pre>
             * getstatic 'className.getMethodIdVar(theMethod)'
             * invokestatic BcmUtil.beforeMethod(int)
             * </pre>
             */
            Iterator origInstrsIterator = origInstrs.iterator();

            // Constructors must call super as the first call
            boolean foundSuperConstructor = false;

            // In a constructor, every instruction up to and including the first invokespecial is
            // copied unchanged, so beforeMethod runs only after it. When that happens, the main
            // loop below continues from the same iterator position.
            if ("<init>".equals(theMethod.getName()))
            {
                while (origInstrsIterator.hasNext())
                {
                    BaseInstruction instruction = (BaseInstruction) origInstrsIterator.next();
                    newInstructions.add(mc.create(instruction.toString()));

                    IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO,this,METHOD,"BCM_MAIN_PROBIFIER_FIRST_INSTR_MESSAGE",instruction.toString());
                    // 183 = invokespecial
                    if (instruction.getOpCode() == 183)
                    {
                        // LOG TRACE
                        if ( BcmSystem.isTraceLoggingEnabled_ )
                        {
                            IBCMLogConstants.TRC_LOGGER.log(LogLevel.DEBUG_MIN,this,METHOD,
                            "Probifier Info: Need to call Super in a constructor before anything else ");
                        }

                        foundSuperConstructor = true;
                        break;
                    } // if
                } // while
            } // if

            // The "stf" label on this getstatic is where createExceptionBlock starts the protected
            // range. In a constructor the copied super call comes before it, so that call lies
            // outside the catch-all.
            newInstructions.add(mc.create(entryLoadInstr));
            newInstructions.add(mc.create(entryInvokeInstr));

            String invokeFinally = "jsr " + finallyLabel;
            // Counts the returns, so that each one gets a label of its own: newret1, newret2, ...
            int returnCount = 0;
            while (origInstrsIterator.hasNext())
            {
                BaseInstruction instruction =
                    (BaseInstruction) origInstrsIterator.next();

                // Log the instruction
                if (BcmSystem.isTraceLoggingEnabled_)
                {
                    IBCMLogConstants.TRC_LOGGER.log(LogLevel.DEBUG_MIN,this,METHOD,
                        "Probifier Info:Checking instruction " + instruction.toString());
                }

                // Look for a return instruction (instruction type 4)
                if (InstrUtils.instrType(instruction.getOpCode()) == 4)
                {
                    String returnString = instruction.toString();
                    String returnTag    = instruction.getTag();
                    String newReturnLabel = "newret" + (++returnCount);
                    String typePrefix;

                    // Check for a void return
                    if (returnString.indexOf("return") > 0)
                    {
                        // A typed return (ireturn, areturn, ...): the value
                        // is saved in local storage before calling the
                        // finally subroutine and loaded again afterwards.
                        // The type prefix is the first character.
                        typePrefix = returnString.substring(0, 1);
                    }
                    else
                    {
                        typePrefix = "";
                    } // if

                    if (typePrefix.equals(""))
                    {
                        newInstructions.add(mc.create(newReturnLabel + ": " +
                            invokeFinally));
                    }
                    else
                    {
                        // For the first "areturn" with return slot v7 this emits "newret1: astore
                        // v7", "jsr fin" and "aload v7", followed by the original areturn. The
                        // value survives the call to afterMethod.
                        newInstructions.add(mc.create(newReturnLabel + ": " + typePrefix +
                            "store v" + offsetForStoringReturn));
                        newInstructions.add(mc.create(invokeFinally));
                        newInstructions.add(mc.create(typePrefix +
                            "load v" + offsetForStoringReturn));
                    } // if

                    if (returnTag != null)
                    {
                        // Branches that jumped to the original return must now land on the
                        // store/jsr sequence, or that path would leave the method without calling
                        // afterMethod. Only instructions already in newInstructions are scanned.
                        redirectBranches(newInstructions, mc, returnTag,
                            newReturnLabel, null);
                    } // if
                } // if

                // Retrieve the tag and new instruction string
                String tag = instruction.getTag();
                String newInstruction = null;
                if (tag != null)
                {
                    newInstruction = tag + ": " + instruction.toString();
                }
                else
                {
                    newInstruction = instruction.toString();
                } // if

                // Add the newly formatted instruction with the tags
                newInstructions.add(mc.create(newInstruction));
            } // while

            // Save the exception object to a var
            newInstructions.add(mc.create(handlerLabel + ": astore v" +
                offsetForStoringException));
            newInstructions.add(mc.create("jsr " + finallyLabel));
            newInstructions.add(mc.create("aload v" +
                offsetForStoringException));
            newInstructions.add(mc.create("athrow"));



            // //////////////////////////////////////////////////
            // Begin setting up the finally block
            // //////////////////////////////////////////////////
            newInstructions.add(mc.create(finallyLabel + ": astore v" + offsetForStoringJSRRet));

            newInstructions.add(mc.create("getstatic int " +
                className + "." + staticVarName));
            newInstructions.add(mc.create("invokestatic void " +
                BCM_UTIL_CLASS + "." + AFTER_METHOD_METHOD + METHOD_SIG_JAVA));
            newInstructions.add(mc.create("ret v" +
                offsetForStoringJSRRet));


            // //////////////////////////////////////////////////
            // Finish this up by adding an exception block
            // //////////////////////////////////////////////////
            mc.createExceptionBlock(startLabel, handlerLabel, handlerLabel, "all");


            // //////////////////////////////////////////////////
            // Parse the code
            // //////////////////////////////////////////////////
            mc.setInstructions(newInstructions);
            // newOffset is maxLocals + 3 at this point, and adding 2 leaves room for a long or
            // double return value, which takes two slots. With maxLocals 4 this gives 9, which
            // covers v7 and v8.
            code.setMaxLocals(newOffset + 2);
            // The added getstatic, the caught exception and the jsr return address each take one
            // stack slot, so even a method whose own code needs none needs one now.
            code.setMaxStack(Math.max(code.getMaxStack(), 1));

            // Remove the LocalVariableTable
            AttrInfoList ail = code.getAttrs();
            for (int i = 0; i < ail.length(); i++)
            {
                AttrInfo info = ail.get(i);
                if (info.getName().equals("LocalVariableTable"))
                {
                    ail.remove(i);
                }
            }

            mc.updateCodeAttrInfo(code);
        }
        catch (InstructionFormatException ife)
        {
            // LOG TRACE
            if ( IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR) )
            {
                IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,this,METHOD,ife);
            }

        } // try

        // LOG TRACE
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,this,METHOD,theMethod);
        }

        return theMethod;
    } // modifyMethodLevel

    // ---- void redirectBranches -------------------
    /**
     * This method rewrites the branch instructions in the given vector
     * that target oldTarget so that they target newTarget instead.
     *
     * @param instructions a Vector of instructions
     * @param mc a reference to the MutableCodeSegment upon which
     *        this work is being performed
     * @param oldTarget a String to the tag for the old branch target
     * @param newTarget a String representing the tag of the
     *        new branch target, ie "newret1"
     * @param code if not null, the code attribute is updated afterwards
     */
    protected void redirectBranches(Vector instructions, MutableCodeSegment mc,
        String oldTarget, String newTarget, CodeAttrInfo code)
    {
        final String METHOD = "redirectBranches(Vector instructions, MutableCodeSegment mc, String oldTarget, String newTarget, CodeAttrInfo code)";
        // LOG TRACE
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX,this,METHOD,
                new Object[]{instructions,mc,oldTarget,newTarget,code});
        }



        ListIterator lit = instructions.listIterator();
        while (lit.hasNext())
        {
            BaseInstruction inst = (BaseInstruction) lit.next();
            String instStr = inst.toString().trim();
            if (isBranchInstruction(inst.getOpCode()))
            {
                // An instruction such as "goto L3" is split at its first space into the opcode and
                // the target label.
                int targetStart = instStr.indexOf(' ');
                String instr = instStr.substring(0, targetStart).trim();
                String targetTag = instStr.substring(targetStart).trim();

                // Check if the branch instruction is a redirect target
                if (targetTag.equals(oldTarget))
                {
                    // previous() steps back so that set replaces this same element. The next call
                    // to next() returns the replacement, which no longer names oldTarget as long
                    // as newTarget differs from it.
                    lit.previous();
                    String thisTag = inst.getTag();
                    // The branch keeps its own label, so branches that target it still resolve.
                    String tagPref = (thisTag != null)? thisTag + ": ":"";
                    try
                    {
                        lit.set(mc.create(tagPref + instr + " " + newTarget));
                    }
                    catch (UnsupportedOperationException e)
                    {
                        // LOG TRACE
                        if ( IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR) )
                        {
                            IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,this,METHOD,e);
                        }
                        // modifyMethodLevel catches only InstructionFormatException. This
                        // unchecked exception therefore reaches modifyClassBytes, which returns
                        // the original bytes.
                        throw new UnsupportedOperationException("Error while trying to redirect branches");
                    }
                    catch (InstructionFormatException e)
                    {
                        // LOG TRACE
                        if ( IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR) )
                        {
                            IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,this,METHOD,e);
                        }
                        throw new UnsupportedOperationException("Error while trying to redirect branches");
                    }
                } // if
            } // if
        } // while

        // modifyMethodLevel passes null here and updates the code attribute itself once all
        // instructions are in place.
        if (code != null)
        {
            mc.updateCodeAttrInfo(code);
        } // if

        // LOG TRACE
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,this,METHOD);
        }
    } // redirectBranches

    // ---- boolean isBranchInstruction -------------------
    protected boolean isBranchInstruction(int opcode)
    {
        // tableswitch and lookupswitch are not listed, so redirectBranches leaves switch targets
        // unchanged.
        switch (opcode)
        {
          case 153: // ifeq
          case 154: // ifne
          case 155: // iflt
          case 156: // ifge
          case 157: // ifgt
          case 158: // ifle
          case 159: // if_icmpeq
          case 160: // if_icmpne
          case 161: // if_icmplt
          case 162: // if_icmpge
          case 163: // if_icmpgt
          case 164: // if_icmple
          case 165: // if_acmpeq
          case 166: // if_acmpne
          case 167: // goto
          case 168: // jsr
          case 198: // ifnull
          case 199: // ifnonnull
          case 200: // goto_w
          case 201: // jsr_w
            return true;
        }
        return false;
    } // isBranchInstruction

    // ---- Method initRequestBcm -------------------
    public ArrayList initRequestBcm(com.ibm.toad.cfparse.ClassFile classFile)
    {
        final String METHOD = "initRequestBcm(ClassFile classFile)";
        //LOG TRACE
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN,this,METHOD,classFile);
        }
        // A new list is built for each class, and its order is the order in which the request BCMs
        // are applied.
        ArrayList bcmList = new ArrayList();
        IRequestBcm httpBcm = new HttpBcm(classFile);
        bcmList.add(httpBcm);
        IRequestBcm ejbBcm = new EjbBcm(classFile);
        bcmList.add(ejbBcm);

        // LOG TRACE
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN,this,METHOD,bcmList);
        }
        return bcmList;
    }

    // ---- void generateClassUnload -------------------
    /**
     * This method adds the static void classUnload(String) method to the
     * instrumented class. This method calls BcmUtil.classUnload with
     * the class name.
     *
     * @param cf is a reference to the ClassFile being modified
     */
    public MethodInfo generateClassUnload(com.ibm.toad.cfparse.ClassFile cf)
    {
        final String METHOD = "generateClassUnload(ClassFile cf)";

        // LOG TRACE
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN,this,METHOD,cf);
        }
        String className = cf.getName();

        MethodInfoList ml = cf.getMethods();

        // Add a new method called "static void classUnload(java.lang.String)"
        MethodInfo newMethod = ml.add("static void classUnload(java.lang.String)");

        Vector instructions = new Vector();

        // Make the method private: clear protected (4) and public (1), set private (2)
        int access = newMethod.getAccess();
        access = (access & ~Modifier.PROTECTED) & ~Modifier.PUBLIC;
        access = access | Modifier.PRIVATE;
        newMethod.setAccess(access);

        // Replace the instructions
        CodeAttrInfo code =
            (CodeAttrInfo) newMethod.getAttrs().get("Code");
        MutableCodeSegment mc = new MutableCodeSegment(cf.getCP(), code, true);
        mc.setInstructionFactory(new StringInstructionFactory());

        try
        {
            instructions.add(
                mc.create("ldc \"" + className + "\""));
            // The class name is pushed as a string constant and passed to BcmUtil.classUnload.
            String invokeString = "invokestatic void " + BCM_UTIL_CLASS +
                "." + CLASS_UNLOAD_METHOD + "(java.lang.String)";
            instructions.add(mc.create(invokeString));
            instructions.add(mc.create("return"));
        }
        catch (InstructionFormatException e)
        {
            // LOG TRACE
            if ( IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR) )
            {
                IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,this,METHOD,e);
            }
        }
        mc.setInstructions(instructions);

        mc.updateCodeAttrInfo(code);

        //LOG TRACE
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN,this,METHOD,newMethod);
        }

        return newMethod;
    } //generateClassUnload

    // ---- Method addClassUnload -------------------
    /**
     * Adds the "static void classUnload(String)" to the instrumented class
     * by making a call to generateClassUnload which adds the necessary
     * instruction listing to the class.
     *
     * @param cf is a reference to the ClassFile being modified
     */
    public void addClassUnload(com.ibm.toad.cfparse.ClassFile cf)
    {
        generateClassUnload(cf);
    } //addClassUnload

    /**
     * This is the IClassModifier entry point. It delegates to probify, and the ClassFile is
     * changed in place.
     */
    public ClassFile modify(ClassFile modifiedClass, BcmRequestInfoMap theBcmRequestInfoMap)
    {
        return probify(modifiedClass, theBcmRequestInfoMap);
    }

    // ---- com.ibm.toad.cfparse.ClassFile probifyWithMethodEntryExit -------------------
    /**
     * Instruments the given class with method entry/exit calls and
     * request BCMs, after running the standalone BCMs.<p>
     *
     * Overview of process:<br>
     * <ol>
     * <li>A static int method id field is added for each instrumented method.</li>
     * <li>ClassLoad events are instrumented using a getMethodId call which
     * enables precollection of the method ID.</li>
     * <li>A classUnload method is added.</li>
     * </ol>
     *
     * @param modifiedClass the class to be instrumented
     * @param theBcmRequestInfoMap the request info map passed to the standalone BCMs
     *
     * @return the instrumented class
     */
    private synchronized ClassFile probifyWithMethodEntryExit(
        ClassFile modifiedClass, BcmRequestInfoMap theBcmRequestInfoMap)
    {
        final String METHOD = "probifyWithMethodEntryExit(ClassFile modifiedClass, BcmRequestInfoMap theBcmRequestInfoMap)";

        // LOG TRACE
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX,this,METHOD,modifiedClass,theBcmRequestInfoMap);
        }
        int access = modifiedClass.getAccess();
        // When Access.isClass is false, the class is returned before any BCM runs.
        if(!Access.isClass(access))
        {
            // LOG TRACE
            if ( BcmSystem.isTraceLoggingEnabled_ )
            {
                IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,this,METHOD,modifiedClass);
            }
            return modifiedClass;   // We should only be modifying classes
        }

        /* Call() standalone Bcm for code modification
         * Bcm will call () all standalone BCMs
         */
        boolean isStandAloneEnabled = true;     // flag on/off for testing....
        boolean isModifiedByStandaloneBcm = false;
        if(isStandAloneEnabled)
        {
            // StandaloneBcm will add instrumented fields and methods
            // via detection and modification by configured standalone BCMs
            StandaloneBcm standaloneBcm = new StandaloneBcm();
            // The standalone BCMs run first. If they report a change, processing continues even
            // when no method passes the filter.
            isModifiedByStandaloneBcm = standaloneBcm.modifyIfRequired(modifiedClass, theBcmRequestInfoMap);
        }

        MethodInfoList methods = modifiedClass.getMethods();
        String className = modifiedClass.getName();

        boolean hasBcmMethods = false;

        /* Check whether any method is to be instrumented
         */
        for (int i = 0; i < methods.length(); i++)
        {
            MethodInfo theMethod = methods.get(i);
            if (isUnfilteredMethod(className,theMethod))
            {
                hasBcmMethods = true;
                break;
            }
        } // for

        // If we don't have any methods to add BCM to and we are not modified by StandAloneBCM
        if (!hasBcmMethods && !isModifiedByStandaloneBcm)
        {

            // LOG TRACE
            if ( BcmSystem.isTraceLoggingEnabled_ )
            {
                IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,this,METHOD,modifiedClass);
            }
            return modifiedClass;
        }

        // mBcmList is replaced for every class. Because this method is synchronized, concurrent
        // calls cannot share it.
        mBcmList = initRequestBcm(modifiedClass);

        /* Instrument each method with an static int method id variable for */
        /* holding the method lookup ID of the method. */
        FieldInfoList fil = modifiedClass.getFields();
        // The fields are added before any method is rewritten, because the getstatic and putstatic
        // instructions name them. This depends on isUnfilteredMethod giving the same answer on
        // every call.
        for (int i = 0; i < methods.length(); i++)
        {
            MethodInfo theMethod = methods.get(i);

            if (isUnfilteredMethod(className,theMethod))
            {
                String staticVarName = "private static int " +
                        getMethodIdVar(theMethod);

                fil.addStatic(modifiedClass, staticVarName);
            } // if
        } // for

        // Add a flush id instrumented field...
        String flushVarName = "private static int " + getFlushIdsVar(className);
        fil.addStatic(modifiedClass, flushVarName);

        boolean foundClassLoad = false;

        // Iterate through all the methods to find <clinit>:
        for (int i = 0; i < methods.length(); i++)
        {
            MethodInfo theMethod = methods.get(i);

            // If its not <clinit>, then progress and add instrumentation:
            // Otherwise, handle the instrumentation for <clinit>
            if (!isClassLoad(className, theMethod.getName()))
            {
                /**
                 * Now, insert instrumentation. If it is not <clinit> then
                 * the beforeMethod will be called first with a
                 * getstatic of the method id variable;
                 * otherwise, at the top of <clinit>, set up the statics with calls to
                 * getMethodId.
                 */
                if (isUnfilteredMethod(className,theMethod))
                {
                    modifyMethodLevel(className,theMethod,modifiedClass);
                } // if

                // Each request BCM sees the method in initRequestBcm order, HTTP before EJB. For
                // each BCM, the start boundary is checked before the end boundary.
                for (int j = 0; j < mBcmList.size(); j++)
                {
                    IRequestBcm reqBcm = (IRequestBcm)mBcmList.get(j);
                    if (reqBcm.isStartRequestBoundary(modifiedClass, theMethod))
                    {
                        reqBcm.modifyStartRequest(className, theMethod);
                    } // if
                    if (reqBcm.isEndRequestBoundary(modifiedClass, theMethod))
                    {
                        reqBcm.modifyEndRequest(className, theMethod);
                    }
                } // for
            }
            else
            {
                // A failure while building the <clinit> prologue is logged and ignored. The class
                // is still returned with its added fields.
                try
                {
                    modifyClassLoad(className,theMethod,modifiedClass);
                }
                catch(InstructionFormatException e)
                {
                    // LOG TRACE
                    if ( IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR) )
                    {
                        IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,this,METHOD,e);
                    }
                }

                foundClassLoad = true;
            } // if
        } // for

        if (!foundClassLoad)
        {
            /**
             * No static initialization block -- add one
             */
            MethodInfoList mil = modifiedClass.getMethods();
            MethodInfo newMethod = mil.add("<clinit>");
            int newAccess = newMethod.getAccess();
            newAccess |= Modifier.STATIC;
            newMethod.setAccess(newAccess);

            Vector instructions = new Vector();
            CodeAttrInfo code =
                (CodeAttrInfo) newMethod.getAttrs().get("Code");
            MutableCodeSegment mc = new MutableCodeSegment(modifiedClass.getCP(), code,
                true);
            mc.setInstructionFactory(new StringInstructionFactory());

            try
            {
                instructions.add(mc.create("return"));
                mc.setInstructions(instructions);
                mc.updateCodeAttrInfo(code);
                // The new <clinit> loads the method ids as an existing one does
                modifyClassLoad(className,newMethod,modifiedClass);
            }
            catch (InstructionFormatException e)
            {
                // LOG TRACE
                if ( IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR) )
                {
                    IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,this,METHOD,e);
                }
            }
        } // if

        // Every class that gets this far receives the classUnload(String) method.
        addClassUnload(modifiedClass);

        // LOG TRACE
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,this,METHOD,modifiedClass);
        }
        return modifiedClass;
    }// probifyWithMethodEntryExit

    // ---- com.ibm.toad.cfparse.ClassFile probifyWOmethodEntryExit-------------------
    /**
     * Runs only the standalone BCMs on the given class, without
     * method entry/exit instrumentation.
     *
     * @param modifiedClass the class to be instrumented
     * @param theBcmRequestInfoMap the request info map passed to the standalone BCMs
     *
     * @return the class, modified or not
     */

    private synchronized ClassFile probifyWOmethodEntryExit (ClassFile modifiedClass, BcmRequestInfoMap theBcmRequestInfoMap)
    {
        final String METHOD = "probifyWOmethodEntryExit(ClassFile modifiedClass, BcmRequestInfoMap theBcmRequestInfoMap)";
        // LOG TRACE
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX,this,METHOD,modifiedClass,theBcmRequestInfoMap);
        }
        int access = modifiedClass.getAccess();
        if(!Access.isClass(access))
        {
            // LOG TRACE
            if ( BcmSystem.isTraceLoggingEnabled_ )
            {
                IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,this,METHOD,modifiedClass);
            }
            return modifiedClass;  // We should only be modifying classes
        }
        // Call() standalone Bcm for code modification
        // Bcm will call () all standalone BCMs
        boolean isStandAloneEnabled = true;     // flag on/off for testing....
        boolean isModified = false;
        if(isStandAloneEnabled)
        {
            // StandaloneBcm will add instrumented fields and methods
            // via detection and modification by configured standalone BCMs
            StandaloneBcm standaloneBcm = new StandaloneBcm();
            isModified = standaloneBcm.modifyIfRequired(modifiedClass, theBcmRequestInfoMap);
        }
        if (isModified)
        {
            // LOG TRACE
            if ( BcmSystem.isTraceLoggingEnabled_ )
            {
                IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,this,METHOD,modifiedClass);
            }

            return modifiedClass;
        }// if

        // LOG TRACE
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX,this,METHOD,modifiedClass);
        }
        return modifiedClass;
    }// probifyWOmethodEntryExit


    public synchronized ClassFile probify (ClassFile modifiedClass, BcmRequestInfoMap theBcmRequestInfoMap)
    {
        final String METHOD = "probify(ClassFile modifiedClass, BcmRequestInfoMap theBcmRequestInfoMap)";
        // LOG TRACE
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN,this,METHOD,modifiedClass, theBcmRequestInfoMap);
        }
        ClassFile returnClassFile = null;

        // Only the presence of am.allow.methodEntryExit is tested, so any value, including
        // "false", selects the entry/exit path.
        if (allowMethodEntryExit)
        {
            returnClassFile = probifyWithMethodEntryExit(modifiedClass, theBcmRequestInfoMap);
            // LOG TRACE
            if ( BcmSystem.isTraceLoggingEnabled_ )
            {
                IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN,this,METHOD,returnClassFile);
            }
            return returnClassFile;
        }
        returnClassFile = probifyWOmethodEntryExit(modifiedClass, theBcmRequestInfoMap);
        // LOG TRACE
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN,this,METHOD,returnClassFile);
        }
        return returnClassFile;
    }//probify

    /**
     * <p>
     * Modifies the passed-in byte buffer. If the modification fails, this method
     * returns the passed-in buffer.
     * </p>
     * @param className is the name of the class file
     * @param classBytes is an array of bytes with the class
     * @param theBcmRequestInfoMap the request info map passed to the BCMs
     * @return an array of bytes with modified content or the same content.
     */
    public byte[] modifyClassBytes(String className, byte[] classBytes,
        BcmRequestInfoMap theBcmRequestInfoMap)
    {
        final String METHOD =
            "modifyClassBytes(String className, byte[] classBytes, BcmRequestInfoMap theBcmRequestInfoMap)";

        // LOG TRACE
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN,this,METHOD,
                new Object[]{className,classBytes,theBcmRequestInfoMap});
        }

        // Any exception during parsing, instrumentation or writing falls through to returning the
        // original bytes. The caller cannot tell the two outcomes apart.
        try
        {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(classBytes);

            ClassFile readClass = new ClassFile(byteStream);

            // The name passed in replaces the one in the bytes. Every generated field reference
            // and ldc string uses it.
            readClass.setName(className);

            ClassFile modClass = modify(readClass, theBcmRequestInfoMap);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            modClass.write(dos);
            byte[] modBytes = bos.toByteArray();

            // LOG TRACE
            if ( BcmSystem.isTraceLoggingEnabled_ )
            {
                IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN,this,METHOD,modBytes);
            }

            return modBytes;
        }
        catch (final Exception exc)
        {
            // LOG TRACE
            if ( IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR) )
            {
                IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR,this,METHOD,exc);
            }
        }

        // LOG TRACE
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN,this,METHOD,classBytes);
        }
        return classBytes;
    } // modifyClassBytes

    /**
     * <p>
     * Unloads the instrumented class by calling BcmUtil.classUnload
     * reflectively.
     * </p>
     * @param bcmClassName The class name to be unloaded
     */
    public void unloadClass(final String bcmClassName)
    {
        final String METHOD = "unloadClass(String bcmClassName)";
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.
                entry(LogLevel.DEBUG_MIN,this,METHOD,bcmClassName);
        }

        try
        {
            // BcmUtil is looked up by name. Every reflective failure is logged and swallowed, so
            // the caller always returns normally.
            Class bcmUtilClass = Class.forName("com.welnomex.bcm.BcmUtil");
            Method classUnloadMeth = bcmUtilClass.getMethod("classUnload", new Class[]
            {
                String.class
            });
            // The receiver is null, so classUnload must be static.
            classUnloadMeth.invoke(null, new Object[]
            {
                bcmClassName
            });
        }
        catch (java.lang.NoSuchMethodException noMethExc)
        {
            if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
            {
                IBCMLogConstants.TRC_LOGGER.
                    exception(LogLevel.ERROR,this,METHOD,noMethExc);
            }
        }
        catch (java.lang.SecurityException secureExc)
        {
            if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
            {
                IBCMLogConstants.TRC_LOGGER.
                    exception(LogLevel.ERROR,this,METHOD,secureExc);
            }
        }
        catch (java.lang.IllegalAccessException illAcc)
        {
            if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
            {
                IBCMLogConstants.TRC_LOGGER.
                    exception(LogLevel.ERROR,this,METHOD,illAcc);
            }
        }
        catch (InvocationTargetException invTarget)
        {
            if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
            {
                IBCMLogConstants.TRC_LOGGER.
                    exception(LogLevel.ERROR,this,METHOD,invTarget);
            }
        }
        catch (ClassNotFoundException notFound)
        {
            if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
            {
                IBCMLogConstants.TRC_LOGGER.
                    exception(LogLevel.ERROR,this,METHOD,notFound);
            }
        }

        if (BcmSystem.isTraceLoggingEnabled_)
        {
            IBCMLogConstants.TRC_LOGGER.
                exit(LogLevel.DEBUG_MIN,this,METHOD);
        }
    } // unloadClass

    public void unloadClass(final Class bcmClass)
    {
        final String METHOD = "unloadClass(Class bcmClass)";
        if ( BcmSystem.isTraceLoggingEnabled_ )
        {
            IBCMLogConstants.TRC_LOGGER.
                entry(LogLevel.DEBUG_MIN,this,METHOD,bcmClass);
        }

        try
        {
            // This looks up the private static classUnload(String) that generateClassUnload added
            // to the given class itself. Failures are logged and swallowed.
            Method classUnloadMeth = bcmClass.getDeclaredMethod("classUnload", new Class[]
            {
                String.class
            });
            classUnloadMeth.setAccessible(true);
            classUnloadMeth.invoke(null, new Object[]
            {
                bcmClass.getName()
            });
        }
        catch (java.lang.NoSuchMethodException noMethExc)
        {
            if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
            {
                IBCMLogConstants.TRC_LOGGER.
                    exception(LogLevel.ERROR,this,METHOD,noMethExc);
            }
        }
        catch (java.lang.SecurityException secureExc)
        {
            if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
            {
                IBCMLogConstants.TRC_LOGGER.
                    exception(LogLevel.ERROR,this,METHOD,secureExc);
            }
        }
        catch (java.lang.IllegalAccessException illAcc)
        {
            if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
            {
                IBCMLogConstants.TRC_LOGGER.
                    exception(LogLevel.ERROR,this,METHOD,illAcc);
            }
        }
        catch (InvocationTargetException invTarget)
        {
            if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
            {
                IBCMLogConstants.TRC_LOGGER.
                    exception(LogLevel.ERROR,this,METHOD,invTarget);
            }
        }

        if (BcmSystem.isTraceLoggingEnabled_)
        {
            IBCMLogConstants.TRC_LOGGER.
                exit(LogLevel.DEBUG_MIN,this,METHOD);
        }
    } // unloadClass

    // ---- void main -------------------
    /**
     * Standalone entry point: initializes the BCM system and passes a
     * Probifier with include list "." and the arguments to JarMunger.
     *
     * @param argv an array of arguments to this program
     */
    public static void main(String[] argv)
    {
        try
        {
            BcmSystem.initialize(null);

            Probifier probifier = new Probifier();
            // "." is added to any expressions already read from am.bcm.includeList.
            probifier.setIncludeList(".");

            JarMunger.main(probifier, argv);
        }
        catch (Exception exc)
        {
            exc.printStackTrace(System.err);
        }
    } // main

} // Probifier

package com.welnomex.bcm;

import static com.welnomex.bcm.logging.IBCMLogConstants.MSG_LOGGER;
import static com.welnomex.bcm.logging.IBCMLogConstants.TRC_LOGGER;
import static com.ibm.tivoli.logging.jflt.LogLevel.DEBUG_MAX;
import static com.ibm.tivoli.logging.jflt.LogLevel.DEBUG_MIN;
import static com.ibm.tivoli.logging.jflt.LogLevel.ERROR;
import static com.ibm.tivoli.logging.jflt.LogLevel.WARN;

import com.welnomex.bcm.bootstrap.BcmAnchorIntf;
import com.welnomex.bcm.bootstrap.BcmBootstrap;
import com.welnomex.bcm.bootstrap.BcmRoot;
import com.welnomex.bcm.stdalone.ClassToModify;
import com.welnomex.bcm.stdalone.CustomInstrumenter;
import com.ibm.toad.cfparse.ClassFile;
import com.ibm.toad.cfparse.ConstantPool;
import com.ibm.toad.cfparse.FieldInfo;
import com.ibm.toad.cfparse.FieldInfoList;
import com.ibm.toad.cfparse.InterfaceList;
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
import com.ibm.toad.cfparse.utils.ByteArray;
import com.ibm.toad.cfparse.utils.CPUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ApplicationBCMEngine {
    public final static String COPYRIGHT = "Licensed Materials - Property of Example Corp\n\n\n" + "(C) Copyright Example Corp. 2004 All Rights Reserved.\n\n" + "US Government Users Restricted Rights - Use, duplication or\n" + "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n" + "@(#)07   1.7.1.1   bcm/src/java/com/welnomex/bcm/ApplicationBCMEngine.java, am_bcm, itcam6 4/7/05 18:03:28\n";

    public final static String ID = "@(#)07   1.7.1.1   bcm/src/java/com/welnomex/bcm/ApplicationBCMEngine.java, am_bcm, itcam6 4/7/05 18:03:28";

    public final static String MAINT = "@(#) PK19106";

    private final static String SERIAL_VERSIONUID_FIELD_NAME = "serialVersionUID";

    private final static String BCMRUNTIME_CLASS_NAME = "com.welnomex.probe.l3trace.BcmRuntime";

    private final static String BCMROOT_CLASS_NAME = "com.welnomex.bcm.bootstrap.BcmRoot";

    private final static String CLASS_CLASS_NAME = "java.lang.Class";

    private final static String STRING_CLASS_NAME = "java.lang.String";

    private final static String THROWABLE_CLASS_NAME = "java.lang.Throwable";

    private final static String FORNAME_METHOD_NAME = "forName";

    private final static String REGISTER_CLASS_METHOD_NAME = "registerClass";

    /**
     * Names of marker attributes added to the class-level attribute list; isClassAttributePresent
     * matches them by exact name. This one records that the class was seen as an application
     * class.
     */
    private final static String IS_APPLICATION_CLASS_ATTRIBUTE_NAME = "com.welnomex.bcm.isapplicationclass";

    /**
     * Added once instrumentation is kept; instrumentClass checks for it on every path before
     * instrumenting and returns the image unchanged when it is found.
     */
    private final static String CLASS_IS_MODIFIED_ATTRIBUTE_NAME = "com.welnomex.bcm.classwasmodified";

    /**
     * Added on the path where a class is not instrumented; it is checked only when the image was
     * parsed before the instrumentation decision.
     */
    private final static String CLASS_NOT_TO_BE_INSTRUMENTED = "com.welnomex.bcm.classnotinstrumentable";

    /**
     * Counter behind generateNewLabel; it starts at 0 and only grows, so labels stay distinct for
     * the life of this engine.
     */
    private int nextTagNumber = 0;

    protected String className;

    /**
     * Id from BcmRoot.registerInstrumentedClass; -1 means not yet registered, and registerClass
     * and registerMethod test for a negative value so registration happens once.
     */
    protected int classId = -1;

    private static Object BCELSynchronizationObject = new Object();

    /**
     * Configuration entry for this class from the anchor; null means nothing is instrumented. It
     * also supplies the custom instrumenter and the optional dump directory.
     */
    protected ClassToModify currentClassToModify;

    /**
     * Set after the first completed lookup, so a null entry is not looked up again.
     */
    private boolean searchedForClassToModify;

    protected BcmAnchorIntf bcmAnchor;

    protected static BcmRoot bcmRoot = BcmRoot.getBcmRoot();

    /**
     * Components kept by registerBCMComponents; every hook calls them in insertion order.
     */
    private ArrayList BCMComponents;

    /**
     * Set when at least one method's new code is written back; it decides whether instrumentClass
     * emits new bytes or returns null.
     */
    protected boolean classWasModified;

    /**
     * Reset to false before each method; the rewritten code is stored only if it is true after the
     * component hooks, and it is forced back to false when the code grew too large.
     */
    protected boolean currentMethodWasModified;

    /**
     * Parsed class shared by instrumentClass and scanInstructionsInMethod; it is replaced when a
     * custom instrumenter returns a different array.
     */
    private ClassFile cf;

    /**
     * Constant pool of cf, set before component hooks run; the static-initializer helpers do
     * nothing while it is null.
     */
    protected ConstantPool constantPool;

    /**
     * Id cached by registerMethod for the method being processed; instrumentClass resets it to -1
     * for each method.
     */
    private int methodIdOfCurrentMethod;

    /**
     * Next free local slot, seeded with the method's max locals and written back as the new max
     * locals.
     */
    private int nextLocalVariableIndex;

    /**
     * 0 until calculateSerialVersionUIDValue stores a computed value; defineSerialVersionUIDField
     * writes whatever it holds.
     */
    private long SerialUID;

    /**
     * True when the class already declares, or has been given, a static final long
     * serialVersionUID.
     */
    protected boolean SerialUIDDefined;

    protected boolean SerialUIDRequired;

    /**
     * Passed to BcmRoot when the class is registered; taken from
     * BcmRoot.getNextClassInstanceUniqueValue when the engine is created.
     */
    private int classInstanceUniqueValue;

    /**
     * 1 means the class is treated as a system class with no attribute check; 0 means
     * instrumentClass decides from the application marker; other values skip both.
     */
    private byte classType;

    /**
     * True once the application marker was found on the class; nothing clears it.
     */
    private boolean classWasMarkedAsApplication;

    /**
     * Rebuilt for each method before the component hooks, so getLineNumber answers for the method
     * being processed.
     */
    private LineNumberTable lineNumberTable;

    /**
     * Leaves the class name null; instrumentClass then reads it from the parsed class file.
     */
    private ApplicationBCMEngine(int classInstanceUniqueValue) {
        this(null, classInstanceUniqueValue, (byte) 0);
    }

    private ApplicationBCMEngine(String className, int classInstanceUniqueValue) {
        this(className, classInstanceUniqueValue, (byte) 0);
    }

    private ApplicationBCMEngine(String className, int classInstanceUniqueValue, byte classType) {
        final String METHOD = "ApplicationBCMEngine(String className, int classInstanceUniqueValue, byte classType)";

        if (TRC_LOGGER.isLogging(DEBUG_MIN)) {
            TRC_LOGGER.entry(DEBUG_MIN, this, METHOD, new Object[] { className, new Integer(classInstanceUniqueValue), new Byte(classType) });
        }

        this.className = className;
        this.classInstanceUniqueValue = classInstanceUniqueValue;
        this.classType = classType;
        // Starts empty and is filled only when shouldClassBeInstrumented finds a configuration
        // entry.
        BCMComponents = new ArrayList();
        // The anchor is taken from the bootstrap singleton and is consulted later by
        // shouldClassBeInstrumented.
        bcmAnchor = BcmBootstrap.getBcmBootstrap().getBcmAnchor();

        if (TRC_LOGGER.isLogging(DEBUG_MIN)) {
            TRC_LOGGER.exit(DEBUG_MIN, this, METHOD);
        }
    }

    /**
     * Each call takes a new unique value from BcmRoot, so every engine registers its class with
     * its own value.
     */
    public static ApplicationBCMEngine createEngine(String className, byte classType) {
        return (new ApplicationBCMEngine(className, bcmRoot.getNextClassInstanceUniqueValue(), classType));
    }

    /**
     * Uses class type 0, so instrumentClass decides system versus application from the class's
     * marker attribute.
     */
    public static ApplicationBCMEngine createEngine(String className) {
        return (new ApplicationBCMEngine(className, bcmRoot.getNextClassInstanceUniqueValue()));
    }

    /**
     * Parses a class image; an IOException from a malformed image propagates, and instrumentClass
     * then returns null.
     */
    private ClassFile convertClassFileImageToClassFile(byte[] classFileImage) throws IOException {
        final String METHOD = "convertClassFileImageToClassFile(byte[] classFileImage)";

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.entry(DEBUG_MAX, this, METHOD, classFileImage);
        }

        ByteArrayInputStream BAIS = new ByteArrayInputStream(classFileImage);
        ClassFile cf = null;
        cf = new ClassFile(BAIS);

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.exit(DEBUG_MAX, this, METHOD, cf);
        }

        return cf;
    }

    /**
     * Treats a class as system unless it carries the application marker. When the marker is found,
     * it sets classWasMarkedAsApplication as a side effect.
     */
    private boolean determineIfSystemClass(ClassFile javaClass) {
        final String METHOD = "determineIfSystemClass(ClassFile javaClass)";

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.entry(DEBUG_MAX, this, METHOD, javaClass);
        }

        boolean bReturn = false;

        if (isClassAttributePresent(javaClass, IS_APPLICATION_CLASS_ATTRIBUTE_NAME)) {
            classWasMarkedAsApplication = true;
        } else {
            bReturn = true;
        }

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.exit(DEBUG_MAX, this, METHOD, bReturn);
        }

        return bReturn;
    }

    private boolean wasClassAlreadyModified(ClassFile javaClass) {
        return isClassAttributePresent(javaClass, CLASS_IS_MODIFIED_ATTRIBUTE_NAME);
    }

    private boolean isClassMarkedNotInstrumentable(ClassFile javaClass) {
        return isClassAttributePresent(javaClass, CLASS_NOT_TO_BE_INSTRUMENTED);
    }

    /**
     * Linear scan of the class-level attributes that stops at the first exact name match; an empty
     * list gives false.
     */
    private boolean isClassAttributePresent(ClassFile javaClass, String attributeName) {
        final String METHOD = "isClassAttributePresent(ClassFile javaClass, String attributeName)";

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.entry(DEBUG_MAX, this, METHOD, javaClass);
        }

        AttrInfoList classAttributes = javaClass.getAttrs();
        AttrInfo attrInfo;
        boolean bReturn = false;

        for (int i = 0; i < classAttributes.length(); i++) {
            attrInfo = classAttributes.get(i);

            if (attrInfo.getName().equals(attributeName)) {
                bReturn = true;
                break;
            }
        }

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.exit(DEBUG_MAX, this, METHOD, bReturn);
        }

        return bReturn;
    }

    /**
     * Labels are CYNTAG_ followed by the counter, for example CYNTAG_0 and then CYNTAG_1.
     */
    protected String generateNewLabel() {
        return "CYNTAG_" + nextTagNumber++;
    }

    private void setClassWasModified(ClassFile cf, ConstantPool cp) {
        setClassAttribute(cf, cp, CLASS_IS_MODIFIED_ATTRIBUTE_NAME);
    }

    /**
     * Returns the rewritten image when some method was kept, and null when the class was chosen
     * but nothing was kept or when anything threw. Otherwise it returns the original image or a
     * copy carrying marker attributes. For example, a type 0 image without the application marker
     * and with no configuration entry counts as system and comes back as the same array.
     */
    public byte[] instrumentClass(byte[] originalClassFileImage) {
        final String METHOD = "instrumentClass(byte[] originalClassFileImage)";

        if (TRC_LOGGER.isLogging(DEBUG_MIN)) {
            TRC_LOGGER.entry(DEBUG_MIN, this, METHOD, originalClassFileImage);
        }

        try {
            boolean isSystemClass = false;

            // Type 1 skips parsing here; cf stays null unless a later step needs it.
            if (classType == 1) {
                isSystemClass = true;
            } else if (classType == 0) {
                cf = convertClassFileImageToClassFile(originalClassFileImage);
                isSystemClass = determineIfSystemClass(cf);
            }

            // Only an engine made without a name needs the parse here, to learn the name.
            if (className == null) {
                if (cf == null) {
                    cf = convertClassFileImageToClassFile(originalClassFileImage);
                }

                className = cf.getName();
            }

            // Both markers are checked only when cf was parsed above. A named type 1 engine
            // reaches the later parse instead, which tests only the modified marker.
            if ((cf != null) && (isClassMarkedNotInstrumentable(cf) || wasClassAlreadyModified(cf))) {
                return originalClassFileImage;
            }

            // Looks up the configuration entry and, the first time an entry is found, registers
            // the components.
            if (shouldClassBeInstrumented(isSystemClass)) {
                if (TRC_LOGGER.isLogging(DEBUG_MIN)) {
                    TRC_LOGGER.log(DEBUG_MIN, this, METHOD, "ApplicationBCMEngine:ApplicationBCMEngine.instrumentClass() " + className + " should be instrumented");
                }

                if (cf == null) {
                    cf = convertClassFileImageToClassFile(originalClassFileImage);

                    if (wasClassAlreadyModified(cf)) {
                        if (TRC_LOGGER.isLogging(DEBUG_MIN)) {
                            TRC_LOGGER.exit(DEBUG_MIN, this, METHOD, originalClassFileImage);
                        }

                        return originalClassFileImage;
                    }
                }

                //
                // Check in the ClassToModify to see if it has a custom instrumenter
                // - if it does, then invoke it
                //
                CustomInstrumenter theCustomInstrumenter = (CustomInstrumenter) currentClassToModify.getCustomInstrumenter();

                // currentClassToModify cannot be null here because shouldClassBeInstrumented
                // returned true. The custom instrumenter runs on the raw bytes before any
                // component sees them.
                if (theCustomInstrumenter != null) {
                    if (TRC_LOGGER.isLogging(DEBUG_MIN)) {
                        TRC_LOGGER.log(DEBUG_MIN, this, METHOD, "ApplicationBCMEngine:ApplicationBCMEngine.instrumentClass() is invoking custom instrumenter " + theCustomInstrumenter.getClass().getName() + " for class " + className);
                    }

                    byte[] modifiedClassFileImage = invokeCustomInstrumenter(originalClassFileImage, theCustomInstrumenter);

                    // Comparing references is enough: invokeCustomInstrumenter hands back the very
                    // same array when the instrumenter returned null or threw, so only new output
                    // is parsed again.
                    if (originalClassFileImage != modifiedClassFileImage) {
                        cf = convertClassFileImageToClassFile(modifiedClassFileImage);
                    }
                }

                // Read after any reparse, so it reflects the bytes the components will modify; it
                // later decides whether a serialVersionUID field is added.
                SerialUIDDefined = doesSerialVersionUIDExist(cf);
                constantPool = cf.getCP();
                ApplicationBCMComponent nextBCMC;
                Iterator theBCMComponentIterator = BCMComponents.iterator();

                // Class-start hooks run once, before any method is visited.
                while (theBCMComponentIterator.hasNext()) {
                    nextBCMC = (ApplicationBCMComponent) theBCMComponentIterator.next();
                    nextBCMC.doOverallClassModificationStart(cf);
                }

                MethodInfoList theMethods = cf.getMethods();
                MethodInfo classInitializerMethod = null;

                // Visits every method, including <clinit>, which is also remembered so
                // registration code can be added to it later.
                for (int i = 0; i < theMethods.length(); i++) {
                    MethodInfo theMethod = theMethods.get(i);

                    if (theMethod.getName().equals("<clinit>")) {
                        classInitializerMethod = theMethod;
                    }

                    CodeAttrInfo code = (CodeAttrInfo) theMethod.getAttrs().get("Code");
                    ConstantPool cp = cf.getCP();

                    // Abstract and native methods have no Code attribute and are skipped.
                    if (cp == null || code == null) {
                        continue;
                    }

                    currentMethodWasModified = false;
                    methodIdOfCurrentMethod = -1;

                    MutableCodeSegment mc = new MutableCodeSegment(cp,
                            code,
                            true);

                    mc.setInstructionFactory(new StringInstructionFactory());
                    // Fresh locals handed out by getLocalVariableIndex start just past the slots
                    // the method already uses.
                    nextLocalVariableIndex = code.getMaxLocals();

                    // A method whose code parses to no instructions is left alone, and no hooks
                    // run for it.
                    if (mc.getInstructions().size() == 0) {
                        continue;
                    }

                    lineNumberTable = new LineNumberTable(theMethod, mc);
                    theBCMComponentIterator = BCMComponents.iterator();

                    // Hook order for each method: modifyMethodStart for all components, then one
                    // pass over the instructions, then modifyMethodEnd for all.
                    while (theBCMComponentIterator.hasNext()) {
                        nextBCMC = (ApplicationBCMComponent) theBCMComponentIterator.next();
                        nextBCMC.modifyMethodStart(cf, theMethod, mc);
                    }

                    scanInstructionsInMethod(mc, theMethod);
                    theBCMComponentIterator = BCMComponents.iterator();

                    while (theBCMComponentIterator.hasNext()) {
                        nextBCMC = (ApplicationBCMComponent) theBCMComponentIterator.next();
                        nextBCMC.modifyMethodEnd(cf, theMethod, mc);
                    }

                    if (currentMethodWasModified) {
                        // The class-file format caps a method's code at 65535 bytes; larger
                        // results are dropped and the original code stays in place.
                        if (mc.getCode().length < 65535) {
                            // NOPs are removed before the segment is written into the Code
                            // attribute, and max stack is then recomputed for the written code.
                            CFParseUtils.removeNOPs(mc);

                            mc.updateCodeAttrInfo(code);
                            CFParseUtils.setMaxStackSize(code, mc, constantPool, 10);

                            // Covers every slot handed out by getLocalVariableIndex; for example,
                            // max locals 4 with two allocations gives 6.
                            code.setMaxLocals(nextLocalVariableIndex);

                            if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
                                TRC_LOGGER.log(DEBUG_MAX, this, METHOD, "ApplicationBCMEngine:ApplicationBCMEngine.instrumentClass() " + className + " and method " + theMethod.getName() + " " + theMethod.getAttrs().toString() + " was modified.  New code is \n" + code.toString() + "\n MutableCodeSegment is \n" + mc.toString());
                            }

                            classWasModified = true;

                            if (theMethod.getName().equals("<clinit>")) {
                                classInitializerMethod = theMethod;
                            }
                        } else {
                            //
                            // Instrumented code that reaches the method size limit is not written back;
                            // the method is left unmodified
                            //
                            if (MSG_LOGGER.isLogging(WARN)) {
                                MSG_LOGGER.message(WARN, this, METHOD, "BCM_MAIN_APPLICATIONBCMENGINE_SKIPMETHOD_LARGECODE_WARNING", theMethod.getName(), className);
                            }

                            currentMethodWasModified = false;
                        }
                    }
                }

                // Class-end hooks run after every method, whether or not any method was modified.
                theBCMComponentIterator = BCMComponents.iterator();

                while (theBCMComponentIterator.hasNext()) {
                    nextBCMC = (ApplicationBCMComponent) theBCMComponentIterator.next();
                    nextBCMC.doOverallClassModificationEnd(cf);
                }

                if (classWasModified) {
                    // The modified marker makes a later call on the output bytes return them
                    // unchanged.
                    setClassWasModified(cf, cf.getCP());

                    // Reruns the marker check on the current cf, which may be the custom
                    // instrumenter's output, and adds the application marker only when it is still
                    // missing.
                    if (!isSystemClass && !classWasMarkedAsApplication) {
                        determineIfSystemClass(cf);

                        if (!classWasMarkedAsApplication) {
                            markAsApplicationClass(cf, cf.getCP());
                        }
                    }

                    // Sets classId before the static initializer is built, because the
                    // registration code pushes that id.
                    registerClass();

                    // An existing <clinit> gets registration code at its start; otherwise a new
                    // one is created.
                    if (classInitializerMethod != null) {
                        modifyStaticClassInitializerMethod(classInitializerMethod);
                    } else {
                        // The serialVersionUID is computed and added before the new <clinit>
                        // exists. The hash includes a <clinit> entry when one is present, so it is
                        // taken over the class as it was without the added method.
                        if(!SerialUIDDefined) {
                            calculateSerialVersionUIDValue(cf);
                            defineSerialVersionUIDField(cf, cf.getCP());
                        }

                        MethodInfo newClassInitializerMethod = theMethods.add("public static void <clinit>()");

                        createStaticClassInitializerMethod(newClassInitializerMethod);
                    }

                    if (TRC_LOGGER.isLogging(DEBUG_MIN)) {
                        TRC_LOGGER.log(DEBUG_MIN, this, METHOD, "ApplicationBCMEngine:ApplicationBCMEngine.instrumentClass() has completed instrumentation for " + className);
                    }

                    // Serializes the class before the optional dump; a non-empty writeClassFile
                    // names a directory that receives a copy, and the dump's outcome does not
                    // change what is returned.
                    ByteArrayOutputStream BAOS = new ByteArrayOutputStream();
                    cf.write(new DataOutputStream(BAOS));

                    if (currentClassToModify.writeClassFile != null && currentClassToModify.writeClassFile.length() > 0) {
                        writeClassToExternalFile(cf, currentClassToModify.writeClassFile);
                    }

                    byte[] returnArray = BAOS.toByteArray();

                    if (TRC_LOGGER.isLogging(DEBUG_MIN)) {
                        TRC_LOGGER.exit(DEBUG_MIN, this, METHOD, returnArray);
                    }

                    return returnArray;
                }

                if (TRC_LOGGER.isLogging(DEBUG_MIN)) {
                    TRC_LOGGER.exit(DEBUG_MIN, this, METHOD, null);
                }

                // The class was chosen but no method was kept, so the result is null, not the
                // original array.
                return null;
            }

            // Not chosen: system classes, and classes already carrying the application marker, are
            // returned as they are.
            if (isSystemClass || classWasMarkedAsApplication) {
                if (TRC_LOGGER.isLogging(DEBUG_MIN)) {
                    TRC_LOGGER.exit(DEBUG_MIN, this, METHOD, originalClassFileImage);
                }

                return originalClassFileImage;
            }

            // Reached only when the class type is neither 0 nor 1: type 1 sets isSystemClass, and
            // type 0 sets either it or the marker flag.
            if (cf == null) {
                cf = convertClassFileImageToClassFile(originalClassFileImage);
            }

            determineIfSystemClass(cf);

            // An unmarked class gets both the application and the not-instrumentable markers and
            // is returned as new bytes.
            if (!classWasMarkedAsApplication) {
                constantPool = cf.getCP();
                markAsApplicationClass(cf, constantPool);
                markClassNotInstrumentable(cf, constantPool);

                ByteArrayOutputStream BAOS = new ByteArrayOutputStream();
                cf.write(new DataOutputStream(BAOS));

                byte[] returnArray = BAOS.toByteArray();

                if (TRC_LOGGER.isLogging(DEBUG_MIN)) {
                    TRC_LOGGER.exit(DEBUG_MIN, this, METHOD, returnArray);
                }

                return returnArray;
            }

            if (TRC_LOGGER.isLogging(DEBUG_MIN)) {
                TRC_LOGGER.exit(DEBUG_MIN, this, METHOD, originalClassFileImage);
            }

            return originalClassFileImage;
        } catch (Throwable e) {
            if (TRC_LOGGER.isLogging(ERROR)) {
                TRC_LOGGER.exception(ERROR, this, METHOD, e);
            }

            if (TRC_LOGGER.isLogging(DEBUG_MIN)) {
                TRC_LOGGER.exit(DEBUG_MIN, this, METHOD, null);
            }

            return null;
        }
    }

    /**
     * After a lookup completes, even one with a null entry, later calls reuse its result. An
     * exception leaves searchedForClassToModify false, so the next call tries again, and this call
     * returns false.
     */
    private boolean shouldClassBeInstrumented(boolean isSystemClass) {
        final String METHOD = "shouldClassBeInstrumented(boolean isSystemClass)";

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.entry(DEBUG_MAX, this, METHOD, new Boolean(isSystemClass));
        }

        boolean bReturn = false;

        try {
            if (currentClassToModify == null && !searchedForClassToModify) {
                currentClassToModify = (ClassToModify) bcmAnchor.getClassToModifyObject(className, isSystemClass);

                if (currentClassToModify != null) {
                    registerBCMComponents();
                }

                searchedForClassToModify = true;
            }

            bReturn = (currentClassToModify != null);
        } catch (Exception e) {
            if (TRC_LOGGER.isLogging(ERROR)) {
                TRC_LOGGER.exception(ERROR, this, METHOD, e);
            }
        }

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.exit(DEBUG_MAX, this, METHOD, bReturn);
        }

        return bReturn;
    }

    /**
     * Only the first call made while classId is negative asks BcmRoot; later calls return the
     * cached id.
     */
    protected int registerClass() {
        final String METHOD = "registerClass()";

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.entry(DEBUG_MAX, this, METHOD);
        }

        if (classId < 0) {
            classId = bcmRoot.registerInstrumentedClass(className, classInstanceUniqueValue);

            if (TRC_LOGGER.isLogging(DEBUG_MIN)) {
                TRC_LOGGER.log(DEBUG_MIN, this, METHOD, "ApplicationBCMEngine:ApplicationBCMEngine.registerClass() classid " + classId + " has been assigned to class " + className);
            }
        }

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.exit(DEBUG_MAX, this, METHOD, classId);
        }

        return (classId);
    }

    /**
     * Gives one id per method: the first call after instrumentClass resets methodIdOfCurrentMethod
     * registers the method, and later calls in the same method return that id whatever names they
     * pass. The class is registered first when needed, because the method id is requested under
     * classId.
     */
    protected int registerMethod(String methodName, String methodSignature) {
        final String METHOD = "registerMethod(String methodName, String methodSignature)";

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.entry(DEBUG_MAX, this, METHOD, methodName, methodSignature);
        }

        if (methodIdOfCurrentMethod < 0) {
            if (classId < 0) {
                registerClass();
            }

            methodIdOfCurrentMethod = bcmRoot.getIdForMethod(classId, methodName, methodSignature);

            if (TRC_LOGGER.isLogging(DEBUG_MIN)) {
                TRC_LOGGER.log(DEBUG_MIN, this, METHOD, "ApplicationBCMEngine:ApplicationBCMEngine.registerMethod() method id " + methodIdOfCurrentMethod + " has been assigned to method " + className + "." + methodName + " " + methodSignature);
            }
        }

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.exit(DEBUG_MAX, this, METHOD, methodIdOfCurrentMethod);
        }

        return (methodIdOfCurrentMethod);
    }

    /**
     * The post-increment hands out the current value and then advances, for example 3 and then 4,
     * one slot per call.
     */
    protected int getLocalVariableIndex() {
        return nextLocalVariableIndex++;
    }

    /**
     * Inserts at startPosition, startPosition+1 and so on, keeping the array's order and pushing
     * the old element after the block; two instructions inserted at 0 move the old first
     * instruction to 2. startPosition must be between 0 and the list size, since
     * Vector.insertElementAt throws otherwise.
     */
    public static void insertInstructionsIntoMCS(MutableCodeSegment mcs, int startPosition, BaseInstruction[] instructions) {
        final String METHOD = "insertInstructionsIntoMCS(MutableCodeSegment mcs, int startPosition, BaseInstruction[] instructions)";

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.entry(DEBUG_MAX, ApplicationBCMEngine.class, METHOD, new Object[] { mcs, new Integer(startPosition), instructions });
        }

        Vector originalInstructions = mcs.getInstructions();

        for (int i = 0; i < instructions.length; i++) {
            originalInstructions.insertElementAt(instructions[i],
                    (startPosition + i));
        }

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.exit(DEBUG_MAX, ApplicationBCMEngine.class, METHOD);
        }
    }

    private void registerBCMComponent(ApplicationBCMComponent newComponent) {
        BCMComponents.add(newComponent);
    }

    private void registerBCMComponents() {
        final String METHOD = "registerBCMComponents()";

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.entry(DEBUG_MAX, this, METHOD);
        }

        String[] BCMComponentClassNames = {
                "com.welnomex.bcm.MethodEntryExitBCM",
                "com.welnomex.bcm.HeapAnalysisBCM",
                "com.welnomex.bcm.LockAnalysisBCM"
        };

        // Each component class is loaded by name and built with the engine and the configuration
        // entry. A failure to load or construct one is logged and the rest still load; only
        // components that report instrumentation is required are kept, in the array's order.
        for (int i = 0; i < BCMComponentClassNames.length; i++) {
            try {
                Class nextBCMComponentClass = Class.forName(BCMComponentClassNames[i]);
                Constructor nextConstructor = nextBCMComponentClass.getConstructor( new Class[] { this.getClass(),
                         ClassToModify.class } );
                ApplicationBCMComponent ABCMC = (ApplicationBCMComponent) nextConstructor.newInstance( new Object[] { this,
                        currentClassToModify } );

                if (ABCMC.instrumentationRequired()) {
                    registerBCMComponent(ABCMC);

                    if (TRC_LOGGER.isLogging(DEBUG_MIN)) {
                        TRC_LOGGER.log(DEBUG_MIN, this, METHOD, "ApplicationBCMEngine:ApplicationBCMEngine.registerBCMComponents() has registered BCM component " + BCMComponentClassNames[i] + " for class " + className);
                    }
                }
            } catch (Exception e) {
                if (TRC_LOGGER.isLogging(ERROR)) {
                    TRC_LOGGER.exception(ERROR, this, METHOD, e);
                }
            }
        }

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.exit(DEBUG_MAX, this, METHOD);
        }
    }

    /**
     * Registers the class first so classId is set, then inserts seven instructions at
     * startPosition. They load the class name, call Class.forName on it, push classId and call
     * BcmRoot.registerClass with the class and the id.
     */
    private void insertStaticInitializerInstructionList(MutableCodeSegment mcs, int startPosition) {
        final String METHOD = "insertStaticInitializerInstructionList(MutableCodeSegment mcs, int startPosition)";

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.entry(DEBUG_MAX, this, METHOD, mcs, new Integer(startPosition));
        }

        registerClass();

        try {
            BaseInstruction[] instructions = new BaseInstruction[7];
            int instructionCount = 0;
            String startTag = generateNewLabel();
            instructions[instructionCount++] = mcs.create( "ldc \"" + className + "\"" );
            instructions[0].setTag(startTag);

            instructions[1] = mcs.create( "invokestatic " + CLASS_CLASS_NAME + " " + CLASS_CLASS_NAME + "." + FORNAME_METHOD_NAME + "(" + STRING_CLASS_NAME + ")" );
            instructions[2] = mcs.create(getPushInstruction(classId));
            instructions[3] = mcs.create( "invokestatic void " + BCMROOT_CLASS_NAME + "." + REGISTER_CLASS_METHOD_NAME + "(" + CLASS_CLASS_NAME + "," + "int" + ")" );
            String endTag = generateNewLabel();
            instructions[3].setTag(endTag);
            // The goto jumps past the handler on success. The handler pops the caught Throwable
            // and falls through to the nop, which is also the goto target, so a failed
            // registration does not stop the initializer.
            String branchAroundTag = generateNewLabel();
            instructions[4] = mcs.create( "goto " + branchAroundTag );
            String exceptionHandlerTag = generateNewLabel();
            instructions[5] = mcs.create("pop");
            instructions[5].setTag(exceptionHandlerTag);
            instructions[6] = mcs.create("nop");
            instructions[6].setTag(branchAroundTag);
            insertInstructionsIntoMCS(mcs, startPosition, instructions);
            // The protected range runs from the ldc to the registerClass call and catches any
            // Throwable.
            mcs.createExceptionBlock( startTag, endTag, exceptionHandlerTag, THROWABLE_CLASS_NAME );
        } catch (InstructionFormatException e) {
            if (TRC_LOGGER.isLogging(ERROR)) {
                TRC_LOGGER.exception(ERROR, this, METHOD, e);
            }
        }

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.exit(DEBUG_MAX, this, METHOD);
        }
    }

    /**
     * Walks every instruction once and offers each to every component along with the last line
     * number seen. The iterator position is saved before and restored after each component, so a
     * component that moves the iterator does not change what the next component or the loop sees.
     */
    private void scanInstructionsInMethod(MutableCodeSegment mc, MethodInfo currentMethod) {
        final String METHOD = "scanInstructionsInMethod(MutableCodeSegment mc, MethodInfo currentMethod)";

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.entry(DEBUG_MAX, this, METHOD, mc, currentMethod);
        }

        ApplicationBCMComponent nextBCMC;
        ApplicationBCMComponent.CodeIterator mci = new ApplicationBCMComponent.CodeIterator(mc);
        int lineNumber = -1;

        while (mci.hasNext()) {

            BaseInstruction nextInstruction = (BaseInstruction) mci.next();
            int newlineNumber = -1;

            // An instruction with opcode 0xFE is read as a line marker: the two bytes after its
            // opcode give the line, and the instruction after it is the one offered to the
            // components.
            if (nextInstruction.getOpCode() == 0xFE) {
                byte[] code = nextInstruction.getCode(null, 0);
                newlineNumber = ByteArray.getShortAtOffset(code, 1);
                nextInstruction = (BaseInstruction)mci.next();

                if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
                    TRC_LOGGER.log(DEBUG_MAX, this, METHOD, nextInstruction.toString() + " set to line number: " + newlineNumber);
                }
            }

            // Only positive values replace the current line, so lineNumber stays -1 until the
            // first marker and then carries forward.
            if (newlineNumber > 0) {
                lineNumber = newlineNumber;
            }

            Iterator theBCMComponentIterator = BCMComponents.iterator();

            while (theBCMComponentIterator.hasNext()) {
                nextBCMC = (ApplicationBCMComponent) theBCMComponentIterator.next();
                mci.rememberPosition();
                nextBCMC.examineInstruction(nextInstruction, mci, mc, cf, currentMethod, lineNumber);
                mci.restoreRememberedPosition();
            }
        }

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.exit(DEBUG_MAX, this, METHOD);
        }
    }

    /**
     * A null result or any Throwable from the instrumenter yields the original array itself, which
     * instrumentClass detects by reference.
     */
    private byte[] invokeCustomInstrumenter(byte[] originalClassFileImage, CustomInstrumenter theCustomInstrumenter) {
        final String METHOD = "invokeCustomInstrumenter(byte[] originalClassFileImage, CustomInstrumenter theCustomInstrumenter)";

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.entry(DEBUG_MAX, this, METHOD, originalClassFileImage, theCustomInstrumenter);
        }

        byte[] NewClassFileImage = null;

        try {
            NewClassFileImage = theCustomInstrumenter.performCustomInstrumentation(originalClassFileImage);

            if (NewClassFileImage == null) {
                NewClassFileImage = originalClassFileImage;
            }
        } catch (Throwable e) {
            if (TRC_LOGGER.isLogging(ERROR)) {
                TRC_LOGGER.exception(ERROR, this, METHOD, e);
            }

            if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
                TRC_LOGGER.exit(DEBUG_MAX, this, METHOD, originalClassFileImage);
            }

            return originalClassFileImage;
        }

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.exit(DEBUG_MAX, this, METHOD, NewClassFileImage);
        }

        return NewClassFileImage;
    }

    /**
     * Gives -1 until a table has been built; after that, the table's answer for the instruction in
     * the current method.
     */
    protected int getLineNumber(BaseInstruction instrHandle) {
        final String METHOD = "getLineNumber(BaseInstruction instrHandle)";

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.entry(DEBUG_MAX, this, METHOD, instrHandle);
        }

        int iReturn = -1;

        if (lineNumberTable != null) {
            iReturn = lineNumberTable.getLineNumberForInstruction(instrHandle);
        }

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.exit(DEBUG_MAX, this, METHOD, iReturn);
        }

        return iReturn;

    }

    /**
     * All four conditions must hold: the name serialVersionUID, type long, final and static. For
     * example, a static final int with that name does not count.
     */
    protected static boolean doesSerialVersionUIDExist(ClassFile _cf) {
        final String METHOD = "doesSerialVersionUIDExist(ClassFile _cf)";

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.entry(DEBUG_MAX, ApplicationBCMEngine.class, METHOD, _cf);
        }

        boolean bFieldExists = false;
        FieldInfoList allFields = _cf.getFields();
        int NumFields = allFields.length();
        FieldInfo field;

        for (int i = 0; i < NumFields; i++) {
            field = (FieldInfo) allFields.get(i);
            int fieldAccess = field.getAccess();

            if (field.getName().equals(SERIAL_VERSIONUID_FIELD_NAME) && field.getType().equals("long") && Access.isFinal(fieldAccess) && Access.isStatic(fieldAccess)) {
                bFieldExists = true;
                break;
            }
        }

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.exit(DEBUG_MAX, ApplicationBCMEngine.class, METHOD, bFieldExists);
        }

        return bFieldExists;
    }

    /**
     * This method will add a serialVersionUID field with the calculated value to the class
     * if it does not exist
     * @param cf the classFile object for the class
     * @param cp the constant pool for the class
     */
    protected void defineSerialVersionUIDField(ClassFile cf, ConstantPool cp) {
        final String METHOD = "defineSerialVersionUIDField(ClassFile cf, ConstantPool cp)";

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.entry(DEBUG_MAX, this, METHOD, cf, cp);
        }

        // Adds the field only when none is known, and sets the flag so a second call adds nothing.
        // The value is whatever SerialUID holds, so calculateSerialVersionUIDValue must run first.
        if( !SerialUIDDefined ) {

            FieldInfoList FIL = cf.getFields();
            FIL.addStatic( cf, "static final long serialVersionUID = " + SerialUID );

            SerialUIDDefined = true;
        }

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.exit(DEBUG_MAX, this, METHOD);
        }
    }

    /**
     * Builds the body of a new <clinit>: a return is inserted first, then the registration code is
     * inserted ahead of it at position 0, giving registration followed by return. Nothing happens
     * when constantPool or the Code attribute is missing.
     */
    private void createStaticClassInitializerMethod(MethodInfo newMethod) {
        final String METHOD = "createStaticClassInitializerMethod(MethodInfo newMethod)";

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.entry(DEBUG_MAX, this, METHOD, newMethod);
        }

        try {
            CodeAttrInfo CAI = (CodeAttrInfo) newMethod.getAttrs().get("Code");

            if (constantPool != null && CAI != null) {
                MutableCodeSegment mcs = new MutableCodeSegment(constantPool, CAI, true, new StringInstructionFactory());
                insertInstructionsIntoMCS(mcs,
                        0,
                        new BaseInstruction[] { mcs.create("return") });
                insertStaticInitializerInstructionList(mcs, 0);
                mcs.updateCodeAttrInfo(CAI);
                CFParseUtils.setMaxStackSize(CAI, mcs, constantPool, 12);

                if (TRC_LOGGER.isLogging(DEBUG_MIN)) {
                    TRC_LOGGER.log(DEBUG_MIN, this, METHOD, "ApplicationBCMEngine:ApplicationBCMEngine.createStaticClassInitializerMethod() has created a static initializer for class " + className);
                }
            }
        } catch (InstructionFormatException e) {
            if (TRC_LOGGER.isLogging(ERROR)) {
                TRC_LOGGER.exception(ERROR, this, METHOD, e);
            }
        }

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.exit(DEBUG_MAX, this, METHOD);
        }
    }

    /**
     * Puts the registration code at position 0 so it runs before the existing initializer code;
     * the rest of the method is unchanged.
     */
    private void modifyStaticClassInitializerMethod(MethodInfo currentStaticInitializerMethod) {
        final String METHOD = "modifyStaticClassInitializerMethod(MethodInfo currentStaticInitializerMethod)";

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.entry(DEBUG_MAX, this, METHOD, currentStaticInitializerMethod);
        }

        CodeAttrInfo CAI = (CodeAttrInfo) currentStaticInitializerMethod.getAttrs().get("Code");

        if (constantPool != null && CAI != null) {
            MutableCodeSegment mcs = new MutableCodeSegment(constantPool, CAI, true, new StringInstructionFactory());
            insertStaticInitializerInstructionList(mcs, 0);
            mcs.updateCodeAttrInfo(CAI);
            CFParseUtils.setMaxStackSize(CAI, mcs, constantPool, 12);
        }

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.exit(DEBUG_MAX, this, METHOD);
        }
    }

    private void markClassNotInstrumentable(ClassFile cf, ConstantPool cp) {
        setClassAttribute(cf, cp, CLASS_NOT_TO_BE_INSTRUMENTED);
    }

    private void markAsApplicationClass(ClassFile cf, ConstantPool cp) {
        setClassAttribute(cf, cp, IS_APPLICATION_CLASS_ATTRIBUTE_NAME);
    }

    /**
     * Chooses the push form by range: 3 gives iconst_3, 100 gives bipush #100, 200 gives sipush
     * #200, and 40000 gives ldc #40000.
     */
    public static String getPushInstruction(int valueToPush) {
        final String METHOD = "getPushInstruction(int valueToPush)";

        if (TRC_LOGGER.isLogging(DEBUG_MIN)) {
            TRC_LOGGER.entry(DEBUG_MIN, ApplicationBCMEngine.class, METHOD, new Integer(valueToPush));
        }

        String returnString = null;

        if (valueToPush >= -1 && valueToPush <= 5) {
            returnString = "iconst_" + valueToPush;
        } else if (valueToPush >= -128 && valueToPush <= 127) {
            returnString = "bipush #" + valueToPush;
        } else if (valueToPush >= -32768 && valueToPush <= 32767) {
            returnString = "sipush #" + valueToPush;
        } else {
            returnString = "ldc #" + valueToPush;
        }

        if (TRC_LOGGER.isLogging(DEBUG_MIN)) {
            TRC_LOGGER.exit(DEBUG_MIN, ApplicationBCMEngine.class, METHOD, returnString);
        }

        return returnString;
    }

    /**
     *
     * Writes the class in byte codes to an external file
     * @param _jc <B>ClassFile</B> The ClassFile instance of the class
     * @param _DirectoryName <B>String</B> The name of the directory where the class file is
     * to be written
     * @return    <B>boolean</B>   Indicates success or failure of the operation
     *
     */
    private boolean writeClassToExternalFile(ClassFile _jc, String _DirectoryName) {
        final String METHOD = "writeClassToExternalFile(ClassFile _jc, String _DirectoryName)";

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.entry(DEBUG_MAX, this, METHOD, _jc, _DirectoryName);
        }

        // Appends a separator only when the directory lacks one. The caller passes only a
        // non-empty directory, which the last-character check needs.
        StringBuffer FullPathName = new StringBuffer(_DirectoryName);

        if (FullPathName.charAt(FullPathName.length() - 1) != File.separatorChar) {
            FullPathName.append(File.separator);
        }

        StringBuffer ClassNameBuf = new StringBuffer(_jc.getName());

        // Replacing one dot with a one-character separator keeps indexes aligned during the scan;
        // directory out and class a.b.C give out/a/b/C.class with a / separator.
        for (int i = 0; i < ClassNameBuf.length(); i++) {
            if (ClassNameBuf.charAt(i) == '.') {
                ClassNameBuf.replace(i, (i + 1), File.separator);
            }
        }

        FullPathName.append(ClassNameBuf.toString());
        FullPathName.append(".class");

        if (TRC_LOGGER.isLogging(DEBUG_MIN)) {
            TRC_LOGGER.log(DEBUG_MIN, this, METHOD, "ApplicationBCMEngine:Class file " + FullPathName.toString() + " is being created");
        }

        File outputFile = new File(FullPathName.toString());
        FileOutputStream FOS = null;
        File Directory = new File(outputFile.getParent());
        // Parent directories are created before the file is opened, so a new package path can be
        // written.
        Directory.mkdirs();

        try {
            FOS = new FileOutputStream(outputFile);
            _jc.write(new DataOutputStream(FOS));
            FOS.close();

            if (TRC_LOGGER.isLogging(DEBUG_MIN)) {
                TRC_LOGGER.log(DEBUG_MIN, this, METHOD, "ApplicationBCMEngine:Class file " + FullPathName.toString() + " has been created");
            }
        } catch (IOException _Ex) {
            if (TRC_LOGGER.isLogging(ERROR)) {
                TRC_LOGGER.exception(ERROR, this, METHOD, _Ex);
            }

            if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
                TRC_LOGGER.exit(DEBUG_MAX, this, METHOD, false);
            }

            return false;
        } finally {
            if (FOS != null) {
                try {
                    FOS.close();
                } catch (IOException _Ex) {
                    if (TRC_LOGGER.isLogging(ERROR)) {
                        TRC_LOGGER.exception(ERROR, this, METHOD, _Ex);
                    }

                    if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
                        TRC_LOGGER.exit(DEBUG_MAX, this, METHOD, false);
                    }

                    return false;
                }
            }
        }

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.exit(DEBUG_MAX, this, METHOD, true);
        }

        return true;
    }

    /**
     * Adds an attribute to the class-level list by name alone; isClassAttributePresent later finds
     * it by that name.
     */
    private void setClassAttribute(ClassFile currentClassGen, ConstantPool cpg, String attributename) {
        final String METHOD = "setClassAttribute(ClassFile currentClassGen, ConstantPool cpg, String attributename)";

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.entry(DEBUG_MAX, this, METHOD, new Object[] { currentClassGen, cpg, attributename });
        }

        AttrInfoList attrInfoList = currentClassGen.getAttrs();
        attrInfoList.add(attributename);

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.exit(DEBUG_MAX, this, METHOD);
        }
    }

    /**
     * Does nothing.
     */
    public void createEngine() {
        return;
    }

    /**
     * Returns a simulated serialVersionUID for a class that does not have an
     * explicit serialVersionUID defined. The value is calculated once and then reused.
     * @param cf the class file object for the class being instrumented
     * @return the simulated serial version UID for the class
     * @throws Exception
     */
    protected long calculateSerialVersionUIDValue(ClassFile cf) throws Exception {
        final String METHOD = "calculateSerialVersionUIDValue(ClassFile cf)";

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.entry(DEBUG_MAX, this, METHOD, cf);
        }

        // 0 doubles as the not-yet-computed value, so a hash that came out as 0 would be
        // recomputed on each call.
        if (SerialUID == 0) {
            SerialUID = calculateSerialVersionUIDValueStatic(cf);
        }

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.exit(DEBUG_MAX, this, METHOD, SerialUID);
        }

        return SerialUID;
    }

    /**
     * Writes the class name, modifiers, sorted interface names, filtered sorted fields, a <clinit>
     * entry, and sorted non-private constructors and methods into a byte stream. It then hashes
     * the stream with SHA and folds the first eight digest bytes into a long.
     */
    protected static long calculateSerialVersionUIDValueStatic(ClassFile cf) throws Exception {
        final String METHOD = "calculateSerialVersionUIDValueStatic(ClassFile cf)";

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.entry(DEBUG_MAX, ApplicationBCMEngine.class, METHOD, cf);
        }

        long SerialUID = 0;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);

        //
        // 1. Class name.
        //
        MethodInfoList methods = cf.getMethods();
        // fully qualified name
        String className = cf.getName();

        out.writeUTF(className);

        //
        // Class modifiers; an interface is abstract only if it declares methods
        //
        int classMods = (cf.getAccess() & (Modifier.PUBLIC | Modifier.FINAL | Modifier.INTERFACE | Modifier.ABSTRACT));

        // An interface that declares methods gets ABSTRACT set; one that declares none gets it
        // cleared.
        if ((classMods & Modifier.INTERFACE) != 0) {
            classMods = (methods.length() > 0)
                    ? (classMods | Modifier.ABSTRACT)
                    : (classMods & ~Modifier.ABSTRACT);
        }

        out.writeInt(classMods);

        //
        // Inner classes -> skipped
        //

        //
        // 2. Implemented interfaces, sorted by interface name.
        //

        final InterfaceList interfaceNames = cf.getInterfaces();
        String[] interfaces;

        // A null interface list writes nothing for this step. Otherwise the names are copied and
        // sorted, so declaration order does not change the hash.
        if (interfaceNames != null) {
            interfaces = new String[interfaceNames.length()];

            for (int i = 0; i < interfaceNames.length(); i++) {
                interfaces[i] = (String) interfaceNames.get(i);
            }

            Arrays.sort(interfaces);

            for (int i = 0; i < interfaces.length; i++) {
                out.writeUTF(interfaces[i]);
            }
        }

        //
        // 3. Fields, sorted by field name.
        //

        final FieldInfoList fil = cf.getFields();
        FieldInfo[] fields = new FieldInfo[fil.length()];

        for (int i = 0; i < fil.length(); i++) {
            fields[i] = (FieldInfo) fil.get(i);
        }

        if (fields != null) {
            // Sorting fields by name keeps declaration order out of the hash.
            Arrays.sort(fields, new Comparator() {
                public int compare(Object o1, Object o2) {
                    FieldInfo field1 = (FieldInfo) o1;
                    FieldInfo field2 = (FieldInfo) o2;

                    return field1.getName().compareTo(field2.getName());
                }
            });

            for (int i = 0; i < fields.length; i++) {
                FieldInfo field = fields[i];

                //
                // The field is accepted unless it is private and
                // static or transient
                //
                int mods = field.getAccess() & 0xDF;

                // Modifiers are masked with 0xDF before the test and the write. For example, a
                // private static field is skipped, while a private instance field is written.
                if (((mods & Modifier.PRIVATE) == 0) ||
                        ((mods & (Modifier.STATIC | Modifier.TRANSIENT)) == 0)) {
                    out.writeUTF(field.getName());
                    out.writeInt(mods);
                    out.writeUTF(CPUtils.java2internal(field.getType()));
                }
            }
        }

        //
        // 4. Constructors, sorted by signature.
        //

        final List constructorList = new ArrayList();

        //
        // 5. Methods, sorted by name and signature.
        //
        List regularMethodList = new ArrayList();

        if (methods != null) {
            for (int i = 0; i < methods.length(); i++) {
                MethodInfo method = methods.get(i);

                // A <clinit> adds a fixed entry as soon as it is met in the method list;
                // constructors and other methods are collected for sorting.
                if (method.getName().equals("<clinit>")) {
                    out.writeUTF("<clinit>");
                    out.writeInt(Modifier.STATIC);
                    out.writeUTF("()V");
                } else if (method.getName().equals("<init>")) {
                    constructorList.add(method);
                } else {
                    regularMethodList.add(method);
                }
            }
        }

        Object[] constructors = constructorList.toArray();
        // Constructors all share one name, so they sort by signature string alone.
        Arrays.sort(constructors, new Comparator() {
            public int compare(Object o1, Object o2) {
                MethodInfo c1 = (MethodInfo) o1;
                MethodInfo c2 = (MethodInfo) o2;

                return getMethodSignature(c1).compareTo(getMethodSignature(c2));
            }
        });

        for (int i = 0; i < constructors.length; i++) {
            MethodInfo constructor = (MethodInfo) constructors[i];
            // Masked with 0xD3F; private constructors are left out, and slashes in the written
            // signature become dots.
            int mods = constructor.getAccess() & 0xD3F;

            //
            // The constructor is accepted unless it is private
            //
            if ((mods & Modifier.PRIVATE) == 0) {
                out.writeUTF("<init>");
                out.writeInt(mods);
                out.writeUTF(getMethodSignature(constructor).replace('/', '.'));
            }
        }

        Object[] regularMethods = regularMethodList.toArray();
        // Regular methods sort by name, with the signature breaking ties between overloads.
        Arrays.sort(regularMethods, new Comparator() {
            public int compare(Object o1, Object o2) {
                MethodInfo m1 = (MethodInfo) o1;
                MethodInfo m2 = (MethodInfo) o2;

                int value = m1.getName().compareTo(m2.getName());

                if (value == 0) {
                    value = getMethodSignature(m1).compareTo(getMethodSignature(m2));
                }

                return value;
            }
        });

        for (int i = 0; i < regularMethods.length; i++) {
            MethodInfo method = (MethodInfo) regularMethods[i];
            int mods = method.getAccess() & 0xD3F;

            //
            // The method is accepted unless it is private
            //
            if ((mods & Modifier.PRIVATE) == 0) {
                out.writeUTF(method.getName());
                out.writeInt(mods);
                out.writeUTF(getMethodSignature(method).replace('/', '.'));
            }
        }

        out.flush();

        // getInstance throws if the platform offers no SHA digest; the exception reaches
        // instrumentClass's catch, which returns null.
        MessageDigest digest = MessageDigest.getInstance("SHA");
        byte[] digested = digest.digest(bout.toByteArray());

        // Folds the bytes from index 7 down to 0, each shift moving earlier ones up, so digest
        // byte 0 ends as the lowest byte. Bytes 01 02 followed by zeros give 0x0201.
        for (int i = Math.min(digested.length, 8) - 1; i >= 0; i--) {
            SerialUID = (SerialUID << 8) | (digested[i] & 0xFF);
        }

        if (TRC_LOGGER.isLogging(DEBUG_MIN)) {
            TRC_LOGGER.log(DEBUG_MIN, ApplicationBCMEngine.class, METHOD, "ApplicationBCMEngine:ApplicationBCMEngine.calculateSerialVersionUIDValue() is returning a value of " + SerialUID + " for class name " + className);
        }

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.exit(DEBUG_MAX, ApplicationBCMEngine.class, METHOD, SerialUID);
        }

        return SerialUID;
    }

    // Builds a declaration-style string: modifiers, return type, name and parameter types
    private static String generateMethodDescriptorString(MethodInfo methodInfo) {
        final String METHOD = "generateMethodDescriptorString(MethodInfo methodInfo)";

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.entry(DEBUG_MAX, ApplicationBCMEngine.class, METHOD, methodInfo);
        }

        String methodName = methodInfo.getName();
        StringBuffer methodDescriptor = new StringBuffer();

        methodDescriptor.append(Access.getMethodAsString(methodInfo.getAccess()));
        methodDescriptor.append(" " + methodInfo.getReturnType());
        methodDescriptor.append(" " + methodName + "(");

        String[] parms = methodInfo.getParams();

        // Joins parameters with a comma and space and cuts the trailing separator when there is at
        // least one, giving for example (int, long) or ().
        for (int j = 0; j < parms.length; j++) {
            methodDescriptor.append(parms[j] + ", ");
        }

        if (parms.length > 0) {
            methodDescriptor.setLength(methodDescriptor.length() - 2);
        }

        methodDescriptor.append(")");

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.exit(DEBUG_MAX, ApplicationBCMEngine.class, METHOD, methodDescriptor.toString());
        }

        return methodDescriptor.toString();
    }

    protected static String getMethodSignature(MethodInfo methodInfo) {
        final String METHOD = "getMethodSignature(MethodInfo methodInfo)";

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.entry(DEBUG_MAX, ApplicationBCMEngine.class, METHOD, methodInfo);
        }

        String sig = null;
        String desc = generateMethodDescriptorString(methodInfo);
        // Finds the last space before the opening parenthesis and the space before that one, so
        // the substring starts at the return type. For a declaration ending in int foo(int) it is
        // " int foo(int)". That part goes through CPUtils.java2internal, and everything after its
        // first space is returned trimmed.
        int parmStartIndex = desc.indexOf('(');
        int methodNameStartIndex = desc.lastIndexOf(' ', parmStartIndex - 1);
        int retvalStartIndex = desc.lastIndexOf(' ', methodNameStartIndex - 1);
        String methodSignature = CPUtils.java2internal(desc.substring(retvalStartIndex));
        int startSig = methodSignature.indexOf(' ');

        sig = methodSignature.substring(startSig).trim();

        if (TRC_LOGGER.isLogging(DEBUG_MAX)) {
            TRC_LOGGER.exit(DEBUG_MAX, ApplicationBCMEngine.class, METHOD, sig);
        }

        return sig;
    }
}

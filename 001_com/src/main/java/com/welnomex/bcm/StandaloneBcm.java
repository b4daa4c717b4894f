/*
 * Rewrites parsed class files in place through the cfparse API, driven by a BcmRequestInfoMap that
 * is queried with the class name and, optionally, its superclass and interfaces. modifyIfRequired
 * is the entry point. For each method the map names as a request method,
 * modifyMethodToInsertRequestBoundary moves the body into a private renamed copy with cloneMethod.
 * It then fills a wrapper of the same name using one of three builders: modify statements,
 * overwrite statements, or entry and exit callbacks around the copy. Afterwards any registered
 * fetch methods and public fields are added, with serialVersionUID defined before the first
 * change. All code is written as instruction text that StringInstructionFactory parses into a
 * MutableCodeSegment, where labels such as origmeths or fin tie branches, jsr subroutines and
 * exception table entries together; the label counter is instance state reset for each wrapped
 * method.
 */
package com.welnomex.bcm;

import com.welnomex.bcm.logging.IBCMLogConstants;
import com.welnomex.bcm.stdalone.FetchStatement;
import com.welnomex.bcm.stdalone.FieldInfo;
import com.welnomex.bcm.stdalone.Instruction;
import com.welnomex.bcm.stdalone.ModifyStatement;
import com.welnomex.bcm.stdalone.OverWriteStatement;
import com.welnomex.bcm.stdalone.RequestInfo;
import com.ibm.tivoli.logging.jflt.LogLevel;
import com.ibm.toad.cfparse.ClassFile;
import com.ibm.toad.cfparse.FieldInfoList;
import com.ibm.toad.cfparse.InterfaceList;
import com.ibm.toad.cfparse.MethodInfo;
import com.ibm.toad.cfparse.MethodInfoList;
import com.ibm.toad.cfparse.attributes.CodeAttrInfo;
import com.ibm.toad.cfparse.instruction.BaseInstruction;
import com.ibm.toad.cfparse.instruction.InstructionFormatException;
import com.ibm.toad.cfparse.instruction.MutableCodeSegment;
import com.ibm.toad.cfparse.instruction.StringInstructionFactory;
import com.ibm.toad.cfparse.utils.Access;
import com.ibm.toad.cfparse.utils.CPUtils;

import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

public class StandaloneBcm
{
   public static final String COPYRIGHT =
      "Licensed Materials - Property of Example Corp"
      + "\n\n"
      + "\n(C) Copyright Example Corp. 2004 All Rights Reserved."
      + "\n"
      + "\nUS Government Users Restricted Rights - Use, duplication or"
      + "\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp."
      + "\n"
      + "\n @(#)07   1.9.1.2   bcm/src/java/com/welnomex/bcm/StandaloneBcm.java, am_bcm, itcam6 4/12/05 17:24:04";

   private static final String SERIAL_VERSIONUID_FIELD_NAME = "serialVersionUID";

   /**
    * Prefix for the name of the private copy that keeps an instrumented method's original body;
    * getRenamedMethodName prepends it, so with the default a method foo gets a copy named
    * monitored_original$foo.
    */
   private String methodNamePrefix;
   /**
    * When true, getAllImplHierarchy adds the superclass and the directly implemented interfaces to
    * the names matched against the request map; otherwise only the class's own name is matched.
    */
   private boolean allowInterfaceAndSuperClasses = false;
   /**
    * Counter behind generateUniqueLabel; modifyMethodToInsertRequestBoundary resets it to zero
    * before each method, so L_n labels are unique within one generated code segment but repeat
    * across methods.
    */
   private int uniqueLabelGenNumber;

   /**
    * Class, field and method names that the generated conditional callback code reads or invokes
    * at run time, so the instrumented class must be able to resolve them when it runs.
    */
   private static final String PROBE_SYSTEM_CLASS_NAME =  "com.welnomex.probe.ProbeSystem";
   private static final String PROBE_CONTROLLER_CLASS_NAME = "com.welnomex.probe.ProbeController";
   private static final String MOD_LEVEL_FIELD_NAME = "mod_level";
   private static final String IS_REQUEST_ACTIVE_METHOD_NAME = "isRequestActive";
   private static final String L2_CALLBACK_MASK_FIELD_NAME = "l2CallbackMask";
   private static final String SHOULD_SKIP_CREATE_NESTED_REQUEST_METHOD_NAME = "shouldSkipCreatingNestedRequest";
   private static final String SHOULD_SKIP_DELETE_NESTED_REQUEST_METHOD_NAME = "shouldSkipDeletingNestedRequest";

   /**
    * Selectors for getLocalVariableRefInstruction; any other byte value there makes it throw
    * IllegalArgumentException.
    */
   protected static final byte LOCAL_VAR_REF_STORE = 1;
   protected static final byte LOCAL_VAR_REF_LOAD = 2;

   /**
    * Both system properties are read once here, so changing them after construction has no effect
    * on this instance.
    */
   public StandaloneBcm()
   {
      final String METHOD = "StandaloneBcm()";

      if( IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
          IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD);
      }

      methodNamePrefix = System.getProperty("am.method.bcm.prefix", "monitored_original$");

      // Only the presence of am.bcm.allow_interfaces matters; any value, even an empty one, turns
      // hierarchy matching on.
      if( null != System.getProperty("am.bcm.allow_interfaces") )
         allowInterfaceAndSuperClasses = true;

      if( IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
          IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD);
      }
   }

   /**
    * Instruments the request methods of the class and adds the new fetch methods
    * and fields registered for it in the BcmRequestInfoMap.
    */
   public boolean modifyIfRequired(ClassFile clazz, BcmRequestInfoMap theBcmRequestInfoMap)
   {
      final String METHOD = "modifyIfRequired(ClassFile clazz, BcmRequestInfoMap theBcmRequestInfoMap)";

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
         IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, this, METHOD, clazz, theBcmRequestInfoMap);
      }

      boolean isModified = false;
      boolean serialVersionUIDFieldDefined = false;
      String[] clsHier = null ;

      // A null map falls back to the shared instance, the same fallback
      // modifyMethodToInsertRequestBoundary applies.
      if (theBcmRequestInfoMap == null)
         theBcmRequestInfoMap = BcmRequestInfoMap.getInstance();

      // Every lookup below uses this one array, so with allowInterfaceAndSuperClasses a
      // registration under a superclass or interface name also selects this class.
      clsHier = getAllImplHierarchy(clazz);

      /*
       * If any classes/interfaces in the hierarchy are registered as
       * participating in a request, the request methods are instrumented.
       */
      if (theBcmRequestInfoMap.isClassParticipatingInARequest(clsHier))
      {
         if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN))
         {
            IBCMLogConstants.TRC_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD,
               "Class " + clazz.getName() + " is being instrumented");
         }

         // The serialVersionUID is fixed before any method or field is added, so its computed
         // value reflects the class as it arrived; the flag keeps the later loops from defining it
         // again.
         defineSerialVersionUIDField(clazz);
         serialVersionUIDFieldDefined=true;
         MethodInfoList mil= clazz.getMethods();

         /*
          * The MethodInfo are taken into an array because if by adding methods, the MethodInfoList changes,
          * the loop would fail, as the running index would change, hence originally obtained methodinfo would no longer be
          * the same.
          */
         MethodInfo[] methodInfoArray = new MethodInfo[mil.length()];
         for (int i = 0; i < mil.length(); i++)
            methodInfoArray[i] = mil.get(i);

         for (int i = 0; i < methodInfoArray.length; i++)
         {
            MethodInfo mi = methodInfoArray[i];

            // This is a name check only; modifyMethodToInsertRequestBoundary then matches the full
            // signature and may still decline by returning false.
            if (theBcmRequestInfoMap.isMethodARequestMethod(clsHier, mi.getName()))
            {
               try
               {
                  if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN))
                  {
                     IBCMLogConstants.TRC_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD,
                        "Class " + clazz.getName() +
                        " and method " + mi.getName() +
                        " is being instrumented");
                  }

                  boolean methodModified = modifyMethodToInsertRequestBoundary(clazz, mi, clsHier, theBcmRequestInfoMap);
                  // Once any method reports a change the result stays true.
                  isModified = (isModified || methodModified);

                  if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN))
                  {
                     IBCMLogConstants.TRC_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD,
                        "Class " + clazz.getName() +
                        " and method " + mi.getName() +
                        " has been instrumented");
                  }
               }
               catch (Exception ex)
               {
                  // A failure is logged and the loop moves on to the next method; when the wrapper
                  // body itself fails, modifyMethodToInsertRequestBoundary has already put the
                  // method back before throwing.
                  if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
                     IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD, ex);
                  if (IBCMLogConstants.MSG_LOGGER.isLogging(LogLevel.WARN))
                     IBCMLogConstants.MSG_LOGGER.message(LogLevel.WARN, this, METHOD,
                        "BCM_MAIN_STANDALONEBCM_WARNING", ex);
               }
            }
         }

         if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN))
         {
            IBCMLogConstants.TRC_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD,
               "Class " + clazz.getName() + " has been instrumented");
         }
      }

      com.welnomex.bcm.stdalone.MethodInfo[] newMethods;

      // New fetch methods and fields are looked up even when the class takes part in no request,
      // so a class can gain them without any method being wrapped.
      newMethods =theBcmRequestInfoMap.getAllNewMethodsForClass(clsHier);

      for (int k=0; newMethods!=null && k<newMethods.length; k++)
      {
         try
         {
            // Defined lazily, so a class that gains nothing keeps its field list unchanged; after
            // the first addition the flag skips this step.
            if (!serialVersionUIDFieldDefined)
            {
               defineSerialVersionUIDField(clazz);
               serialVersionUIDFieldDefined=true;
            }

            // A failing fetch method is logged and skipped; only a successful addition marks the
            // class as modified.
            createNewFetchMethod(clazz, newMethods[k]);
            isModified=true;
         }
         catch (Exception ex)
         {
            if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
               IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD, ex);

            if (IBCMLogConstants.MSG_LOGGER.isLogging(LogLevel.WARN))
               IBCMLogConstants.MSG_LOGGER.message(LogLevel.WARN, this, METHOD,
                  "BCM_MAIN_STANDALONEBCM_WARNING", ex);
         }
      }

      FieldInfo[] newFields = theBcmRequestInfoMap.getAllNewFieldsForClass(clsHier);

      for (int k=0; newFields!=null && k<newFields.length; k++)
      {
         try
         {
            if (!serialVersionUIDFieldDefined)
            {
               defineSerialVersionUIDField(clazz);
               serialVersionUIDFieldDefined=true;
            }

            // Same pattern as the fetch methods: the UID is defined first if needed, and a failing
            // field is logged without stopping the loop.
            createNewField(clazz, newFields[k]);
            isModified=true;
         }
         catch (Exception ex)
         {
            if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
               IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR, this, METHOD, ex);

            if (IBCMLogConstants.MSG_LOGGER.isLogging(LogLevel.WARN))
               IBCMLogConstants.MSG_LOGGER.message(LogLevel.WARN, this, METHOD,
                  "BCM_MAIN_STANDALONEBCM_WARNING", ex);
         }
      }

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
         IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, this, METHOD, Boolean.valueOf(isModified));
      }

      // True when at least one method was wrapped or at least one fetch method or field was added.
      return isModified;
   }

   /**
    * Adds a no-argument method, public and also static when isNewMethodStatic is set, whose body
    * creates a HashMap, puts one entry per fetch statement keyed by its display name and returns
    * the map as java.util.Map. A fetch statement that cannot be converted ends it with an
    * exception that modifyIfRequired logs.
    */
   private static void createNewFetchMethod(ClassFile cf,com.welnomex.bcm.stdalone.MethodInfo newMethod) throws Exception
   {
      final String METHOD = "createNewFetchMethod(ClassFile cf, com.welnomex.bcm.stdalone.MethodInfo newMethod)";

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, StandaloneBcm.class, METHOD, cf, newMethod);

      MethodInfoList mil = cf.getMethods();

      int accessFlags = Modifier.PUBLIC;

      if (newMethod.isNewMethodStatic)
         accessFlags |= Modifier.STATIC;

      StringBuffer newFetchMethodDesc = new StringBuffer();
      // The declaration is built as text: the access words from Access.getMethodAsString, the
      // return type java.util.Map, then the name with an empty parameter list.
      newFetchMethodDesc.append(Access.getMethodAsString(accessFlags)).append(" ") ;
      newFetchMethodDesc.append("java.util.Map").append(" ") ;
      newFetchMethodDesc.append (newMethod.newMethodName + "()");
      MethodInfo newMI = mil.add(newFetchMethodDesc.toString());

      CodeAttrInfo code = (CodeAttrInfo) newMI.getAttrs().get("Code");
      MutableCodeSegment mcs = new MutableCodeSegment(cf.getCP(), code);
      mcs.setInstructionFactory(new StringInstructionFactory());
      // The map lives in local slot 1; each put and the final areturn reload it from there.
      int hashMapLoc = 1;
      Vector instructions = new Vector();
      // new, dup and invokespecial <init> leave one initialised HashMap reference on the stack,
      // which is stored away before the entries are added.
      instructions.add(mcs.create("new java.util.HashMap"));
      instructions.add(mcs.create("dup"));
      instructions.add(mcs.create("invokespecial void java.util.HashMap.<init>()"));
      instructions.add (mcs.create(getLocalVariableRefInstruction(LOCAL_VAR_REF_STORE, "java.lang.Object", hashMapLoc)));
      instrumentAllFetchStmnt_pushHashmap(cf, mcs, instructions, newMethod.getfetchStatement(), hashMapLoc);
      instructions.add(mcs.create(getLocalVariableRefInstruction(LOCAL_VAR_REF_LOAD, "java.lang.Object", 1)));
      instructions.add(mcs.create("areturn"));
      mcs.setInstructions(instructions);
      mcs.updateCodeAttrInfo(code);
      // Four covers new and dup during construction, and the map reference, key and a value of
      // up to two slots (a long or double before String.valueOf) at each put.
      code.setMaxStack (4);

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, StandaloneBcm.class, METHOD);
   }

   /**
    * Adds a private copy of targetMethod declared by newMethodName, which here is a full
    * declaration string like the ones generateMethodDescriptorString builds. Each instruction is
    * copied by printing it, with its tag, and parsing the text back through the factory. An
    * instruction whose text does not parse is logged and left out.
    */
   public static MethodInfo cloneMethod(ClassFile cf, String newMethodName,
      MethodInfo targetMethod)
   {
      final String METHOD = "cloneMethod(ClassFile cf, String newMethodName, MethodInfo targetMethod)";

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, StandaloneBcm.class, METHOD,
            new Object[]{cf,newMethodName,targetMethod});

      Vector instructions = new Vector();
      MethodInfoList ml = cf.getMethods();
      // The declaration text yields an empty method under the new name; its access, body,
      // attributes and descriptor are set below.
      MethodInfo newMethod = ml.add(newMethodName);

      // clear protected and public, make the copy private
      int access = newMethod.getAccess();
      // & binds tighter than |, so this is (access without PROTECTED and PUBLIC) | PRIVATE; e.g.
      // public static (0x0009) becomes private static (0x000A).
      access = access & (~Modifier.PROTECTED) &
                        (~Modifier.PUBLIC) |
                        Modifier.PRIVATE;
      newMethod.setAccess(access);
      CodeAttrInfo code = (CodeAttrInfo)newMethod.getAttrs().get("Code");
      MutableCodeSegment mc = new MutableCodeSegment(cf.getCP(), code, true);
      mc.setInstructionFactory(new StringInstructionFactory());
      CodeAttrInfo oldCode = (CodeAttrInfo)targetMethod.getAttrs().get("Code");
      MutableCodeSegment oldMcs =
         new MutableCodeSegment(cf.getCP(), oldCode, true);
      Vector oldInstructions = oldMcs.getInstructions();
      Iterator oldIter = oldInstructions.iterator();

      while (oldIter.hasNext()) {
         BaseInstruction oldInstr = (BaseInstruction) oldIter.next();

         try
         {
            // The tag is kept as a label prefix in the form tag: instruction, so branch targets
            // and exception ranges still name the same instructions after the text is parsed
            // again.
            instructions.add(mc.create((oldInstr.getTag() != null ? oldInstr.getTag() + ": " : "")
               + oldInstr.toString()));
         }
         catch (InstructionFormatException e1)
         {
            // A failed instruction is only logged, so the copy can end up with fewer instructions
            // than the target.
            if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
               IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR, StandaloneBcm.class, METHOD, e1);
         }
      }

      try
      {
         instructions.add(mc.create("return"));
      }
      catch (InstructionFormatException e)
      {
         if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
            IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR, StandaloneBcm.class, METHOD, e);
      }

      mc.setInstructions(instructions);
      mc.updateCodeAttrInfo(code);
      // The copy then takes the target's attribute list and descriptor, so it keeps the original
      // parameter and return types under its new name.
      newMethod.setAttrs(targetMethod.getAttrs());
      newMethod.setDesc(targetMethod.getDesc());

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, StandaloneBcm.class, METHOD, newMethod);

      return newMethod;
   }

   /**
    * Returns the class name, followed by the super class and all interfaces
    * when interfaces and super classes are allowed.
    */
   private String[] getAllImplHierarchy(ClassFile clazz)
   {
      final String METHOD = "getAllImplHierarchy(ClassFile clazz)";

      if( IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD, clazz);

      String[] result = null;

      if( allowInterfaceAndSuperClasses ) {
         InterfaceList interfaceList = clazz.getInterfaces();
         int interfaceCount = interfaceList.length();

         // Two leading entries hold the class and its superclass, then one entry per interface;
         // e.g. a class with two interfaces yields four names in that order.
         result=new String[interfaceCount + 2];
         result[0] = clazz.getName();
         result[1] = clazz.getSuperName();

         for (int i = 0; i < interfaceCount; i++)
            result[i + 2] = (String)interfaceList.get(i);
      }
      else
         result = new String[]{ clazz.getName() };

      if( IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD, result);

      return result;
   }

   /**
    * Replaces requestMethod by a wrapper with the same declaration and moves the original body
    * into a private copy named by getRenamedMethodName. Returns false, leaving the class
    * as it is, when no instrumentation info matches the name and signature, or when the method is
    * abstract or native. When the wrapper body cannot be built, the method is put back as it was
    * and the exception is passed on.
    */
   boolean modifyMethodToInsertRequestBoundary(ClassFile cgen,
      MethodInfo requestMethod, String[] clsHier,
      BcmRequestInfoMap theBcmRequestInfoMap)
   throws Exception
   {
      final String METHOD = "modifyMethodToInsertRequestBoundary(ClassFile cgen, MethodInfo requestMethod, String[] clsHier, BcmRequestInfoMap theBcmRequestInfoMap)";
      if( IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX)) {
         IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD, new Object[] { cgen, requestMethod, clsHier, theBcmRequestInfoMap });
      }

      String methodDescriptor;
      String reqMethodName;
      String reqMethodNewName;
      RequestInfo instrumentationInfo;
      MethodInfoList methodInfoList;
      // The signature makes the lookup specific to one overload; the same value is computed again
      // below as originalMethodSignature.
      String signature = CFParseUtils.getMethodSignature(requestMethod);

      if (theBcmRequestInfoMap == null)
         theBcmRequestInfoMap = BcmRequestInfoMap.getInstance();

      // This text only feeds the debug message below.
      methodDescriptor = generateMethodDescriptorString(requestMethod, requestMethod.getName());

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN))
         IBCMLogConstants.MSG_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD,
            "The method signature is " + methodDescriptor);

      // Null means no registration for this name and signature under any of the hierarchy names,
      // and the class is left untouched.
      instrumentationInfo = theBcmRequestInfoMap.getRequestInstrumentationInfo(clsHier,
         requestMethod.getName(),
         signature);

      if (instrumentationInfo == null) {
         if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN))
            IBCMLogConstants.MSG_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD,
                  "Byte Code Modification is not instrumenting " + requestMethod.getName());

         if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
            IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD, Boolean.FALSE);

         return false;
      }

      int access = requestMethod.getAccess();
      // Abstract and native methods carry no Code attribute, so there is no body to move into a
      // copy.
      if ((access & (Modifier.ABSTRACT | Modifier.NATIVE)) != 0) // can't handle abstract or native methods
      {
         if (IBCMLogConstants.MSG_LOGGER.isLogging(LogLevel.WARN))
            IBCMLogConstants.MSG_LOGGER.message(LogLevel.WARN, this, METHOD,
               "BCM_MAIN_STANDALONEBCM_NOT_INSTRUMENTING_WARNING",
               requestMethod.getName());

         if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
            IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD, Boolean.FALSE);

         return false;
      }

      IBCMLogConstants.MSG_LOGGER.message(LogLevel.INFO, this, METHOD,
         "BCM_MAIN_STANDALONEBCM_INSTRUMENTING_MESSAGE", requestMethod.getName());

      // Label numbering restarts for every wrapper this instance builds.
      uniqueLabelGenNumber = 0;
      reqMethodName = requestMethod.getName();
      reqMethodNewName = getRenamedMethodName(cgen, requestMethod);
      String newMethodDescriptor;
      // Both declarations reuse the original access, return type and parameters and differ only in
      // name; cloneMethod later makes the copy private.
      newMethodDescriptor = generateMethodDescriptorString(requestMethod,
         reqMethodNewName);

      String wrapperMethodDescriptor;
      wrapperMethodDescriptor = generateMethodDescriptorString(requestMethod,
         reqMethodName);

      /* Find the index of the method to be instrumented in the class file. */
      String originalMethodSignature = CFParseUtils.getMethodSignature(requestMethod);
      methodInfoList = cgen.getMethods();
      int methIndex = -1;

      // Finds the exact overload by name and signature; methIndex stays -1 when nothing matches.
      for (int i = 0; i < methodInfoList.length(); i++) {
         if (reqMethodName.equals(methodInfoList.get(i).getName())) {
            String testSignature = CFParseUtils.getMethodSignature(methodInfoList.get(i));
            if (originalMethodSignature.equals(testSignature)) {
               methIndex = i;
               break;
            }
         }
      }

      // cloneMethod appends the copy at the end of the method list while the original is still
      // present.
      MethodInfo oldMethodInfo = cloneMethod(cgen,
         newMethodDescriptor,
         requestMethod);
      // Removing the original and then appending a fresh declaration puts the wrapper last,
      // directly after the copy; the rollback in the catch block depends on this order.
      methodInfoList.remove(methIndex);

      MethodInfo wrapperMethodInfo = methodInfoList.add(wrapperMethodDescriptor);
      /*
       * Now see whether instrumentation is needed to the original method and if
       * so get only the new set of instructions Differentiate between
       * instrumenting and overwriting
       */
      try {
         // Modify statements take precedence over overwrite statements; when the info holds
         // neither, the wrapper with entry and exit callbacks is built.
         if (instrumentationInfo.getmodifyStatement().length > 0) {
            getInstrumentedMethod(cgen, wrapperMethodInfo, oldMethodInfo, reqMethodNewName, instrumentationInfo);
         }
         else if (instrumentationInfo.getoverWriteStatement().length > 0) {
            if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
               IBCMLogConstants.MSG_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD,
                                               "Byte Code Modification is overwriting " + cgen.getName() + "." + requestMethod.getName());
            }
            overWriteMethod(cgen, wrapperMethodInfo, oldMethodInfo, instrumentationInfo);
         }
         else
         {
            if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN))
               IBCMLogConstants.TRC_LOGGER.log(LogLevel.DEBUG_MIN, this, METHOD, "Modify jdk 1.4 classes");

            getModifiedJDK14Method(cgen, wrapperMethodInfo,
               oldMethodInfo, reqMethodNewName, instrumentationInfo);
         }
      }
      catch (Exception e) {
         // The wrapper takes back the original's code and the copy, added just before the
         // wrapper, is dropped, so the class is left as it was for this method.
         wrapperMethodInfo.setAttrs(requestMethod.getAttrs());
         methodInfoList.remove(methodInfoList.length() - 2);
         throw e;
      }

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD, Boolean.TRUE);

      // True only when a wrapper body was built for this method.
      return true;
   }

   /**
    * Builds the wrapper body from the info's modify statements, turning each Instruction record
    * into text instructions in order, with InvokeOriginal calling the renamed copy. A record whose
    * instruction type is not handled here produces no code. For the one class name compared below,
    * extra labels and an exception table entry are added around its code.
    */
   private static void getInstrumentedMethod(ClassFile cf, MethodInfo wrapperMethod,
      MethodInfo targetMethod, String oldMethodNewName,
      RequestInfo instrumentationInfo)
   throws InstructionFormatException
   {
      final String METHOD = "getInstrumentedMethod(ClassFile cf, MethodInfo wrapperMethod, MethodInfo targetMethod, String oldMethodNewName, RequestInfo instrumentationInfo)";
      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, StandaloneBcm.class, METHOD,
                                           new Object[] { cf, wrapperMethod, targetMethod, oldMethodNewName, instrumentationInfo });

      String className = cf.getName();
      Vector newInstrs = new Vector();

      // clear abstract and native
      int access = wrapperMethod.getAccess();
      // The wrapper now gets a body, so the abstract and native flags cannot stay set.
      access = access & (~Modifier.ABSTRACT) & (~Modifier.NATIVE);
      wrapperMethod.setAccess(access);

      /*
       * We need to know how many local slots we need first, since more will be
       * needed to hold return values that we may buffer
       */
      int localVars = -1;
      // localVars ends at the first free slot: -1, plus one for this, one per parameter, one more
      // per long or double, then plus one. E.g. an instance method (int, long) gives -1+1+2+1+1 =
      // 4, after this at 0, the int at 1 and the long at 2 and 3.
      localVars += (Access.isStatic(wrapperMethod.getAccess())) ? 0 : 1;

      String[] argTypes = wrapperMethod.getParams();
      int noArgs = argTypes.length;

      // The copy's parameters equal the wrapper's, since both declarations come from the same
      // method.
      localVars += targetMethod.getParams().length;
      for (int k = 0; k < noArgs; k++) {
         if ("long".equals(argTypes[k]) || "double".equals(argTypes[k])) {
            localVars += 1;
         }
      }

      localVars += 1;

      int hashMapLoc = localVars;

      CodeAttrInfo code = (CodeAttrInfo)wrapperMethod.getAttrs().get("Code");
      MutableCodeSegment mc = new MutableCodeSegment(cf.getCP(), code, true);
      mc.setInstructionFactory(new StringInstructionFactory());

      String goto_28 = "";
      String ih_0 = "";

      /* Start creating the instructions from the modify statements */
      ModifyStatement[] modifyCalls = instrumentationInfo.getmodifyStatement();

      for (int i = 0; modifyCalls != null && i < modifyCalls.length; i++) {
         Instruction[] instructions = modifyCalls[i].getinstruction();

         for (int kk = 0; kk < instructions.length; kk++) {
            Instruction nextInst = instructions[kk];

            // targetMethod is the copy here, so its own name is already the renamed one; this and
            // all parameters are loaded before the invocation.
            if (nextInst.instructionType.trim().equals("InvokeOriginal")) {
               String[] in = getOrigMethodInvocationInstructions(cf,
                  targetMethod, targetMethod.getName());

               // For the compared class name in a static wrapper, the first load of the call gets
               // the label a1.
               if (Access.isStatic(wrapperMethod.getAccess())
                  && className.equals("com.ibm.ejs.j2c.J2CXAResourceFactory")) { // label the invocation
                  in[0] = "a1: " + in[0];
                  goto_28 = "a1";
               }

               for (int j = 0; j < in.length; j++) {
                  newInstrs.add(mc.create(in[j]));
               }
            }
            else if (nextInst.instructionType.trim().equals("createStore")) {
               // Emits e.g. istore v3 for an int stored in slot 3; the index is taken as written
               // in the record.
               String type = getStoreType(convertType(nextInst.typeOfLocalVariable));
               String typeInstr = type + " v" + nextInst.indexOfLocalVariable.trim();

               newInstrs.add(mc.create(typeInstr));
            }
            else if (nextInst.instructionType.trim().equals("createLoad")) {
               // For the compared class, a load from slot 3 is labelled ih_0, which opens the
               // protected range registered in the POP branch.
               if (className.equals("com.ibm.ejs.j2c.J2CXAResourceFactory")
                  && Integer.parseInt(nextInst.indexOfLocalVariable) == 3) {
                  // ih_0 labels the start of the exception block
                  ih_0 = "ih_0";

                  String typeInstr = getLoadType(convertType(nextInst.typeOfLocalVariable)) + " v" +
                                     nextInst.indexOfLocalVariable.trim();

                  newInstrs.add(mc.create(ih_0 + ": " + typeInstr));
               }
               else {
                  String typeInstr = getLoadType(convertType(nextInst.typeOfLocalVariable)) + " v" +
                                     nextInst.indexOfLocalVariable.trim();

                  newInstrs.add(mc.create(typeInstr));
               }
            }
            else if (nextInst.instructionType.trim().equals("createCheckCast")) {
               // The class name is used as written in the record, e.g. checkcast java.lang.String.
               String castInstr = "checkcast " + nextInst.classOfLocalVariable;

               newInstrs.add(mc.create(castInstr));
            }
            else if (nextInst.instructionType.trim().equals("createInvoke")) {
               String clName = nextInst.methodInClassName.trim();
               String methodName = nextInst.methodToInvoke.trim();
               String methodReturnType = convertType(nextInst.methodReturnType.trim());
               Object[] methodArgType = nextInst.methodArgumentType.toArray();
               StringBuffer args = new StringBuffer();
               args.append("(");

               // count is the invokeinterface argument-slot count including the receiver: one,
               // plus two per long or double and one per other argument; e.g. (java.lang.String,
               // long) gives 4, emitted as #4 #0.
               int count = 1;
               for (int argIndex = 0; argIndex < methodArgType.length; argIndex++) {
                  String argType = methodArgType[argIndex].toString();
                  if (argType.equals("long") || argType.equals("double"))
                  {
                     count += 2;
                  } else
                  {
                     count++;
                  }

                  if (argIndex > 0) {
                      args.append(",");
                  }

                  args.append(CPUtils.internal2java(argType));
               }
               args.append(")");
               String methodArgs = args.toString();
               // The invoke kind from the record, lower-cased with a fixed locale, is the opcode
               // name itself, e.g. invokestatic.
               String kindOfInvoke = nextInst.kindOfInvokeCall.trim().toLowerCase(Locale.ENGLISH);
               String instrString = kindOfInvoke + " " + methodReturnType;
               instrString = instrString + " " + clName + "." + methodName + methodArgs;

               if (kindOfInvoke.equals("invokeinterface")) {
                  instrString = instrString + " #" + count + " #0";
               }
               newInstrs.add(mc.create(instrString));
            }
            else if (nextInst.instructionType.trim().equals("createFieldAccess")) {
               String fieldPresentInClass = nextInst.fieldPresentInClass.trim();
               String fieldName = nextInst.fieldName.trim();
               String fieldType = convertType(nextInst.fieldType.trim());
               String kindOfAccess = nextInst.kindOfField.trim().toLowerCase(Locale.ENGLISH);
               // The access kind, e.g. getstatic, is followed by the field type and Class.field,
               // the text form the factory parses.
               String instrString = kindOfAccess + " " + fieldType + " " +
                                    fieldPresentInClass + "." + fieldName;

               newInstrs.add(mc.create(instrString));
            }
            else if (nextInst.instructionType.trim().equals("PUSH"))
            {
               // PUSH loads the record's fieldName as a string constant.
               newInstrs.add(mc.create("ldc \"" + nextInst.fieldName + "\""));
            }
            else if (nextInst.instructionType.trim().equals("POP"))
            {
               // Label for "POP". Code that can throw exception.
               newInstrs.add(mc.create("ih_27: pop"));

               // For the compared class the sequence becomes ih_27: pop, popa1: pop, ih_28: goto
               // ih_33, the handler at ih_31 storing the exception, then ih_33: nop; the normal
               // path jumps over the handler.
               if (className.equals("com.ibm.ejs.j2c.J2CXAResourceFactory")) {
                  // goto_28 is used as a label for the next pop instruction
                  goto_28 = "popa1: ";

                  newInstrs.add(mc.create(goto_28 + "pop"));
                  newInstrs.add(mc.create("ih_28: goto ih_33"));

                  int idx = 1;
                  for (int m = 0; m < noArgs; m++) {
                     if ("long".equals(argTypes[m]) || "double".equals(argTypes[m])) {
                        idx++;
                     }
                     idx++;
                  }

                  // In case of exception the exception is stored in a new local.
                  localVars = localVars + 1;

                  // The handler's exception takes the slot just past those already reserved.
                  int exceptionLoc = localVars;

                  String exceptionStoreInst1 = getLocalVariableRefInstruction(LOCAL_VAR_REF_STORE,
                     "java.lang.Object",
                     exceptionLoc);
                  newInstrs.add(mc.create(
                     "ih_31: " + exceptionStoreInst1));
                  // exception table entry ih_0 -> ih_27, handler ih_31
                  mc.createExceptionBlock("ih_0", "ih_27", "ih_31", "java.lang.Exception");
                  // ih_33, the target of the jump at ih_28, is where both paths go on.
                  newInstrs.add(mc.create("ih_33: nop"));
               }
            }
            else if (nextInst.instructionType.trim().equals("createBranchAppend")) {
               // Only IFEQ is handled; it targets ih_28, the label the POP branch emits for the
               // compared class, and other field names emit nothing.
               if (nextInst.fieldName.trim().equals("IFEQ")) {
                  newInstrs.add(mc.create("ifeq_12: ifeq ih_28"));
               }
            }
            else if (nextInst.instructionType.trim().equals("createReturn")) {
               // The return opcode follows the record's type, e.g. ireturn for int or return for
               // void.
               String returnInst = getReturnInstruction(convertType(nextInst.typeOfLocalVariable.trim()));

               newInstrs.add(mc.create(returnInst));
            }
         }
      }

      /*
       * Set the modified code segment back
       */
      mc.setInstructions(newInstrs);

      mc.updateCodeAttrInfo(code);
      CFParseUtils.setMaxStackSize(code, mc, cf.getCP(), 20);

      /*
       * We need one more space for the start time
       */
      localVars++;

      // setMaxLocals takes a slot count; e.g. a static method without parameters reaches localVars
      // 0 above, and the count set here is 1.
      code.setMaxLocals(localVars);

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, StandaloneBcm.class, METHOD);
   }

   /**
    * Builds the wrapper method which calls the entry and exit callbacks
    * around the invocation of the renamed original method.
    */
   public MethodInfo getModifiedJDK14Method(ClassFile cf,
      MethodInfo wrapperMethod,
      MethodInfo targetMethod,
      String oldMethodNewName,
      RequestInfo instrumentationInfo)
   throws InstructionFormatException
   {
      final String METHOD = "getModifiedJDK14Method(ClassFile cf, MethodInfo wrapperMethod, MethodInfo targetMethod, String oldMethodNewName, RequestInfo instrumentationInfo)";
      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD,
                                           new Object[] { cf, wrapperMethod, targetMethod, oldMethodNewName, instrumentationInfo });
      String className = cf.getName();
      String returnType = targetMethod.getReturnType();
      String originalMethodName = wrapperMethod.getName();
      Vector instructions = new Vector();
      // Slots are handed out in order as they are needed: this and the parameters, the exception
      // slot, an optional condition flag, an optional start time, the return value slots, the
      // subroutine return address and the exit handler's exception slot.
      int localVars = 0;
      int conditionalLV = -1; // zero or greater if conditional variable is
                              // needed
      int timerLV = -1; // zero or greater if timer variable is needed
      int returnLV = -1;
      int returnObjectLV = -1; // the return value as the exit callback gets it
      int exceptionLV = -1;
      int finallyLV = -1;

      /*
       * Count the local slots used by this and the parameters
       */
      localVars += (Access.isStatic(wrapperMethod.getAccess())) ? 0 : 1;
      for (int i = 0; i < wrapperMethod.getParams().length; i++) {
         String parmType = wrapperMethod.getParams()[i];
         if (parmType.equals("long") || parmType.equals("double")) {
            localVars += 2;
         }
         else {
            localVars += 1;
         }
      }

      // The exception slot follows the parameters; e.g. an instance method (long,
      // java.lang.String) uses this 0, long 1 and 2, String 3, so exceptionLV is 4. The entry
      // handler and the rethrow path both store into it.
      exceptionLV = localVars++;

      CodeAttrInfo code = (CodeAttrInfo)wrapperMethod.getAttrs().get("Code");
      MutableCodeSegment mc = new MutableCodeSegment(cf.getCP(), code, true);
      mc.setInstructionFactory(new StringInstructionFactory());

      /*
       * We need some local variable storage to check for presence of conditional
       * flag
       */
      boolean hasCallBackEntry = instrumentationInfo.getCallBackMethodNameForEntry() != null &&
                                 !instrumentationInfo.getCallBackMethodNameForEntry().equals("");
      // An empty callback name counts as no callback, for entry and exit alike.
      boolean hasCallBackExit = instrumentationInfo.getCallBackMethodNameForExit() != null &&
                                !instrumentationInfo.getCallBackMethodNameForExit().equals("");

      // The flag slot exists only for a conditional pair of callbacks; the entry code writes 1
      // when the entry callback is allowed and the exit code tests it, so exit fires exactly when
      // the entry condition passed.
      if (instrumentationInfo.CallbackConditionalType != RequestInfo.CALLBACK_UNCONDITIONAL
         && (hasCallBackEntry == true && hasCallBackExit == true)) {
         conditionalLV = localVars++;
      }
      instructions.add(mc.create("start: nop"));

      if (instrumentationInfo.isTimestampNeeded()) {
         timerLV = localVars;
         // The start time is taken before the entry callback and kept in a two-slot long for the
         // exit callback.
         instructions.add(mc.create("invokestatic long " +
                                            "java/lang/System.currentTimeMillis()"));
         // store the start time; a long takes two slots
         instructions.add(mc.create(getLocalVariableRefInstruction(LOCAL_VAR_REF_STORE,
            "long", localVars)));
         localVars += 2;
      }

      if (hasCallBackEntry == true)
      {
         String signature = CPUtils.internal2java(instrumentationInfo.callBackMethodSignatureForEntry);
         String cbMethodName = instrumentationInfo.callBackMethodNameForEntry;
         String cbClassName = instrumentationInfo.callBackClassName;
         if (instrumentationInfo.CallbackConditionalType != RequestInfo.CALLBACK_UNCONDITIONAL) {
            // The conditional code jumps to origmeths to skip the entry callback and otherwise
            // reaches cbentrys through setcond.
            Vector conditionalInstrs = defineMethodEntryCallbackConditionalCode(mc, instrumentationInfo, conditionalLV);

            instructions.addAll(conditionalInstrs);
         }

         // cbentrys opens the protected range; the callback receives the class name, the wrapped
         // method's name and then each fetch statement's value, which the entry signature has to
         // accept in that order.
         instructions.add(mc.create("cbentrys: ldc \"" + className + "\""));

         instructions.add(mc.create("ldc \"" + originalMethodName + "\""));

         String invokeString = "invokestatic ";

         // Splits the converted signature at its first space into return type and parameter list,
         // giving invokestatic <return> <class with slashes>.<name>(<params>); this relies on
         // internal2java producing that shape.
         int retvalIndex = signature.indexOf(' ');
         invokeString += signature.substring(0, retvalIndex) + " " +
                         CPUtils.dots2slashes(cbClassName) + "." + cbMethodName +
                         signature.substring(retvalIndex + 1);

         // push the values of all fetch statements as callback arguments
         FetchStatement[] fetchCalls = instrumentationInfo.getfetchStatement();

         instrumentAllFetchStmnt(cf, mc, fetchCalls, instructions);

         instructions.add(mc.create(invokeString));
         // both the labels only needed for exception table entries
         String cbent = "cbentrye: goto origmeths";

         // On normal completion cbentrye jumps past the handler to origmeths.
         instructions.add(mc.create(cbent));

         // The handler at cbentryh stores and logs the throwable, then falls through into
         // origmeths, so a failing entry callback does not stop the original body from running.
         String[] excHandler = getExceptionHandler(exceptionLV, "cbentryh", instrumentationInfo, originalMethodName,
            Access.isStatic(wrapperMethod.getAccess()));
         for (int i = 0; i < excHandler.length; i++) {
            String nextHandler = excHandler[i];

            instructions.add(mc.create(nextHandler));
         }
      }

      /* Invoke the orignal (new) method */
      String[] instrs = getOrigMethodInvocationInstructions(cf, targetMethod,
         oldMethodNewName);

      for (int i = 0; i < instrs.length; i++) {
         String omInstr = instrs[i];

         // origmeths opens the catch-all range and is the target of every skip jump in the entry
         // conditional code.
         if (i == 0)
            omInstr = "origmeths: " + omInstr;

         instructions.add(mc.create(omInstr));
      }

      if (!returnType.equals("void") && hasCallBackExit) {
         // returnLV exists only for a non-void method with an exit callback. The value is parked
         // there so the subroutine call leaves the operand stack free.
         // A long or double return value takes two slots.
         returnLV = localVars;
         localVars += (returnType.equals("long") || returnType.equals("double")) ? 2 : 1;
         returnObjectLV = returnLV;

         String returnValueInstr = getLocalVariableRefInstruction(LOCAL_VAR_REF_STORE,
                                                                  returnType, returnLV);

         instructions.add(mc.create(returnValueInstr));

         // The exit callback gets a primitive return value as a String, in a slot of its own that
         // the rethrow path sets to null.
         if (instrumentationInfo.callBackMethodExitNeedsReturnObjectB
            && !getLoadType(returnType).equals("aload")) {
            // E.g. an int result 42 is reloaded, turned into the String 42 by String.valueOf and
            // kept in its own slot; reference results are passed straight from returnLV.
            returnObjectLV = localVars++;
            instructions.add(mc.create(getLocalVariableRefInstruction(LOCAL_VAR_REF_LOAD,
                                                                      returnType, returnLV)));
            instructions.add(mc.create("invokestatic java.lang.String java.lang.String.valueOf(" +
                                       returnType + ")"));
            instructions.add(mc.create(getLocalVariableRefInstruction(LOCAL_VAR_REF_STORE,
                                                                      "java.lang.Object", returnObjectLV)));
         }
      }

      if (hasCallBackExit) {
         // jsr fin runs the exit subroutine on the normal path before the saved value is reloaded
         // and returned.
         instructions.add(mc.create("jsr fin"));

         if (!returnType.equals("void")) {
            String returnValueInstr = getLocalVariableRefInstruction(LOCAL_VAR_REF_LOAD,
                                                                     returnType, returnLV);

            instructions.add(mc.create(returnValueInstr));
         }
      }

      // origmethe ends the catch-all range; an exception range excludes its end instruction, so
      // the return itself is not covered.
      instructions.add(mc.create("origmethe: " + getReturnInstruction(
         returnType)));

      /* catch (Throwable) handler: store, run finally code, rethrow */
      instructions.add(mc.create("rethrows: nop"));
      // Any throwable from the code between origmeths and origmethe lands here; it is saved, the
      // same subroutine runs, and it is rethrown unchanged.
      instructions.add(mc.create("astore v" + exceptionLV));

      // On the throwing path the exit callback receives null as the return value.
      if (instrumentationInfo.callBackMethodExitNeedsReturnObjectB
         && !returnType.equals("void")) {
         // store null as return value for the exit callback

         instructions.add(mc.create("aconst_null"));

         String returnValueInstr = getLocalVariableRefInstruction(LOCAL_VAR_REF_STORE,
                                                                  "java.lang.Object", returnObjectLV);

         instructions.add(mc.create(returnValueInstr));
      }

      if (hasCallBackExit) {
         instructions.add(mc.create("jsr fin"));
      }
      // The saved throwable is reloaded after the subroutine returns and rethrown.
      instructions.add(mc.create("rethrowe: aload v" + exceptionLV));

      instructions.add(mc.create("athrow"));

      if (hasCallBackExit) {
         /*
          * Finally subroutine: store the return address and call the exit callback
          */
         finallyLV = localVars++;

         // jsr pushes a return address, which the subroutine keeps in finallyLV for the ret at
         // fine.
         String nextInst = "fin: astore v" + finallyLV;

         instructions.add(mc.create(nextInst));
         boolean doesInstrumentFetchStatement = instrumentationInfo.isInstrumentFetchStatementForCallBackExitNeeded();

         instructions.add(mc.create("cbexits: nop"));

         if (instrumentationInfo.CallbackConditionalType != RequestInfo.CALLBACK_UNCONDITIONAL) {
            // The exit conditional code jumps to fine, skipping the callback, when the entry did
            // not fire or the condition fails.
            Vector meccInstrs = defineMethodExitCallbackConditionalCode(mc,
               instrumentationInfo, conditionalLV);

            instructions.addAll(meccInstrs);
         }

         String callbackSignature;

         callbackSignature = instrumentationInfo.getCallBackMethodSignatureForExit();
         // A missing exit signature defaults to two String arguments returning void, matching the
         // class and method names pushed below.
         if (callbackSignature == null || callbackSignature.length() == 0) {
            callbackSignature = "(Ljava/lang/String;Ljava/lang/String;)V"; // default signature
         }
         String signature = CPUtils.internal2java(callbackSignature);

         String cbMethodName = instrumentationInfo.callBackMethodNameForExit;

         String cbClassName = instrumentationInfo.callBackClassName;

         int retvalIndex = signature.indexOf(' ');
         String invokeString = "invokestatic " + signature.substring(0, retvalIndex) +
                               " " + CPUtils.dots2slashes(cbClassName) + "." + cbMethodName +
                               signature.substring(retvalIndex + 1);
         // Arguments go in this order: class name, method name, the start time if timestamps are
         // on, fetch values if enabled, then the return value object if requested; the exit
         // signature has to accept exactly these.
         instructions.add(mc.create("ldc \"" + className + "\""));

         instructions.add(mc.create("ldc \"" + originalMethodName + "\""));

         if (instrumentationInfo.isTimestampNeeded()) {
            /*
             * Load up long from timestamp storage to output parameters
             */
            String longLoadInst = getLocalVariableRefInstruction(LOCAL_VAR_REF_LOAD,
               "long", timerLV);

            instructions.add(mc.create(longLoadInst));
         }

         if (doesInstrumentFetchStatement) {
            FetchStatement[] fetchCalls = instrumentationInfo.getfetchStatement();

            instrumentAllFetchStmnt(cf, mc, fetchCalls, instructions);
         }

         if (instrumentationInfo.callBackMethodExitNeedsReturnObjectB
            && !returnType.equals("void")) {
            String returnValueInstr = getLocalVariableRefInstruction(LOCAL_VAR_REF_LOAD,
                                                                     "java.lang.Object", returnObjectLV);

            instructions.add(mc.create(returnValueInstr));
         }

         instructions.add(mc.create(invokeString));

         // both the labels only needed for exception table entries
         String cbexite = "cbexite: goto fine";

         // After the callback, cbexite jumps past the handler to the ret.
         instructions.add(mc.create(cbexite));

         // A separate slot keeps a throwable from the exit callback from overwriting the one saved
         // at rethrows, which the rethrow still needs.
         int cbExitExcLV = localVars++;

         // This handler logs and then falls through to fine, so a failing exit callback changes
         // neither the returned value nor the rethrown throwable.
         String[] excHandler = getExceptionHandler(cbExitExcLV, "cbexith", instrumentationInfo, originalMethodName,
            Access.isStatic(wrapperMethod.getAccess()));
         for (int i = 0; i < excHandler.length; i++) {
            String nextHandler = excHandler[i];

            instructions.add(mc.create(nextHandler));
         }

         // ret returns to the instruction after whichever jsr fin entered the subroutine.
         String fin = "fine: ret v" + finallyLV;

         instructions.add(mc.create(fin));
      }

      // The type all registers a catch-any entry, matching the Throwable handler at rethrows.
      mc.createExceptionBlock("origmeths", "origmethe", "rethrows", "all");

      // The callback ranges end before their own handlers, so exceptions from the callbacks reach
      // the logging handlers rather than rethrows.
      if (hasCallBackExit)
         mc.createExceptionBlock("cbexits", "cbexite", "cbexith", "java.lang.Throwable");
      if (hasCallBackEntry == true) {
         mc.createExceptionBlock("cbentrys", "cbentrye", "cbentryh", "java.lang.Throwable");
      }

      mc.setInstructions(instructions);
      CFParseUtils.removeNOPs(mc);

      mc.updateCodeAttrInfo(code);
      CFParseUtils.setMaxStackSize(code, mc, cf.getCP(), 12);

      // Here localVars is already the next free slot, which equals the slot count.
      code.setMaxLocals(localVars);

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD, wrapperMethod);

      return wrapperMethod;
   }

   /**
    * Given the type we return the store instruction string
    */
   public static String getStoreType(String type)
   {
      final String METHOD = "getStoreType(String type)";
      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
         IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, StandaloneBcm.class, METHOD, type);
      }

      String returnStr = null;
      if (type != null) {
         // byte, char, short and boolean values use istore because the JVM keeps them in int
         // slots; a null type returns null.
         if (type.equals("int") || type.equals("byte") || type.equals("char") ||
            type.equals("short") || type.equals("boolean")) {
            returnStr = "istore";
         }
         else if (type.equals("long")) {
            returnStr = "lstore";
         }
         else if (type.equals("float")) {
            returnStr = "fstore";
         }
         else if (type.equals("double")) {
            returnStr = "dstore";
         }
         else if (type.equals("char[]")) {
            returnStr = "astore";
         }
         else {
            // any type of object
            returnStr = "astore";
         }
      }

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
         IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, StandaloneBcm.class, METHOD, returnStr);
      }

      return returnStr;
   }

   /**
    * Given the return type we return the return instruction string
    */
   public static String getReturnInstruction(String type)
   {
      final String METHOD = "getReturnInstruction(String type)";
      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
         IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, StandaloneBcm.class, METHOD, type);
      }

      String returnStr = null;
      if (type != null) {
         // Narrow integer types return with ireturn; any name not listed, arrays included, is
         // treated as a reference.
         if (type.equals("int") || type.equals("byte") || type.equals("char") ||
            type.equals("short") || type.equals("boolean")) {
            returnStr = "ireturn";
         }
         else if (type.equals("long")) {
            returnStr = "lreturn";
         }
         else if (type.equals("float")) {
            returnStr = "freturn";
         }
         else if (type.equals("double")) {
            returnStr = "dreturn";
         }
         else if (type.equals("void")) {
            returnStr = "return";
         }
         else {
            // any type of object
            returnStr = "areturn";
         }
      }

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
         IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, StandaloneBcm.class, METHOD, returnStr);
      }

      return returnStr;
   }

   /**
    * Given the type we return the load instruction string
    */
   public static String getLoadType(String type)
   {
      final String METHOD = "getLoadType(String type)";
      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
         IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, StandaloneBcm.class, METHOD, type);
      }

      String returnStr = null;
      if (type != null) {
         // Narrow integer types load with iload; char[] and every other unlisted name load with
         // aload, and a null type returns null.
         if (type.equals("int") || type.equals("byte") || type.equals("char") ||
            type.equals("short") || type.equals("boolean")) {
            returnStr = "iload";
         }
         else if (type.equals("long")) {
            returnStr = "lload";
         }
         else if (type.equals("float")) {
            returnStr = "fload";
         }
         else if (type.equals("double")) {
            returnStr = "dload";
         }
         else if (type.equals("char[]")) {
            returnStr = "aload";
         }
         else {
            // any type of object
            returnStr = "aload";
         }
      }

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
         IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, StandaloneBcm.class, METHOD, returnStr);
      }

      return returnStr;
   }

   /**
    * Given the field type we return the field opcode string
    */
   public static String getFieldType(short type)
   {
      final String METHOD = "getFieldType(short type)";
      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
         IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, StandaloneBcm.class, METHOD, new Short(type));
      }

      String returnStr = null;
      // The values are the JVM opcodes getstatic (178) to putfield (181); any other value yields
      // null.
      switch (type) {
      case 178:
         returnStr = "getstatic";
         break;
      case 179:
         returnStr = "putstatic";
         break;
      case 180:
         returnStr = "getfield";
         break;
      case 181:
         returnStr = "putfield";
         break;
      default:
         break;
      }

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
         IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, StandaloneBcm.class, METHOD, returnStr);
      }

      return returnStr;
   }

   /**
    * Given the invoke type we return the invoke opcode string
    */
   public static String getInvokeType(short type)
   {
      final String METHOD = "getInvokeType(short type)";

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
         IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, StandaloneBcm.class, METHOD, new Short(type));
      }

      String returnStr = null;
      // The values are the JVM opcodes invokevirtual (182) to invokeinterface (185); any other
      // value yields null.
      switch (type) {
      case 182:
         returnStr = "invokevirtual";
         break;
      case 183:
         returnStr = "invokespecial";
         break;
      case 184:
         returnStr = "invokestatic";
         break;
      case 185:
         returnStr = "invokeinterface";
         break;
      default:
         break;
      }

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
         IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, StandaloneBcm.class, METHOD, returnStr);
      }

      return returnStr;
   }

   /**
    * Given a list of parameters which is the list of local variables in
    * the original method, this method return the list of instructions
    * needed as the parameters to the call back. Thesre are basically load
    * instructions.
    */
   public static String[] getParmLoadInstructions(String[] params)
   {
      final String METHOD = "getParmLoadInstructions(String[] params)";
      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
         IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, StandaloneBcm.class, METHOD, params);
      }

      // Parameter j is loaded from slot j; e.g. {int, java.lang.String} gives iload_0 and aload_1.
      String[] paramString = new String[params.length];
      for (int j = 0; j < params.length; j++) {
         paramString[j] = getLocalVariableRefInstruction(LOCAL_VAR_REF_LOAD,
            params[j], j);
      }

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
         IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, StandaloneBcm.class, METHOD, paramString);
      }

      return paramString;
   }

   /**
    * generateMethodDescriptorString function return the methodDescriptor String.
    * We create the method Descriptor String from the MethodInfo
    * class.
    */
   private static String generateMethodDescriptorString(MethodInfo oldMethodInfo,
      String methodNewName)
   {
      final String METHOD = "generateMethodDescriptorString(MethodInfo oldMethodInfo, String methodNewName)";

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, StandaloneBcm.class, METHOD,
            oldMethodInfo, methodNewName);

      // E.g. a public int method with parameters java.lang.String and long, renamed x, gives the
      // access text followed by int x(java.lang.String, long); the trailing comma and space are
      // trimmed, and no parameters give x().
      StringBuffer newMethodDescriptor = new StringBuffer();
      newMethodDescriptor.append(Access.getMethodAsString(
         oldMethodInfo.getAccess()));
      newMethodDescriptor.append(" " + oldMethodInfo.getReturnType());
      newMethodDescriptor.append(" " + methodNewName + "(");
      String[] parms = oldMethodInfo.getParams();
      for (int j = 0; j < parms.length; j++) {
         newMethodDescriptor.append(parms[j] + ", ");
      }
      if (parms.length > 0)
        newMethodDescriptor.setLength(newMethodDescriptor.length() - 2);
      newMethodDescriptor.append(")");

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, StandaloneBcm.class, METHOD,
            newMethodDescriptor.toString());

      return newMethodDescriptor.toString();
   }

   /**
    * This method invokes the orignal method within the wrapper method
    */
   private static String[] getOrigMethodInvocationInstructions(ClassFile cf,
      MethodInfo wrapperMethod,
      String oldMethodNewName)
   {
      final String METHOD = "getOrigMethodInvocationInstructions(ClassFile cf, MethodInfo wrapperMethod, String oldMethodNewName)";
      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, StandaloneBcm.class, METHOD,
                                           new Object[] { cf, wrapperMethod, oldMethodNewName });

      String[] instructions = null;
      String[] methodParms = wrapperMethod.getParams();
      StringBuffer parmString = new StringBuffer();
      String retval = wrapperMethod.getReturnType();
      // The parameter list joins the types with a comma and space; the trailing separator is cut
      // only when something was appended.
      for (int i = 0; i < methodParms.length; i++) {
         parmString.append(methodParms[i]).append(", ");
      }
      if (parmString.length() > 2) {
        parmString.setLength(parmString.length() - 2);
      }
      String invocationString = null;

      int access = wrapperMethod.getAccess();
      int offset=0;

      // Instance wrappers call the copy with invokespecial, which binds directly to this class's
      // private method. Slot 0 (this) is loaded first, then the parameters from slot 1 on, a long
      // or double taking two slots.
      if (Access.isStatic(access)) {
         invocationString = "invokestatic ";
      }
      else {
         invocationString = "invokespecial ";
         offset=1;
      }

      /**
       * Load this (for non-static methods) and the parameters
       */
      String[] paramString = new String[methodParms.length + offset];

      if (offset == 1)
         paramString[0] = getLocalVariableRefInstruction(LOCAL_VAR_REF_LOAD,
            "java.lang.Object", 0);

      // E.g. an instance method (int, long, java.lang.String) emits aload_0, iload_1, lload_2 and
      // aload v4 before the invocation.
      for (int j = 0, slot = offset; j < methodParms.length; j++) {
         paramString[j+offset] = getLocalVariableRefInstruction(LOCAL_VAR_REF_LOAD,
            methodParms[j], slot);
         slot += (methodParms[j].equals("long") || methodParms[j].equals("double")) ? 2 : 1;
      }

      // The invocation goes after all loads, so the array is one longer than the loads.
      instructions = new String[paramString.length + 1];
      System.arraycopy(paramString, 0, instructions, 0, paramString.length);

      /**
       * Sample output: invokestatic int <ClassFile.getName()>.oldMethodNewName(
       * java.lang.Object )
       */
      invocationString = invocationString + retval + " " + cf.getName() + "." +
         oldMethodNewName + "(" + parmString.toString() + ")";
      instructions[instructions.length - 1] = invocationString;

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, StandaloneBcm.class, METHOD, instructions);

      return instructions;
   }

   /**
    * Appends the code for the given instructions and returns the type of
    * the value the last instruction leaves on the stack.
    */
   private static String instrumentAllInstructions(ClassFile cp, MutableCodeSegment mc,
      Vector instructionVector,
      Instruction[] instructions) throws
      InstructionFormatException
   {
      final String METHOD = "instrumentAllInstructions(ClassFile cp, MutableCodeSegment mc, Vector instructionVector, Instruction[] instructions)";

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, StandaloneBcm.class, METHOD,
                                           new Object[] { cp, mc, instructionVector, instructions });

      // Tracks the type of the value the latest load, invoke or field access leaves on the stack;
      // it stays null when no such instruction appears, e.g. when there is only appendNull.
      String returnType = null;

      if (instructions != null) {
         for (int kk = 0; kk < instructions.length; kk++) {
            Instruction nextInst = instructions[kk];
            // Only createLoad, createInvoke, createFieldAccess and appendNull are handled; any
            // other type throws UnsupportedOperationException and no further code is appended.
            String instrType = nextInst.instructionType.trim();
            if (instrType.equals("createLoad")) {
               returnType = convertType(nextInst.typeOfLocalVariable);
               // The index is parsed as a number so getLocalVariableRefInstruction can pick the
               // short or wide form, e.g. aload_2.
               String instrString = getLocalVariableRefInstruction(LOCAL_VAR_REF_LOAD,
                  convertType(nextInst.typeOfLocalVariable), Integer.parseInt(
                  nextInst.indexOfLocalVariable.trim()));
               instructionVector.add(mc.create(instrString));
            }
            else if (instrType.equals("createInvoke")) {
               String clName = nextInst.methodInClassName.trim();
               String methodName = nextInst.methodToInvoke.trim();
               String methodReturnType = convertType(nextInst.methodReturnType.trim());
               // Lower-casing leaves primitive names unchanged and keeps the dot in class names,
               // which instrumentAllFetchStmnt_pushHashmap tests.
               returnType = methodReturnType.trim().toLowerCase(Locale.ENGLISH);
               Object[] methodArgType = nextInst.methodArgumentType.toArray();
               StringBuffer args = new StringBuffer();
               args.append("(");

               // Same argument-slot count as in getInstrumentedMethod, used only when the call is
               // invokeinterface.
               int count = 1;
               for (int argIndex = 0; argIndex < methodArgType.length; argIndex++) {
                  String argType = methodArgType[argIndex].toString();

                  if (argType.equals("long") || argType.equals("double"))
                  {
                     count += 2;
                  } else
                  {
                     count++;
                  }

                  if (argIndex > 0) {
                      args.append(",");
                  }

                  args.append(CPUtils.internal2java(argType));
               }
               args.append(")");
               String methodArgs = args.toString();
               String kindOfInvoke = nextInst.kindOfInvokeCall.trim().toLowerCase(Locale.ENGLISH);
               String instrString = kindOfInvoke + " " + methodReturnType;
               instrString = instrString + " " + clName + "." + methodName +
                             methodArgs;

               if (kindOfInvoke.equals("invokeinterface")) {
                  instrString = instrString + " #" + count + " #0";
               }
               instructionVector.add(mc.create(instrString));

            }
            else if (instrType.equals("createFieldAccess")) {
               String fieldPresentInClass = nextInst.fieldPresentInClass.trim();
               String fieldName = nextInst.fieldName.trim();
               String fieldType = convertType(nextInst.fieldType.trim());
               returnType = fieldType;
               String kindOfAccess = nextInst.kindOfField.trim().toLowerCase(Locale.ENGLISH);
               String instrString = kindOfAccess + " " + fieldType + " " +
                                    fieldPresentInClass + "." + fieldName;

               instructionVector.add(mc.create(instrString));
            }
            else if (instrType.equals("appendNull")) {
               // appendNull pushes null without changing the tracked type.
               instructionVector.add(mc.create("aconst_null"));
            }
            else {
               // unsupported instruction
               throw new UnsupportedOperationException("new instruction type added without modifying Standalone BCM " +
                  (instructions[kk]));
            }
         }
      }

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, StandaloneBcm.class, METHOD, returnType);

      return returnType;
   }

   /**
    * This method instruments the instructions of all the fetch statements
    */
   private static void instrumentAllFetchStmnt(ClassFile cf, MutableCodeSegment mc,
      FetchStatement[] fetchCalls,
      Vector instructionVector)
      throws UnsupportedOperationException, InstructionFormatException
   {
      final String METHOD = "instrumentAllFetchStmnt(ClassFile cf, MutableCodeSegment mc, FetchStatement[] fetchCalls, Vector instructionVector)";
      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, StandaloneBcm.class, METHOD,
            new Object[] { cf, mc, fetchCalls, instructionVector });

      // Each fetch statement leaves its value on the operand stack in turn; nothing is stored, so
      // the invoke that follows in the caller consumes them as arguments.
      for (int i = 0; fetchCalls != null && i < fetchCalls.length; i++) {
         Instruction[] instructions = fetchCalls[i].getinstruction();

         if (instructions != null)
            instrumentAllInstructions(cf, mc, instructionVector, instructions);
      }

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, StandaloneBcm.class, METHOD);
   }

   /**
    * Emits, for each fetch statement, the code for map.put(displayName, value) against the map in
    * slot hashMapLoc and pops the previous value that put returns. Any failure is logged and
    * rethrown as UnsupportedOperationException carrying only the original exception's text.
    */
   private static void instrumentAllFetchStmnt_pushHashmap(ClassFile cf, MutableCodeSegment mcs,
      Vector instructions,
      FetchStatement[] fetchCalls,
      int hashMapLoc) throws UnsupportedOperationException
   {
      final String METHOD = "instrumentAllFetchStmnt_pushHashmap(ClassFile cf, MutableCodeSegment mcs, Vector instructions, FetchStatement[] fetchCalls, int hashMapLoc)";
      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, StandaloneBcm.class, METHOD,
            new Object[] { cf, mcs, instructions, fetchCalls, new Integer(hashMapLoc) });

      try {
         for (int i = 0; fetchCalls != null && i < fetchCalls.length; i++) {
            // map.put(displayName, value)
            instructions.add(mcs.create(
               getLocalVariableRefInstruction(LOCAL_VAR_REF_LOAD, "java.lang.Object", hashMapLoc)));
            instructions.add(mcs.create("ldc \"" + fetchCalls[i].getparamDisplayName() + "\""));

            Instruction[] fetchInstrs = fetchCalls[i].getinstruction();

            if (fetchInstrs != null) {
               String returnType = instrumentAllInstructions(cf, mcs, instructions, fetchInstrs);

               // A type without a dot is taken as primitive and turned into a String, e.g. int
               // goes through String.valueOf(int); class types go to put as they are.
               if (returnType.indexOf('.') == -1) {
                  // primitive values are converted with String.valueOf
                  instructions.add(mcs.create("invokestatic java.lang.String java.lang.String.valueOf(" +
                     returnType + ")"));
               }
               instructions.add(mcs.create(
                  "invokevirtual java.lang.Object java.util.HashMap.put(java.lang.Object, java.lang.Object)"));
               // put returns the previous value, which is dropped to keep the stack balanced.
               instructions.add(mcs.create("pop"));
            }
         }
      }
      catch (Exception e) {
         if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
            IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR, StandaloneBcm.class, METHOD, e);

         throw new UnsupportedOperationException(e.toString());
      }

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, StandaloneBcm.class, METHOD);
   }

   /**
    * Adds a public instance field named by the record, converting the type from descriptor form to
    * a Java name, e.g. Ljava/lang/String; becomes java.lang.String, while a name without L and ;
    * passes unchanged. An empty type string throws StringIndexOutOfBoundsException, which
    * modifyIfRequired logs.
    */
   private static void createNewField(ClassFile cf, FieldInfo newField) throws Exception
   {
      final String METHOD = "createNewField(ClassFile cf, FieldInfo newField)";
      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, StandaloneBcm.class, METHOD, cf, newField);

      FieldInfoList fil = cf.getFields();
      String fieldType = newField.getfieldType().trim();
      if (fieldType.charAt(0) == 'L') {
         fieldType = fieldType.substring(1);
      }

      if (fieldType.charAt(fieldType.length() - 1) == ';') {
         fieldType = fieldType.substring(0, fieldType.length() - 1);
      }

      fieldType = fieldType.replace('/', '.');
      fil.add("public " + fieldType + " " + newField.getfieldName());

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, StandaloneBcm.class, METHOD);
   }

   /**
    * Replaces the wrapper's body with the instructions of all overwrite statements in order,
    * followed by a return that fits the wrapper's return type, so the wrapper runs only these
    * instructions.
    */
   private static void overWriteMethod(ClassFile cf, MethodInfo wrapperMethodInfo,
      MethodInfo targetMethodInfo, RequestInfo requestInfo)
   throws Exception
   {
      final String METHOD = "overWriteMethod(ClassFile cf, MethodInfo wrapperMethodInfo, MethodInfo targetMethodInfo, RequestInfo requestInfo)";
      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, StandaloneBcm.class, METHOD,
                                           new Object[] { cf, wrapperMethodInfo, targetMethodInfo, requestInfo });

      int access = wrapperMethodInfo.getAccess();
      access = access & (~Modifier.ABSTRACT) & (~Modifier.NATIVE);

      CodeAttrInfo code = (CodeAttrInfo)wrapperMethodInfo.getAttrs().get("Code");
      MutableCodeSegment mcs = new MutableCodeSegment(cf.getCP(), code);
      Vector instructions = new Vector();
      OverWriteStatement overWriteStatements[] = requestInfo.getoverWriteStatement();
      Instruction[] inst;

      for (int i = 0; i < overWriteStatements.length; i++) {
         inst = overWriteStatements[i].getinstruction();
         instrumentAllInstructions(cf, mcs, instructions, inst);
      }

      // FINALLY WE ARE LEFT WITH THE RETURN  CALL ONLY
      String origReturn = wrapperMethodInfo.getReturnType();
      // E.g. a long wrapper ends with lreturn, so the last statement has to leave a long on the
      // stack.
      String returnInst = getReturnInstruction(origReturn);

      instructions.add(mcs.create(returnInst));
      mcs.setInstructions(instructions);
      mcs.updateCodeAttrInfo(code);

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, StandaloneBcm.class, METHOD);
   }

   private String getRenamedMethodName(ClassFile cgen, MethodInfo requestMethod)
      throws Exception
   {
      final String METHOD = "getRenamedMethodName(ClassFile cgen, MethodInfo requestMethod)";
      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD,
            cgen, requestMethod);

      String newMethodName = null;

      // <init> becomes prefix plus init, since angle brackets may appear only in the special
      // <init> and <clinit> names; e.g. the default prefix and method run give
      // monitored_original$run.
      if (requestMethod.getName().equals("<init>"))
         newMethodName = methodNamePrefix + "init";
      else
         newMethodName = methodNamePrefix + requestMethod.getName();

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD, newMethodName);

      return newMethodName;
   }

   /**
    * Builds the test run before the exit callback, where a jump to fine skips it and falling
    * through or jumping to doreq fires it. With a flag slot it just tests the flag the entry code
    * set; otherwise it evaluates the condition again from mod_level, the callback masks and a
    * ProbeController query.
    */
   private static Vector defineMethodExitCallbackConditionalCode(MutableCodeSegment mc,
      RequestInfo instrumentationInfo,
      int conditionalLV)
   throws InstructionFormatException
   {
      final String METHOD = "defineMethodExitCallbackConditionalCode(MutableCodeSegment mc, RequestInfo instrumentationInfo, int conditionalLV)";
      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, StandaloneBcm.class, METHOD,
            new Object[] { mc, instrumentationInfo, new Integer(conditionalLV) });

      Vector instructions = new Vector();

      // Skip the exit callback unless the entry callback was fired
      if (conditionalLV >= 0) {
         instructions.add(mc.create(getLocalVariableRefInstruction(LOCAL_VAR_REF_LOAD, "int", conditionalLV)));
         // A zero flag means the entry condition failed, so the exit callback is skipped as well.
         instructions.add(mc.create("ifeq fine"));
      }
      else {
         // no conditional local variable: evaluate the condition again
         if (instrumentationInfo.callBackActiveMaskInt == 0) {
            // Get L4 mod_level and compare it with 1001
            instructions.add(mc.create("getstatic int " + PROBE_SYSTEM_CLASS_NAME + "." + MOD_LEVEL_FIELD_NAME));
            // E.g. with CALLBACK_MODLEVEL_CONDITIONAL, a mod_level of 1001 or less skips the
            // callback and 1002 fires it; the other conditional types fire above 1001 and
            // otherwise ask ProbeController.
            instructions.add(mc.create("sipush #1001"));

            if (instrumentationInfo.CallbackConditionalType == RequestInfo.CALLBACK_MODLEVEL_CONDITIONAL) {
                instructions.add(mc.create("if_icmple fine"));
            } else {
                instructions.add(mc.create("if_icmpgt doreq"));

                String methodToCall = IS_REQUEST_ACTIVE_METHOD_NAME;

                if (instrumentationInfo.CallbackConditionalType == RequestInfo.CALLBACK_MODLEVEL_AND_NESTEDREQUEST_CONDITIONAL_EXIT)
                   methodToCall = SHOULD_SKIP_DELETE_NESTED_REQUEST_METHOD_NAME;

                instructions.add(mc.create("invokestatic boolean " +
                                   PROBE_CONTROLLER_CLASS_NAME + "." +
                                   methodToCall + "()"));
                // A true result from the query skips the callback.
                instructions.add(mc.create("ifne fine"));
            }
         }
         else if(instrumentationInfo.callBackSecondaryActiveMaskInt > 0)
         {
            // (l2CallbackMask & secondaryMask) != 0 fires, otherwise check (l2CallbackMask & activeMask)
            instructions.add(mc.create("getstatic int " + PROBE_SYSTEM_CLASS_NAME + "." +  L2_CALLBACK_MASK_FIELD_NAME));
            String pushMaskInstruction = getPushIntInstruction(instrumentationInfo.callBackSecondaryActiveMaskInt);
            instructions.add(mc.create(pushMaskInstruction));
            instructions.add(mc.create("iand"));
            // E.g. with secondary mask 4 and active mask 3, an l2CallbackMask of 5 fires at once,
            // 2 passes the second test and reaches the query, and 8 skips the callback.
            instructions.add(mc.create("ifne doreq"));

            instructions.add(mc.create("getstatic int " + PROBE_SYSTEM_CLASS_NAME + "." +  L2_CALLBACK_MASK_FIELD_NAME));
            pushMaskInstruction = getPushIntInstruction(instrumentationInfo.callBackActiveMaskInt);
            instructions.add(mc.create(pushMaskInstruction));
            instructions.add(mc.create("iand"));
            instructions.add(mc.create("ifeq fine"));
            String methodToCall = IS_REQUEST_ACTIVE_METHOD_NAME;

            if (instrumentationInfo.CallbackConditionalType == RequestInfo.CALLBACK_MODLEVEL_AND_NESTEDREQUEST_CONDITIONAL_EXIT)
                methodToCall = SHOULD_SKIP_DELETE_NESTED_REQUEST_METHOD_NAME;

            instructions.add(mc.create("invokestatic boolean " +
                               PROBE_CONTROLLER_CLASS_NAME + "." +
                               methodToCall + "()"));
            instructions.add(mc.create("ifne fine"));
         }
         else {
            // check (l2CallbackMask & activeMask)
            instructions.add(mc.create("getstatic int " + PROBE_SYSTEM_CLASS_NAME + "." +
                                L2_CALLBACK_MASK_FIELD_NAME));
            String pushMaskInstruction = getPushIntInstruction(
               instrumentationInfo.callBackActiveMaskInt);

            instructions.add(mc.create(pushMaskInstruction));
            instructions.add(mc.create("iand")); // AND the active mask

            // With CALLBACK_MODLEVEL_CONDITIONAL a nonzero masked value alone fires; the other
            // types fire on it or else ask the query.
            if (instrumentationInfo.CallbackConditionalType == RequestInfo.CALLBACK_MODLEVEL_CONDITIONAL) {
                instructions.add(mc.create("ifeq fine"));
            } else {
                instructions.add(mc.create("ifne doreq"));

                String methodToCall = IS_REQUEST_ACTIVE_METHOD_NAME;

                if (instrumentationInfo.CallbackConditionalType == RequestInfo.CALLBACK_MODLEVEL_AND_NESTEDREQUEST_CONDITIONAL_EXIT)
                   methodToCall = SHOULD_SKIP_DELETE_NESTED_REQUEST_METHOD_NAME;

                instructions.add(mc.create("invokestatic boolean " +
                                   PROBE_CONTROLLER_CLASS_NAME + "." +
                                   methodToCall + "()"));
                instructions.add(mc.create("ifne fine")); // Based on result of above, go to it.
            }
         }

        // doreq is the fall-through point that runs the callback; it is emitted only on the
        // re-evaluating path, since the flag path never jumps to it.
        instructions.add(mc.create("doreq: nop"));
      }

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, StandaloneBcm.class, METHOD, instructions);

      return instructions;
   }

   /**
    * Builds the test run before the entry callback. A jump to origmeths skips the callback and
    * goes straight to the call of the copy, while setcond, reached by jump or fall-through, fires
    * it and records 1 when a flag slot exists.
    */
   private static Vector defineMethodEntryCallbackConditionalCode(MutableCodeSegment mc,
      RequestInfo instrumentationInfo,
      int conditionalLV)
   throws InstructionFormatException
   {
      final String METHOD = "defineMethodEntryCallbackConditionalCode(MutableCodeSegment mc, RequestInfo instrumentationInfo, int conditionalLV)";
      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, StandaloneBcm.class, METHOD,
            new Object[] { mc, instrumentationInfo, new Integer(conditionalLV) });

      Vector instructions = new Vector();
      // The flag is cleared first, so every path that skips the callback leaves 0 for the exit
      // test and the slot is always assigned before it is read.
      if (conditionalLV >= 0) {
          // reset the conditional local variable to 0
          instructions.add(mc.create("iconst_0"));
          instructions.add(mc.create(getLocalVariableRefInstruction(LOCAL_VAR_REF_STORE, "int", conditionalLV)));
      }

      if (instrumentationInfo.callBackActiveMaskInt == 0) {
          // if ( L4_Mod_Level > 1000)
          instructions.add(mc.create("getstatic int " + PROBE_SYSTEM_CLASS_NAME + "." + MOD_LEVEL_FIELD_NAME));
          // Same thresholds as the exit code: with CALLBACK_MODLEVEL_CONDITIONAL the callback
          // fires only when mod_level is above 1001.
          instructions.add(mc.create("sipush #1001"));

         if (instrumentationInfo.CallbackConditionalType == RequestInfo.CALLBACK_MODLEVEL_CONDITIONAL) {
             instructions.add(mc.create("if_icmple origmeths"));
         } else {
             instructions.add(mc.create("if_icmpgt setcond"));

             String methodToCall = IS_REQUEST_ACTIVE_METHOD_NAME;

             // The nested-request entry variant asks shouldSkipCreatingNestedRequest instead of
             // isRequestActive; a true answer skips the callback.
             if (instrumentationInfo.CallbackConditionalType == RequestInfo.CALLBACK_MODLEVEL_AND_NESTEDREQUEST_CONDITIONAL_ENTRY) {
                 methodToCall = SHOULD_SKIP_CREATE_NESTED_REQUEST_METHOD_NAME;
             }

             instructions.add(mc.create("invokestatic boolean " + PROBE_CONTROLLER_CLASS_NAME + "." +
                                 methodToCall + "()"));
             instructions.add(mc.create("ifne origmeths"));
         }
      }
      else if(instrumentationInfo.callBackSecondaryActiveMaskInt > 0)
      {
          // (l2CallbackMask & secondaryMask) != 0 fires, otherwise check (l2CallbackMask & activeMask)
          instructions.add(mc.create("getstatic int " + PROBE_SYSTEM_CLASS_NAME + "." +  L2_CALLBACK_MASK_FIELD_NAME));
          String pushMaskInstruction = getPushIntInstruction(instrumentationInfo.
             callBackSecondaryActiveMaskInt);
          instructions.add(mc.create(pushMaskInstruction));
          instructions.add(mc.create("iand"));
          // A match on the secondary mask fires at once; otherwise the active mask has to match
          // and the query has to answer false.
          instructions.add(mc.create("ifne setcond"));
          instructions.add(mc.create("getstatic int " + PROBE_SYSTEM_CLASS_NAME + "." +  L2_CALLBACK_MASK_FIELD_NAME));
          pushMaskInstruction = getPushIntInstruction(instrumentationInfo.
                 callBackActiveMaskInt);
          instructions.add(mc.create(pushMaskInstruction));
          instructions.add(mc.create("iand"));
          instructions.add(mc.create("ifeq origmeths"));

          String methodToCall = IS_REQUEST_ACTIVE_METHOD_NAME;

          if (instrumentationInfo.CallbackConditionalType == RequestInfo.CALLBACK_MODLEVEL_AND_NESTEDREQUEST_CONDITIONAL_ENTRY)
             methodToCall = SHOULD_SKIP_CREATE_NESTED_REQUEST_METHOD_NAME;

          instructions.add(mc.create("invokestatic boolean " +
             PROBE_CONTROLLER_CLASS_NAME + "." +
             methodToCall + "()"));
          instructions.add(mc.create("ifne origmeths"));
      }
      else {
          // check (l2CallbackMask & activeMask)
         instructions.add(mc.create("getstatic int " + PROBE_SYSTEM_CLASS_NAME + "." + L2_CALLBACK_MASK_FIELD_NAME));

         String pushMaskInstruction = getPushIntInstruction(instrumentationInfo.
            callBackActiveMaskInt);

         instructions.add(mc.create(pushMaskInstruction));
         instructions.add(mc.create("iand")); // AND the active mask

         if (instrumentationInfo.CallbackConditionalType == RequestInfo.CALLBACK_MODLEVEL_CONDITIONAL) {
             instructions.add(mc.create("ifeq origmeths"));
         } else {
             instructions.add(mc.create("ifne setcond"));

             String methodToCall = IS_REQUEST_ACTIVE_METHOD_NAME;

             if (instrumentationInfo.CallbackConditionalType == RequestInfo.CALLBACK_MODLEVEL_AND_NESTEDREQUEST_CONDITIONAL_ENTRY) {
                 methodToCall = SHOULD_SKIP_CREATE_NESTED_REQUEST_METHOD_NAME;
             }

             instructions.add(mc.create("invokestatic boolean " +
                                 PROBE_CONTROLLER_CLASS_NAME + "." +
                                 methodToCall + "()"));
             instructions.add(mc.create("ifne origmeths"));
         }
      }

      /*
       * Mark in the local variable that the entry callback is fired
       */
      if (conditionalLV >= 0) {
          // setcond is the merge point every firing path reaches; it stores 1 only when a flag
          // slot was allocated.
          instructions.add(mc.create("setcond: iconst_1"));
          instructions.add(mc.create(getLocalVariableRefInstruction(LOCAL_VAR_REF_STORE, "int", conditionalLV)));
      } else {
        instructions.add(mc.create("setcond: nop"));
      }

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, StandaloneBcm.class, METHOD, instructions);

      return instructions;
   }

   /**
    * The types STRING and OBJECT are converted to the java class names.
    */
   private static String convertType(String originalType)
   {
      final String METHOD = "convertType(String originalType)";
      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, StandaloneBcm.class, METHOD, originalType);

      String returnString = originalType;

      // Only the exact markers STRING and OBJECT are mapped; every other name, primitives
      // included, passes through unchanged.
      if (originalType.equals("STRING")) {
         returnString = "java.lang.String";
      }
      else if (originalType.equals("OBJECT")) {
         returnString = "java.lang.Object";
      }

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, StandaloneBcm.class, METHOD, returnString);

      return returnString;
   }

   /**
    * This method returns a unique label based on a number which gets
    * incremented.
    */
   private String generateUniqueLabel()
   {
      // Post-increment: the first call after a reset gives L_0, the next L_1.
      return ("L_" + (uniqueLabelGenNumber++));
   }

   /**
    * Returns the exception handler which stores the exception and logs it
    * when error tracing is enabled.
    */
   private String[] getExceptionHandler(int exceptionLV, String firstInstructionLabel,
      RequestInfo ri, String methodName, boolean isStatic)
   {
      final String METHOD = "getExceptionHandler(int exceptionLV, String firstInstructionLabel, RequestInfo ri, String methodName, boolean isStatic)";
      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, this, METHOD,
            new Object[] { new Integer(exceptionLV), firstInstructionLabel, ri,
            methodName, Boolean.valueOf(isStatic) });

      // The twelve entries are filled exactly: the store, the isLogging test, the logging call and
      // the closing label.
      String arrayOfReturnInstructions[] = new String[12];
      int index = 0;
      String astoreInst = null;
      String aloadInst = null;

      astoreInst = getLocalVariableRefInstruction(LOCAL_VAR_REF_STORE,
         "java.lang.Object", exceptionLV);
      aloadInst = getLocalVariableRefInstruction(LOCAL_VAR_REF_LOAD,
         "java.lang.Object", exceptionLV);

      arrayOfReturnInstructions[index++] = firstInstructionLabel + ": " +
                               astoreInst; // store the exception
      // The logger is read from a static TRC_LOGGER field of the callback class, which has to
      // exist with type IExtendedLogger for the generated code to link.
      arrayOfReturnInstructions[index++] = "getstatic " + "com.ibm.tivoli.logging.jflt.IExtendedLogger " +
         ri.callBackClassName + "." + "TRC_LOGGER";
      arrayOfReturnInstructions[index++] = "getstatic com.ibm.tivoli.logging.jflt.LogLevel com.ibm.tivoli.logging.jflt.LogLevel.ERROR";
      // #2 is the argument-slot count, the receiver plus the LogLevel; the exception call below
      // counts the receiver plus four arguments as #5.
      arrayOfReturnInstructions[index++] = "invokeinterface boolean com.ibm.tivoli.logging.jflt.IExtendedLogger.isLogging(com.ibm.tivoli.logging.jflt.LogLevel) #2 #0";
      // Each handler needs its own skip label, since both handlers of one wrapper sit in the same
      // code segment.
      String branchAroundLabel = generateUniqueLabel();
      arrayOfReturnInstructions[index++] = "ifeq " +
         branchAroundLabel; // if level error is false: branch around

      arrayOfReturnInstructions[index++] = "getstatic " + "com.ibm.tivoli.logging.jflt.IExtendedLogger " +
         ri.callBackClassName + "." + "TRC_LOGGER";
      arrayOfReturnInstructions[index++] = "getstatic com.ibm.tivoli.logging.jflt.LogLevel com.ibm.tivoli.logging.jflt.LogLevel.ERROR";
      // In an instance method, slot 0 holds this; a static method logs null as the object.
      arrayOfReturnInstructions[index++] = isStatic ? "aconst_null" : getLocalVariableRefInstruction(
         LOCAL_VAR_REF_LOAD, "java.lang.Object", 0); // object in first local variable
      arrayOfReturnInstructions[index++] = "ldc \"" + methodName + "\"";
      arrayOfReturnInstructions[index++] = aloadInst; // push exception to stack
      arrayOfReturnInstructions[index++] = "invokeinterface void com.ibm.tivoli.logging.jflt.IExtendedLogger.exception(com.ibm.tivoli.logging.jflt.LogLevel,java.lang.Object,java.lang.String,java.lang.Throwable) #5 #0";

      // The final nop carries the skip label, so the handler falls through into whatever
      // instruction follows it.
      arrayOfReturnInstructions[index] = branchAroundLabel + ": nop"; // ifeq points to this instruction

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, this, METHOD, arrayOfReturnInstructions);

      return arrayOfReturnInstructions;
   }

   /**
    * Defines the serialVersionUID field in a class, if not already defined.
    */
   private static void defineSerialVersionUIDField(ClassFile clazz)
   {
      final String METHOD = "defineSerialVersionUIDField(ClassFile clazz)";

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, StandaloneBcm.class, METHOD, clazz);

      // An existing serialVersionUID is left alone; otherwise a computed value is added as a
      // static final long through declaration text.
      if (!ApplicationBCMEngine.doesSerialVersionUIDExist(clazz)) {
         try {
            long serialVersionUIDValue = ApplicationBCMEngine.calculateSerialVersionUIDValueStatic(clazz);
            FieldInfoList fil = clazz.getFields();

            fil.addStatic(clazz, "static final long serialVersionUID = " + serialVersionUIDValue);
         }
         catch (Throwable t) {
            // Any failure, errors included, is only logged, and the class goes on without the
            // field.
            if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.ERROR))
               IBCMLogConstants.TRC_LOGGER.exception(LogLevel.ERROR, StandaloneBcm.class, METHOD, t);
         }
      }

      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, StandaloneBcm.class, METHOD);
   }

   /**
    * Returns the instruction pushing the given int,
    * e.g. bipush #127 or sipush #1001
    * */
   protected static String getPushIntInstruction(int value)
   {
      String pushInstruction = null;

      // Picks the shortest form: 3 gives iconst_3, 100 gives bipush #100, 1001 gives sipush #1001
      // and 70000 gives ldc #70000.
      if ( value >= -1 && value <= 0x5 )
         pushInstruction = "iconst_" + value;
      else
         if ( value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE )
            pushInstruction = "bipush #"+value;
         else
            if( value >= Short.MIN_VALUE && value <= Short.MAX_VALUE )
               pushInstruction = "sipush #"+value;
            else 
               pushInstruction = "ldc #"+value;

      return pushInstruction;
   }

   /**
    * Creates an instruction for accessing a local var
    * i.e. creates a string like '[wide] [i|a|l|d|f]store[load] [_]<var number>'
    *
    * @param refType The type of operation to perform on the local var.
    * This must be one of {@link #LOCAL_VAR_REF_STORE} or
    * {@link #LOCAL_VAR_REF_LOAD}.
    * @param varType The java type of the local variable.
    * @param varNumber The index of the local variable
    * @return the string representation
    * @throws IllegalArgumentException If refType is not valid, of if varType is
    * null.
    * @see #LOCAL_VAR_REF_STORE
    * @see #LOCAL_VAR_REF_LOAD
    */
   protected static String getLocalVariableRefInstruction(byte refType, String varType,
      int varNumber)
   throws IllegalArgumentException
   {
      final String METHOD = "getLocalVariableRefInstruction(byte refType, String varType, int varNumber";
      if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
         IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MAX, StandaloneBcm.class, METHOD,
            new Object[] { new Byte(refType), varType, new Integer(varNumber) });

      String suffix = " v" + varNumber;
      String wideTag = "";

      // Slots 0 to 3 use the short forms, e.g. astore_1; slots up to 255 use the v form, e.g.
      // lload v4; beyond that the wide prefix is added, e.g. wide lload v300.
      if (varNumber < 4) {
         suffix = "_" + varNumber;
      }
      else if (varNumber > 255) {
         wideTag = "wide ";
      }

      String sVarType = null;

      if (varType != null) {
         // Narrow integer types share the i prefix; every other unlisted name, arrays included,
         // gets the reference prefix a.
         if (varType.equals("int") || varType.equals("byte") || varType.equals("char") ||
            varType.equals("short") || varType.equals("boolean")) {
            sVarType = "i";
         }
         else if (varType.equals("long")) {
            sVarType = "l";
         }
         else if (varType.equals("float")) {
            sVarType = "f";
         }
         else if (varType.equals("double")) {
            sVarType = "d";
         }
         else if (varType.equals("char[]")) {
            sVarType = "a";
         }
         else { // assume all and any other classes are objects/references
            sVarType = "a";
         }

         String sRefType = null;

         switch (refType) {
         case LOCAL_VAR_REF_STORE:
            sRefType = "store";
            break;

         case LOCAL_VAR_REF_LOAD:
            sRefType = "load";
            break;

         default:
            throw new IllegalArgumentException("refType " + refType +
               " is not valid");
         }

         String command = wideTag + sVarType + sRefType + suffix;

         if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MAX))
            IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MAX, StandaloneBcm.class, METHOD, command);

         return command;
      }
      else {
         // A null varType throws without a message; an invalid refType is detected only when
         // varType is non-null.
         throw new IllegalArgumentException();
      }
   }
}

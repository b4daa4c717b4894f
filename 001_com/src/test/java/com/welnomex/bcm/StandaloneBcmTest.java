/*
 * Writes request XML to a file, loads it through BcmRequestInfoMap, rewrites a class with
 * Probifier.modifyClassBytes, defines the result in a fresh loader, and calls it reflectively.
 * Each test checks both the returned value, which must equal what the unconverted method returns,
 * and the shared log in example.Callbacks, which is cleared before each conversion.
 * am.method.bcm.prefix is set to "pre$" while converting, so the renamed originals are looked up
 * under that prefix. The last test calls StandaloneBcm.getPushIntInstruction directly.
 */
package com.welnomex.bcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.ejs.j2c.J2CXAResourceFactory;
import example.Callbacks;
import example.Greeter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import org.junit.Test;

/**
 * Request wrappers built by StandaloneBcm (through Probifier.modifyClassBytes), and its int pushes.
 */
public class StandaloneBcmTest {

  /**
   * greet(long, String) has a loop and a fetch calling String.valueOf(long); twice is rebuilt from
   * a modify statement.
   */
  private static final String REQUESTS = "<requestInfo className='example.Greeter' methodName='greet'"
      + " methodSignature='(JLjava/lang/String;)Ljava/lang/String;' callBackClassName='example.Callbacks'"
      + " callBackMethodNameForEntry='enter' callBackMethodSignatureForEntry="
      + "'(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V'>"
      + "<fetchStatement paramDisplayName='times'>"
      + "<instruction instructionType='createLoad' typeOfLocalVariable='long' indexOfLocalVariable='1'/>"
      + "<instruction instructionType='createInvoke' kindOfInvokeCall='invokestatic'"
      + " methodInClassName='java.lang.String' methodToInvoke='valueOf' methodReturnType='STRING'>"
      + "<methodArgumentType>long</methodArgumentType></instruction></fetchStatement>"
      + "<fetchStatement paramDisplayName='name'>"
      + "<instruction instructionType='createLoad' typeOfLocalVariable='OBJECT' indexOfLocalVariable='3'/>"
      + "</fetchStatement></requestInfo>"
      + "<requestInfo className='example.Greeter' methodName='twice' methodSignature='(I)I'>"
      + "<modifyStatement><instruction instructionType='InvokeOriginal'/>"
      + "<instruction instructionType='createInvoke' kindOfInvokeCall='invokestatic'"
      + " methodInClassName='example.Callbacks' methodToInvoke='seen' methodReturnType='int'>"
      + "<methodArgumentType>int</methodArgumentType></instruction>"
      + "<instruction instructionType='createReturn' typeOfLocalVariable='int'/>"
      + "</modifyStatement></requestInfo>";

  /** A request on one method of example.Greeter with callbacks in example.Callbacks. */
  private static String request(String method, String signature, String attributes, String fetches) {
    // Attributes and fetch statements are inserted as raw text, so callers pass single-quoted XML
    // fragments.
    return "<requestInfo className='example.Greeter' methodName='" + method + "' methodSignature='"
        + signature + "' callBackClassName='example.Callbacks' " + attributes + ">" + fetches
        + "</requestInfo>";
  }

  /** example.Greeter converted by Probifier with the given requests, defined in a loader of its own. */
  private static Class convert(String requests) throws Exception {
    return convert(Greeter.class, requests);
  }

  /** The class converted by Probifier with the given requests, defined in a loader of its own. */
  private static Class convert(Class original, String requests) throws Exception {
    // initRequestInformation takes a file path, so the map is written to a temporary file that is
    // deleted in finally.
    File xml = File.createTempFile("requests", ".xml");
    try {
      FileOutputStream out = new FileOutputStream(xml);
      out.write(("<RequestInfoMap>" + requests + "</RequestInfoMap>").getBytes("UTF-8"));
      out.close();
      BcmRequestInfoMap map = new BcmRequestInfoMap();
      map.initRequestInformation(xml.getPath());
      // Set just for this conversion and cleared in finally, so other tests see the default
      // prefix.
      System.setProperty("am.method.bcm.prefix", "pre$");
      // Clears the shared static log, so each test sees only its own callbacks.
      Callbacks.LOG.setLength(0);
      return define(original.getName(),
          new Probifier().modifyClassBytes(original.getName(), classBytes(original), map));
    } finally {
      System.clearProperty("am.method.bcm.prefix");
      xml.delete();
    }
  }

  @Test
  public void wrappersKeepSlotsBranchesArgumentTypesAndThePrefix() throws Exception {
    Class c = convert(REQUESTS);
    // getDeclaredMethod throws NoSuchMethodException when the prefixed copy is missing, which
    // fails the test.
    c.getDeclaredMethod("pre$greet", long.class, String.class);
    c.getDeclaredMethod("pre$twice", int.class);
    // greet(2, "Bob") returns "Hello Bob Bob"; the long takes slots 1 and 2, so the name is
    // fetched from slot 3, and the entry callback gets "2" and "Bob".
    assertEquals("Hello Bob Bob",
        c.getMethod("greet", long.class, String.class).invoke(c.newInstance(), 2L, "Bob"));
    // twice(21) runs the original for 42, passes it to seen, and returns seen's int result, which
    // must be 42.
    assertEquals(42, c.getMethod("twice", int.class).invoke(null, 21));
    assertEquals("enter example.Greeter greet 2 Bob\nseen 42\n", Callbacks.LOG.toString());
  }

  @Test
  public void staticWrapperHandsTheFetchedArgumentsToTheEntryCallback() throws Exception {
    // greet and twice are instance methods, but code is static: slot 0 is the int and slot 1 the
    // String, with no this.
    Class c = convert(request("code", "(ILjava/lang/String;)Ljava/lang/String;",
        "callBackMethodNameForEntry='enter' callBackMethodSignatureForEntry="
        + "'(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V'",
        "<fetchStatement paramDisplayName='number'>"
        + "<instruction instructionType='createLoad' typeOfLocalVariable='int' indexOfLocalVariable='0'/>"
        + "<instruction instructionType='createInvoke' kindOfInvokeCall='invokestatic'"
        + " methodInClassName='java.lang.String' methodToInvoke='valueOf' methodReturnType='STRING'>"
        + "<methodArgumentType>int</methodArgumentType></instruction></fetchStatement>"
        + "<fetchStatement paramDisplayName='prefix'>"
        + "<instruction instructionType='createLoad' typeOfLocalVariable='OBJECT' indexOfLocalVariable='1'/>"
        + "</fetchStatement>"));
    // code(7, "no") returns "no7", and the entry callback receives "7" and "no".
    assertEquals("no7", c.getMethod("code", int.class, String.class).invoke(null, 7, "no"));
    assertEquals("enter example.Greeter code 7 no\n", Callbacks.LOG.toString());
  }

  @Test
  public void longReturnValueKeepsBothSlotsAcrossTheExitCallback() throws Exception {
    // 30000000000 lies beyond int range, so the long result needs both slots intact across the
    // exit callback.
    Class c = convert(request("total", "(Ljava/lang/String;)J", "callBackMethodNameForExit='exit'", ""));
    assertEquals(30000000000L, c.getMethod("total", String.class).invoke(c.newInstance(), "abc"));
    assertEquals("exit example.Greeter total\n", Callbacks.LOG.toString());
  }

  @Test
  public void primitiveReturnValueReachesTheExitCallbackAsStringAndNullAfterAThrow() throws Exception {
    // With an Object-taking exit signature and callBackMethodExitNeedsReturnObject set, the int
    // result 3 reaches the log as "3".
    Class c = convert(request("count", "(Ljava/lang/String;)I", "callBackMethodNameForExit='exit'"
        + " callBackMethodSignatureForExit='(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)V'"
        + " callBackMethodExitNeedsReturnObject='true'", ""));
    Object greeter = c.newInstance();
    assertEquals(3, c.getMethod("count", String.class).invoke(greeter, "abc"));
    try {
      // A null argument makes count throw NullPointerException; the exit callback still runs and
      // logs null.
      c.getMethod("count", String.class).invoke(greeter, (Object) null);
      fail();
    } catch (InvocationTargetException e) {
      assertTrue(e.getCause() instanceof NullPointerException);
    }
    assertEquals("exit example.Greeter count 3\nexit example.Greeter count null\n", Callbacks.LOG.toString());
  }

  @Test
  public void methodWhoseWrapperCannotBeBuiltStaysAsItWasWhileTheOthersAreWrapped() throws Exception {
    // total names an entry callback without its signature.
    Class c = convert(request("total", "(Ljava/lang/String;)J", "callBackMethodNameForEntry='enter'", "")
        + request("count", "(Ljava/lang/String;)I", "callBackMethodNameForExit='exit'", ""));
    Object greeter = c.newInstance();
    assertEquals(30000000000L, c.getMethod("total", String.class).invoke(greeter, "abc"));
    assertEquals(3, c.getMethod("count", String.class).invoke(greeter, "abc"));
    // Only count's exit is logged, because total keeps its original body.
    assertEquals("exit example.Greeter count\n", Callbacks.LOG.toString());
    c.getDeclaredMethod("pre$count", String.class);
    try {
      c.getDeclaredMethod("pre$total", String.class);
      fail();
    } catch (NoSuchMethodException e) {
      // the copy of total was dropped
    }
  }

  @Test
  public void guardedModifyStatementOfTheResourceFactoryCatchesTheGuardedCallsException() throws Exception {
    // The statement stores the original's result in slot 3, calls check with slot 0 (the first
    // argument, since create is static), pops check's result and returns slot 3.
    Class c = convert(J2CXAResourceFactory.class, "<requestInfo className='com.ibm.ejs.j2c.J2CXAResourceFactory'"
        + " methodName='create' methodSignature="
        + "'(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;'><modifyStatement>"
        + "<instruction instructionType='InvokeOriginal'/>"
        + "<instruction instructionType='createStore' typeOfLocalVariable='OBJECT' indexOfLocalVariable='3'/>"
        + "<instruction instructionType='createLoad' typeOfLocalVariable='OBJECT' indexOfLocalVariable='3'/>"
        + "<instruction instructionType='createLoad' typeOfLocalVariable='OBJECT' indexOfLocalVariable='0'/>"
        + "<instruction instructionType='createInvoke' kindOfInvokeCall='invokestatic'"
        + " methodInClassName='com.ibm.ejs.j2c.J2CXAResourceFactory' methodToInvoke='check'"
        + " methodReturnType='OBJECT'><methodArgumentType>java.lang.String</methodArgumentType></instruction>"
        + "<instruction instructionType='POP'/>"
        + "<instruction instructionType='createLoad' typeOfLocalVariable='OBJECT' indexOfLocalVariable='3'/>"
        + "<instruction instructionType='createReturn' typeOfLocalVariable='OBJECT'/>"
        + "</modifyStatement></requestInfo>");
    Method create = c.getMethod("create", String.class, String.class, String.class);
    assertEquals("poolab", create.invoke(null, "pool", "a", "b"));
    // Both calls reach check, as LOG shows, and each still returns the original's concatenated
    // result.
    assertEquals("badab", create.invoke(null, "bad", "a", "b"));
    assertEquals("check pool\ncheck bad\n", c.getField("LOG").get(null).toString());
  }

  @Test
  public void fetchMethodPutsAFetchedThisIntoItsMap() throws Exception {
    // A methodInfo with newMethodName adds getRequestData, whose map holds the fetched values;
    // loading slot 0 stores this under "self".
    Class c = convert("<methodInfo className='example.Greeter' newMethodName='getRequestData'>"
        + "<fetchStatement paramDisplayName='self'>"
        + "<instruction instructionType='createLoad' typeOfLocalVariable='OBJECT' indexOfLocalVariable='0'/>"
        + "</fetchStatement></methodInfo>");
    Object greeter = c.newInstance();
    assertSame(greeter, ((Map) c.getMethod("getRequestData").invoke(greeter)).get("self"));
  }

  @Test
  public void pushIntPicksTheFormWhoseSignedRangeHoldsTheValue() {
    // Expected forms: iconst for -1 to 5, bipush for other values in -128..127, sipush within
    // -32768..32767, and ldc outside; thus 32767 is sipush and 32768 is ldc.
    assertEquals("iconst_-1", StandaloneBcm.getPushIntInstruction(-1));
    assertEquals("iconst_5", StandaloneBcm.getPushIntInstruction(5));
    assertEquals("bipush #-2", StandaloneBcm.getPushIntInstruction(-2));
    assertEquals("sipush #-129", StandaloneBcm.getPushIntInstruction(-129));
    assertEquals("sipush #32767", StandaloneBcm.getPushIntInstruction(32767));
    assertEquals("ldc #32768", StandaloneBcm.getPushIntInstruction(32768));
    assertEquals("ldc #-32769", StandaloneBcm.getPushIntInstruction(-32769));
  }

  static byte[] classBytes(Class c) throws Exception {
    // The resource name is relative to the class's package, so the file is read from wherever the
    // class itself was found.
    InputStream in = c.getResourceAsStream(c.getSimpleName() + ".class");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    JarMunger.copyStream(in, out);
    in.close();
    return out.toByteArray();
  }

  /** Defines the bytes in a loader of their own; every other class comes from the test's loader. */
  static Class define(final String name, final byte[] b) {
    // The parent is the test's loader, so types the converted code uses come from there while the
    // named class is defined fresh; the anonymous subclass gives access to the protected
    // defineClass.
    return new ClassLoader(StandaloneBcmTest.class.getClassLoader()) {
      Class define() {
        return defineClass(name, b, 0, b.length);
      }
    }.define();
  }
}

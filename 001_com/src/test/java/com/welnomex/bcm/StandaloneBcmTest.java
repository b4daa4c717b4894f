package com.welnomex.bcm;

import static org.junit.Assert.assertEquals;

import example.Callbacks;
import example.Greeter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import org.junit.Test;

/**
 * Request wrappers built by StandaloneBcm (through Probifier.modifyClassBytes), and its int pushes.
 */
public class StandaloneBcmTest {

  /**
   * greet(long, String) has a loop and a fetch calling String.valueOf(long); twice is rebuilt from
   * a modify statement.
   */
  private static final String REQUESTS = "<RequestInfoMap>"
      + "<requestInfo className='example.Greeter' methodName='greet'"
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
      + "</modifyStatement></requestInfo></RequestInfoMap>";

  @Test
  public void wrappersKeepSlotsBranchesArgumentTypesAndThePrefix() throws Exception {
    File xml = File.createTempFile("requests", ".xml");
    byte[] bytes;
    try {
      FileOutputStream out = new FileOutputStream(xml);
      out.write(REQUESTS.getBytes("UTF-8"));
      out.close();
      BcmRequestInfoMap map = new BcmRequestInfoMap();
      map.initRequestInformation(xml.getPath());
      System.setProperty("am.method.bcm.prefix", "pre$");
      bytes = new Probifier().modifyClassBytes("example.Greeter", classBytes(Greeter.class), map);
    } finally {
      System.clearProperty("am.method.bcm.prefix");
      xml.delete();
    }
    Class c = define("example.Greeter", bytes);
    c.getDeclaredMethod("pre$greet", long.class, String.class);
    c.getDeclaredMethod("pre$twice", int.class);
    Callbacks.LOG.setLength(0);
    assertEquals("Hello Bob Bob",
        c.getMethod("greet", long.class, String.class).invoke(c.newInstance(), 2L, "Bob"));
    assertEquals(42, c.getMethod("twice", int.class).invoke(null, 21));
    assertEquals("enter example.Greeter greet 2 Bob\nseen 42\n", Callbacks.LOG.toString());
  }

  @Test
  public void pushIntPicksTheFormWhoseSignedRangeHoldsTheValue() {
    assertEquals("iconst_-1", StandaloneBcm.getPushIntInstruction(-1));
    assertEquals("iconst_5", StandaloneBcm.getPushIntInstruction(5));
    assertEquals("bipush #-2", StandaloneBcm.getPushIntInstruction(-2));
    assertEquals("sipush #-129", StandaloneBcm.getPushIntInstruction(-129));
    assertEquals("sipush #32767", StandaloneBcm.getPushIntInstruction(32767));
    assertEquals("ldc #32768", StandaloneBcm.getPushIntInstruction(32768));
    assertEquals("ldc #-32769", StandaloneBcm.getPushIntInstruction(-32769));
  }

  static byte[] classBytes(Class c) throws Exception {
    InputStream in = c.getResourceAsStream(c.getSimpleName() + ".class");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    JarMunger.copyStream(in, out);
    in.close();
    return out.toByteArray();
  }

  /** Defines the bytes in a loader of their own; every other class comes from the test's loader. */
  static Class define(final String name, final byte[] b) {
    return new ClassLoader(StandaloneBcmTest.class.getClassLoader()) {
      Class define() {
        return defineClass(name, b, 0, b.length);
      }
    }.define();
  }
}

/*
 * Checks that BcmClassLoader, given a modifier that always throws, still defines sample.Greeter
 * itself from the unmodified bytes: the class reports the BcmClassLoader as its loader, and its
 * declared field and method counts match the copy on the test class path.
 */
package com.welnomex.bcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ibm.toad.cfparse.ClassFile;

import org.junit.Test;

public class BcmClassLoaderTest {

  /** A modifier that fails: the loader defines the original bytes itself. */
  @Test
  public void definesOriginalBytesWhenModifyFails() throws Exception {
    BcmClassLoader loader = new BcmClassLoader(new IClassModifier() {
      public ClassFile modify(ClassFile in, BcmRequestInfoMap map) {
        throw new IllegalStateException("modify fails");
      }
    });
    Class loaded = loader.loadClass("sample.Greeter");
    assertSame(loader, loaded.getClassLoader());
    assertEquals(sample.Greeter.class.getDeclaredFields().length, loaded.getDeclaredFields().length);
    assertEquals(sample.Greeter.class.getDeclaredMethods().length, loaded.getDeclaredMethods().length);
  }
}

/*
 * Checks that XML2Object.convert fills a target object from an XML file. Attributes and text
 * elements go into same-named fields, and repeated child elements go into lists. Failures surface
 * as XML2ObjectException naming the file. Each case writes its XML to a fresh temporary file and
 * converts that path.
 */
package com.welnomex.common.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welnomex.bcm.stdalone.ClassToModify;
import com.welnomex.bcm.stdalone.FetchStatement;
import com.welnomex.bcm.stdalone.Instruction;
import com.welnomex.bcm.stdalone.MethodArgumentType;
import com.welnomex.bcm.stdalone.MethodInfo;
import com.welnomex.bcm.stdalone.MethodToModify;
import com.welnomex.bcm.stdalone.RequestInfo;
import com.welnomex.bcm.stdalone.RequestInfoMap;
import com.welnomex.bcm.stdalone.UserInstrumentation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XML2ObjectTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes the XML as UTF-8 into a new file under the rule's temporary folder, which JUnit deletes
   * after each test, and returns its path.
   */
  private String file(String xml) throws Exception {
    File file = tmp.newFile();
    Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    return file.getPath();
  }

  @Test
  public void bindsAttributesChildrenAndText() throws Exception {
    RequestInfoMap map = new RequestInfoMap();
    // Attributes such as className, child elements such as fetchStatement and element text such as
    // isNewMethodStatic all bind. The padded values ' 2 ' and ' long ' check that surrounding
    // spaces are dropped.
    XML2Object.convert(file("<requestInfoMap>\n"
        + " <requestInfo className='a.B' methodName='m' methodSignature='()V'>\n"
        + "  <fetchStatement paramDisplayName='p'><instruction instructionType='x' arrayDimension=' 2 '>\n"
        + "   <methodArgumentType> long </methodArgumentType></instruction></fetchStatement>\n"
        + " </requestInfo>\n"
        + " <methodInfo className='a.B' newMethodName='n'><isNewMethodStatic>true</isNewMethodStatic></methodInfo>\n"
        + "</requestInfoMap>"), map);
    RequestInfo request = (RequestInfo) map.requestInfo.get(0);
    assertEquals("a.B m ()V", request.className + " " + request.methodName + " " + request.methodSignature);
    FetchStatement fetch = (FetchStatement) request.fetchStatement.get(0);
    Instruction instruction = (Instruction) fetch.instruction.get(0);
    assertEquals("p x 2", fetch.paramDisplayName + " " + instruction.instructionType + " " + instruction.arrayDimension);
    assertEquals("long", ((MethodArgumentType) instruction.methodArgumentType.get(0)).methodArgumentType);
    assertTrue(((MethodInfo) map.methodInfo.get(0)).isNewMethodStatic);

    UserInstrumentation user = new UserInstrumentation();
    XML2Object.convert(file("<userInstrumentation enableSignature='true'><userClasses>"
        + "<selectClass mask='a.*' lockAnalysis='true'><methods><methodName>get*</methodName></methods></selectClass>"
        + "</userClasses></userInstrumentation>"), user);
    // The lookup runs after prepare: 'a.C' has no selectClass of its own but matches the mask
    // 'a.*', so it gets that entry's lockAnalysis and method list.
    user.prepare();
    assertTrue(user.getEnableSignature());
    ClassToModify selected = user.getUserClasses().obtainClassToModifyObject("a.C");
    assertTrue(selected.lockAnalysis);
    assertEquals("get*", ((MethodToModify) selected.methods.methodName.get(0)).methodName);
  }

  @Test
  public void unboundNameOrUnreadableFileThrows() throws Exception {
    // Three inputs that must fail: an attribute with no matching field, a document cut off after
    // its first tag, and a path that does not exist.
    String[] files = { file("<requestInfoMap><requestInfo noSuchField='x'/></requestInfoMap>"),
        file("<requestInfoMap>"), new File(tmp.getRoot(), "missing.xml").getPath() };
    for (int i = 0; i < files.length; i++) {
      try {
        XML2Object.convert(files[i], new RequestInfoMap());
        fail(files[i]);
      } catch (XML2ObjectException expected) {
        // Each failure's message must contain the file's path; it doubles as the assertion text,
        // so a mismatch shows it.
        assertTrue(expected.getMessage(), expected.getMessage().contains(files[i]));
      }
    }
  }
}

/*
 * Starts BcmAnchor.main in child JVMs through JarMungerTest.run, each with am.home pointing at a
 * temporary folder whose etc holds a copy of the project's bcm.properties. The project's own user
 * XML must give empty stdout and a stderr with no CYNB600 code or exception text. A truncated
 * document and one with two userClasses elements must each log their own message code together
 * with the cause.
 */
package com.welnomex.bcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import example.Greeter;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J3: BcmAnchor.main binds and prepares a user XML under an am.home holding the project's
 * etc/bcm.properties, in a JVM of its own.
 */
public class BcmAnchorTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void goodUserXmlIsSilentAndBadOnesLogTheirError() throws Exception {
    // Climbs three directory levels from where Greeter was loaded, to the folder that holds
    // etc/bcm.properties and etc/userbcm.xml.
    File root = new File(JarMungerTest.location(Greeter.class)).getParentFile().getParentFile()
        .getParentFile();
    File etc = tmp.newFolder("etc");
    Files.copy(new File(root, "etc/bcm.properties").toPath(), new File(etc, "bcm.properties").toPath());
    File malformed = tmp.newFile("malformed.xml");
    // The elements are never closed, so parsing fails; the run below expects that failure to
    // surface as SAXParseException.
    Files.write(malformed.toPath(), "<UserInstrumentation><userClasses>".getBytes("UTF-8"));
    File twice = tmp.newFile("twice.xml");
    Files.write(twice.toPath(),
        "<UserInstrumentation><userClasses/><userClasses/></UserInstrumentation>".getBytes("UTF-8"));
    String classPath = JarMungerTest.path(BcmAnchor.class, com.welnomex.bcm.bootstrap.BcmRoot.class,
        com.ibm.tivoli.cyn.logging.util.LogUtil.class);
    // Only am.home is passed; the class path holds just the anchor, bootstrap and logging
    // locations.
    String home = "-Dam.home=" + tmp.getRoot();

    String[] good = JarMungerTest.run(tmp.getRoot(), classPath, home, "com.welnomex.bcm.BcmAnchor",
        new File(root, "etc/userbcm.xml").getPath());
    // run returns {stdout, stderr}; stderr is the failure message of the check after this one, so
    // a failure shows the log.
    assertEquals("", good[0]);
    assertFalse(good[1], good[1].contains("CYNB600") || good[1].contains("Exception"));
    String bad = JarMungerTest.run(tmp.getRoot(), classPath, home, "com.welnomex.bcm.BcmAnchor",
        malformed.getPath())[1];
    assertTrue(bad, bad.contains("CYNB6007E") && bad.contains("SAXParseException"));
    bad = JarMungerTest.run(tmp.getRoot(), classPath, home, "com.welnomex.bcm.BcmAnchor",
        twice.getPath())[1];
    assertTrue(bad, bad.contains("CYNB6008E") && bad.contains("Multiple userClasses"));
  }
}

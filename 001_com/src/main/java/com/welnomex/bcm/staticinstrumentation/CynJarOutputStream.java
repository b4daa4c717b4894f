package com.welnomex.bcm.staticinstrumentation;

import java.io.IOException;
import java.io.OutputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * A JarOutputStream whose close() does nothing; reallyClose() closes it.
 */
public class CynJarOutputStream extends JarOutputStream {

    public static final String COPYRIGHT = "Licensed Materials - Property of Acme Works\n\n\n(C) Copyright Acme Works 2004 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Acme Works.\n\n@(#)31   1.2   bcm/src/java/com/welnomex/bcm/staticinstrumentation/CynJarOutputStream.java, am_bcm, itcam6, 20060328161513 12/10/04 18:30:54\n";
    
  /**
   * Code handed this stream can call close() freely without ending the archive, so more entries
   * can still follow.
   */
  public CynJarOutputStream(OutputStream os) throws IOException
  {
    super(os);
  }

  public CynJarOutputStream(OutputStream os, Manifest man) throws IOException
  {
    super(os, man);
  }

  /**
   * Overrides JarOutputStream's close method so that a call to close()
   * does nothing.
   */
  public void close()
  {
    // Do nothing
  }

  /**
   * Calls JarOutputStream's close method, genuinely closing the stream.
   */
  public void reallyClose() throws IOException
  {
    // Only this call finishes the archive. Without it, the zip central directory is never written
    // and the jar cannot be read.
    super.close();
  }
}

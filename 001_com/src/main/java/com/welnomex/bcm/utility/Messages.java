package com.welnomex.bcm.utility;

import com.welnomex.bcm.logging.IBCMLogConstants;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up message texts in the BCM message bundle, BCMLogMessages.
 */
public class Messages {

  /**
   * The bundle named by IBCMLogConstants.DATACOLLECTOR_MSGS, loaded when this class is first used.
   */
  private static final ResourceBundle RESOURCE_BUNDLE =
      ResourceBundle.getBundle(IBCMLogConstants.DATACOLLECTOR_MSGS);

  /**
   * @param key
   *          a message key of BCMLogMessages
   * @return the key's text, or the key itself when the bundle has no text for it
   */
  public static String getString(String key) {
    try {
      return RESOURCE_BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      return key;
    }
  }
}

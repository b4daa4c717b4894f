package com.ibm.tivoli.kyn.networkcontroller.protocol;

/**
 * KYNIDataKeys. <br><br>
 *
 * Marks data that is read by numeric tags. The tags are written where they are used.
 */
public interface KYNIDataKeys {
}

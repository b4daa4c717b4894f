package com.welnomex.bcm.stdalone;

/**
 *
 * This class contains the system classes information.
 */
public class SystemClassesInstrumentation extends UserClasses {
}

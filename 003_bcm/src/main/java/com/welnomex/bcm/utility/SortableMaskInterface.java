package com.welnomex.bcm.utility;

/**
 * Interface that defines a Mask Object that can be sorted
 */
public interface SortableMaskInterface
{
    /** Holds the copyright and licensing details as required */
    public static final String COPYRIGHT  = "Licensed Materials - Property of Example Vendor\n"
                                          + "\n"
                                          + "\n"
                                          + "(C) Copyright Example Vendor 2004 All Rights Reserved.\n"
                                          + "\n"
                                          + "US Government Users Restricted Rights - Use, duplication or\n"
                                          + "disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n"
                                          + "\n"
                                          + "@(#)42   1.2   bcm/src/java/com/welnomex/bcm/utility/SortableMaskInterface.java, am_bcm, itcam6, 20060629093032 12/10/04 18:31:22\n" ;

    /**
     * This routine returns the name the mask should be sorted under
     *
     * @return Mask name to sort under, does not need to be actual mask
     */
    public String getNameForSorting() ;

    /**
     * Method to determine if a mask matches
     * to the <b>_NameToLookFor</b> passed in.
     *
     * @param _NameToLookFor Name to match
     *
     * @return True for a match. False for no match.
     */
    public boolean matches(Object _NameToLookFor) ;


    /**
     * Method that returns true if the mask matches
     * to the <b>_NameToLookFor</b> passed in explicitly.
     * This overrides the normal wild card checking.
     * For example, if the <b>_NameToLookFor</b> passed in is
     * "dog?", and this->mask is "dog*", a false will
     * be returned because the masks are not identical.
     *
     * @param _NameToLookFor Name to match
     * @return  True for an exact match. False for no match.
     */
    public boolean matchesExactly(Object _NameToLookFor) ;


    /**
     * Get the actual mask defintion
     *
     * @return Mask
     */
    public String getMask() ;
}

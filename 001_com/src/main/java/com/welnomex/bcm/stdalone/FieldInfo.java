/*
 * Describes a field by its owning class name, field name, access text and type text, all held as
 * strings. prepare() trims all four in place, so the getters return trimmed values only after it
 * has run.
 */
package com.welnomex.bcm.stdalone;

public class FieldInfo {

  public static final String COPYRIGHT = "Licensed Materials - Property of Examplesoft\n\n\n(C) Copyright Examplesoft Inc. 2005 All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Examplesoft Inc.\n\n@(#)86   1.4   bcm/src/java/com/welnomex/bcm/stdalone/FieldInfo.java, am_bcm, itcam6, 20060328161513 6/20/05 23:18:02\n";

  public String className;

  public String fieldName;

  public String fieldAccess;

  public String fieldType;

 


  /**
  * Trims the field values.
  */
  public void prepare() throws Exception {

    // Each of the four must be non-null, or trim() throws NullPointerException and the fields
    // after it stay untrimmed.
    this.className = this.className.trim();
    this.fieldName = this.fieldName.trim();
    this.fieldType = this.fieldType.trim();
    this.fieldAccess = this.fieldAccess.trim();

	
  }

  public String getfieldAccess (){
	  return fieldAccess;
  }

  public String getfieldType (){
	  return fieldType;
  }

  public String getclassName (){
	  return className;
  }

  public String getfieldName (){
	  return fieldName;
  }
 


  /**
  * This method turns the FieldInfo object into a string.
  *
  * @return field information as a string.
  **/
  public String toString() {
    // Shows the values as they stand, so before prepare() they may still carry surrounding
    // whitespace.
    StringBuffer buffer = new StringBuffer();

    buffer.append("FieldInfo[");
    buffer.append("className = ").append(className);
    buffer.append(", fieldName = ").append(fieldName);
    buffer.append(", fieldAccess = ").append(fieldAccess);
      buffer.append(", fieldType = ").append(fieldType);


    buffer.append("]");

    return buffer.toString();
  }

}

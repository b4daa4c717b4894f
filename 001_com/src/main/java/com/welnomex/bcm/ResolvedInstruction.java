package com.welnomex.bcm;

import com.welnomex.bcm.stdalone.Instruction;
import com.welnomex.bcm.stdalone.MethodArgumentType;
import com.welnomex.bcm.utility.Messages;

import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;

/**
 * Resolved form of an Instruction description: names are trimmed, kind names become BCEL
 * constants, and type names become BCEL Types.
 */
class ResolvedInstruction {
  public static final String COPYRIGHT =
    "Licensed Materials - Property of IBM\n\n" +
    "\n" +
    "(C) Copyright IBM Corp. 2004 All Rights Reserved.\n" +
    "\n" +
    "US Government Users Restricted Rights - Use, duplication or\n" +
    "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n" +
    "\n" +
    "@(#)12   1.8   bcm/src/java/com/welnomex/bcm/bootstrap/BcmBootstrap.java, am_bcm, claret 1/6/05 16:22:30\n";

  /**
   * Loaded here and again by prepare before convertKind uses it. It stays null if the class cannot
   * be found.
   */
  private static Class constantsClass = null;
  
  static {
    try {
      constantsClass = Class.forName( "org.apache.bcel.Constants" );
    }  
    catch( ClassNotFoundException e )
    {
      // Should not happen
    }
  }

  // Every instruction has an instruction type

  public String   instructionType;

  // Used if the instruction calls a method

  public String   methodInClassName;
  public short    _kindOfInvokeCall;
  public String   methodToInvoke;
  public Type     _methodReturnType;
  public Type[]   _methodArgumentType;

  // Used for local variable instructions
  
  public int      _indexOfLocalVariable;
  public Type     _typeOfLocalVariable;
  public String   classOfLocalVariable;

  // Used if the instruction is a getField or putField

  public short    _kindOfField;
  public Type     _fieldType;
  public String   fieldPresentInClass;
  public String   fieldName;


  /**
   * Names are copied raw and trimmed in prepare. Any exception there is swallowed, so fields not
   * yet reached keep their defaults (null or 0) and strings not yet reached stay untrimmed.
   */
  ResolvedInstruction( Instruction inst )
  {  
    instructionType       = inst.instructionType;          
    methodInClassName     = inst.methodInClassName;
    methodToInvoke        = inst.methodToInvoke;
    fieldPresentInClass   = inst.fieldPresentInClass;
    fieldName             = inst.fieldName;
    classOfLocalVariable  = inst.classOfLocalVariable;

    try
    {
      prepare( inst );
    } catch ( Exception e )
    {
    }
  }

  // Accessors

  
  public String getinstructionType() {          
    return instructionType;
  }

  public String getmethodInClassName() {
    return methodInClassName;
  }

  public short getkindOfInvokeCall() {
    return _kindOfInvokeCall;
  }

  public String getmethodToInvoke() {
    return methodToInvoke;
  }
   
  public Type getmethodReturnType() {
    return _methodReturnType;
  }
  
  public Type[] getmethodArgumentType() {
    return _methodArgumentType;
  }
   
  public int getindexOfLocalVariable() {
    return _indexOfLocalVariable;
  }
   
  public Type gettypeOfLocalVariable() {
    return _typeOfLocalVariable;
  }
   
  public String getclassOfLocalVariable() {
    return classOfLocalVariable;
  }

    
  public String getfieldPresentInClass() {
    return fieldPresentInClass;
  }
   
  public short getkindOfField() {
    return _kindOfField;
  }
   
  public String getfieldName() {
    return fieldName;
  }
   
  public Type getfieldType() {
    return _fieldType;
  }
  

  /**
   * Steps run in order, and the first failure stops the rest, for example an unknown kind name or
   * a non-numeric local variable index.
   */
  public void prepare( Instruction inst ) throws Exception
  {
    // Load the BCEL Constants class, initializing it if necessary

    constantsClass  = Class.forName( "org.apache.bcel.Constants" );
                                
    // prepare strings
    
    if( instructionType != null )
      instructionType = instructionType.trim();
    
    if( methodInClassName != null )
      methodInClassName = methodInClassName.trim();

    if( classOfLocalVariable != null )
      classOfLocalVariable = classOfLocalVariable.trim();

    // prepare kindOfInvokeCall

    if( inst.kindOfInvokeCall != null )
    {
      _kindOfInvokeCall = convertKind( inst.kindOfInvokeCall );
    }

    if( methodToInvoke != null )
      methodToInvoke = methodToInvoke.trim();
               
    if( inst.methodReturnType != null )
    {
      _methodReturnType = convertType( inst.methodReturnType,
                                 inst.arrayDimension );
    }
                                    
    // prepare methodArgumentType

    BcmLog.getInstance().debug( Messages.getString("BCM_MAIN_INSTRUCTION_DEBUG")
                                +"methodArgumentType size is "
                                +inst.methodArgumentType.size() );

    _methodArgumentType = new Type[ inst.methodArgumentType.size() ];
    
    for( int i=0; i<_methodArgumentType.length; i++ )
    {
      String argType =
        ((MethodArgumentType)inst.methodArgumentType.get(i)).getmethodArgumentType();

      BcmLog.getInstance().debug( Messages.getString("BCM_MAIN_INSTRUCTION_DEBUG")
                                  +"methodArgumentType is "
                                  +argType );
            
      // Make the method call with no array arguments
      
      _methodArgumentType[i] = convertType(argType, -1);

      BcmLog.getInstance().debug( Messages.getString("BCM_MAIN_INSTRUCTION_DEBUG")
                                  +"convertedType is "
                                  +_methodArgumentType[i] );
    }

    // prepare indexOfLocalVariable

    if( inst.indexOfLocalVariable != null )
    {
      _indexOfLocalVariable =
        Integer.parseInt( inst.indexOfLocalVariable.trim() );
    }

    // prepare typeOfLocalVariable

    if( inst.typeOfLocalVariable != null )
    {
      _typeOfLocalVariable =
        convertType( inst.typeOfLocalVariable,
                     inst.arrayDimension );
    }     

    // prepare fieldPresentInClass
           
    
    if( fieldPresentInClass != null )
      fieldPresentInClass = fieldPresentInClass.trim();
        
    // prepare kindOfField
    if( inst.kindOfField != null )
    {
      _kindOfField = convertKind( inst.kindOfField );
    }
        
    // prepare fieldName

    if( fieldName != null )
      fieldName = fieldName.trim();
  

    // prepare fieldType   
    
    if( inst.fieldType != null )
    {
      _fieldType = convertType( inst.fieldType,
                                inst.arrayDimension );
    } 
  }
  
  
  /**
   * This method returns the BCEL constant named by the given kind.
   */

  private static short convertKind( String kind )
           throws Exception
  {
    // Reads the static field of Constants with this name, so "INVOKESTATIC" gives
    // Constants.INVOKESTATIC. An unknown name throws NoSuchFieldException.
    return constantsClass.getField( kind.trim() )
               .getShort(null); 
  }


  /**
   * This method returns the BCEL Type for the given type name.
   */
  
  private static Type convertType( String type,
                                   int    arrayDimension )
  {
    // An arrayDimension above zero wraps the result, so ("INT", 2) gives int[][]. Zero or less
    // leaves it as is, which is why arguments pass -1.
    String trueType = type.trim();
    Type result = null;

    // Check for primitive types.  Some primitive types are
    // supported by BCEL (UNKNOWN, BOOLEAN, INT, etc.), so we should
    // detect them by looking for them as fields (Static) in the BCEL
    // Type class.

    try
    {
      // getField also finds the public statics declared by Type, so "INT" yields Type.INT. The
      // lookup is case-sensitive, so "int" finds nothing. Any failure, including a matching field
      // that is not a Type, is swallowed and leaves result null.
      result = (Type)(Type.UNKNOWN.getClass().getField( trueType ).get(null));
    } catch ( Throwable ex )
    {
    }


    // See if we found a primitive type, if not, get an ObjectType
    
    if( result == null )
    {
      // Any name not matched above becomes a class type, for example "java.lang.String".
      result = new ObjectType( trueType );
    }

    // Check if this is to be an array

    return ( (arrayDimension > 0) ? new ArrayType( result, arrayDimension )
                                  : result );
  }
}

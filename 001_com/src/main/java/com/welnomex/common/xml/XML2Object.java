package com.welnomex.common.xml;

import com.welnomex.bcm.logging.IBCMLogConstants;
import com.ibm.tivoli.logging.jflt.LogLevel;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Binds an XML file to configuration objects by name, through the JDK's XML parser:
 * <ul>
 * <li>The root element's attributes and child elements fill the root object.</li>
 * <li>An attribute or child element n goes to the object's public <code>set&lt;n&gt;(String)</code>
 * when it has one (a child element gives its trimmed text), else to its public field n.</li>
 * <li>A child element bound to a field gets the class that the object's
 * <code>get&lt;n&gt;ClassName()</code> names, loaded through the thread's context class loader, or
 * else the field's declared type. A String field takes the element's trimmed text. Otherwise a new
 * instance is filled from the element in the same way and added to the field when that holds a
 * Vector, or assigned to it.</li>
 * <li>An element holding only text sets the same-named String field of its object to the trimmed
 * text.</li>
 * </ul>
 * The objects are not prepared; callers call prepare() themselves.
 */
public class XML2Object {

  /**
   * Fills root from the XML file.
   * 
   * @param xmlFileName
   *          the XML file
   * @param root
   *          the object that the root element fills
   * @throws XML2ObjectException
   *           when the file cannot be read or parsed, or an attribute or element has no setter or
   *           public field to go to, or a class, instance or value does not fit
   */
  public static void convert(String xmlFileName, Object root) throws XML2ObjectException {
    final String METHOD = "convert(String xmlFileName, Object root)";
    if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
      IBCMLogConstants.TRC_LOGGER.entry(LogLevel.DEBUG_MIN, XML2Object.class, METHOD, xmlFileName, root);
    }

    try {
      fill(root, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlFileName))
          .getDocumentElement());
    } catch (Exception exc) {
      throw new XML2ObjectException("Cannot bind XML file " + xmlFileName + ": " + exc, exc);
    }

    if (IBCMLogConstants.TRC_LOGGER.isLogging(LogLevel.DEBUG_MIN)) {
      IBCMLogConstants.TRC_LOGGER.exit(LogLevel.DEBUG_MIN, XML2Object.class, METHOD);
    }
  }

  /**
   * Fills obj from the element's attributes, child elements and, when it has no child element,
   * its text.
   */
  private static void fill(Object obj, Element element) throws Exception {
    NamedNodeMap attributes = element.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      set(obj, attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
    }

    boolean hasChildElement = false;
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        hasChildElement = true;
        bindChild(obj, (Element) child);
      }
    }

    String text = element.getTextContent().trim();
    if (!hasChildElement && text.length() > 0) {
      obj.getClass().getField(element.getTagName()).set(obj, text);
    }
  }

  /**
   * Binds the child element named n to obj: through set&lt;n&gt;(String), a String field, or a new
   * instance added to the Vector field n or assigned to the field n.
   */
  private static void bindChild(Object obj, Element child) throws Exception {
    String name = child.getTagName();
    String text = child.getTextContent().trim();
    Method setter = getMethod(obj, "set" + name, new Class[] { String.class });
    if (setter != null) {
      setter.invoke(obj, new Object[] { text });
      return;
    }

    Field field = obj.getClass().getField(name);
    Class childClass = field.getType();
    Method classNameGetter = getMethod(obj, "get" + name + "ClassName", new Class[0]);
    if (classNameGetter != null) {
      childClass = Class.forName((String) classNameGetter.invoke(obj, new Object[0]), true,
          Thread.currentThread().getContextClassLoader());
    }
    if (childClass == String.class) {
      field.set(obj, text);
      return;
    }

    Object childObj = childClass.newInstance();
    fill(childObj, child);
    if (Vector.class.isAssignableFrom(field.getType())) {
      ((Vector) field.get(obj)).add(childObj);
    } else {
      field.set(obj, childObj);
    }
  }

  /**
   * Passes value to obj's set&lt;name&gt;(String), or else stores it in obj's public field name.
   */
  private static void set(Object obj, String name, String value) throws Exception {
    Method setter = getMethod(obj, "set" + name, new Class[] { String.class });
    if (setter != null) {
      setter.invoke(obj, new Object[] { value });
    } else {
      obj.getClass().getField(name).set(obj, value);
    }
  }

  /**
   * @return obj's public method of that name and parameter types, or null when it has none
   */
  private static Method getMethod(Object obj, String name, Class[] parameterTypes) {
    try {
      return obj.getClass().getMethod(name, parameterTypes);
    } catch (NoSuchMethodException e) {
      return null;
    }
  }
}

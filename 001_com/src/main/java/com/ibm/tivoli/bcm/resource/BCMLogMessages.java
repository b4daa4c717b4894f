/*
 * Maps symbolic log-message keys to English message texts, as a ListResourceBundle. Each public
 * key constant holds a string equal to its own name. The private CONTENTS table pairs each of
 * those constants with a text that starts with a message identifier and may carry numbered
 * placeholders such as {0} and {1}. ResourceBundle calls getContents and builds its lookup from
 * the pairs. getString then returns the raw text, so filling the placeholders is left to the
 * caller, for example with java.text.MessageFormat.
 */
package com.ibm.tivoli.bcm.resource;

import java.util.ListResourceBundle;

/**
 * All lookup logic is inherited from ListResourceBundle, and getContents is the only override.
 * ResourceBundle.getBundle instantiates a class-based bundle reflectively, which needs a public
 * class with a public no-argument constructor; the implicit default constructor supplies it here.
 */
public class BCMLogMessages extends ListResourceBundle {
    public static final String COPYRIGHT = "Licensed Materials - Property of Sample Vendor (5724-L62). (C) Copyright Sample Vendor (2005). All Rights Reserved. US Government Users Restricted Rights - Use, duplication, or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.";

    /** Class name */
    public static final String CLASS_NAME = "com.ibm.tivoli.bcm.resource.BCMLogMessages";

    /**
     * The text has two placeholders: {0} is the XML file and {1} the exception. Arguments must
     * therefore be passed file first, even though the sentence names the exception first.
     */
    public static final String BCM_MAIN_ANCHOR_PARSE_XML_ERROR = "BCM_MAIN_ANCHOR_PARSE_XML_ERROR";

    /**
     * The text matches the one for the key above word for word, apart from the message identifier,
     * so in a log the two keys differ only by that identifier. The argument order is the same:
     * file as {0}, exception as {1}.
     */
    public static final String BCM_MAIN_ANCHOR_PARSE_XML_EXCEPTION = "BCM_MAIN_ANCHOR_PARSE_XML_EXCEPTION";

    /**
     * The text has no placeholder, so any arguments passed to a MessageFormat call for it are
     * ignored.
     */
    public static final String BCM_MAIN_ANCHOR_MESSAGE = "BCM_MAIN_ANCHOR_MESSAGE";

    /**
     * Takes one argument, {0}, the class being instrumented.
     */
    public static final String BCM_MAIN_BCMCLASSLOADER_MESSAGE = "BCM_MAIN_BCMCLASSLOADER_MESSAGE";

    /**
     * {0} follows the words "This is warning message", so the caller supplies the warning's own
     * text as the single argument.
     */
    public static final String BCM_MAIN_BCMCLASSLOADER_WARNING = "BCM_MAIN_BCMCLASSLOADER_WARNING";

    /**
     * Three placeholders are laid out as "{0}: {1}:{2}", so arguments X, Y and Z give "Exception
     * X: Y:Z has occurred after…". With MessageFormat, passing fewer than three arguments leaves
     * the unfilled placeholders in the output as literal braces.
     */
    public static final String BCM_MAIN_BCMCLASSLOADER_AFTER_EXC_WARNING = "BCM_MAIN_BCMCLASSLOADER_AFTER_EXC_WARNING";

    /**
     * {0} is the name of the request file.
     */
    public static final String BCM_MAIN_BCMREQUESTINFOMAP_REQUEST_FILE_MESSAGE = "BCM_MAIN_BCMREQUESTINFOMAP_REQUEST_FILE_MESSAGE";

    /**
     * {0} names the instrumented class whose definition was loaded.
     */
    public static final String BCM_MAIN_BCMREQUESTINFOMAP_EXISTS_MESSAGE = "BCM_MAIN_BCMREQUESTINFOMAP_EXISTS_MESSAGE";

    /**
     * No placeholder, so the platform is not named in the logged text.
     */
    public static final String BCM_MAIN_BCMREQUESTINFOMAP_NO_XML_WARNING = "BCM_MAIN_BCMREQUESTINFOMAP_NO_XML_WARNING";

    /**
     * Takes no arguments and reports only that the properties file could not be loaded.
     */
    public static final String BCM_MAIN_BCMREQUESTINFOMAP_CLASSLOAD_EXCEPTION = "BCM_MAIN_BCMREQUESTINFOMAP_CLASSLOAD_EXCEPTION";

    /**
     * {0} is the class file being processed.
     */
    public static final String BCM_MAIN_JARMUNGER_MESSAGE = "BCM_MAIN_JARMUNGER_MESSAGE";

    public static final String BCM_MAIN_JARMUNGER_WARNING = "BCM_MAIN_JARMUNGER_WARNING";

    public static final String BCM_MAIN_PROBIFIER_NO_REGULAR_EXPR_MESSAGE = "BCM_MAIN_PROBIFIER_NO_REGULAR_EXPR_MESSAGE";

    /**
     * {0} is the regular expression being added. MessageFormat parses only the pattern, not the
     * arguments, so braces or quotes inside the expression are printed as given.
     */
    public static final String BCM_MAIN_PROBIFIER_ADDING_MESSAGE = "BCM_MAIN_PROBIFIER_ADDING_MESSAGE";

    /**
     * {0} is the first instruction added to the include list.
     */
    public static final String BCM_MAIN_PROBIFIER_FIRST_INSTR_MESSAGE = "BCM_MAIN_PROBIFIER_FIRST_INSTR_MESSAGE";

    /**
     * The only content of this text is the exception in {0}; the BCM_MAIN_BCMSYSTEM_EXCEPTION text
     * reads the same apart from its identifier.
     */
    public static final String BCM_MAIN_STANDALONEBCM_WARNING = "BCM_MAIN_STANDALONEBCM_WARNING";

    /**
     * {0} names the native or abstract method that is left uninstrumented.
     */
    public static final String BCM_MAIN_STANDALONEBCM_NOT_INSTRUMENTING_WARNING = "BCM_MAIN_STANDALONEBCM_NOT_INSTRUMENTING_WARNING";

    /**
     * Each WS key from here through STREAM_IS_NULL has a WL counterpart further down with the same
     * sentence and a different identifier. The key a caller picks therefore decides only which
     * identifier is written to the log.
     */
    public static final String BCM_MAIN_WSREQUESTINTERCEPTOR_NONE_FOR_BCM_WARNING = "BCM_MAIN_WSREQUESTINTERCEPTOR_NONE_FOR_BCM_WARNING";

    /**
     * {0} is the directory that could not be found.
     */
    public static final String BCM_MAIN_WSREQUESTINTERCEPTOR_NO_DIRECTORY_FOUND_MESSAGE = "BCM_MAIN_WSREQUESTINTERCEPTOR_NO_DIRECTORY_FOUND_MESSAGE";

    /**
     * No placeholder, so the missing working directory is not named.
     */
    public static final String BCM_MAIN_WSREQUESTINTERCEPTOR_SPECIFY_DIRECTORY_MESSAGE = "BCM_MAIN_WSREQUESTINTERCEPTOR_SPECIFY_DIRECTORY_MESSAGE";

    /**
     * {0} is the name for which no resource was found.
     */
    public static final String BCM_MAIN_WSREQUESTINTERCEPTOR_NO_RESOURCE_FOUND_MESSAGE = "BCM_MAIN_WSREQUESTINTERCEPTOR_NO_RESOURCE_FOUND_MESSAGE";

    /**
     * {0} is what the null stream was requested for.
     */
    public static final String BCM_MAIN_WSREQUESTINTERCEPTOR_STREAM_IS_NULL_MESSAGE = "BCM_MAIN_WSREQUESTINTERCEPTOR_STREAM_IS_NULL_MESSAGE";

    /**
     * The two placeholders appear in reverse order in the sentence: {0} is the list and {1} the
     * count. Arguments ("L", 4) give "…found 4 classes to instrument in list L."
     */
    public static final String BCM_MAIN_WLREQUESTINTERCEPTOR_CLASS_TO_LOAD_MESSAGE = "BCM_MAIN_WLREQUESTINTERCEPTOR_CLASS_TO_LOAD_MESSAGE";

    /**
     * {0} is the predefined class about to be loaded; the END_CLASS text that follows takes the
     * same single argument.
     */
    public static final String BCM_MAIN_WLREQUESTINTERCEPTOR_START_CLASS_MESSAGE = "BCM_MAIN_WLREQUESTINTERCEPTOR_START_CLASS_MESSAGE";

    public static final String BCM_MAIN_WLREQUESTINTERCEPTOR_END_CLASS_MESSAGE = "BCM_MAIN_WLREQUESTINTERCEPTOR_END_CLASS_MESSAGE";

    /**
     * Same sentence as the WS NONE_FOR_BCM key, under its own identifier.
     */
    public static final String BCM_MAIN_WLREQUESTINTERCEPTOR_NONE_FOR_BCM_WARNING = "BCM_MAIN_WLREQUESTINTERCEPTOR_NONE_FOR_BCM_WARNING";

    /**
     * Start and end keys follow for public methods, declared methods, public fields and declared
     * fields. Each start and end text takes the class as {0}, while the METHODNAME and FIELDNAME
     * keys between them take a member name as {0}.
     */
    public static final String BCM_MAIN_WLREQUESTINTERCEPTOR_START_PUBLIC_METHODS_MESSAGE = "BCM_MAIN_WLREQUESTINTERCEPTOR_START_PUBLIC_METHODS_MESSAGE";

    /**
     * Same sentence as the declared-methods METHODNAME key; only the identifier tells the two
     * apart in a log.
     */
    public static final String BCM_MAIN_WLREQUESTINTERCEPTOR_START_PUBLIC_METHODS_MESSAGE_METHODNAME = "BCM_MAIN_WLREQUESTINTERCEPTOR_START_PUBLIC_METHODS_MESSAGE_METHODNAME";

    public static final String BCM_MAIN_WLREQUESTINTERCEPTOR_END_PUBLIC_METHODS_MESSAGE = "BCM_MAIN_WLREQUESTINTERCEPTOR_END_PUBLIC_METHODS_MESSAGE";

    public static final String BCM_MAIN_WLREQUESTINTERCEPTOR_START_DECLARED_METHODS_MESSAGE = "BCM_MAIN_WLREQUESTINTERCEPTOR_START_DECLARED_METHODS_MESSAGE";

    public static final String BCM_MAIN_WLREQUESTINTERCEPTOR_START_DECLARED_METHODS_MESSAGE_METHODNAME = "BCM_MAIN_WLREQUESTINTERCEPTOR_START_DECLARED_METHODS_MESSAGE_METHODNAME";

    public static final String BCM_MAIN_WLREQUESTINTERCEPTOR_END_DECLARED_METHODS_MESSAGE = "BCM_MAIN_WLREQUESTINTERCEPTOR_END_DECLARED_METHODS_MESSAGE";

    public static final String BCM_MAIN_WLREQUESTINTERCEPTOR_START_PUBLIC_FIELDS_MESSAGE = "BCM_MAIN_WLREQUESTINTERCEPTOR_START_PUBLIC_FIELDS_MESSAGE";

    /**
     * Unlike the method-name keys, the field-name keys omit the START_ word. The public and
     * declared versions share one sentence and differ only by identifier.
     */
    public static final String BCM_MAIN_WLREQUESTINTERCEPTOR_PUBLIC_FIELDS_MESSAGE_FIELDNAME = "BCM_MAIN_WLREQUESTINTERCEPTOR_PUBLIC_FIELDS_MESSAGE_FIELDNAME";

    public static final String BCM_MAIN_WLREQUESTINTERCEPTOR_END_PUBLIC_FIELDS_MESSAGE = "BCM_MAIN_WLREQUESTINTERCEPTOR_END_PUBLIC_FIELDS_MESSAGE";

    public static final String BCM_MAIN_WLREQUESTINTERCEPTOR_START_DECLARED_FIELDS_MESSAGE = "BCM_MAIN_WLREQUESTINTERCEPTOR_START_DECLARED_FIELDS_MESSAGE";

    public static final String BCM_MAIN_WLREQUESTINTERCEPTOR_DECLARED_FIELDS_MESSAGE_FIELDNAME = "BCM_MAIN_WLREQUESTINTERCEPTOR_DECLARED_FIELDS_MESSAGE_FIELDNAME";

    public static final String BCM_MAIN_WLREQUESTINTERCEPTOR_END_DECLARED_FIELDS_MESSAGE = "BCM_MAIN_WLREQUESTINTERCEPTOR_END_DECLARED_FIELDS_MESSAGE";

    /**
     * No placeholder.
     */
    public static final String BCM_MAIN_WLREQUESTINTERCEPTOR_LOADING_CLASSES_MESSAGE = "BCM_MAIN_WLREQUESTINTERCEPTOR_LOADING_CLASSES_MESSAGE";

    /**
     * {0} is the directory; the text matches the WS counterpart apart from its identifier.
     */
    public static final String BCM_MAIN_WLREQUESTINTERCEPTOR_NO_DIRECTORY_FOUND_MESSAGE = "BCM_MAIN_WLREQUESTINTERCEPTOR_NO_DIRECTORY_FOUND_MESSAGE";

    public static final String BCM_MAIN_WLREQUESTINTERCEPTOR_SPECIFY_DIRECTORY_MESSAGE = "BCM_MAIN_WLREQUESTINTERCEPTOR_SPECIFY_DIRECTORY_MESSAGE";

    /**
     * {0} is the file being deleted.
     */
    public static final String BCM_MAIN_WLREQUESTINTERCEPTOR_DELETING_FILE_MESSAGE = "BCM_MAIN_WLREQUESTINTERCEPTOR_DELETING_FILE_MESSAGE";

    /**
     * {0} is the directory being deleted.
     */
    public static final String BCM_MAIN_WLREQUESTINTERCEPTOR_DELETING_DIRECTORY_MESSAGE = "BCM_MAIN_WLREQUESTINTERCEPTOR_DELETING_DIRECTORY_MESSAGE";

    /**
     * Two placeholders in sentence order: {0} is the resource URL and {1} the resource name.
     */
    public static final String BCM_MAIN_WLREQUESTINTERCEPTOR_START_LOADING_MESSAGE = "BCM_MAIN_WLREQUESTINTERCEPTOR_START_LOADING_MESSAGE";

    /**
     * {0} is the name for which no resource was found, as in the WS counterpart.
     */
    public static final String BCM_MAIN_WLREQUESTINTERCEPTOR_NO_RESOURCE_FOUND_MESSAGE = "BCM_MAIN_WLREQUESTINTERCEPTOR_NO_RESOURCE_FOUND_MESSAGE";

    public static final String BCM_MAIN_WLREQUESTINTERCEPTOR_STREAM_IS_NULL_MESSAGE = "BCM_MAIN_WLREQUESTINTERCEPTOR_STREAM_IS_NULL_MESSAGE";

    /**
     * {0} is the directory being created.
     */
    public static final String BCM_MAIN_WLREQUESTINTERCEPTOR_CREATING_DIR_MESSAGE = "BCM_MAIN_WLREQUESTINTERCEPTOR_CREATING_DIR_MESSAGE";

    /**
     * Only the URL is shown, as {0}; unlike the start-loading text, the resource name does not
     * appear.
     */
    public static final String BCM_MAIN_WLREQUESTINTERCEPTOR_END_LOADING_MESSAGE = "BCM_MAIN_WLREQUESTINTERCEPTOR_END_LOADING_MESSAGE";

    /**
     * {0} is the class being modified.
     */
    public static final String BCM_MAIN_WLREQUESTINTERCEPTOR_MODIFYING_CLASS_MESSAGE = "BCM_MAIN_WLREQUESTINTERCEPTOR_MODIFYING_CLASS_MESSAGE";

    /**
     * {0} is the new length and {1} the original, so arguments (1200, 1000) read "The new length
     * is 1200. The original length was 1000." MessageFormat formats Number arguments with the
     * locale's grouping, which prints 1,200 in English.
     */
    public static final String BCM_MAIN_WLREQUESTINTERCEPTOR_MODIFIED_LENGTH_MESSAGE = "BCM_MAIN_WLREQUESTINTERCEPTOR_MODIFIED_LENGTH_MESSAGE";

    /**
     * {0} is the exception.
     */
    public static final String BCM_MAIN_BCMSYSTEM_EXCEPTION = "BCM_MAIN_BCMSYSTEM_EXCEPTION";

    /**
     * {0} is the name of the default properties file that was not found.
     */
    public static final String BCM_MAIN_BCMSYSTEM_NOT_FOUND_EXCEPTION = "BCM_MAIN_BCMSYSTEM_NOT_FOUND_EXCEPTION";

    /**
     * {0} is the system class whose modification failed.
     */
    public static final String BCM_MAIN_SYSTEMCLASS_INSTRUMENTATION_EXCEPTION = "BCM_MAIN_SYSTEMCLASS_INSTRUMENTATION_EXCEPTION";

    /**
     * {0} is the application class whose modification failed.
     */
    public static final String BCM_MAIN_APPLCLASS_INSTRUMENTATION_EXCEPTION = "BCM_MAIN_APPLCLASS_INSTRUMENTATION_EXCEPTION";

    /**
     * No placeholder; the component name is fixed in the text.
     */
    public static final String BCM_MAIN_EXCEPTION_BUILDING_WPSREQUESTINTERCEPTOR = "BCM_MAIN_EXCEPTION_BUILDING_WPSREQUESTINTERCEPTOR";

    /**
     * {0} is the name of the userbcm.xmlfile.
     */
    public static final String BCM_MAIN_BCMANCHOR_USERBCM_XMLFILE = "BCM_MAIN_BCMANCHOR_USERBCM_XMLFILE";

    /**
     * {0} is the method being instrumented.
     */
    public static final String BCM_MAIN_STANDALONEBCM_INSTRUMENTING_MESSAGE = "BCM_MAIN_STANDALONEBCM_INSTRUMENTING_MESSAGE";

    /**
     * {0} is the method and {1} its class. The 65535 in the text is the largest code length a
     * class-file method may have, so the text describes a method whose code would grow past that
     * limit after instrumentation.
     */
    public static final String BCM_MAIN_APPLICATIONBCMENGINE_SKIPMETHOD_LARGECODE_WARNING = "BCM_MAIN_APPLICATIONBCMENGINE_SKIPMETHOD_LARGECODE_WARNING";

    /**
     * The texts for this key and the next two carry no placeholders and name successive stages of
     * the class pre-processor: starting, started, initialized.
     */
    public static final String BCM_MAIN_BCMPREPROCESSOR_INIT_MESSAGE = "BCM_MAIN_BCMPREPROCESSOR_INIT_MESSAGE";

    public static final String BCM_MAIN_BCMPREPROCESSOR_INIT_DONE_MESSAGE = "BCM_MAIN_BCMPREPROCESSOR_INIT_DONE_MESSAGE";

    public static final String BCM_MAIN_BCMPREPROCESSOR_INITIALIZED_MESSAGE = "BCM_MAIN_BCMPREPROCESSOR_INITIALIZED_MESSAGE";

    /**
     * {0} is the class being checked for instrumentation.
     */
    public static final String BCM_MAIN_WBIREQUESTINTERCEPTOR_LOAD_CLASS_MESSAGE = "BCM_MAIN_WBIREQUESTINTERCEPTOR_LOAD_CLASS_MESSAGE";

    /**
     * {0} is the class registered for instrumentation.
     */
    public static final String BCM_MAIN_WBIREQUESTINTERCEPTOR_BCMED_MESSAGE = "BCM_MAIN_WBIREQUESTINTERCEPTOR_BCMED_MESSAGE";

    /**
     * ListResourceBundle calls this when it first needs its lookup table, and each call returns
     * the same static array. A null key or value in any row makes building that table throw
     * NullPointerException. When two rows share a key, the later row's text wins.
     */
    public Object[][] getContents() {
        return CONTENTS;
    }

    /**
     * Each row is a {key, text} pair. CONTENTS can follow getContents in the source because, as a
     * static field, it is initialized when the class is initialized, before any instance exists.
     * The key constants it uses are compile-time constants, so their values are fixed regardless
     * of declaration order. A key missing from this table makes getString throw
     * MissingResourceException unless a parent bundle supplies it.
     */
    private static final Object[][] CONTENTS = {
            { BCM_MAIN_ANCHOR_PARSE_XML_ERROR,
                    "CYNB6007E Exception {1} occurred while parsing XML file {0}." },
            { BCM_MAIN_ANCHOR_PARSE_XML_EXCEPTION,
                    "CYNB6008E Exception {1} occurred while parsing XML file {0}." },
            { BCM_MAIN_ANCHOR_MESSAGE,
                    "CYNB6009I The system was unable to locate the userbcm.xmlfilename property." },
            { BCM_MAIN_BCMCLASSLOADER_MESSAGE,
                    "CYNB6011I The Byte Code Modification engine is instrumenting class {0}." },
            { BCM_MAIN_BCMCLASSLOADER_WARNING,
                    "CYNB6013W This is warning message {0}. The Byte Code Modification engine might experience problems during class loading and manipulation." },
            { BCM_MAIN_BCMCLASSLOADER_AFTER_EXC_WARNING,
                    "CYNB6014W Exception {0}: {1}:{2} has occurred after execution of Byte Code Modification." },
            { BCM_MAIN_BCMREQUESTINFOMAP_REQUEST_FILE_MESSAGE,
                    "CYNB6017I The name of the request file is {0}." },
            { BCM_MAIN_BCMREQUESTINFOMAP_EXISTS_MESSAGE,
                    "CYNB6019I The Byte Code Modification engine loaded the definition for an instrumented class named {0}." },
            { BCM_MAIN_BCMREQUESTINFOMAP_NO_XML_WARNING,
                    "CYNB6025W The Byte Code Modification engine failed to obtain XML definition files for a platform." },
            { BCM_MAIN_BCMREQUESTINFOMAP_CLASSLOAD_EXCEPTION,
                    "CYNB6026E The Byte Code Modification engine failed to load its properties file." },
            { BCM_MAIN_JARMUNGER_MESSAGE,
                    "CYNB6028I The Byte Code Modification engine is processing a Java class file named {0}." },
            { BCM_MAIN_JARMUNGER_WARNING,
                    "CYNB6029W The ClassModifier component is not specified" },
            { BCM_MAIN_PROBIFIER_NO_REGULAR_EXPR_MESSAGE,
                    "CYNB6030I No Byte Code Modification regular expressions have been specified." },
            { BCM_MAIN_PROBIFIER_ADDING_MESSAGE,
                    "CYNB6031I The Byte Code Modification engine is adding regular expression {0} to its include list." },
            { BCM_MAIN_PROBIFIER_FIRST_INSTR_MESSAGE,
                    "CYNB6032I The first instruction {0} has been added to the Byte Code Modification include list." },
            { BCM_MAIN_STANDALONEBCM_WARNING,
                    "CYNB6038W Exception {0} has occurred." },
            { BCM_MAIN_STANDALONEBCM_NOT_INSTRUMENTING_WARNING,
                    "CYNB6039W Byte Code Modification is not instrumenting native and abstract method {0}." },
            { BCM_MAIN_WSREQUESTINTERCEPTOR_NONE_FOR_BCM_WARNING,
                    "CYND6076W The Byte Code Modification engine could not identify a list of classes to be instrumented." },
            { BCM_MAIN_WSREQUESTINTERCEPTOR_NO_DIRECTORY_FOUND_MESSAGE,
                    "CYND6089I The Byte Code Modification engine could not find directory {0}." },
            { BCM_MAIN_WSREQUESTINTERCEPTOR_SPECIFY_DIRECTORY_MESSAGE,
                    "CYND6090I The Byte Code Modification engine could not find its working directory." },
            { BCM_MAIN_WSREQUESTINTERCEPTOR_NO_RESOURCE_FOUND_MESSAGE,
                    "CYND6094I The Byte Code Modification engine could not find a resource for {0}." },
            { BCM_MAIN_WSREQUESTINTERCEPTOR_STREAM_IS_NULL_MESSAGE,
                    "CYND6095I The stream is null for {0}." },
            { BCM_MAIN_WLREQUESTINTERCEPTOR_CLASS_TO_LOAD_MESSAGE,
                    "CYND6096I The Byte Code Modification engine found {1} classes to instrument in list {0}." },
            { BCM_MAIN_WLREQUESTINTERCEPTOR_START_CLASS_MESSAGE,
                    "CYND6097I The Byte Code Modification engine is about to load predefined class {0}." },
            { BCM_MAIN_WLREQUESTINTERCEPTOR_END_CLASS_MESSAGE,
                    "CYND6098I The Byte Code Modification engine has loaded predefined class {0}." },
            { BCM_MAIN_WLREQUESTINTERCEPTOR_NONE_FOR_BCM_WARNING,
                    "CYND6099W The Byte Code Modification engine could not identify a list of classes to be instrumented." },
            { BCM_MAIN_WLREQUESTINTERCEPTOR_START_PUBLIC_METHODS_MESSAGE,
                    "CYND6100I The Byte Code Modification engine is starting public methods of class {0}." },
            { BCM_MAIN_WLREQUESTINTERCEPTOR_START_PUBLIC_METHODS_MESSAGE_METHODNAME,
                    "CYND6101I The name of the method is {0}." },
            { BCM_MAIN_WLREQUESTINTERCEPTOR_END_PUBLIC_METHODS_MESSAGE,
                    "CYND6102I The Byte Code Modification engine is ending public methods of class {0}." },
            { BCM_MAIN_WLREQUESTINTERCEPTOR_START_DECLARED_METHODS_MESSAGE,
                    "CYND6103I The Byte Code Modification engine is starting declared methods of class {0}." },
            { BCM_MAIN_WLREQUESTINTERCEPTOR_START_DECLARED_METHODS_MESSAGE_METHODNAME,
                    "CYND6104I The name of the method is {0}." },
            { BCM_MAIN_WLREQUESTINTERCEPTOR_END_DECLARED_METHODS_MESSAGE,
                    "CYND6105I The Byte Code Modification engine is ending declared methods of class {0}." },
            { BCM_MAIN_WLREQUESTINTERCEPTOR_START_PUBLIC_FIELDS_MESSAGE,
                    "CYND6106I The Byte Code Modification engine is starting public fields of class {0}." },
            { BCM_MAIN_WLREQUESTINTERCEPTOR_PUBLIC_FIELDS_MESSAGE_FIELDNAME,
                    "CYND6107I The name of the field is {0}." },
            { BCM_MAIN_WLREQUESTINTERCEPTOR_END_PUBLIC_FIELDS_MESSAGE,
                    "CYND6108I The Byte Code Modification engine is ending public fields of class {0}." },
            { BCM_MAIN_WLREQUESTINTERCEPTOR_START_DECLARED_FIELDS_MESSAGE,
                    "CYND6109I The Byte Code Modification engine is starting declared fields of class {0}." },
            { BCM_MAIN_WLREQUESTINTERCEPTOR_DECLARED_FIELDS_MESSAGE_FIELDNAME,
                    "CYND6110I The name of the field is {0}." },
            { BCM_MAIN_WLREQUESTINTERCEPTOR_END_DECLARED_FIELDS_MESSAGE,
                    "CYND6111I The Byte Code Modification engine is ending declared fields of class {0}." },
            { BCM_MAIN_WLREQUESTINTERCEPTOR_LOADING_CLASSES_MESSAGE,
                    "CYND6112I The Byte Code Modification engine is loading classes." },
            { BCM_MAIN_WLREQUESTINTERCEPTOR_NO_DIRECTORY_FOUND_MESSAGE,
                    "CYND6113I The Byte Code Modification engine could not find directory {0}." },
            { BCM_MAIN_WLREQUESTINTERCEPTOR_SPECIFY_DIRECTORY_MESSAGE,
                    "CYND6114I The Byte Code Modification engine could not find its working directory." },
            { BCM_MAIN_WLREQUESTINTERCEPTOR_DELETING_FILE_MESSAGE,
                    "CYND6115I The Byte Code Modification engine is deleting file {0}." },
            { BCM_MAIN_WLREQUESTINTERCEPTOR_DELETING_DIRECTORY_MESSAGE,
                    "CYND6116I The Byte Code Modification engine is deleting directory {0}." },
            { BCM_MAIN_WLREQUESTINTERCEPTOR_START_LOADING_MESSAGE,
                    "CYND6117I The Byte Code Modification engine is starting to load predefined classes. The resource URL is {0}. The resource name is {1}." },
            { BCM_MAIN_WLREQUESTINTERCEPTOR_NO_RESOURCE_FOUND_MESSAGE,
                    "CYND6118I The Byte Code Modification engine could not find a resource for {0}." },
            { BCM_MAIN_WLREQUESTINTERCEPTOR_STREAM_IS_NULL_MESSAGE,
                    "CYND6119I The stream is null for {0}." },
            { BCM_MAIN_WLREQUESTINTERCEPTOR_CREATING_DIR_MESSAGE,
                    "CYND6120I The Byte Code Modification engine is creating directory {0}." },
            { BCM_MAIN_WLREQUESTINTERCEPTOR_END_LOADING_MESSAGE,
                    "CYND6121I The Byte Code Modification engine has finished loading a predefined class. The resource URL is {0}." },
            { BCM_MAIN_WLREQUESTINTERCEPTOR_MODIFYING_CLASS_MESSAGE,
                    "CYND6122I The Byte Code Modification engine is modifying class {0}." },
            { BCM_MAIN_WLREQUESTINTERCEPTOR_MODIFIED_LENGTH_MESSAGE,
                    "CYND6123I The Byte Code Modification engine has modified the length of a class. The new length is {0}. The original length was {1}." },
            { BCM_MAIN_BCMSYSTEM_EXCEPTION,
                    "CYNB6100E Exception {0} has occurred." },
            { BCM_MAIN_BCMSYSTEM_NOT_FOUND_EXCEPTION,
                    "CYNB6101E The default Byte Code Modification properties file {0} was not found." },
            { BCM_MAIN_SYSTEMCLASS_INSTRUMENTATION_EXCEPTION,
                    "CYNB6103E An exception occurred while attempting to Byte Code Modify system class {0}." },
            { BCM_MAIN_APPLCLASS_INSTRUMENTATION_EXCEPTION,
                    "CYNB6104E An exception occurred while attempting to Byte Code Modify application class {0}." },
            { BCM_MAIN_EXCEPTION_BUILDING_WPSREQUESTINTERCEPTOR,
                    "CYNB6105E An exception occurred while Byte Code Modification was attempting to build its WPSRequestInterceptor component." },
            { BCM_MAIN_BCMANCHOR_USERBCM_XMLFILE,
                    "CYNB6106I The name of this userbcm.xmlfile is {0}." },
            { BCM_MAIN_STANDALONEBCM_INSTRUMENTING_MESSAGE,
                    "CYNB6107I Byte Code Modification is instrumenting method {0}." },
            { BCM_MAIN_APPLICATIONBCMENGINE_SKIPMETHOD_LARGECODE_WARNING,
                    "CYND6007W BCM not instrumenting method {0} for class {1}. The method has code attribute length greater than 65535 after instrumentation." },
            { BCM_MAIN_BCMPREPROCESSOR_INIT_MESSAGE,
                    "CYNB6108I The Byte Code Modification class pre-processor is starting." },
            { BCM_MAIN_BCMPREPROCESSOR_INIT_DONE_MESSAGE,
                    "CYNB6109I The Byte Code Modification class pre-processor has started." },
            { BCM_MAIN_BCMPREPROCESSOR_INITIALIZED_MESSAGE,
                    "CYNB6110I The Byte Code Modification class pre-processor has been initialized." },
            { BCM_MAIN_WBIREQUESTINTERCEPTOR_LOAD_CLASS_MESSAGE,
                    "CYNB6111I The Byte Code Modification engine is checking whether class {0} is to be instrumented." },
            { BCM_MAIN_WBIREQUESTINTERCEPTOR_BCMED_MESSAGE,
                    "CYNB6112I Class {0} is registered for instrumentation by the Byte Code Modification engine." } };
}

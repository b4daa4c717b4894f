package com.ibm.tivoli.kyn.gccollector;

/**
 * The parse engine chosen for the VM version "2.3". Its log is read with the same patterns,
 * KYNIIBMGCParsePatterns, as KYNIBMGCParseEngine reads them.
 */
class KYNIBMJDK5GCParseEngine
        extends KYNIBMGCParseEngine {

    private static final KYNIBMJDK5GCParseEngine parser = new KYNIBMJDK5GCParseEngine();


    static KYNIBMJDK5GCParseEngine getParserInstance() {
        return parser;
    }

}

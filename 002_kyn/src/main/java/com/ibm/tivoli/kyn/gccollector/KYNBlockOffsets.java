package com.ibm.tivoli.kyn.gccollector;

/**
 * Where in a message of one type its tokens of interest stand, as KYNIGCParseEngine.offsets
 * returns it.
 */
class KYNBlockOffsets {
}

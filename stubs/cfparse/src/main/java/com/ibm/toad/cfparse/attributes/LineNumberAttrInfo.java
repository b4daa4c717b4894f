/*
 * Stand-in for the outside class-file library: a snapshot of a LineNumberTable.
 */
package com.ibm.toad.cfparse.attributes;

public class LineNumberAttrInfo extends AttrInfo {
    private final int[] startPCs;
    private final int[] lines;

    public LineNumberAttrInfo(int[] startPCs, int[] lines, Runnable remover) {
        super("LineNumberTable", remover);
        this.startPCs = startPCs;
        this.lines = lines;
    }

    public int length() {
        return lines.length;
    }

    public int getStartPC(int i) {
        return startPCs[i];
    }

    public int getLineNumber(int i) {
        return lines[i];
    }
}

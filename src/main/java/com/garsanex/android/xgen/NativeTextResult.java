/*
 * Holds a byte buffer with X and Y sizes and a baseline in final fields; the three-argument
 * constructor uses baseline 0.
 */
package com.garsanex.android.xgen;

public class NativeTextResult {
    public final byte[] data;
    public final int sizeX;
    public final int sizeY;
    public final int baseline;

    public NativeTextResult(byte[] data, int sizeX, int sizeY) {
        this(data, sizeX, sizeY, 0);
    }

    public NativeTextResult(byte[] data, int sizeX, int sizeY, int baseline) {
        this.data = data;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.baseline = baseline;
    }
}

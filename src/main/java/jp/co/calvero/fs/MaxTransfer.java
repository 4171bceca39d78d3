/*
 * Caps, in bytes, how much FatFile merges into one cluster transfer.
 */
package jp.co.calvero.fs;

public class MaxTransfer {
    public final static int MAX_TRANSFER = 0x0002_0000;
}

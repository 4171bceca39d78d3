/*
 * Byte-source contract: open, close, total length, sequential read, and seek to an offset.
 */
package org.libsdl.app;

public interface JReaderInterface {
    public int      Open();
    public int      Close();
    public long     GetLength();
    public int      Read(byte[] aBuffer, int aSize);
    public long     Seek(long aOffset);
}

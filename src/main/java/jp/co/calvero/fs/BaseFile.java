/*
 * Positioned file access: read and write take a buffer, a length and an offset, seek and
 * getCurrentPos manage the position, and flush is also provided.
 */
package jp.co.calvero.fs;

public interface BaseFile {
    ScsiFsStatus read( byte[] buffer, int length, int offset);
    ScsiFsStatus write( byte[] buffer, int length, int offset);
    void seek( long offset);
    long getCurrentPos();
    long getFileSize();
    void flush();
}

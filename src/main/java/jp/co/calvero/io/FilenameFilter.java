/*
 * Callback that accepts or rejects a file name, given its File.
 */
package jp.co.calvero.io;

public interface FilenameFilter {

    public boolean accept(File pathname, String filename);
}

/*
 * Callback deciding whether a given File is accepted, returning true to keep it.
 */
package jp.co.calvero.io;

public interface FileFilter {
	public boolean accept(File fl);
}

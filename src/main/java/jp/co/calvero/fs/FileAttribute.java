/*
 * Holds four attribute flags of a file as plain public booleans.
 */
package jp.co.calvero.fs;

public class FileAttribute
{
    public boolean m_ReadOnly;
    public boolean m_Hidden;
    public boolean m_System;
    public boolean m_Archive;
}

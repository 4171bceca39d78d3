/*
 * Holds a single integer status value with no further logic.
 */
package org.libsdl.app;

class JUopStatus {
    public int mUopStatus;
}

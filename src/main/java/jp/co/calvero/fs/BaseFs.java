/*
 * File system entry point: init, the root BaseDirectory, and cluster totals returned inside a
 * ScsiFsStatus, where a free-cluster recheck can be forced.
 */
package jp.co.calvero.fs;

public interface BaseFs {
    ScsiFsStatus init();		// initialize
    BaseDirectory getRootDirectory();
    ScsiFsStatus getTotalClusters();	
    ScsiFsStatus getFreeClusters( boolean bForceRecheck);
    int getClusterSize();
}

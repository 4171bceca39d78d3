/*
 * Presents a java.io.File-style API that sends each path either to the platform file system or to
 * a mounted volume: a SCSI partition, an ISO image, or an SMB share. The static tables g_fs and
 * g_mountPath are built by init and addIsoVolume through FileSystem.list and makeMountPath.
 * Constructors match an absolute path against those mount paths in parseOrg and split the rest
 * into parent and name. Almost every query first calls exists(), which reruns parsePath to find
 * the directory entry or to rebuild a reflective SMB object. Mutating calls then load() the
 * parent's directory handle before acting on it, and all instances share the static tables and
 * cached reflection handles.
 */
package jp.co.calvero.io;

import dalvik.system.DexClassLoader;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

import jp.co.calvero.fs.BaseDirEntryInfo;
import jp.co.calvero.fs.BaseDirectory;
import jp.co.calvero.fs.BaseFile;
import jp.co.calvero.fs.CancelLink;
import jp.co.calvero.fs.DateTimeInfo;
import jp.co.calvero.fs.PurgeLink;
import jp.co.calvero.fs.ScsiCmd;
import jp.co.calvero.fs.ScsiDisk;
import jp.co.calvero.fs.ScsiDiskMediaChecker;
import jp.co.calvero.fs.ScsiFs;
import jp.co.calvero.fs.ScsiFsStatus;
import jp.co.calvero.fs.ScsiPartition;
import jp.co.calvero.fs.UdfFile;
import jp.co.calvero.fs.VolFileCmd;

/**
 * Needed because init reads the deprecated Date getters for its expiry check.
 */
@SuppressWarnings("deprecation")
public class File {
    /**
     * When true, init compares today's date with the three fields below and, once that date has
     * passed, lists no devices at all by handing FileSystem.list a null command array.
     */
    private static boolean evaluation_expire_date = false;
    private static int evaluation_expire_day   = 31;
    private static int evaluation_expire_month = 12;
    private static int evaluation_expire_year  = 2015;

	/**
	 * Placed between the disk number and the partition number in a mount path, so disk 0,
	 * partition 1 becomes prefix + "0" + ".Part" + "1".
	 */
	public static final String        identifier_2nd = ".Part";

    /**
     * Follows mountPoint and the separator in every SCSI mount path, e.g. "/mnt/USB#0.Part1" when
     * init is given "/mnt" on a '/' platform.
     */
    public static final String        identifier    = "USB#";
    public static final char    separatorChar       = java.io.File.separatorChar;
    public static final String        separator     = java.io.File.separator;
    public static final char pathSeparatorChar      = java.io.File.pathSeparatorChar;
    public static final String pathSeparator        = java.io.File.pathSeparator;
    /**
     * Root under which every volume is shown. init replaces it and recomputes the three prefixes
     * below, which here are built from the empty initial value.
     */
    public static       String        mountPoint    = "";
    public static       String        prefix        = mountPoint + separator + identifier;
    public static       String        smb_prefix    = mountPoint + separator + "SMB";
    public static       String        iso_prefix    = mountPoint + separator + "ISO";
    
    /**
     * When true, makeMountPath appends a file-system tag such as "(FAT32)" to SCSI mount paths.
     * SMB and ISO paths never get one.
     */
    public static boolean             displayFormat = false;

    /**
     * Parallel to g_mountPath: g_mountPath[i] is the path prefix under which g_fs[i] is reached.
     * Every rebuild in this class reallocates both arrays so their lengths match.
     */
    protected static FileSystem  [] g_fs    = new FileSystem  [0];
    protected static String      [] g_mountPath = new String[0];
    /**
     * Credentials table that parsePath searches by domain and server when building an SMB URL. It
     * stays null until smb_init is called.
     */
    protected static SmbPassword [] g_smbPassword = null;
    protected static File g_file = null;
    /**
     * Command for the single ISO image, if any. It is set by the first addIsoVolume and cleared by
     * deleteIsoVolume, and init adds it to the device list so the image survives a re-init.
     */
    protected static VolFileCmd g_iso = null;

    /**
     * Bit flags for setUnsupportFS. unsupportFs_MSFS is the union of the FAT, exFAT and NTFS bits
     * (0x01 | 0x02 | 0x04 = 0x07).
     */
    public static final int unsupportFs_FAT   = 0x01;
    public static final int unsupportFs_exFAT = 0x02;
    public static final int unsupportFs_NTFS  = 0x04;
    public static final int unsupportFs_MSFS  = 0x07;
    public static final int unsupportFs_UDF   = 0x08;

    /**
     * Dex file holding the SMB classes, placed in the external files directory. Whether it exists
     * when setFilesDir runs decides whether init may enable SMB.
     */
    private static java.io.File g_dexFile = null;
    private static java.io.File g_appFilesDir = null;
    private static java.io.File g_extFilesDir = null;
    private static boolean g_enableSmb = false;
    /**
     * Created once by getClassLoader on the first SMB operation and reused by all instances.
     */
    private static ClassLoader g_classLoader = null;
    /**
     * The reflective classes, constructors and methods below are resolved on first use and cached
     * statically, so the reflection lookup runs once per process rather than per call.
     */
    private static Class<?> g_classSmbAuthException = null;
    private static Method g_getNtStatus = null;
    private static Class<?> g_classNtlmPasswordAuthentication = null;
    private static Constructor<?> g_constNtlmPasswordAuthenticationDUP = null;
    private static Constructor<?> g_constNtlmPasswordAuthenticationI = null;
    private static Class<?> g_class = null;
    private static Constructor<?> g_constSmbFileSA = null;
    private static Constructor<?> g_constSmbFileS = null;
    /**
     * SmbFile instance for this path. parsePath replaces it each time it runs for an SMB volume,
     * and it stays null if the reflective construction fails.
     */
    public  Object m_smb = null;
    private static Method g_canRead = null;
    private static Method g_canWrite = null;
    private static Method g_exists = null;
    private static Method g_isDirectory = null;
    private static Method g_isFile = null;
    private static Method g_isHidden = null;
    private static Method g_lastModified = null;
    private static Method g_length = null;
    private static Method g_createNewFile = null;
    private static Method g_delete = null;
    private static Method g_list = null;
    private static Method g_mkdir = null;
    private static Method g_renameTo = null;
    private static Method g_setLastModified = null;
    /**
     * Reset to 0 before each SMB call. It is set from getNtStatus when the call fails with the SMB
     * authentication exception.
     */
    public int m_smbNtStatus = 0;

    /**
     * Directory handle. parsePath sets it for a volume root, and load() sets it when the entry is
     * a directory.
     */
    protected BaseDirectory m_dir;
    /**
     * Open file handle set by load() when the entry is not a directory.
     */
    protected BaseFile m_file;
    /**
     * Entry found for the last path component by the most recent parsePath. It is null when the
     * path is missing, and also when it is the volume root.
     */
    protected BaseDirEntryInfo m_info;
    protected String m_name;
    protected String m_parent;
    /**
     * Directory in which m_info was found. load() and the subdirectory lookups work through it.
     */
    protected BaseDirectory m_parentDir;
    /**
     * Null means a plain platform path delegated to m_org, otherwise the volume this path lives
     * on.
     */
    public FileSystem m_fs;
    public java.io.File m_org;
    /**
     * Mount path prefix used to rebuild the full visible path. It is null when a File was built
     * directly from a FileSystem, in which case getPath returns only the volume-relative path.
     */
    protected String m_prefix;
    /**
     * Volume-relative path, always starting with the separator, e.g. "/DCIM/a.jpg".
     * makeParentAndName sets it to null if it does not start with the separator.
     */
    protected String m_path;

	/**
	 * Every public method branches on this first. In the platform case it simply delegates to the
	 * wrapped java.io.File.
	 */
	protected boolean isOrg() {
		return m_fs == null;
	}
	
	/**
	 * Only meaningful for a volume path, because it dereferences m_fs without a null check.
	 */
	protected int getSectorSize() {
		return m_fs.getSectorSize();
	}

	protected int getClusterSize() {
		return m_fs.getClusterSize();
	}
	
	/**
	 * Stores the bitmask of unsupportFs_ flags in ScsiPartition's static field, where the
	 * partition code reads it.
	 */
	public static void setUnsupportFS( final int unsupport ) {
		ScsiPartition.g_unsupportFs = unsupport;
	}

	/**
	 * Reads the ScsiPartition flag that init clears just before listing file systems.
	 */
	public static boolean isUnknownPartitionAvailable( ) {
		return ScsiPartition.g_unknownAvailable;
	}
	
	public static void registerMediaChecker( final ScsiDiskMediaChecker mc, final Void args ) {
		
		FileSystem.registerMediaChecker( mc, args );
		
	}
	
	/**
	 * Collects the mount path of each non-SMB volume whose file system reports that it belongs to
	 * the given disk. SMB entries are skipped before getFs() is consulted, and the result is an
	 * empty array when nothing matches.
	 */
	public static String[] getScsiDiskMountPaths( final ScsiDisk disk ) {
		
		ArrayList< String > list = new ArrayList< String >();

		if( g_fs != null ) {
			for( int i=0 ; i<g_fs.length ; i++ ) {
				
				if( g_fs[i].isSMB() ) {
					continue;
				}

				if( g_fs[i].getFs().isOwnScsiDisk( disk ) ) {
					list.add( g_mountPath[ i ] );
				}
			}
		}
		
		return list.toArray( new String[ list.size() ] );
	}

	/**
	 * Re-reads the partition table of each non-SMB volume on the disk and swaps in the first
	 * partition found. g_mountPath is left untouched, so the volume keeps its earlier disk and
	 * partition numbering.
	 */
	public static void reinit( final ScsiDisk disk ) {
		
		if( g_fs != null ) {
			for( int i=0 ; i<g_fs.length ; i++ ) {
				
				if( g_fs[i].isSMB() ) {
					continue;
				}

				if( g_fs[i].getFs().isOwnScsiDisk( disk ) ) {
					ScsiPartition partition = g_fs[i].getFs().getScsiPartition();
					if( partition != null ) {
						partition.init();
						
						ScsiFs[] parts = partition.list();
						// An empty partition list leaves the volume's old file system in place.
						if( parts.length > 0 ) {
							g_fs[i].updateScsiFs( parts[0] );
						}
					}
				}
			}
		}
	}
	
	/**
	 * init calls this before rebuilding the tables, so every PurgeLink registered for the old
	 * volumes is purged.
	 */
	public static void finish() {
		PurgeLink.purgeAll();
	}
	
    public static void cancel() {
    	CancelLink.cancelAll();
    }
    
	/**
	 * Derives the visible root for one volume. SMB and the ISO image get fixed prefixes, and the
	 * others get disk and partition numbers. For example, with mountPoint "/mnt", disk 1,
	 * partition 2 and FAT16 with displayFormat on, the result is "/mnt/USB#1.Part2(FAT16)", or
	 * "/mnt/USB#1.Part2" with it off.
	 */
	private static String makeMountPath( FileSystem fs ) {
		
		String mountPath;
		if( displayFormat ) {
			String fstype;
			
			if( fs.isSMB()) {
				mountPath = smb_prefix;
			}
			else if( fs.getFs().isOwnScsiCmd( g_iso ) ) {
				mountPath = iso_prefix;
			} else {
				if( fs.getFs().isFAT12() ) {
					fstype = "(FAT12)";
				} else if( fs.getFs().isFAT16() ) {
					fstype = "(FAT16)";
				} else if( fs.getFs().isFAT32() ) {
					fstype = "(FAT32)";
				} else if( fs.getFs().isEXFAT() ) {
					fstype = "(EXFAT)";
				} else if( fs.getFs().isNTFS() ) {
					fstype = "(NTFS)";
				} else if( fs.getFs().isUDF() ) {
					fstype = "(UDF)";	
				} else {
					fstype = "(UNKNOWN)";
				}
				mountPath = prefix + fs.getDiskNumber() + 
							identifier_2nd + fs.getPartitionNumber() + fstype;
			}
		} else {
			if( fs.isSMB() ) {
				mountPath = smb_prefix;
			} else if( fs.getFs().isOwnScsiCmd( g_iso ) ) {
				mountPath = iso_prefix;
			} else {
				mountPath = prefix + fs.getDiskNumber() + 
							identifier_2nd + fs.getPartitionNumber();
			}
		}
		return mountPath;
	}
	
	/**
	 * The first call creates the image command with 2048, lists its file systems and appends them
	 * after the existing volumes. Later calls only point the existing command at a new image file
	 * and refresh the cached inquiry data; they do not relist partitions.
	 */
	public static void addIsoVolume( final String iso ) {
		if( g_iso == null ) {
			g_iso = new VolFileCmd( iso, 2048 );

			// With no volumes yet, the image's volumes simply become the whole table.
			if( g_fs == null || g_fs.length == 0) {
				g_fs = FileSystem.list( new ScsiCmd[] { g_iso }, false);
				g_mountPath = new String[ g_fs.length ];
				for( int i=0 ; i<g_fs.length ; i++ ) {
					g_mountPath[i] = makeMountPath( g_fs[i] );
				}
			} else {
				FileSystem[] fs = FileSystem.list( new ScsiCmd[] { g_iso }, false);
				
				// If the image yields no file system, the tables stay as they were. g_iso stays
				// set, though, so the next call takes the replace-image branch.
				if( fs == null || fs.length <= 0 ) {
					return;
				}
				
				FileSystem[] old_fs = g_fs;
				// Old entries keep their indexes and new ones are appended, e.g. 2 old plus 1 new
				// gives a 3-element array with the image at index 2.
				g_fs = new FileSystem[ old_fs.length + fs.length ];
				for( int i=0 ; i<old_fs.length ; i++ ) {
					g_fs[i] = old_fs[i];
				}
				for( int i=0 ; i<fs.length ; i++ ) {
					g_fs[ old_fs.length + i ] = fs[i];
				}
				
				// Every mount path is recomputed, not only the new ones, because the array is
				// rebuilt whole.
				g_mountPath = new String[ g_fs.length ];
				for( int i=0 ; i<old_fs.length ; i++ ) {
					g_mountPath[i] = makeMountPath( old_fs[i] );
				}
				for( int i=0 ; i<fs.length ; i++ ) {
					g_mountPath[ old_fs.length + i ] = makeMountPath( fs[i] );
				}
			}
		} else {
			// The command object stays the same, so isOwnScsiCmd still identifies the image's
			// volumes below.
			g_iso.setVolFile( iso );

			if( g_fs != null ) {
				for( FileSystem fs : g_fs ) {
					if( !fs.isSMB() && fs.getFs().isOwnScsiCmd(g_iso) ) {
						// Inquiry data is read into a 36-byte buffer. It is copied into the volume
						// only when the inquiry returns status 0, so a failed read keeps the
						// previous data.
						byte[] inq = new byte[36];
						if( fs.getFs().getInquiry( inq ).getStatusCode() == 0 ) {
							fs.setInquiry( inq );
						}
					}
				}
			}
		}
	}
	
	/**
	 * Removes the first volume backed by the ISO command, compacts both tables and forgets the
	 * command. It does nothing if there is no image, or if no volume uses it.
	 */
	public static void deleteIsoVolume() {
		if( g_iso == null || g_fs == null ) {
			return;
		}

		int i;
		for( i=0 ; i<g_fs.length ; i++ ) {
			if( !g_fs[i].isSMB() && g_fs[i].getFs().isOwnScsiCmd(g_iso) ) {
				break;
			}
		}
		// The loop ran to the end without a match, so g_iso is left set.
		if( i == g_fs.length ) {
			return;
		}
		
		if( g_fs.length == 1 ) {
			g_fs = new FileSystem[ 0 ];
			g_mountPath = new String[ 0 ];
		} else {
			FileSystem[] old_g_fs = g_fs;
			g_fs = new FileSystem[ g_fs.length - 1 ];
			// Entries before index i keep their slot, entries after it shift down by one, and
			// entry i itself is dropped. For example, removing index 1 of [A, B, C] gives [A, C].
			for( int j=0 ; j<old_g_fs.length ; j++ ) {
				if( j < i ) {
					g_fs[j] = old_g_fs[j];
				} else if( j > i ) {
					g_fs[j-1] = old_g_fs[j];
				}
			}
			
			g_mountPath = new String[ g_fs.length ];
			for( int j=0 ; j<g_fs.length ; j++ ) {
				g_mountPath[j] = makeMountPath( g_fs[j] );
			}
		}
		
		g_iso = null;
	}

    /**
     * Keeps the caller's array itself, so later changes to its elements are seen by parsePath.
     */
    public static void smb_init( final SmbPassword[] pass ) {
    	g_smbPassword = pass;
    }

    /**
     * Shorthand with SMB off, an empty mount point and plain (untagged) mount names.
     */
    public static void init( final ScsiCmd[] scsiCmd ) {
    	init( scsiCmd, false, "", false);
    }

    /**
     * Rebuilds every static table from the given SCSI commands. The mount prefixes are updated
     * before makeMountPath uses them, and the listing runs after finish() has purged the previous
     * volumes. A previously added ISO command is appended to the list so the image remains
     * mounted.
     */
    public static void init (final ScsiCmd[] scsiCmd, final boolean enableSmb, final String mntpoint, final boolean display ) {
    	
    	ScsiCmd[] scmd;
    	
    	if( g_iso != null ) {
    		// A null device list with an image present mounts only the image.
    		if( scsiCmd == null ) {
    			scmd = new ScsiCmd[] { g_iso };
    		} else {
        		scmd = new ScsiCmd[scsiCmd.length + 1];
        		System.arraycopy( scsiCmd, 0, scmd, 0, scsiCmd.length );
        		scmd[scsiCmd.length] = g_iso;
    		}
    	} else {
    		scmd = scsiCmd;
    	}
    	
    	mountPoint = mntpoint;
        prefix     = mountPoint + separator + identifier;
        smb_prefix = mountPoint + separator + "SMB";
        iso_prefix = mountPoint + separator + "ISO";

        displayFormat = display;
        
        // The date is compared as year, then month, then day. getYear counts from 1900 and
        // getMonth from 0, hence the two corrections.
        boolean expire = false;
        if( evaluation_expire_date ) {
	        Date today = new Date();
	        int year  = today.getYear() + 1900;
	        int month = today.getMonth() + 1;
	        int day   = today.getDate();
	        
	        if( year > evaluation_expire_year ) {
	        	expire = true;
	        } else if( year == evaluation_expire_year ) {
	        	if( month > evaluation_expire_month ) {
	        		expire = true;
	        	} else if( month == evaluation_expire_month ) {
		        	if( day > evaluation_expire_day ) {
		        		expire = true;
		        	}
	        	}
	        }
	        if( expire ) {
	    		scmd = null;
	        }
        }
        
    	finish();
    	ScsiPartition.g_unknownAvailable = false;
        // SMB is listed only when the caller asks for it and setFilesDir found the dex file; & on
        // two booleans gives the logical AND.
        g_fs    = FileSystem.list( scmd, enableSmb&g_enableSmb );
        
        g_mountPath = new String[ g_fs.length ];
        for( int i=0 ; i<g_fs.length ; i++ ) {
        	g_mountPath[i] = makeMountPath( g_fs[i] );
        }
        // Root File built from the separator once the new mount paths exist.
        g_file = new File( separator );
    }
    
    /**
     * Returns the internal array itself, so callers see the same object that addIsoVolume and
     * deleteIsoVolume later replace.
     */
    public static String[] getMountPath(){
    	return g_mountPath;
    }

    /**
     * Must run before init for SMB to be offered, because g_enableSmb is only set here. The app
     * files directory becomes the DexClassLoader's optimized-output directory.
     */
    public static void setFilesDir( java.io.File appFilesDir, java.io.File extFilesDir ) {
    	g_appFilesDir = appFilesDir;
    	g_extFilesDir = extFilesDir;
    	g_dexFile = new java.io.File( extFilesDir, "jcifs.dex" );
    	g_enableSmb = g_dexFile.exists();
    }
    
    public static java.io.File dexFile() {
		return g_dexFile;
    }
    
    /**
     * Built lazily from g_dexFile and g_appFilesDir, so setFilesDir must have been called first.
     * The parent is this class's own loader, so the loaded SMB classes resolve shared platform
     * types through it.
     */
    private ClassLoader getClassLoader() {
    	if( g_classLoader == null ) {
			g_classLoader = new DexClassLoader( g_dexFile.getAbsolutePath(), g_appFilesDir.getAbsolutePath(), null, this.getClass().getClassLoader() ); 
    	}
    	return g_classLoader;
    }
    
    /**
     * Returns null until some SMB operation has created the loader.
     */
    protected static ClassLoader getSmbFileClassLoader() {
    	return g_classLoader;
    }
    
    /**
     * On failure the stack trace is printed and the field stays null, so the next call tries to
     * load the class again.
     */
    private void loadClassSmbAuthException() {
    	if( g_classSmbAuthException == null ) {
			try {
				g_classSmbAuthException = getClassLoader().loadClass( "jcifs.smb.SmbAuthException" );
			} catch( Exception e ) {
				e.printStackTrace();
			}
        }
    }
    
    /**
     * Reads the NT status code from an SMB authentication exception by reflection. Callers pass
     * only a cause whose class equals the loaded exception class, which guarantees that class is
     * non-null here. It returns 0 when the reflective call fails.
     */
    private int getNtStatus( Object e ) {
    	int status = 0;

		loadClassSmbAuthException();
    	try {
    		if( g_getNtStatus == null ) {
        		g_getNtStatus = g_classSmbAuthException.getMethod( "getNtStatus" );
    		}
    		status = (Integer)( g_getNtStatus.invoke( e ) );
    	} catch( NoSuchMethodException ee ) {
    		ee.printStackTrace();
    	} catch( IllegalArgumentException ee ) {
			ee.printStackTrace();
		} catch( IllegalAccessException ee ) {
			ee.printStackTrace();
		} catch( InvocationTargetException ee ) {
			ee.printStackTrace();
		}
		
    	return status;
    }
    
    private void loadClassNtlmPasswordAuthentication() {
    	if( g_classNtlmPasswordAuthentication == null ) {
			try {
				g_classNtlmPasswordAuthentication = getClassLoader().loadClass( "jcifs.smb.NtlmPasswordAuthentication" );
			} catch( Exception e ) {
				e.printStackTrace();
			}
        }
    }
    
	/**
	 * Builds an NtlmPasswordAuthentication from domain, user and password through a cached
	 * constructor. Any reflection failure is printed and null is returned.
	 */
	private Object NtlmPasswordAuthentication( String domain, String user, String password ) {
    	Object n = null;

		loadClassNtlmPasswordAuthentication();
    	try {
    		if( g_constNtlmPasswordAuthenticationDUP == null ) {
    			g_constNtlmPasswordAuthenticationDUP = g_classNtlmPasswordAuthentication.getConstructor( new Class[] {String.class, String.class, String.class} );
    		}
			n = g_constNtlmPasswordAuthenticationDUP.newInstance( domain, user, password );
    	} catch( NoSuchMethodException ee ) {
    		ee.printStackTrace();
    	} catch( NullPointerException ee ) {
    		ee.printStackTrace();
    	} catch( IllegalArgumentException ee ) {
			ee.printStackTrace();
		} catch( InstantiationException ee ) {
			ee.printStackTrace();
		} catch( IllegalAccessException ee ) {
			ee.printStackTrace();
		} catch( InvocationTargetException ee ) {
			ee.printStackTrace();
		}
		
    	return n;
    }
	
	/**
	 * Same as the three-argument form, using the class's single-string constructor.
	 */
	private Object NtlmPasswordAuthentication( String domain_user_password ) {
    	Object n = null;

		loadClassNtlmPasswordAuthentication();
    	try {
    		if( g_constNtlmPasswordAuthenticationI == null ) {
    			g_constNtlmPasswordAuthenticationI = g_classNtlmPasswordAuthentication.getConstructor( new Class[] {String.class} );
    		}
			n = g_constNtlmPasswordAuthenticationI.newInstance( domain_user_password );
    	} catch( NoSuchMethodException ee ) {
    		ee.printStackTrace();
    	} catch( NullPointerException ee ) {
    		ee.printStackTrace();
    	} catch( IllegalArgumentException ee ) {
			ee.printStackTrace();
		} catch( InstantiationException ee ) {
			ee.printStackTrace();
		} catch( IllegalAccessException ee ) {
			ee.printStackTrace();
		} catch( InvocationTargetException ee ) {
			ee.printStackTrace();
		}
		
    	return n;
    }
	
	/**
	 * Loads SmbFile together with the exception and authentication classes. If SmbFile fails to
	 * load, g_class stays null and the next call retries all three.
	 */
	private void loadClass() {
		if( g_class == null ) {
			try {
				g_class = getClassLoader().loadClass( "jcifs.smb.SmbFile" );
				loadClassSmbAuthException();
				loadClassNtlmPasswordAuthentication();
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}
	}
	
	public static Class< ? > getSmbFileClass() {
		return g_class;
	}
	
	/**
	 * Constructs an SmbFile from a URL and an authentication object. The constructor signature
	 * uses the loaded authentication class, so loadClass must have succeeded first. Failures give
	 * null, which makes the later reflective calls on m_smb fail and report false or 0.
	 */
	private Object SmbFile( final String url, final Object auth ) {
    	Object instance = null;

		loadClass();
		try {
    		if( g_constSmbFileSA == null ) {
        		g_constSmbFileSA = g_class.getConstructor( new Class< ? > [] { String.class, g_classNtlmPasswordAuthentication } );
    		}
			instance = g_constSmbFileSA.newInstance( new Object[]{ url, auth } );
    	} catch( NoSuchMethodException ee ) {
    		ee.printStackTrace();
    	} catch( NullPointerException ee ) {
    		ee.printStackTrace();
    	} catch( IllegalArgumentException ee ) {
			ee.printStackTrace();
		} catch( InstantiationException ee ) {
			ee.printStackTrace();
		} catch( IllegalAccessException ee ) {
			ee.printStackTrace();
		} catch( InvocationTargetException ee ) {
			ee.printStackTrace();
		}

    	return instance;
    }

	/**
	 * Single-argument form used when the credentials are already carried in the URL.
	 */
	private Object SmbFile( final String url ) {
    	Object instance = null;

		loadClass();
		try {
    		if( g_constSmbFileS == null ) {
        		g_constSmbFileS = g_class.getConstructor( new Class< ? > [] { String.class } );
    		}
			instance = g_constSmbFileS.newInstance( new Object[]{ url } );
    	} catch( NoSuchMethodException ee ) {
    		ee.printStackTrace();
    	} catch( NullPointerException ee ) {
    		ee.printStackTrace();
    	} catch( IllegalArgumentException ee ) {
			ee.printStackTrace();
		} catch( InstantiationException ee ) {
			ee.printStackTrace();
		} catch( IllegalAccessException ee ) {
			ee.printStackTrace();
		} catch( InvocationTargetException ee ) {
			ee.printStackTrace();
		}

    	return instance;
    }
	
	/**
	 * Turns a platform path into a volume path when it starts with one of the three prefixes. The
	 * first g_mountPath entry that prefixes it wins. For example, "/USB#0.Part1/DCIM" with mount
	 * path "/USB#0.Part1" gives m_path "/DCIM", and the bare mount path gives "/".
	 */
	private void parseOrg() {
		if( g_fs != null ) {
			String orgPath = m_org.getAbsolutePath();
			if (orgPath.startsWith(prefix) || orgPath.startsWith(smb_prefix) || orgPath.startsWith(iso_prefix)) {
                for( int i=0 ; i<g_mountPath.length ; i++ ) {
                	if( orgPath.startsWith( g_mountPath[i] ) ) {
                		m_fs = g_fs[i];
                		m_path = orgPath.substring( g_mountPath[i].length() );
                		if( m_path.length() == 0 ) {
                			m_path = separator;
                		}
                		m_prefix = g_mountPath[i];
                		
                		// Clearing m_org after m_fs is set marks the object as a volume path for
                		// every later isOrg check.
                		this.m_org = null;
                		makeParentAndName();
                		break;
                	}
                }
			}
		}
	}
	
    /**
     * The platform file is built first, and parseOrg then decides whether the path actually
     * belongs to a mounted volume.
     */
    public File(String pathname) {
		m_fs = null;
		m_org = new java.io.File( pathname );
		parseOrg();
    }
    
    public File(String parent, String child) {
		m_fs = null;
		m_org = new java.io.File( parent, child );
		parseOrg();
    }
    
    /**
     * With a FileSystem, the pathname is taken as volume-relative and m_prefix stays null, so
     * getPath and getParent return bare volume paths.
     */
    public File(FileSystem fs, String pathname) {
    	if( fs == null ) {
			m_fs = null;
			m_org = new java.io.File( pathname );
			parseOrg();
    	} else {
    		m_fs = fs;
    		m_org = null;
        	m_path = pathname;
        	makeParentAndName();
    	}
    }
    
    /**
     * Joins the parts without doubling the root separator: parent "/" and child "a" give "/a",
     * while parent "/a" and child "b" give "/a/b".
     */
    public File(FileSystem fs, String parent, String child) {
    	if( fs == null ) {
    		m_fs = null;
        	m_org = new java.io.File( parent, child );
        	parseOrg();
    	} else {
	    	m_fs = fs;
	    	m_org = null;
	    	
	    	if( parent.equals( separator ) ) {
	    		m_path = parent + child;
	    	} else {
	    		m_path = parent + separator + child;
	    	}
	    	
	    	makeParentAndName();
    	}
    }
    
    /**
     * The child inherits the parent's volume and prefix, so children of a mounted path keep
     * reporting mount-qualified paths.
     */
    public File(File parent, String child) {
    	if( parent.m_fs == null ) {
    		m_fs = null;
        	m_org = new java.io.File( parent.m_org, child );
        	parseOrg();
    	} else {
    		m_fs = parent.m_fs;
        	m_prefix = parent.m_prefix;
        	m_org = null;
        	
        	if( parent.m_path.equals( separator ) ) {
	        	m_path = parent.m_path + child;
	        } else {
	        	m_path = parent.m_path + separator + child;
	        }
	    	
	    	makeParentAndName();
    	}
    }
    
    /**
     * Wraps an existing platform file and lets parseOrg move it onto a volume when it lies under a
     * mount path.
     */
    private File( final java.io.File org ) {
		m_fs = null;
		m_org = org;
		parseOrg();
    }
    
    /**
     * Splits m_path at the last separator. "/" gives no parent and name "/", "/a" gives parent "/"
     * and name "a", and "/a/b" gives parent "/a" and name "b". A trailing separator as in "/a/"
     * gives parent "/a" and a null name, and an empty path leaves both unset.
     */
    private void makeParentAndName() {
    	if( m_path == null ) {
    		return;
    	}
    	
      	int path_len = m_path.length();
      	if( path_len == 0 ) {
      		return;
      	}
      	// Relative volume paths are rejected by nulling m_path.
      	if( m_path.charAt(0) != separatorChar ) {
      		m_path = null;
      		return;
      	}
      	
      	int p = m_path.lastIndexOf( separatorChar );
      	
      	if( p == 0 ) {
      		if( path_len == 1 ) {
      	      	m_parent = null;
      	      	m_name = separator;
      			return;
      		} else {
	      		m_parent = separator;
      		}
      	} else {
	      	char[] parent = new char[ p ];
	      	m_path.getChars( 0, p, parent, 0 );
	      	m_parent = new String( parent );
      	}
      	
      	int n = path_len - p - 1;
      	if( n == 0 ) {
      	      	m_name = null;
      	} else {
	      	char[] name = new char[ n ];
	      	m_path.getChars( p + 1, path_len, name, 0 );
	      	m_name = new String( name );
      	}
   }
    
	/**
	 * For a mounted path, the volume root yields the mount path without a trailing separator, and
	 * any other path is prefix plus volume path, e.g. "/USB#0.Part1" + "/DCIM".
	 */
	public String getPath() {
		
    	if( isOrg() ) {
    		return m_org.getPath();
    	} else {
    		if( m_prefix != null ) {
    			if( m_path.equals( separator )) {
    				return m_prefix;
    			} else {
    				return m_prefix + m_path;
    			}
    		} else {
    			return m_path;
    		}
    	}
	}
	
    /**
     * At a mounted root, the mount path is returned with mountPoint cut off. With mountPoint
     * "/mnt" and prefix "/mnt/USB#0.Part1" that is "/USB#0.Part1", including its leading
     * separator.
     */
    public String getName() {
    	
    	if( isOrg() ) {
    		return m_org.getName();
    	} else {
    		if( m_prefix != null && m_path.equals( separator )) {
    			return m_prefix.substring( mountPoint.length() );
    		} else {
    			return m_name;
    		}
    	}
    }
    
    /**
     * A parent of "/" or null both map to the mount path, so "/USB#0.Part1/a" reports
     * "/USB#0.Part1" and "/USB#0.Part1/a/b" reports "/USB#0.Part1/a".
     */
    public String getParent() {
    	
    	if( isOrg() ) {
    		return m_org.getParent();
    	} else {
	    	if( m_prefix != null ) {
	        	if( m_parent == null || m_parent.equals( separator ) ) {
	        		return m_prefix;
	        	} else {
	        		return m_prefix + m_parent;
	        	}
	    	} else {
				return m_parent;
	    	}
    	}
    }
    
    /**
     * A mounted path rebuilds its parent from the full string through parseOrg. A bare volume path
     * makes a new volume-relative File on the same FileSystem.
     */
    public File getParentFile() {
    	if( isOrg() ) {
    		return ( m_org.getParentFile() != null ) ? new File( m_org.getParentFile() ) : null;
    	} else {
    		String parent = getParent();
    		
    		if( parent != null ) {
    	        if( m_prefix != null ) {
    	            return new File( parent );
    	        } else {
    	            return new File( m_fs, parent );
    	        }
    		} else {
    			return null;
    		}
    	}
    }
    
    public boolean isAbsolute() {
    	if( isOrg() ) {
    		return m_org.isAbsolute();
    	} else {
    		// Volume paths are always treated as absolute.
    		return true;
    	}
    }

    public String getAbsolutePath() {
    	if( isOrg() ) {
    		return m_org.getAbsolutePath();
    	} else {
	    	return getPath();
    	}
    }
    
    public File getAbsoluteFile() {
    	if( isOrg() ) {
    		return new File( m_org.getAbsoluteFile() );
    	} else {
    		if( m_prefix != null) {
    	    	return new File( getAbsolutePath() );
    		} else {
    			return new File( m_fs, getAbsolutePath() );
    		}
    	}
    }
    
	/**
	 * Volume paths are returned unchanged; no "." or ".." segments are resolved.
	 */
	public String getCanonicalPath() throws IOException {
    	if( isOrg() ) {
    		return m_org.getCanonicalPath();
    	} else {
    		return getPath();
    	}
	}
	
	public File getCanonicalFile() throws IOException {
    	if( isOrg() ) {
    		return new File( m_org.getCanonicalFile() );
    	} else {
    		if( m_prefix != null) {
    			return new File( getCanonicalPath() );
    		} else {
    			return new File( m_fs, getCanonicalPath() );
    		}
    	}
	}

    /**
     * Resolves m_path against the volume and stores the result in fields instead of returning it.
     * exists() calls it on every query so the answer reflects the current media. For SMB it builds
     * an SmbFile. For other known file systems it walks the directory tree to the last component.
     */
    private void parsePath() {
		if( m_fs.isSMB() ) {
   			// m_path starts with the separator, so element 0 is empty, element 1 is the domain and
   			// element 2 is the server.
   			String pathParts[] = m_path.split( separator );
   			String url = "smb://";

   			// Anonymous access is the default. It is built with empty strings and then replaced by
   			// the class's static ANONYMOUS field when that can be read. If the class is missing,
   			// the method returns without replacing m_smb.
   			Object auth = NtlmPasswordAuthentication("", "", "");
   			try {
	   			Field f = g_classNtlmPasswordAuthentication.getDeclaredField( "ANONYMOUS" );
	   			auth = f.get( null );
	   		} catch( NoSuchFieldException ee ) {
	   			ee.printStackTrace();
	   		} catch( IllegalArgumentException ee ) {
	   			ee.printStackTrace();
	   		} catch( IllegalAccessException ee ) {
	   			ee.printStackTrace();
	   		} catch( NullPointerException e ) {
	   			e.printStackTrace();
	   			return;
   			}

	   		if( pathParts.length >= 2 ) {
	   			if (pathParts.length == 2) {
	   				String domain = pathParts[1];
	   				url += domain + separator;
	   			} else {
		   			String domain = pathParts[1];
		   			String server = pathParts[2];
		   			String user = "guest";
	   				String password = "";

		   			// The first entry whose domain and server both match, ignoring case, supplies
		   			// the user and password. Otherwise guest with an empty password is used.
		   			if( g_smbPassword != null ) {
		   				for( SmbPassword target_user : g_smbPassword ){
		   					if( domain.equalsIgnoreCase( target_user.m_domain ) ){
		   						if( server.equalsIgnoreCase( target_user.m_server ) ){
		   							user     = target_user.m_user;
		   							password = target_user.m_password;
		   							break;
		   						}
		   					}
		   				}
		   			}

		   			// credentials are carried in the URL itself
		   			url += domain + ";" + user + ":" + password + "@";
		   			for( int i = 2; i < pathParts.length; i ++) {
		   				url += pathParts[ i ] + separator;
		   			}
		   			m_smb = SmbFile( url );
		   			return;
	   			}
	   		}
	        
	   		m_smb = SmbFile( url, auth );
		} else if( m_fs.isKNOWN() ) {
			// The three handles are reset first, so a failed lookup leaves exists() false rather
			// than reporting stale results.
			BaseDirectory dir = m_fs.getFs().getRootDirectory();
			m_info = null;
			m_file = null;
			m_dir  = null;

			String systemSeparator = "";
			// The separator is used as a regular expression, so a backslash separator has to be
			// escaped.
			if (separator.equals("\\"))
				systemSeparator = "\\";

			String names[] = m_path.split(systemSeparator + separator);
			// A root path splits into no names and resolves to the root directory handle, with no
			// entry.
			if (names.length == 0) {
				m_dir = dir;
				return;
			}
			
			int index = 0;
			
			// Skips the empty element before the leading separator, e.g. "/DCIM/a.jpg" splits into
			// ["", "DCIM", "a.jpg"].
			if (names[0].length() == 0)
				++index;

			// Descends through every component except the last. A missing intermediate directory
			// returns with all handles null.
			for (; index < (names.length - 1); ++index) {
				ScsiFsStatus status = dir.getSubDirectory(names[ index ]);
				if (!status.isSuccess()) {
					return;
				}
				
				dir = status.getBaseDirectory();
			}

			// The last component is matched case-insensitively against the final directory's
			// entries while the directory is acquired. No match leaves m_info null, and
			// m_parentDir records where the search took place.
			try {
				dir.acquire();
				BaseDirEntryInfo info = dir.getHead();
				while (info != null) {
					if (info.getName().equalsIgnoreCase(names[index])) {
						break;
					}
					info = dir.getNext( info );
				}
				m_info = info;
				m_parentDir = dir;
				dir.release();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}
    }
    
    /**
     * Turns the m_info found by the last parsePath into an opened handle: a subdirectory into
     * m_dir, anything else into m_file. It needs a prior exists() call, does nothing for SMB or a
     * missing entry, and leaves the handle null if opening fails.
     */
    protected void load() {
    	if( !m_fs.isSMB() ) {
    		if (m_fs.isKNOWN() && m_info != null) {
    			if( m_info.isDirectory() ) {
        			ScsiFsStatus status = m_parentDir.getSubDirectory(m_info);
        			if (!status.isSuccess())
        				return;
        			m_dir = status.getBaseDirectory();
    			} else {
                	ScsiFsStatus status = m_parentDir.openFile(m_info);
                	if (!status.isSuccess())
                		return;

                	m_file = status.getBaseFile();
    			}
    		}
    	}
    }
    
    /**
     * Each private SMB helper works the same way: it resolves the method once, invokes it on the
     * SmbFile, and prints reflection failures and returns the default. An invocation failure
     * caused by the authentication exception records its NT status. One with no cause is rethrown
     * as a NullPointerException, which the public wrapper turns into false.
     */
    private boolean canRead( final Object smb ) {
    	boolean yesno = false;
    	
    	loadClass();
    	try {
    		if( g_canRead == null ) {
    			g_canRead = g_class.getMethod( "canRead" );
    		}
    		yesno = (Boolean)(g_canRead.invoke ( smb ));
    	} catch( NoSuchMethodException ee ) {
			ee.printStackTrace();
    	} catch( NullPointerException ee ) {
			ee.printStackTrace();
		} catch( IllegalArgumentException ee ) {
			ee.printStackTrace();
		} catch( IllegalAccessException ee ) {
			ee.printStackTrace();
		} catch( InvocationTargetException ee ) {
			ee.printStackTrace();
			
			Throwable t = ee.getCause();
			if( t == null ) {
				throw( new NullPointerException() );
			}
			if( t.getClass() == g_classSmbAuthException ) {
				m_smbNtStatus = getNtStatus( t );
			}
		}
        
    	return yesno;
    }

    
    /**
     * An existing entry on a non-SMB volume is always reported readable. exists() runs first to
     * refresh m_smb or m_info.
     */
    public boolean canRead() {

    	if( isOrg() ) {
    		return m_org.canRead();
    	} else if( exists() ) {
	    	if( m_fs.isSMB() ) {
	    		m_smbNtStatus = 0;
	    		try {
	    			return canRead( m_smb );
	    		} catch( NullPointerException e ) {
	    			return false;
	    		}
	    	} else {
	    		return true;
	    	}
    	} else {
    		return false;
    	}
    }
    
    private boolean canWrite( final Object smb ) {
    	boolean yesno = false;
    	
    	loadClass();
    	try {
    		if( g_canWrite == null ) {
        		g_canWrite = g_class.getMethod( "canWrite" );
    		}
    		yesno = (Boolean)(g_canWrite.invoke ( smb ));
    	} catch( NoSuchMethodException ee ) {
			ee.printStackTrace();
    	} catch( NullPointerException ee ) {
			ee.printStackTrace();
		} catch( IllegalArgumentException ee ) {
			ee.printStackTrace();
		} catch( IllegalAccessException ee ) {
			ee.printStackTrace();
		} catch( InvocationTargetException ee ) {
			ee.printStackTrace();
			
			Throwable t = ee.getCause();
			if( t == null ) {
				throw( new NullPointerException() );
			}
			if( t.getClass() == g_classSmbAuthException ) {
				m_smbNtStatus = getNtStatus( t );
			}
		}
        
    	return yesno;
    }
    
    /**
     * Write-protected media refuse writes outright. Otherwise the entry's read-only attribute
     * decides, or for the root directory handle its own entry. When neither is available the
     * result is false.
     */
    public boolean canWrite() {

    	if( isOrg() ) {
    		return m_org.canWrite();
    	} else if( exists() ) {
	    	if( m_fs.isSMB() ) {
	    		m_smbNtStatus = 0;
	    		try {
	    			return canWrite( m_smb );
	    		} catch( NullPointerException e ) {
	    			return false;
	    		}
        	} else if( m_fs.isKNOWN() ) {
        		if( m_fs.getFs().isWP() ) {
        			return false;
        		}
        		
        		if( m_info != null ) {
        			return !m_info.isReadOnly();
        		}
        		else if( m_dir != null && m_dir.getDirEntryInfo() != null ) {
        			return !m_dir.getDirEntryInfo().isReadOnly();
        		}
        		else {
        			return false;
        		}
    		} else {
    			return false;
    		}
    		
    	} else {
    		return false;
    	}
    }
    
    /**
     * Reflective SmbFile exists call; the failure handling is the same as in the other SMB
     * helpers.
     */
    private boolean exists( final Object smb ) {
    	boolean yesno = false;
    	
    	loadClass();
    	try {
    		if( g_exists == null ) {
    			g_exists = g_class.getMethod( "exists" );
    		}
    		yesno = (Boolean)(g_exists.invoke ( smb ));
    	} catch( NoSuchMethodException ee ) {
			ee.printStackTrace();
    	} catch( NullPointerException ee ) {
			ee.printStackTrace();
		} catch( IllegalArgumentException ee ) {
			ee.printStackTrace();
		} catch( IllegalAccessException ee ) {
			ee.printStackTrace();
		} catch( InvocationTargetException ee ) {
			ee.printStackTrace();
			
			Throwable t = ee.getCause();
			if( t == null ) {
				throw( new NullPointerException() );
			}
			if( t.getClass() == g_classSmbAuthException ) {
				m_smbNtStatus = getNtStatus( t );
			}
		}
        
    	return yesno;
    }
    
    /**
     * Runs parsePath on every call, costing a directory walk each time, and returns true for a
     * found entry or the volume root. A volume that is neither SMB nor a known file system never
     * exists.
     */
    public boolean exists() {
    	
    	if( isOrg() ) {
    		return m_org.exists();
    	} else {
	    	parsePath();
	    	if( m_fs.isSMB() ) {
	    		m_smbNtStatus = 0;
	    		try {
	    			return exists( m_smb );
	    		} catch( NullPointerException e ) {
	    			return false;
	    		}
			} else if( m_fs.isKNOWN() ) {
				return (m_info != null || m_dir != null);
			} else {
				return false;
			}
    	}
    }
    
    /**
     * Reflective SmbFile isDirectory call with the shared error handling.
     */
    private boolean isDirectory( final Object smb ) {
    	boolean yesno = false;
    	
    	loadClass();
    	try {
    		if( g_isDirectory == null ) {
    			g_isDirectory = g_class.getMethod( "isDirectory" );
    		}
    		yesno = (Boolean)(g_isDirectory.invoke ( smb ));
    	} catch( NoSuchMethodException ee ) {
			ee.printStackTrace();
    	} catch( NullPointerException ee ) {
			ee.printStackTrace();
		} catch( IllegalArgumentException ee ) {
			ee.printStackTrace();
		} catch( IllegalAccessException ee ) {
			ee.printStackTrace();
		} catch( InvocationTargetException ee ) {
			ee.printStackTrace();
			
			Throwable t = ee.getCause();
			if( t == null ) {
				throw( new NullPointerException() );
			}
			if( t.getClass() == g_classSmbAuthException ) {
				m_smbNtStatus = getNtStatus( t );
			}
		}
        
    	return yesno;
    }

	/**
	 * A found entry answers from its own attribute. The root handle answers from its directory
	 * entry and gives false when it has none.
	 */
	public boolean isDirectory() {
    	
    	if( isOrg() ) {
    		return m_org.isDirectory();
    	} else {
	    	if( exists() ) {
		    	if( m_fs.isSMB() ) {
		    		m_smbNtStatus = 0;
		    		try {
		    			return isDirectory( m_smb );
		    		} catch( NullPointerException e ) {
		    			return false;
		    		}
	        	} else if( m_fs.isKNOWN() ) {
	        		if( m_info != null ) {
	        			return m_info.isDirectory();
	        		}
	        		else if( m_dir != null && m_dir.getDirEntryInfo() != null ) {
	        			return m_dir.getDirEntryInfo().isDirectory();
	        		}
	        		else {
	        			return false;
	        		}
	    		} else {
	    			return false;
	    		}
	    	} else {
	    		return false;
	    	}
    	}
    }
    
	/**
	 * Reflective SmbFile isFile call with the shared error handling.
	 */
	private boolean isFile( final Object smb ) {
    	boolean yesno = false;
    	
    	loadClass();
    	try {
    		if( g_isFile == null ) {
    			g_isFile = g_class.getMethod( "isFile" );
    		}
    		yesno = (Boolean)(g_isFile.invoke ( smb ));
    	} catch( NoSuchMethodException ee ) {
			ee.printStackTrace();
    	} catch( NullPointerException ee ) {
			ee.printStackTrace();
		} catch( IllegalArgumentException ee ) {
			ee.printStackTrace();
		} catch( IllegalAccessException ee ) {
			ee.printStackTrace();
		} catch( InvocationTargetException ee ) {
			ee.printStackTrace();
			
			Throwable t = ee.getCause();
			if( t == null ) {
				throw( new NullPointerException() );
			}
			if( t.getClass() == g_classSmbAuthException ) {
				m_smbNtStatus = getNtStatus( t );
			}
		}
        
    	return yesno;
    }

	/**
	 * Only a found entry can be a file; directories and volume labels are excluded, and the root
	 * never counts as a file.
	 */
	public boolean isFile() {
    	
    	if( isOrg() ) {
    		return m_org.isFile();
    	} else {
	    	if( exists() ) {
		    	if( m_fs.isSMB() ) {
		    		m_smbNtStatus = 0;
		    		try {
		    			return isFile( m_smb );
		    		} catch( NullPointerException e ) {
		    			return false;
		    		}
	        	} else if( m_fs.isKNOWN() ) {
	        		if( m_info != null ){
	        			if( m_info.isDirectory() ||
	        				m_info.isVolumeLabel() ) {
		        			return false;
		        		} else {
		        			return true;
		        		}
	        		} else {
	        			return false;
	        		}
	    		} else {
	    			return false;
	    		}
	    	} else {
	    		return false;
	    	}
    	}
    }

	/**
	 * Reflective SmbFile isHidden call with the shared error handling.
	 */
	private boolean isHidden( final Object smb ) {
    	boolean yesno = false;
    	
    	loadClass();
    	try {
    		if( g_isHidden == null ) {
    			g_isHidden = g_class.getMethod( "isHidden" );
    		} 
    		yesno = (Boolean)(g_isHidden.invoke ( smb ));
    	} catch( NoSuchMethodException ee ) {
			ee.printStackTrace();
    	} catch( NullPointerException ee ) {
			ee.printStackTrace();
		} catch( IllegalArgumentException ee ) {
			ee.printStackTrace();
		} catch( IllegalAccessException ee ) {
			ee.printStackTrace();
		} catch( InvocationTargetException ee ) {
			ee.printStackTrace();
			
			Throwable t = ee.getCause();
			if( t == null ) {
				throw( new NullPointerException() );
			}
			if( t.getClass() == g_classSmbAuthException ) {
				m_smbNtStatus = getNtStatus( t );
			}
		}
        
    	return yesno;
    }

	/**
	 * Same lookup order as canWrite: the found entry first, then the root's directory entry,
	 * otherwise false.
	 */
	public boolean isHidden() {
    	
    	if( isOrg() ) {
    		return m_org.isHidden();
    	} else {
	    	if( exists() ) {
		    	if( m_fs.isSMB() ) {
		    		m_smbNtStatus = 0;
		    		try {
		    			return isHidden( m_smb );
		    		} catch( NullPointerException e ) {
		    			return false;
		    		}
	        	} else if( m_fs.isKNOWN() ) {
	        		if( m_info != null ){
	        			return m_info.isHidden();
	        		} else if( m_dir != null && m_dir.getDirEntryInfo() != null ){
	        			return m_dir.getDirEntryInfo().isHidden();
	        		} else {
	        			return false;
	        		}
	    		} else {
	    			return false;
	    		}
	    	} else {
	    		return false;
	    	}
    	}
    }

	/**
	 * Platform files and SMB entries always report false. Only entries on known volumes carry the
	 * read-only attribute here.
	 */
	public boolean isReadOnly() {
    	
    	if( isOrg() ) {
    		return false;
    	} else {
	    	if( exists() ) {
		    	if( m_fs.isSMB() ) {
		    		return false;
	        	} else if( m_fs.isKNOWN() ) {
	        		if( m_info != null ){
	        			return m_info.isReadOnly();
	        		} else if( m_dir != null && m_dir.getDirEntryInfo() != null ){
	        			return m_dir.getDirEntryInfo().isReadOnly();
	        		} else {
	        			return false;
	        		}
	    		} else {
	    			return false;
	    		}
	    	} else {
	    		return false;
	    	}
    	}
    }

	/**
	 * Reflective SmbFile lastModified call. It returns 0 on any failure.
	 */
	private long lastModified( final Object smb ) {
    	long mtime = 0;
    	
    	loadClass();
    	try {
    		if( g_lastModified == null ) {
    			g_lastModified = g_class.getMethod( "lastModified" );
    		} 
    		mtime = (Long)(g_lastModified.invoke ( smb ));
    	} catch( NoSuchMethodException ee ) {
			ee.printStackTrace();
    	} catch( NullPointerException ee ) {
			ee.printStackTrace();
		} catch( IllegalArgumentException ee ) {
			ee.printStackTrace();
		} catch( IllegalAccessException ee ) {
			ee.printStackTrace();
		} catch( InvocationTargetException ee ) {
			ee.printStackTrace();
			
			Throwable t = ee.getCause();
			if( t == null ) {
				throw( new NullPointerException() );
			}
			if( t.getClass() == g_classSmbAuthException ) {
				m_smbNtStatus = getNtStatus( t );
			}
		}
        
    	return mtime;
    }

	/**
	 * For known volumes the entry's DateTimeInfo is converted by getJavaTime. A missing entry or
	 * timestamp gives 0.
	 */
	public long lastModified() {
    	
    	if( isOrg() ) {
    		return m_org.lastModified();
    	} else {
	    	if( exists() ) {
		    	if( m_fs.isSMB() ) {
		    		m_smbNtStatus = 0;
		    		try {
		    			return lastModified( m_smb );
		    		} catch( NullPointerException e ) {
		    			return 0;
		    		}
	        	} else if( m_fs.isKNOWN() ) {
	        		if( m_info != null ){
	        			if( m_info.getDateTimeLastModified() != null ) {
	        				return m_info.getDateTimeLastModified().getJavaTime();
	        			} else {
	        				return 0;
	        			}
	        		} else if( m_dir != null &&
	        				   m_dir.getDirEntryInfo() != null &&
	        				   m_dir.getDirEntryInfo().getDateTimeLastModified() != null ) {
	        			return m_dir.getDirEntryInfo().getDateTimeLastModified().getJavaTime();
	        		} else {
	        			return 0;
	        		}
	    		} else {
	    			return 0;
	    		}
	    	} else {
	    		return 0;
	    	}
    	}
    }

	/**
	 * Reflective SmbFile length call. It returns 0 on failure.
	 */
	private long length( final Object smb ) {
    	long length = 0;
    	
    	loadClass();
    	try {
    		if( g_length == null ) {
    			g_length = g_class.getMethod( "length" );
    		} 
    		length = (Long)(g_length.invoke ( smb ));
    	} catch( NoSuchMethodException ee ) {
			ee.printStackTrace();
    	} catch( NullPointerException ee ) {
			ee.printStackTrace();
		} catch( IllegalArgumentException ee ) {
			ee.printStackTrace();
		} catch( IllegalAccessException ee ) {
			ee.printStackTrace();
		} catch( InvocationTargetException ee ) {
			ee.printStackTrace();
			
			Throwable t = ee.getCause();
			if( t == null ) {
				throw( new NullPointerException() );
			}
			if( t.getClass() == g_classSmbAuthException ) {
				m_smbNtStatus = getNtStatus( t );
			}
		}
        
    	return length;
    }

	/**
	 * Checked with isFile, so directories, labels and missing paths all report 0.
	 */
	public long length() {
    	
    	if( isOrg() ) {
    		return m_org.length();
    	} else {
	    	if( isFile() ) {
		    	if( m_fs.isSMB() ) {
		    		m_smbNtStatus = 0;
		    		try {
		    			return length( m_smb );
		    		} catch( NullPointerException e ) {
		    			return 0;
		    		}
	        	} else if( m_fs.isKNOWN() ) {
	        		if( m_info != null ){
	        			return m_info.getFileSize();
	        		} else {
	        			return 0;
	        		}
	    		} else {
	    			return 0;
	    		}
	    	} else {
	    		return 0;
	    	}
    	}
    }

	/**
	 * Reflective SmbFile createNewFile call with the shared error handling.
	 */
	private void createNewFile( final Object smb ) {
    	loadClass();
    	try {
    		if( g_createNewFile == null ) {
    			g_createNewFile = g_class.getMethod( "createNewFile" );
    		}
    		g_createNewFile.invoke ( smb );
    	} catch( NoSuchMethodException ee ) {
			ee.printStackTrace();
    	} catch( NullPointerException ee ) {
			ee.printStackTrace();
		} catch( IllegalArgumentException ee ) {
			ee.printStackTrace();
		} catch( IllegalAccessException ee ) {
			ee.printStackTrace();
		} catch( InvocationTargetException ee ) {
			ee.printStackTrace();
			
			Throwable t = ee.getCause();
			if( t == null ) {
				throw( new NullPointerException() );
			}
			if( t.getClass() == g_classSmbAuthException ) {
				m_smbNtStatus = getNtStatus( t );
			}
		}
    }

	/**
	 * The order matters: the target must not exist, its parent must exist, and parent.load() must
	 * open the parent's directory handle before the entry is created in it. Success is judged
	 * afterwards by re-resolving and opening the new file, not by the create status alone.
	 */
	public boolean createNewFile() throws IOException {
		
		
		if( isOrg() ) {
    		return m_org.createNewFile();
    	}
		if( exists() ) {
			return false;
		}
		File parent = getParentFile();
		if( parent == null || !parent.exists() ) {
			return false;
		}
		parent.load();
		
		if( m_fs.isSMB() ) {
    		m_smbNtStatus = 0;
    		try {
	    		createNewFile( m_smb ); 
	    		return exists( m_smb );
    		} catch( NullPointerException ee ) {
    			return false;
    		}
    	} else if( m_fs.isKNOWN() ) {
    		if( parent.m_dir == null ) {
    			return false;
    		}
    		// The entry is created by name with initial arguments 0 and four false flags.
    		if( !parent.m_dir.createFile(m_name, 0, false, false, false, false).isSuccess() ) {
    			return false;
    		}
    			
    		exists();
    		load();
    		return m_file != null;
		} else {
			return false;
		}
    }

	/**
	 * Reflective SmbFile delete call with the shared error handling.
	 */
	private void delete( final Object smb ) {
    	loadClass();
    	try {
    		if( g_delete == null ) {
    			g_delete = g_class.getMethod( "delete" );
    		}
    		g_delete.invoke ( smb );
    	} catch( NoSuchMethodException ee ) {
			ee.printStackTrace();
    	} catch( NullPointerException ee ) {
			ee.printStackTrace();
		} catch( IllegalArgumentException ee ) {
			ee.printStackTrace();
		} catch( IllegalAccessException ee ) {
			ee.printStackTrace();
		} catch( InvocationTargetException ee ) {
			ee.printStackTrace();
			
			Throwable t = ee.getCause();
			if( t == null ) {
				throw( new NullPointerException() );
			}
			if( t.getClass() == g_classSmbAuthException ) {
				m_smbNtStatus = getNtStatus( t );
			}
		}
    }

	/**
	 * The parent's directory handle is loaded first because removal goes through the parent.
	 * isDirectory chooses between the subdirectory and file calls. In every branch, success means
	 * the path no longer exists afterwards.
	 */
	public boolean delete() {
    	
    	if( isOrg() ) {
    		return m_org.delete();
    	} else {
			if( !exists() ) {
				return false;
			}
			File parent = getParentFile();
			if( parent == null || !parent.exists() ) {
				return false;
			}
			parent.load();
			
			if( m_fs.isSMB() ) {
	    		m_smbNtStatus = 0;
	    		boolean return_value;
	    		try {
	    			delete( m_smb );
	    			return_value = exists( m_smb );
	    		} catch( NullPointerException ee ) {
	    			return false;
	    		}
				return !return_value;
	    	} else if( m_fs.isKNOWN() ) {
	    		if( parent.m_dir == null ) {
	    			return false;
	    		}
	    		
	    		if( isDirectory() ) {
	    			if( !parent.m_dir.deleteSubDirectory(m_name).isSuccess() )
	    				return false;
	    		} else {
	    			if( !parent.m_dir.deleteFile(m_name).isSuccess() )
	    				return false;
	    		}

				return !exists();
			} else {
				return false;
			}
    	}
    }

	/**
	 * Reflective SmbFile list call. It returns null on failure.
	 */
	private String[] list( final Object smb ) {
    	String[] files = null;
    	
    	loadClass();
    	try {
    		if( g_list == null ) {
    			g_list = g_class.getMethod( "list" );
    		} 
    		files = (String[])(g_list.invoke ( smb ));
    	} catch( NoSuchMethodException ee ) {
			ee.printStackTrace();
    	} catch( NullPointerException ee ) {
			ee.printStackTrace();
		} catch( IllegalArgumentException ee ) {
			ee.printStackTrace();
		} catch( IllegalAccessException ee ) {
			ee.printStackTrace();
		} catch( InvocationTargetException ee ) {
			ee.printStackTrace();
			
			Throwable t = ee.getCause();
			if( t == null ) {
				throw( new NullPointerException() );
			}
			if( t.getClass() == g_classSmbAuthException ) {
				m_smbNtStatus = getNtStatus( t );
			}
		}
        
		return files;
    }

	/**
	 * Shared by list and listFiles. With no filter every name is kept; otherwise a name is kept if
	 * the name filter or the file filter accepts it. A missing path returns null. When the
	 * platform directory is the mount point itself, the mount names are appended, e.g. real
	 * children ["a"] plus "/mnt/USB#0.Part1" give ["a", "USB#0.Part1"].
	 */
	private String[] list( final FilenameFilter filter, final FileFilter ffilter ) {
		if( isOrg() ) {
	        String files[] = m_org.list();
	        if (files == null)
	            return null;

	        if (g_fs != null && m_org.getAbsolutePath().equals(mountPoint)) {
	            String total[] = new String[files.length + g_mountPath.length];
	            
                System.arraycopy(files, 0, total, 0, files.length);
                
                for( int i=0 ; i<g_mountPath.length ; i++ ) {
                    java.io.File f = new java.io.File( g_mountPath[i] );
                    total[files.length + i] = f.getName();
                }
                
                files = total;
	        }
	        
	        java.util.ArrayList< String > list = new java.util.ArrayList< String > ();
	        
	        for( String file : files ) {
	        	if( filter == null && ffilter == null ) {
	        		list.add( file );
	        	} else if( filter != null && filter.accept(this, file) ) {
	        		list.add( file );
	        	} else if( ffilter != null && ffilter.accept(new File(this, file)) ) {
	        		list.add( file );
	        	}
	        }

	        files = new String[ list.size() ];
	        return list.toArray( files );
		} else if( exists() ) {
			
			// load() is needed so that m_dir is set for a directory on a known volume. Without it
			// the known-volume branch below would return null.
			load();
			
			if( m_fs.isSMB() ) {
				m_smbNtStatus = 0;
				String files[] = null;
				try {
					files = list( m_smb );
				} catch( NullPointerException e ) {
					return null;
				}
		        if (files == null)
		            return null;
		        
		        java.util.ArrayList< String > list = new java.util.ArrayList< String > ();
		        
		        for( String file : files ) {
		        	if( filter == null && ffilter == null ) {
		        		list.add( file );
		        	} else if( filter != null && filter.accept(this, file) ) {
		        		list.add( file );
		        	} else if( ffilter != null && ffilter.accept(new File(this, file)) ) {
		        		list.add( file );
		        	}
		        }

		        files = new String[ list.size() ];
		        return list.toArray( files );
	    	} else if( m_fs.isKNOWN() ) {
	    		
	    		if( m_dir == null ) {
	    			return null;
	    		}
	    		
				ArrayList< String > list = new ArrayList< String >();
				
	    		try {
					m_dir.acquire();
					
					BaseDirEntryInfo info = m_dir.getHead();
					while (info != null) {
						
						// Volume labels are never listed. Dot-only entries are skipped unless the
						// file system is set to show them.
						if (info.isVolumeLabel()) {
							info = m_dir.getNext(info);
							continue;
						} else if (m_fs.getShowDot() == false) {
							if (info.isDotOnly()) {
								info = m_dir.getNext(info);
								continue;
							}
						}
						
						if( filter == null && ffilter == null ) {
			        		list.add( info.getName() );
			        	} else if( filter != null && filter.accept(this, info.getName()) ) {
			        		list.add( info.getName() );
			        	} else if( ffilter != null && ffilter.accept(new File(this, info.getName())) ) {
			        		list.add( info.getName() );
			        	}
						info = m_dir.getNext(info);
					}
					
					m_dir.release();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    		String files[] = new String[ list.size() ];
	    		return list.toArray( files );
	    	} else {
	    		return null;
	    	}
    	}
		return null;
    }

	public String[] list(final FilenameFilter filter) {
		
		return list( filter, null );
    }

	public String[] list() {
    	
    	return list( null, null );
    }

	/**
	 * Each name becomes a child through File(File, String), so children of a mounted path keep the
	 * mount prefix.
	 */
	private File[] listFiles( final FilenameFilter filter, final FileFilter ffilter ) {
		String[] files = list( filter, ffilter );
		if( files != null ) {
			File[] list = new File[ files.length ];
			for( int i = 0 ; i < files.length ; i ++ ) {
				list[i] = new File( this, files[i] );
			}
			return list;
		} else {
			return null;
		}
	}

	public File[] listFiles(final FilenameFilter filter) {
    	
    	return listFiles( filter, null );
    }

	public File[] listFiles(FileFilter filter) {
		
		return listFiles( null, filter );
	}

	public File[] listFiles() {
		
		return listFiles( null, null );
	}

	/**
	 * Reflective SmbFile mkdir call with the shared error handling.
	 */
	private void mkdir( final Object smb ) {
    	loadClass();
    	try {
    		if( g_mkdir == null ) {
    			g_mkdir = g_class.getMethod( "mkdir" );
    		}
    		g_mkdir.invoke ( smb );
    	} catch( NoSuchMethodException ee ) {
			ee.printStackTrace();
    	} catch( NullPointerException ee ) {
			ee.printStackTrace();
		} catch( IllegalArgumentException ee ) {
			ee.printStackTrace();
		} catch( IllegalAccessException ee ) {
			ee.printStackTrace();
		} catch( InvocationTargetException ee ) {
			ee.printStackTrace();
			
			Throwable t = ee.getCause();
			if( t == null ) {
				throw( new NullPointerException() );
			}
			if( t.getClass() == g_classSmbAuthException ) {
				m_smbNtStatus = getNtStatus( t );
			}
		}
    }

	/**
	 * Follows the same steps as createNewFile: the target must be absent and the parent must exist
	 * and be loaded. Success is confirmed by re-resolving and loading the new directory handle.
	 */
	public boolean mkdir() {
    	
    	if( isOrg() ) {
    		return m_org.mkdir();
    	}
		if( exists() ) {
			return false;
		}
		File parent = getParentFile();
		if( parent == null || !parent.exists() ) {
			return false;
		}
		parent.load();
		
		if( m_fs.isSMB() ) {
    		m_smbNtStatus = 0;
    		try {
	    		mkdir( m_smb ); 
	    		return exists( m_smb );
    		} catch( NullPointerException ee ) {
    			return false;
    		}
    	} else if( m_fs.isKNOWN() ) {
    		if( parent.m_dir == null ) {
    			return false;
    		}
    		
    		ScsiFsStatus stat = parent.m_dir.createSubDirectory(m_name, false, false, false);
    		if( !stat.isSuccess() ) {
    			return false;
    		}
    			
    		exists();
    		load();
    		return m_dir != null;
    	} else {
    		return false;
    	}
    }

	/**
	 * Walks from the volume root and creates each missing component in turn. An existing component
	 * that is not a directory stops it with false. For example, "/a/b/c" with "/a" present creates
	 * "/a/b" and then "/a/b/c". As with java.io.File, an existing target returns false.
	 */
	public boolean mkdirs() {
    	
		if (isOrg()) {
			return m_org.mkdirs();
		}

		if (exists()) {
			return false;
		}
		
		// A root File on the same FileSystem, with no prefix, confirms the volume itself is
		// reachable before anything is created.
		File f = new File(m_fs, separator);
		if( !f.exists() ) {
			return false;
		}
		
		String systemSeparator = "";
		if (separator.equals("\\"))
			systemSeparator = "\\";
		
    	String[] dirs = m_path.split( systemSeparator + separator );
    	if( dirs == null ) {
    		return true;
    	} else {
    		for( int i = 0 ; i < dirs.length ; i ++ ) {
    			if( dirs[i].length() == 0 ) {
    				continue;
    			}
    			f = new File( f, dirs[i] );
    			if( !f.exists() ) {
    				if( !f.mkdir() ) {
    					return false;
    				}
    			} else {
    				if( !f.isDirectory() ) {
    					return false;
    				}
    			}
    		}
    	}
    	return true;
    }

	/**
	 * Copies through a 4 KiB buffer until a read comes back shorter than the buffer. The finally
	 * block flushes, syncs the descriptor (ignoring sync errors) and closes the output. Any
	 * IOException reports false.
	 */
	private boolean streamCopyTo( final FileInputStream fin, final File dst ) {
		try {
			FileOutputStream fout = new FileOutputStream( dst );
			try {
				byte[] buffer = new byte[ 4*1024 ];
				int len;
				
				do {
					len = fin.read( buffer );
					if( len >= 0 ) {
						fout.write( buffer , 0 , len );
					}
				} while( len == buffer.length );
			} finally {
				fout.flush();
				try {
					FileDescriptor fd = fout.getFD();
					if( fd != null ) {
						fd.sync();
					}
				} catch( IOException ee ) {
				}
				fout.close();
			}
			return true;
		} catch( IOException e ) {
		}
		
		return false;
	}
	
    /**
     * The source time is read before copying, and the destination's parent directories are created
     * first. The time is applied to the destination in the finally block, so it is set even when
     * the copy fails.
     */
    private boolean streamCopy( final File dst ) {
    	boolean yesno = false;
        long lm = this.lastModified();
        
        File dstParent = dst.getParentFile();
        if( dstParent != null ) {
        	dstParent.mkdirs();
        }
        
        try {
        	FileInputStream fin = new FileInputStream( this );
        	try {
        		yesno = streamCopyTo( fin , dst );
        	}
        	finally {
        		fin.close();
        		dst.setLastModified(lm);
        	}
        } catch( IOException e ) {
        }
        return yesno;
    }

	/**
	 * Reflective SmbFile renameTo call, resolved with the SmbFile type as its parameter.
	 */
	private void renameTo( final Object smb, final Object fileTo ) {
    	loadClass();
    	try {
    		if( g_renameTo == null ) {
    			g_renameTo = g_class.getMethod( "renameTo", g_class );
    		}
    		g_renameTo.invoke ( smb, fileTo );
    	} catch( NoSuchMethodException ee ) {
			ee.printStackTrace();
    	} catch( NullPointerException ee ) {
			ee.printStackTrace();
		} catch( IllegalArgumentException ee ) {
			ee.printStackTrace();
		} catch( IllegalAccessException ee ) {
			ee.printStackTrace();
		} catch( InvocationTargetException ee ) {
			ee.printStackTrace();
			
			Throwable t = ee.getCause();
			if( t == null ) {
				throw( new NullPointerException() );
			}
			if( t.getClass() == g_classSmbAuthException ) {
				m_smbNtStatus = getNtStatus( t );
			}
		}
    }

	/**
	 * Paths on different FileSystem objects, compared by reference, are copied and then the source
	 * is deleted. The same volume uses SMB rename or a directory-entry move. An existing
	 * destination is accepted only when it is the same path apart from case, which allows a
	 * case-only rename.
	 */
	public boolean renameTo(final File file) {
		
		if( m_fs != file.m_fs ) {
			if( streamCopy( file )) {
				return delete();
			}
			return false;
		}
		
		if( isOrg() ) {
    		return m_org.renameTo( file.m_org );
    	} else {
			if( !exists() ) {
				return false;
			}
			// This exists() call also rebuilds file.m_smb, which the SMB rename below needs.
			if( file.exists() ) {
				if( !m_path.equalsIgnoreCase( file.m_path ) ) {
					return false;
				}
			}
			
			if( m_fs.isSMB() ) {
	    		m_smbNtStatus = 0;
	    		try {
	    			renameTo( m_smb, file.m_smb ); 
	    			return exists( file.m_smb );
	    		} catch( NullPointerException ee ) {
	    			return false;
	    		}
	    	} else if( m_fs.isKNOWN() ) {
	    		if( m_info == null ) {
	    			return false;
	    		}
	    	}
			
			// Both parent directories are loaded, because moveEntry runs on the source parent's
			// handle and may target the destination parent's handle.
			File parent = getParentFile();
			if( !parent.exists() || !parent.isDirectory() ) {
				return false;
			}
			parent.load();
			
			File fileParent = file.getParentFile();
			if( !fileParent.exists() || !fileParent.isDirectory() ) {
				return false;
			}
			fileParent.load();
	
			ScsiFsStatus status = new ScsiFsStatus( ScsiFsStatus.FS_STATUS_ERROR );
			
			try {
				if( parent.m_path.equalsIgnoreCase( fileParent.m_path ) ) {
					// Renaming to the identical name in the same directory is reported as failure.
					if( m_name.equals( file.m_name ) ) {
						return false;
					} else {
						if( m_fs.isKNOWN() ) {
							parent.m_dir.acquire();
							status = parent.m_dir.moveEntry(m_name, null, file.m_name);
							parent.m_dir.release();
						}
					}
				} else {
					if( m_fs.isKNOWN() ) {
						parent.m_dir.acquire();
						status = parent.m_dir.moveEntry(m_name, fileParent.m_dir, file.m_name);
						parent.m_dir.release();
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	
			// Refreshes this object's lookup after the move. The result still comes from the move
			// status.
			exists();
			return status.isSuccess();
    	}
    }

	/**
	 * Reflective SmbFile setLastModified call. It returns false on failure.
	 */
	private boolean setLastModified( final Object smb, final long time ) {
    	boolean yesno = false;
    	
    	loadClass();
    	try {
    		if( g_setLastModified == null ) {
    			g_setLastModified = g_class.getMethod( "setLastModified", long.class );
    		}
    		yesno = (Boolean)(g_setLastModified.invoke ( smb , time));
    	} catch( NoSuchMethodException ee ) {
			ee.printStackTrace();
    	} catch( NullPointerException ee ) {
			ee.printStackTrace();
		} catch( IllegalArgumentException ee ) {
			ee.printStackTrace();
		} catch( IllegalAccessException ee ) {
			ee.printStackTrace();
		} catch( InvocationTargetException ee ) {
			ee.printStackTrace();
			
			Throwable t = ee.getCause();
			if( t == null ) {
				throw( new NullPointerException() );
			}
			if( t.getClass() == g_classSmbAuthException ) {
				m_smbNtStatus = getNtStatus( t );
			}
		}
        
    	return yesno;
    }

	/**
	 * On known volumes the timestamp goes through the parent directory's five-argument moveEntry,
	 * with the entry name and the new DateTimeInfo and nulls elsewhere. This needs an existing
	 * entry and a loaded parent.
	 */
	public boolean setLastModified(final long time) {
    	
    	if( isOrg() ) {
    		return m_org.setLastModified(time);
    	} else {
			if( m_fs.isSMB() ) {
				if( !exists() ) {
					return false;
				} else {
		    		m_smbNtStatus = 0;
					try {
		    			return setLastModified( m_smb, time ); 
		    		} catch( NullPointerException ee ) {
		    			return false;
		    		}
				}
			} else if( m_fs.isKNOWN() ) {
				if (!exists() || m_info == null)
					return false;
			}
			
			File parent = getParentFile();
			if( !parent.exists() || !parent.isDirectory() ) {
				return false;
			}
			parent.load();
	
			DateTimeInfo dateTime = new DateTimeInfo();
			dateTime.setJavaTime(time);

			if( m_fs.isKNOWN() ) {
				
				ScsiFsStatus status = parent.m_dir.moveEntry(m_name, null, null, null, dateTime);
				return status.isSuccess();
				
			} else {
				return false;
			}
    	}
    }

	/**
	 * Volume paths print their full mount-qualified path.
	 */
	@Override
	public String toString() {
    	
    	if( isOrg() ) {
    		return m_org.toString();
    	} else {
    		return getAbsolutePath();
    	}
    }

	/**
	 * True only when checkReady on a non-SMB volume returns status code -1.
	 */
	public boolean isDisconnect() {
		if( isOrg() ) {
    		return false;
    	} else {
    		if( m_fs.isSMB() ) {
        		return false;
        	} else {
        		if( m_fs.getFs().checkReady().getStatusCode() == -1 ) {
        			return true;
        		}
        	}
		}
		return false;
	}

	/**
	 * Ignores the low 8 bits of the checkReady status and compares the rest with one fixed code.
	 */
	public boolean isNoMedium() {
		if( isOrg() ) {
    		return false;
    	} else {
    		if( m_fs.isSMB() ) {
        		return false;
        	} else {
        		if( (m_fs.getFs().checkReady().getStatusCode() & 0xFFFFFF00) == 0x02023A00 ) {
        			return true;
        		}
        	}
		}
		return false;
	}

	/**
	 * Platform paths and SMB volumes always report false. Other volumes ask their file system.
	 */
	public boolean isRMB() {
		if( isOrg() ) {
    		return false;
    	} else {
    		if( m_fs.isSMB() ) {
        		return false;
        	} else {
        		return m_fs.getFs().isRMB();
        	}
		}
	}
	
	/**
	 * Platform and SMB paths are always ready. Other volumes are ready only when checkReady
	 * returns 0.
	 */
	public boolean isReady() {
		if( isOrg() ) {
    		return true;
    	} else {
    		if( m_fs.isSMB() ) {
        		return true;
        	} else {
        		if( m_fs.getFs().checkReady().getStatusCode() == 0 ) {
        			return true;
        		}
        	}
		}
		return false;
	}

	/**
	 * Holds the status from the most recent SMB call on this object, or 0 if it succeeded.
	 */
	public int getSmbNtStatus( ) {
		return m_smbNtStatus;
	}
	
	/**
	 * SMB is tested first, then NTFS, UDF and exFAT. Only FAT volumes get a subtype, and that
	 * comes from the underlying file system.
	 */
	public int getFsType( ) {
		int type;
		if( isOrg() ) {
			type = FileSystem.fs_type_original;
		} else {
			if( m_fs.isSMB() ) {
				type = FileSystem.fs_type_smb;
			} else if( m_fs.isNTFS() ) {
				type = FileSystem.fs_type_ntfs;
			} else if( m_fs.isUDF() ) {
				type = FileSystem.fs_type_udf;
			} else if( m_fs.isEXFAT() ) {
				type = FileSystem.fs_type_exfat;
			} else if( m_fs.isFAT() ) {
				if( m_fs.getFs().isFAT12() ) {
					type = FileSystem.fs_type_fat12;
				} else if( m_fs.getFs().isFAT16() ) {
					type = FileSystem.fs_type_fat16;
				} else if( m_fs.getFs().isFAT32() ) {
					type = FileSystem.fs_type_fat32;
				} else {
					type = FileSystem.fs_type_unknown;
				}
			} else {
				type = FileSystem.fs_type_unknown;
			}
		}
		return type;
	}
	
	/**
	 * Inquiry bytes cached in the volume. addIsoVolume refreshes them when the image changes.
	 */
	public byte[] getInquiry( ) {
		if( isOrg() ) {
			return null;
		} else {
			return m_fs.getInquiry();
		}
	}
	
	/**
	 * Only files on UDF volumes have a start LBA. load() opens the file handle, and a directory
	 * leaves m_file null, which gives -1.
	 */
	public long getStartLBA() {
		if( isOrg() || !exists() || !m_fs.isUDF() ) {
			return -1;
		}
		load();
		return ( m_file == null ) ? -1 : ((UdfFile)m_file).getStartLBA();
	}

	/**
	 * Public form of isOrg: true when the path is handled by the platform java.io.File.
	 */
	public boolean isOriginal() {
		return isOrg();
	}
}

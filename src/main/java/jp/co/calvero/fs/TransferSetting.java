/*
 * Fixed switches and sizes for data transfers: skip flags, the largest single transfer, and
 * whether FIFO copying is used and how deep it is.
 */
package jp.co.calvero.fs;

public class TransferSetting {
	public static final boolean OUTPUT_STREAM_SKIP = false;
	public static final boolean READ_SKIP = false;
	public static final int MAX_TRANSFER = 131072; // 131072 (=512*256) or
													// 65536 (=512*128)
	public static final boolean MULTI_FILE_FIFO_COPY = false;
	public static final boolean FIFO_COPY = true;
	public static final boolean CONTINUAL_READ = false;
	public static final int FIFO_COPY_DEPTH = 64;
}

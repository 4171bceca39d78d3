/*
 * JNI library "USB" of jp.co.calvero.fs.UsbBotDev.
 * nativeClearHalt: clears the halt (stall) of an endpoint on the usbdevfs connection.
 */
#include <jni.h>
#include <sys/ioctl.h>
#include <linux/usbdevice_fs.h>

JNIEXPORT jint JNICALL
Java_jp_co_calvero_fs_UsbBotDev_nativeClearHalt(JNIEnv *env, jclass clazz, jint fd, jint ep)
{
	unsigned int endpoint = (unsigned int)ep;

	return ioctl(fd, USBDEVFS_CLEAR_HALT, &endpoint);
}

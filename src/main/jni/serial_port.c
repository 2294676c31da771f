/*
 * The native side of android_serialport_api.DFUartComm: open(path, baudrate, flags) opens the
 * serial device read-write without making it the controlling terminal, sets the line raw at the
 * given baud rate and returns a java.io.FileDescriptor that holds the descriptor, or null when a
 * step fails or the rate is not a standard one from 9600 to 921600.
 */
#include <fcntl.h>
#include <jni.h>
#include <termios.h>
#include <unistd.h>

static speed_t to_speed(jint baudrate)
{
	switch (baudrate) {
	case 9600: return B9600;
	case 19200: return B19200;
	case 38400: return B38400;
	case 57600: return B57600;
	case 115200: return B115200;
	case 230400: return B230400;
	case 460800: return B460800;
	case 500000: return B500000;
	case 576000: return B576000;
	case 921600: return B921600;
	default: return 0;
	}
}

JNIEXPORT jobject JNICALL Java_android_1serialport_1api_DFUartComm_open(JNIEnv *env, jclass clazz,
		jstring path, jint baudrate, jint flags)
{
	speed_t speed = to_speed(baudrate);
	if (speed == 0)
		return NULL;

	const char *path_utf = (*env)->GetStringUTFChars(env, path, NULL);
	if (path_utf == NULL)
		return NULL;
	int fd = open(path_utf, O_RDWR | O_NOCTTY | flags);
	(*env)->ReleaseStringUTFChars(env, path, path_utf);
	if (fd < 0)
		return NULL;

	struct termios cfg;
	if (tcgetattr(fd, &cfg) != 0) {
		close(fd);
		return NULL;
	}
	cfmakeraw(&cfg);
	cfsetispeed(&cfg, speed);
	cfsetospeed(&cfg, speed);
	if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
		close(fd);
		return NULL;
	}

	jclass fd_class = (*env)->FindClass(env, "java/io/FileDescriptor");
	jmethodID init = (*env)->GetMethodID(env, fd_class, "<init>", "()V");
	jfieldID descriptor = (*env)->GetFieldID(env, fd_class, "fd", "I");
	jobject file_descriptor = (*env)->NewObject(env, fd_class, init);
	if (file_descriptor == NULL) {
		close(fd);
		return NULL;
	}
	(*env)->SetIntField(env, file_descriptor, descriptor, fd);
	return file_descriptor;
}

/*
 * Stand-in for the handheld's MSR driver (libmsr) and the reader behind it,
 * which the device's firmware ships. It is not the real driver: it only lets
 * com.symbol.msr.MSR run off the device.
 *
 * The reader is the folder named by the environment variable MSR_DEVICE:
 * present, the reader is attached; absent, it is not. A swipe is a file named
 * "swipe" in that folder holding the reader's raw output; while the reader is
 * open, native_read_card returns it once and deletes it. Commands sent with
 * native_send_cmd are answered as the reader head would, from a table of
 * settings held in memory.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define STX 0x02
#define ETX 0x03
#define ACK 0x06
#define NACK 0x15
#define SET 'S'
#define READ 'R'
#define REVIEW_ID 0x1F
#define SERIAL_NO_ID 0x4E
#define SECURITY_LEVEL_ID 0x7E
#define MSRDATA_RECV_BUF_SIZE 600
#define DRIVER_VERSION 100

#define SERIAL_NO "MSR0001234"

/* The reader starts with its own serial number and security level '1'. */
static unsigned char setting_data[256][255] = { [SERIAL_NO_ID] = SERIAL_NO, [SECURITY_LEVEL_ID] = "1" };
static int setting_len[256] = { [SERIAL_NO_ID] = sizeof SERIAL_NO - 1, [SECURITY_LEVEL_ID] = 1 }; /* 0: not held */
static int reader_open = 0;

static int device_file(char *path, size_t size, const char *name)
{
	const char *device = getenv("MSR_DEVICE");
	if (device == NULL)
		return 0;
	snprintf(path, size, "%s%s%s", device, name[0] ? "/" : "", name);
	return 1;
}

static int attached(void)
{
	char path[4096];
	struct stat st;
	return device_file(path, sizeof path, "") && stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

static void store(int fid, const unsigned char *data, int len)
{
	memcpy(setting_data[fid], data, len);
	setting_len[fid] = len;
}

static unsigned char lrc(const unsigned char *bytes, int len)
{
	unsigned char x = 0;
	for (int i = 0; i < len; i++)
		x ^= bytes[i];
	return x;
}

static jbyteArray to_java(JNIEnv *env, const unsigned char *bytes, int len)
{
	jbyteArray array = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *) bytes);
	return array;
}

/* Builds the reply in out; returns its length. */
static int answer(const unsigned char *cmd, int n, unsigned char *out)
{
	int k = 0;
	if (n < 5 || cmd[0] != STX || cmd[n - 2] != ETX || lrc(cmd, n - 1) != cmd[n - 1]) {
		out[0] = NACK;
		return 1;
	}
	if (cmd[1] == SET && n == 6 + cmd[3] && cmd[3] > 0) {
		store(cmd[2], cmd + 4, cmd[3]);
		out[0] = ACK;
		return 1;
	}
	if (cmd[1] != READ || n != 5 || (cmd[2] != REVIEW_ID && setting_len[cmd[2]] == 0)) {
		out[0] = NACK;
		return 1;
	}
	out[k++] = ACK;
	out[k++] = STX;
	for (int fid = 0; fid < 256; fid++) {
		if (setting_len[fid] > 0 && (cmd[2] == REVIEW_ID || cmd[2] == fid)) {
			out[k++] = fid;
			out[k++] = setting_len[fid];
			memcpy(out + k, setting_data[fid], setting_len[fid]);
			k += setting_len[fid];
		}
	}
	out[k++] = ETX;
	out[k] = lrc(out + 1, k - 1);
	return k + 1;
}

JNIEXPORT jboolean JNICALL Java_com_symbol_msr_MSR_native_1isMsrConnected(JNIEnv *env, jclass cls)
{
	return attached() ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_symbol_msr_MSR_native_1open(JNIEnv *env, jobject msr)
{
	reader_open = attached();
	return reader_open ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_symbol_msr_MSR_native_1close(JNIEnv *env, jobject msr)
{
	reader_open = 0;
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_symbol_msr_MSR_native_1getVersion(JNIEnv *env, jobject msr)
{
	jclass cls = (*env)->GetObjectClass(env, msr);
	jfieldID field = (*env)->GetFieldID(env, cls, "native_MsrVersion", "I");
	(*env)->SetIntField(env, msr, field, DRIVER_VERSION);
}

JNIEXPORT jbyteArray JNICALL Java_com_symbol_msr_MSR_native_1read_1card(JNIEnv *env, jobject msr)
{
	char path[4096];
	unsigned char buf[MSRDATA_RECV_BUF_SIZE];
	FILE *swipe;
	size_t len;
	if (!reader_open || !device_file(path, sizeof path, "swipe") || (swipe = fopen(path, "rb")) == NULL)
		return NULL;
	len = fread(buf, 1, sizeof buf, swipe);
	fclose(swipe);
	unlink(path);
	return to_java(env, buf, (int) len);
}

JNIEXPORT jbyteArray JNICALL Java_com_symbol_msr_MSR_native_1send_1cmd(JNIEnv *env, jclass cls, jbyteArray sendCmd)
{
	static unsigned char out[4 + 256 * 257];
	unsigned char cmd[6 + 255];
	int n = (*env)->GetArrayLength(env, sendCmd);
	if (!attached())
		return NULL;
	if (n > (int) sizeof cmd)
		n = 0; /* longer than any frame: NACK */
	(*env)->GetByteArrayRegion(env, sendCmd, 0, n, (jbyte *) cmd);
	return to_java(env, out, answer(cmd, n, out));
}

/* Stand-in for the native sign-in library libGotchaTransit: plain FNV-1a checksums of the inputs, nothing secret. */
#include <jni.h>
#include <stdio.h>

static unsigned int checksum(JNIEnv *env, jstring s, unsigned int h)
{
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	for (const char *p = c; *p; p++)
		h = (h ^ (unsigned char)*p) * 16777619u;
	(*env)->ReleaseStringUTFChars(env, s, c);
	return h;
}

/* "hashkey;password": the key from agent and host header, the password from the host header alone. */
JNIEXPORT jstring JNICALL Java_com_tortafen_gotchatransit_util_HashLib_GetHashKey(JNIEnv *env, jclass cls, jstring sAgent, jstring sHostHeader)
{
	char out[18];
	snprintf(out, sizeof out, "%08x;%08x", checksum(env, sHostHeader, checksum(env, sAgent, 2166136261u)),
		checksum(env, sHostHeader, 2166136261u));
	return (*env)->NewStringUTF(env, out);
}

/*
 * Stand-in for the native library "itsinfo" that FreeActivity loads. The real library is not
 * available; this one gives EncodeOrderId/DecodeOrderId a plain reversible transform: the bytes
 * are reversed and each is XORed with 0x5A. DecodeOrderId undoes EncodeOrderId.
 */
#include <jni.h>

static jbyteArray transform(JNIEnv *env, jbyteArray in)
{
	jsize n = (*env)->GetArrayLength(env, in);
	jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
	jbyteArray out = (*env)->NewByteArray(env, n);
	jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
	for (jsize i = 0; i < n; i++)
		dst[i] = (jbyte)(src[n - 1 - i] ^ 0x5A);
	(*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, out, dst, 0);
	return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_torritro_activity_FreeActivity_EncodeOrderId(JNIEnv *env, jobject self, jbyteArray bytes)
{
	return transform(env, bytes);
}

JNIEXPORT jbyteArray JNICALL Java_com_torritro_activity_FreeActivity_DecodeOrderId(JNIEnv *env, jobject self, jbyteArray bytes)
{
	return transform(env, bytes);
}

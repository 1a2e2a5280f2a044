/*
 * Stand-in for the native coordinate conversion (stubs/ of RTRC), built with gcc at build time
 * and loaded by RTRCApp: WGS-84 degrees times 3,600,000, the map unit, with no datum shift.
 */
#include <jni.h>

/* IndexActivity.clde20e08d9bfd60d10(long year, long month, long day): prepares a conversion
 * for that date; this plain conversion needs no preparation. */
JNIEXPORT void JNICALL Java_weltarex_rtrc_main_IndexActivity_clde20e08d9bfd60d10(
		JNIEnv *env, jobject self, jlong year, jlong month, jlong day) {
}

/* IndexActivity.cld0edb95bd1779300f(lon, lat, alt, cl_coord out): gives 0, converted. */
JNIEXPORT jlong JNICALL Java_weltarex_rtrc_main_IndexActivity_cld0edb95bd1779300f(
		JNIEnv *env, jobject self, jdouble lon, jdouble lat, jdouble alt, jobject out) {
	jclass coordClass = (*env)->GetObjectClass(env, out);
	(*env)->SetIntField(env, out, (*env)->GetFieldID(env, coordClass, "lX", "I"),
			(jint) (lon * 3600000.0));
	(*env)->SetIntField(env, out, (*env)->GetFieldID(env, coordClass, "lY", "I"),
			(jint) (lat * 3600000.0));
	return 0;
}

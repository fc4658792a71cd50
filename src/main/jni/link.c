/* InstallNdk's native symlink and link: symlink(2) and link(2). */
#include <jni.h>
#include <unistd.h>

static void call(JNIEnv *env, jstring target, jstring path, int (*fn)(const char *, const char *)) {
	const char *t = (*env)->GetStringUTFChars(env, target, NULL);
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	fn(t, p);
	(*env)->ReleaseStringUTFChars(env, target, t);
	(*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT void JNICALL Java_com_calneto_ndk_InstallNdk_symlink(JNIEnv *env, jclass c, jstring target, jstring path) {
	call(env, target, path, symlink);
}

JNIEXPORT void JNICALL Java_com_calneto_ndk_InstallNdk_link(JNIEnv *env, jclass c, jstring target, jstring path) {
	call(env, target, path, link);
}

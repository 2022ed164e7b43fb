/*
 * Stand-in for libbbpresent, the native presenter that BbPresent loads (the real renderer is
 * not rebuilt here). It presents nothing: start reports that no renderer is there, no frame
 * is ever counted, and the Surface and shutdown calls do nothing.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_elvalix_port_ctr_BbPresent_nativeStart(JNIEnv *env, jclass cls, jstring socket) {
    return (*env)->NewStringUTF(env, "present stand-in: no renderer");
}

JNIEXPORT void JNICALL
Java_com_elvalix_port_ctr_BbPresent_nativeSetSurface(JNIEnv *env, jclass cls, jobject surface) {}

JNIEXPORT jlong JNICALL
Java_com_elvalix_port_ctr_BbPresent_nativeFrames(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT void JNICALL
Java_com_elvalix_port_ctr_BbPresent_nativeShutdown(JNIEnv *env, jclass cls) {}

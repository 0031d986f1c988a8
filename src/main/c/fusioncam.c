/* The native side of FusionCamAndroid: pins a Java byte array so that Unity can read its bytes at an address. */
#include <jni.h>
#include <stdint.h>

/* Returns the address of the array's bytes; it stays valid until releaseArray gets the same array and address. */
JNIEXPORT jlong JNICALL Java_com_selvotra_fusioncam_FusionCamAndroid_pinArray(JNIEnv *env, jclass cls, jbyteArray array)
{
    (void) cls;
    jbyte *bytes = (*env)->GetByteArrayElements(env, array, NULL);
    return (jlong) (intptr_t) bytes;
}

/* Lets the pinned bytes go; what the native side may have written to them is not copied back. */
JNIEXPORT void JNICALL Java_com_selvotra_fusioncam_FusionCamAndroid_releaseArray(JNIEnv *env, jclass cls, jbyteArray array, jlong address)
{
    (void) cls;
    (*env)->ReleaseByteArrayElements(env, array, (jbyte *) (intptr_t) address, JNI_ABORT);
}

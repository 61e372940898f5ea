/*
 * Stand-in for the native "videonetclient-lib" that Protocol_APIs loads before its own library.
 * The Protocol_APIs stand-in needs nothing from it, so it only has to exist and load.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_6;
}

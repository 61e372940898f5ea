/*
 * Stand-in for the native media player "avmp_jni" behind com.megvii.iot.AVMediaPlayer. It decodes
 * and shows nothing: handles, callbacks, recording and OptCtrl are handed to the Java class
 * com.megvii.iot.StandInMediaPlayer (stubs/); every other call answers 0.
 */
#include <jni.h>

static jclass player_class;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    jclass c = (*env)->FindClass(env, "com/megvii/iot/StandInMediaPlayer");
    if (c == NULL) {
        (*env)->ExceptionClear(env);
    } else {
        player_class = (*env)->NewGlobalRef(env, c);
    }
    return JNI_VERSION_1_6;
}

static jmethodID method(JNIEnv *env, const char *name, const char *sig)
{
    if (player_class == NULL) {
        return NULL;
    }
    jmethodID m = (*env)->GetStaticMethodID(env, player_class, name, sig);
    if (m == NULL) {
        (*env)->ExceptionClear(env);
    }
    return m;
}

#define FN(name) Java_com_megvii_iot_AVMediaPlayer_##name

JNIEXPORT jlong JNICALL FN(create)(JNIEnv *env, jclass c)
{
    jmethodID m = method(env, "create", "()J");
    return m == NULL ? 0 : (*env)->CallStaticLongMethod(env, player_class, m);
}

JNIEXPORT jint JNICALL FN(release)(JNIEnv *env, jclass c, jlong obj, jint level)
{
    jmethodID m = method(env, "release", "(J)I");
    return m == NULL ? 0 : (*env)->CallStaticIntMethod(env, player_class, m, obj);
}

JNIEXPORT jint JNICALL FN(addref)(JNIEnv *env, jclass c, jlong obj) { return 0; }

JNIEXPORT jint JNICALL FN(SetMsgCB)(JNIEnv *env, jclass c, jlong obj, jobject cb)
{
    jmethodID m = method(env, "setMsgCB", "(JLjava/lang/Object;)I");
    return m == NULL ? 0 : (*env)->CallStaticIntMethod(env, player_class, m, obj, cb);
}

JNIEXPORT void JNICALL FN(Stop)(JNIEnv *env, jclass c, jlong obj)
{
    jmethodID m = method(env, "stopRecord", "(J)I");
    if (m != NULL) {
        (*env)->CallStaticIntMethod(env, player_class, m, obj);
    }
}

JNIEXPORT jint JNICALL FN(SetSpeed)(JNIEnv *env, jclass c, jlong obj, jint v) { return 0; }
JNIEXPORT jint JNICALL FN(SetPause)(JNIEnv *env, jclass c, jlong obj, jint v) { return 0; }
JNIEXPORT jlong JNICALL FN(GetPos)(JNIEnv *env, jclass c, jlong obj) { return 0; }
JNIEXPORT jint JNICALL FN(SetPos)(JNIEnv *env, jclass c, jlong obj, jlong v) { return 0; }
JNIEXPORT void JNICALL FN(SetVideoSurface)(JNIEnv *env, jclass c, jlong obj, jobject surface) { }
JNIEXPORT void JNICALL FN(SetVideoRect)(JNIEnv *env, jclass c, jlong obj, jobject clip, jobject src) { }
JNIEXPORT void JNICALL FN(SetLogOpt)(JNIEnv *env, jclass c, jint opt, jstring path) { }
JNIEXPORT jint JNICALL FN(Log)(JNIEnv *env, jclass c, jstring buf, jstring tag, jint level, jstring args) { return 0; }

JNIEXPORT jint JNICALL FN(USInputMediaFormat)(JNIEnv *env, jclass c, jlong obj, jobject format)
{
    jmethodID m = method(env, "inputMediaFormat", "(JLjava/lang/Object;)I");
    return m == NULL ? 0 : (*env)->CallStaticIntMethod(env, player_class, m, obj, format);
}

JNIEXPORT jint JNICALL FN(USInputData)(JNIEnv *env, jclass c, jlong obj, jint type, jbyteArray data, jlong pts, jint len)
{
    jmethodID m = method(env, "inputData", "(JI[BJ)I");
    return m == NULL ? 0 : (*env)->CallStaticIntMethod(env, player_class, m, obj, type, data, pts);
}

JNIEXPORT jint JNICALL FN(Snapshot)(JNIEnv *env, jclass c, jlong obj, jint w, jint h) { return 0; }
JNIEXPORT jint JNICALL FN(SerializeAs)(JNIEnv *env, jclass c, jlong obj, jobject info) { return 0; }

JNIEXPORT jint JNICALL FN(StartRecord)(JNIEnv *env, jclass c, jlong obj, jstring path, jobject param)
{
    jmethodID m = method(env, "startRecord", "(JLjava/lang/String;)I");
    return m == NULL ? 0 : (*env)->CallStaticIntMethod(env, player_class, m, obj, path);
}

JNIEXPORT jint JNICALL FN(StopRecord)(JNIEnv *env, jclass c, jlong obj)
{
    jmethodID m = method(env, "stopRecord", "(J)I");
    return m == NULL ? 0 : (*env)->CallStaticIntMethod(env, player_class, m, obj);
}

JNIEXPORT jint JNICALL FN(PlayWithUrl)(JNIEnv *env, jclass c, jlong obj, jstring url, jint type, jobject param) { return 0; }
JNIEXPORT jint JNICALL FN(PlayUserStream)(JNIEnv *env, jclass c, jlong obj, jint type, jobject param) { return 0; }

JNIEXPORT jint JNICALL FN(OptCtrl)(JNIEnv *env, jclass c, jlong obj, jint e, jint value, jobject opaque)
{
    jmethodID m = method(env, "optCtrl", "(JIILjava/lang/Object;)I");
    return m == NULL ? 0 : (*env)->CallStaticIntMethod(env, player_class, m, obj, e, value, opaque);
}

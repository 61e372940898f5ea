/*
 * Stand-in for the native video network client behind com.p2p.protocol.Protocol_APIs (library
 * "Protocol_APIs"). The app reaches devices through DevicesManage and the PPCS stand-in, so these
 * calls only answer plainly: 0 for success, new handles from a counter where Java passes an int[]
 * for one, null or empty results where an object is returned.
 */
#include <jni.h>

static jint next_handle = 0;

static jint give_handle(JNIEnv *env, jintArray out)
{
    jint handle = ++next_handle;
    if (out != NULL && (*env)->GetArrayLength(env, out) > 0) {
        (*env)->SetIntArrayRegion(env, out, 0, 1, &handle);
    }
    return 0;
}

#define FN(name) Java_com_p2p_protocol_Protocol_1APIs_##name

JNIEXPORT jint JNICALL FN(transmitUserLoginInfo)(JNIEnv *env, jclass c, jstring user, jint type, jstring did,
                                                 jstring psk, jintArray handle) { return give_handle(env, handle); }
JNIEXPORT jint JNICALL FN(videoNetClientUserLogout)(JNIEnv *env, jclass c, jint h) { return 0; }
JNIEXPORT jint JNICALL FN(videoNetClientSubscribeEvent)(JNIEnv *env, jclass c, jint h) { return 0; }
JNIEXPORT jint JNICALL FN(videoNetClientUnSubscribeEvent)(JNIEnv *env, jclass c, jint h) { return 0; }
JNIEXPORT jint JNICALL FN(videoNetClientDeviceIsOnline)(JNIEnv *env, jclass c, jbyteArray did, jint wait, jint retry) { return 0; }
JNIEXPORT jint JNICALL FN(videoNetClientDataExistCheck)(JNIEnv *env, jclass c, jint h, jbyteArray data, jintArray result) { return 0; }
JNIEXPORT jint JNICALL FN(videoNetClientRealStreamConnect)(JNIEnv *env, jclass c, jint h, jint cmd, jint live, jint time,
                                                           jintArray reserve) { return give_handle(env, reserve); }
JNIEXPORT jint JNICALL FN(videoNetClientRealStreamDisconnect)(JNIEnv *env, jclass c, jint h) { return 0; }
JNIEXPORT jint JNICALL FN(initCallBack)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jobject JNICALL FN(videoNetClientGetNetcfg)(JNIEnv *env, jclass c, jint h) { return NULL; }
JNIEXPORT jint JNICALL FN(videoNetClientGetNetcardInfo)(JNIEnv *env, jclass c, jint h, jintArray out) { return 0; }
JNIEXPORT jobject JNICALL FN(videoNetClientGetDeviceInfo)(JNIEnv *env, jclass c, jint h) { return NULL; }
JNIEXPORT jint JNICALL FN(videoNetClientPTZControl)(JNIEnv *env, jclass c, jint h, jint cmd, jint p, jint d, jint s) { return 0; }
JNIEXPORT jint JNICALL FN(videoNetClientForceIFrame)(JNIEnv *env, jclass c, jint h, jint loc) { return 0; }
JNIEXPORT jint JNICALL FN(videoNetClientHistoryStreamPosition)(JNIEnv *env, jclass c, jint h, jint y, jint mo, jint d,
                                                               jint hh, jint mi, jint s, jint ev) { return 0; }
JNIEXPORT jint JNICALL FN(videoNetClientStop)(JNIEnv *env, jclass c) { return 0; }
JNIEXPORT jint JNICALL FN(videoNetClientStart)(JNIEnv *env, jclass c) { return 0; }
JNIEXPORT jint JNICALL FN(videoNetClientHistoryStreamQueryConnect)(JNIEnv *env, jclass c, jint h, jint y, jint mo, jint d,
                                                                   jbyteArray did, jbyteArray cmd, jintArray out)
{ return give_handle(env, out); }
JNIEXPORT jint JNICALL FN(videoNetClientHistoryStreamCB)(JNIEnv *env, jclass c, jint h) { return 0; }
JNIEXPORT jint JNICALL FN(videoNetClientHistoryStreamMultiTypeCreate)(JNIEnv *env, jclass c, jintArray out,
        jint y, jint mo, jint d, jint sy, jint smo, jint sd, jint sh, jint smi, jint ss,
        jint ey, jint emo, jint ed, jint eh, jint emi, jint es) { return give_handle(env, out); }
JNIEXPORT jint JNICALL FN(videoNetClientHistoryStreamDestroy)(JNIEnv *env, jclass c, jint h) { return 0; }
JNIEXPORT jint JNICALL FN(videoNetClientHistoryStreamQueryDisconnect)(JNIEnv *env, jclass c, jint h) { return 0; }
JNIEXPORT jint JNICALL FN(videoNetClientStreamMediaControl)(JNIEnv *env, jclass c, jint h, jint cmd) { return 0; }
JNIEXPORT jint JNICALL FN(videoNetClientStreamMediaCB)(JNIEnv *env, jclass c, jint h) { return 0; }

JNIEXPORT jobject JNICALL FN(videoNetClientHistoryStreamMultiTypeQueryNext)(JNIEnv *env, jclass c, jint h)
{
    jclass list = (*env)->FindClass(env, "java/util/ArrayList");
    if (list == NULL) {
        return NULL;
    }
    jmethodID init = (*env)->GetMethodID(env, list, "<init>", "()V");
    return init == NULL ? NULL : (*env)->NewObject(env, list, init);
}

JNIEXPORT jint JNICALL FN(videoNetClientVoiceStreamConnect)(JNIEnv *env, jclass c, jintArray out, jint time)
{ return give_handle(env, out); }
JNIEXPORT jint JNICALL FN(videoNetClientVoiceStreamDisconnect)(JNIEnv *env, jclass c, jint h) { return 0; }
JNIEXPORT jint JNICALL FN(videoNetClientVoiceStreamSend)(JNIEnv *env, jclass c, jint h, jbyteArray data, jint len) { return 0; }
JNIEXPORT jint JNICALL FN(videoNetClientVoiceStreamCB)(JNIEnv *env, jclass c, jint h) { return 0; }

JNIEXPORT jbyteArray JNICALL FN(P2PtoP6SHead)(JNIEnv *env, jclass c, jint media, jint type, jint ratio, jint bit,
                                            jint video, jint w, jint hgt, jint reserve)
{ return (*env)->NewByteArray(env, 0); }

JNIEXPORT jobject JNICALL FN(getLocalPlayHead)(JNIEnv *env, jclass c, jbyteArray head) { return NULL; }

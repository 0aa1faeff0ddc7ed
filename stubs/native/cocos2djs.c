/* Stand-in for the game's Cocos2d-x native library libcocos2djs.so (the engine is not rebuilt).
 * It holds the JNI natives of NtUniSdkWrapper and WXEntryActivity. Each prints one line saying
 * it was called, with its arguments, and appends that line to the system property
 * "cocos2djs.calls" so that a run can read the calls back. */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void record(JNIEnv *env, const char *line) {
    printf("cocos2djs: %s\n", line);
    fflush(stdout);
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jmethodID set = (*env)->GetStaticMethodID(env, sys, "setProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "cocos2djs.calls");
    jstring old = (*env)->CallStaticObjectMethod(env, sys, get, key, (*env)->NewStringUTF(env, ""));
    const char *o = (*env)->GetStringUTFChars(env, old, NULL);
    char buf[4096];
    snprintf(buf, sizeof buf, "%s%s\n", o, line);
    (*env)->ReleaseStringUTFChars(env, old, o);
    (*env)->CallStaticObjectMethod(env, sys, set, key, (*env)->NewStringUTF(env, buf));
}

static void record_int(JNIEnv *env, const char *name, int value) {
    char line[256];
    snprintf(line, sizeof line, "%s(%d)", name, value);
    record(env, line);
}

JNIEXPORT void JNICALL Java_com_netease_unisdk_NtUniSdkWrapper_onContinueDone(JNIEnv *env, jclass c) {
    record(env, "onContinueDone()");
}

JNIEXPORT void JNICALL Java_com_netease_unisdk_NtUniSdkWrapper_onExitDone(JNIEnv *env, jclass c) {
    record(env, "onExitDone()");
}

JNIEXPORT void JNICALL Java_com_netease_unisdk_NtUniSdkWrapper_onFinishInit(JNIEnv *env, jclass c, jint code) {
    record_int(env, "onFinishInit", code);
}

JNIEXPORT void JNICALL Java_com_netease_unisdk_NtUniSdkWrapper_onLoginDone(JNIEnv *env, jclass c, jint code) {
    record_int(env, "onLoginDone", code);
}

JNIEXPORT void JNICALL Java_com_netease_unisdk_NtUniSdkWrapper_onLogoutDone(JNIEnv *env, jclass c, jint code) {
    record_int(env, "onLogoutDone", code);
}

JNIEXPORT void JNICALL Java_com_netease_unisdk_NtUniSdkWrapper_onOrderCheckDone(JNIEnv *env, jclass c, jobject order) {
    jclass cls = (*env)->GetObjectClass(env, order);
    jmethodID ts = (*env)->GetMethodID(env, cls, "toString", "()Ljava/lang/String;");
    jstring s = (*env)->CallObjectMethod(env, order, ts);
    const char *text = (*env)->GetStringUTFChars(env, s, NULL);
    char line[1024];
    snprintf(line, sizeof line, "onOrderCheckDone(%s)", text);
    (*env)->ReleaseStringUTFChars(env, s, text);
    record(env, line);
}

JNIEXPORT void JNICALL Java_com_rennovia_dinoonfire_wxapi_WXEntryActivity_WeiXinSharedSuccess(JNIEnv *env, jclass c, jboolean ok) {
    record(env, ok ? "WeiXinSharedSuccess(true)" : "WeiXinSharedSuccess(false)");
}

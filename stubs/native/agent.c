/*
 * Stand-in for the agent core's native library (libagent.so), built by gcc in the build.
 * nativeInit keeps its inputs; nativeDefaultUrl returns the LRO_GATEWAY_URL setting (blank when
 * unset); nativeHwId gives ANDROID_ID, else a random id kept in filesDir; nativeRegister stores the
 * device id that the token "<device id>.<secret>" names in filesDir/credentials.json and returns it.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char android_id[256], files_dir[1024];

static void copy(JNIEnv *env, jstring s, char *out, size_t n) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static FILE *open_in_files(const char *name, const char *mode) {
    char path[1100];
    snprintf(path, sizeof path, "%s/%s", files_dir, name);
    return fopen(path, mode);
}

JNIEXPORT void JNICALL Java_link_lro_agent_NativeBridge_nativeInit(JNIEnv *env, jobject self, jstring id, jstring dir) {
    copy(env, id, android_id, sizeof android_id);
    copy(env, dir, files_dir, sizeof files_dir);
}

JNIEXPORT jstring JNICALL Java_link_lro_agent_NativeBridge_nativeDefaultUrl(JNIEnv *env, jobject self) {
    const char *url = getenv("LRO_GATEWAY_URL");
    return (*env)->NewStringUTF(env, url ? url : "");
}

JNIEXPORT jstring JNICALL Java_link_lro_agent_NativeBridge_nativeHwId(JNIEnv *env, jobject self) {
    if (android_id[0]) return (*env)->NewStringUTF(env, android_id);
    char id[40] = "";
    unsigned char b[16] = {0};
    FILE *f = open_in_files("hw_id", "r");
    if (f && !fgets(id, sizeof id, f)) id[0] = 0;
    if (f) fclose(f);
    if (!id[0] && (f = fopen("/dev/urandom", "rb"))) {
        if (fread(b, 1, sizeof b, f) == sizeof b)
            for (int i = 0; i < 16; i++) sprintf(id + 2 * i, "%02x", b[i]);
        fclose(f);
        if ((f = open_in_files("hw_id", "w"))) fputs(id, f), fclose(f);
    }
    return (*env)->NewStringUTF(env, id);
}

JNIEXPORT jstring JNICALL Java_link_lro_agent_NativeBridge_nativeRegister(JNIEnv *env, jobject self, jstring token) {
    char id[512];
    copy(env, token, id, sizeof id);
    char *dot = strchr(id, '.');
    FILE *f = dot && dot != id ? open_in_files("credentials.json", "w") : NULL;
    if (!f) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "registration failed");
        return NULL;
    }
    *dot = 0;
    fprintf(f, "{\"agent_id\": \"%s\"}\n", id);
    fclose(f);
    return (*env)->NewStringUTF(env, id);
}

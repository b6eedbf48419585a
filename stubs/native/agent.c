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
    char path[1100], id[40] = "";
    snprintf(path, sizeof path, "%s/hw_id", files_dir);
    FILE *f = fopen(path, "r");
    if (f) {
        if (!fgets(id, sizeof id, f)) id[0] = 0;
        fclose(f);
    }
    if (!id[0]) {
        unsigned char b[16] = {0};
        FILE *r = fopen("/dev/urandom", "rb");
        if (r) {
            if (fread(b, 1, sizeof b, r) != sizeof b) b[0] ^= 1;
            fclose(r);
        }
        for (int i = 0; i < 16; i++) sprintf(id + 2 * i, "%02x", b[i]);
        if ((f = fopen(path, "w"))) {
            fputs(id, f);
            fclose(f);
        }
    }
    return (*env)->NewStringUTF(env, id);
}

JNIEXPORT jstring JNICALL Java_link_lro_agent_NativeBridge_nativeRegister(JNIEnv *env, jobject self, jstring token) {
    char id[512], path[1100];
    copy(env, token, id, sizeof id);
    char *dot = strchr(id, '.');
    FILE *f = NULL;
    if (dot && dot != id) {
        *dot = 0;
        snprintf(path, sizeof path, "%s/credentials.json", files_dir);
        f = fopen(path, "w");
    }
    if (!f) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "registration failed");
        return NULL;
    }
    fprintf(f, "{\"agent_id\": \"%s\"}\n", id);
    fclose(f);
    return (*env)->NewStringUTF(env, id);
}

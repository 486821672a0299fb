/*
 * Stand-in for libaox, the native tunnel engine (not part of this project): it keeps the state
 * it is handed (the manager's started flag, the device id, the tun descriptor) and logs each call
 * through android.util.Log. It moves no traffic.
 */
#include <fcntl.h>
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static int manager_started = 0;
static char device_id[128] = "";
static int tunnel_fd = -1;

static void log_info(JNIEnv *env, const char *message) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "aox");
    jstring text = (*env)->NewStringUTF(env, message);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

JNIEXPORT void JNICALL Java_com_sylatro_craft_MainActivity_startManager(JNIEnv *env, jobject self, jobject assets) {
    manager_started = 1;
    log_info(env, assets != NULL ? "startManager: started with assets" : "startManager: started without assets");
}

JNIEXPORT jint JNICALL Java_com_sylatro_craft_MainActivity_stopManager(JNIEnv *env, jobject self) {
    if (!manager_started) {
        log_info(env, "stopManager: not started");
        return -1;
    }
    manager_started = 0;
    log_info(env, "stopManager: stopped");
    return 0;
}

static void pass_device_id(JNIEnv *env, jstring id) {
    const char *chars = (*env)->GetStringUTFChars(env, id, NULL);
    snprintf(device_id, sizeof(device_id), "%s", chars);
    (*env)->ReleaseStringUTFChars(env, id, chars);
    char message[160];
    snprintf(message, sizeof(message), "passDeviceId: %s", device_id);
    log_info(env, message);
}

JNIEXPORT void JNICALL Java_com_sylatro_craft_MainActivity_00024Companion_passDeviceId(JNIEnv *env, jobject self, jstring id) {
    pass_device_id(env, id);
}

JNIEXPORT void JNICALL Java_com_sylatro_craft_VpnService_00024Companion_passDeviceId(JNIEnv *env, jobject self, jstring id) {
    pass_device_id(env, id);
}

JNIEXPORT jint JNICALL Java_com_sylatro_craft_VpnService_startTunnel(JNIEnv *env, jobject self, jobject assets, jint fd) {
    char message[64];
    if (tunnel_fd >= 0 || fcntl(fd, F_GETFD) == -1) {
        snprintf(message, sizeof(message), "startTunnel: refused fd %d", fd);
        log_info(env, message);
        return -1;
    }
    tunnel_fd = fd;
    snprintf(message, sizeof(message), "startTunnel: running on fd %d", fd);
    log_info(env, message);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_sylatro_craft_VpnService_stopTunnel(JNIEnv *env, jobject self) {
    if (tunnel_fd < 0) {
        log_info(env, "stopTunnel: not running");
        return -1;
    }
    char message[64];
    snprintf(message, sizeof(message), "stopTunnel: closed fd %d", tunnel_fd);
    close(tunnel_fd);
    tunnel_fd = -1;
    log_info(env, message);
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_sylatro_craft_VpnService_00024Companion_tunnelIsRunning(JNIEnv *env, jobject self) {
    return tunnel_fd >= 0 ? JNI_TRUE : JNI_FALSE;
}

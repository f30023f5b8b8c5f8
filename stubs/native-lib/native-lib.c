/*
 * Stand-in for the app's native RTSP player (native-lib), which can't be had here. It has no
 * video decoder: starting a connection only checks that the camera's RTSP port answers, then
 * shows one blank frame, or reports 'no connection' through the view's setRtspError(1).
 */
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_CONNECTIONS 64

struct rtsp_connection {
    jlong id;
    jobject view;
    char host[256];
    char port[8];
};

static struct rtsp_connection connections[MAX_CONNECTIONS];
static jlong next_id = 1;
static jboolean over_tcp = JNI_FALSE;

JNIEXPORT jint JNICALL Java_com_landero_videodoorbellandroid_SipServiceV2_initRtsp(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_landero_videodoorbellandroid_SipServiceV2_useRtspOverTcp(JNIEnv *env, jobject self, jboolean flag) {
    over_tcp = flag;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_landero_videodoorbellandroid_SipServiceV2_cleanupRtsp(JNIEnv *env, jobject self) {
    return 0;
}

static struct rtsp_connection *find_connection(jlong id) {
    for (int i = 0; i < MAX_CONNECTIONS; i++) {
        if (connections[i].id == id) return &connections[i];
    }
    return NULL;
}

/* rtsp://[user[:password]@]host[:port][/path]: keeps host and port (554 when none is named). */
static void parse_url(const char *url, struct rtsp_connection *con) {
    const char *p = strstr(url, "://");
    p = p ? p + 3 : url;
    const char *end = p + strcspn(p, "/");
    const char *at = memchr(p, '@', end - p);
    if (at) p = at + 1;
    const char *colon = memchr(p, ':', end - p);
    size_t host_len = (colon ? colon : end) - p;
    if (host_len >= sizeof(con->host)) host_len = sizeof(con->host) - 1;
    memcpy(con->host, p, host_len);
    con->host[host_len] = 0;
    if (colon && end - colon - 1 > 0 && end - colon - 1 < (long) sizeof(con->port)) {
        memcpy(con->port, colon + 1, end - colon - 1);
        con->port[end - colon - 1] = 0;
    } else {
        strcpy(con->port, "554");
    }
}

JNIEXPORT jlong JNICALL Java_com_landero_videodoorbellandroid_MjpegView_newRtspConnection(JNIEnv *env, jobject self,
        jstring url, jstring user, jstring password, jobject view) {
    struct rtsp_connection *con = find_connection(0);
    if (con == NULL) return 0;
    const char *curl = (*env)->GetStringUTFChars(env, url, NULL);
    parse_url(curl, con);
    (*env)->ReleaseStringUTFChars(env, url, curl);
    con->view = (*env)->NewGlobalRef(env, view);
    con->id = next_id++;
    return con->id;
}

static void call_view(JNIEnv *env, jobject view, const char *name, const char *sig, ...) {
    jclass cls = (*env)->GetObjectClass(env, view);
    jmethodID method = (*env)->GetMethodID(env, cls, name, sig);
    va_list args;
    va_start(args, sig);
    if (strcmp(name, "createRtspBitmap") == 0) {
        (*env)->CallObjectMethodV(env, view, method, args);
    } else {
        (*env)->CallVoidMethodV(env, view, method, args);
    }
    va_end(args);
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT jlong JNICALL Java_com_landero_videodoorbellandroid_MjpegView_startRtspPlaying(JNIEnv *env, jobject self, jlong id) {
    struct rtsp_connection *con = find_connection(id);
    if (con == NULL || id == 0) return -1;

    int fd = -1;
    struct addrinfo hints = {0}, *res = NULL;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(con->host, con->port, &hints, &res) == 0) {
        for (struct addrinfo *ai = res; ai != NULL && fd < 0; ai = ai->ai_next) {
            fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
            if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
                close(fd);
                fd = -1;
            }
        }
        freeaddrinfo(res);
    }
    if (fd < 0) {
        call_view(env, con->view, "setRtspError", "(I)V", 1);
        return -1;
    }
    close(fd);
    /* No decoder: one blank frame stands for the stream. */
    call_view(env, con->view, "createRtspBitmap", "(II)Landroid/graphics/Bitmap;", 640, 480);
    call_view(env, con->view, "updateRtspBitmap", "()V");
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_landero_videodoorbellandroid_MjpegView_stopRtspPlaying(JNIEnv *env, jobject self, jlong id) {
    struct rtsp_connection *con = find_connection(id);
    if (con == NULL || id == 0) return -1;
    (*env)->DeleteGlobalRef(env, con->view);
    memset(con, 0, sizeof(*con));
    return 0;
}

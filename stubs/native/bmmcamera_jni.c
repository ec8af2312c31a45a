/*
 * Stand-in for libbmmcamera_jni.so, the car's native camera library behind
 * android.hardware.JNIBMMCamera. There is no camera here: each JNIBMMCamera gets a small state
 * block (id, open/preview flags, preview size and rates, surfaces, callback modes, media codec)
 * kept in its mNativeReference field. While previewing, a thread of its own makes plain frames
 * (YUV420 of the preview size: a flat grey Y plane whose level changes each frame, neutral
 * chroma, so I420, NV12 and NV21 read alike) at the camera rate (10 per second unless set) and:
 *   - posts EVT_TYPE_FIRST_FRAME (1003) once, then EVT_TYPE_FRAME_UPDATE (1001) for every frame,
 *     through JNIBMMCamera.postEventFromNative(camera, msg, cameraId, frameNumber);
 *   - with a preview callback enabled, posts the frame through postByteArrayFromNative, its
 *     values in the order that AVMCamera and NormalCamera read them: width, height, frame number,
 *     byte count, callback mode, time since preview start in microseconds;
 *   - with a MediaCodec set, feeds it the frame (dequeueInputBuffer, getInputBuffer, put,
 *     queueInputBuffer with the time since preview start in microseconds) at the codec rate.
 * Stopping the preview or closing the camera joins that thread.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define EVT_FRAME_UPDATE 1001
#define EVT_FIRST_FRAME 1003
#define MAX_SURFACES 8

typedef struct {
    pthread_mutex_t lock;
    jclass cls;
    jmethodID post_event, post_bytes;
    jobject self, render, codec, cb_buffer;
    jobject surfaces[MAX_SURFACES];
    int surface_ids[MAX_SURFACES], nsurfaces;
    int id, opened, previewing, width, height, fps, codec_fps, log_level, alg_mode, orientation;
    int cb_enabled, cb_mode, codec_mode, gen;
    pthread_t thread;
} cam_t;

typedef struct { cam_t *c; int gen; } loop_arg_t;

static JavaVM *vm;

jint JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

static jfieldID ref_field(JNIEnv *env, jobject thiz) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativeReference", "J");
}

static cam_t *get(JNIEnv *env, jobject thiz) {
    return (cam_t *) (intptr_t) (*env)->GetLongField(env, thiz, ref_field(env, thiz));
}

static void set_ref(JNIEnv *env, jobject *slot, jobject value) {
    if (*slot) (*env)->DeleteGlobalRef(env, *slot);
    *slot = value ? (*env)->NewGlobalRef(env, value) : NULL;
}

static long long now_us(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000000LL + ts.tv_nsec / 1000;
}

static int failed(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionClear(env);
    return 1;
}

/* A Java callback that throws gets its exception printed, as an uncaught one would be. */
static void posted(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
}

static void feed_codec(JNIEnv *env, jobject codec, const jbyte *frame, jint size, long long pts) {
    jclass cc = (*env)->GetObjectClass(env, codec);
    jclass bc = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jint index = (*env)->CallIntMethod(env, codec, (*env)->GetMethodID(env, cc, "dequeueInputBuffer", "(J)I"), (jlong) 10000);
    if (failed(env) || index < 0) return;
    jobject buf = (*env)->CallObjectMethod(env, codec, (*env)->GetMethodID(env, cc, "getInputBuffer", "(I)Ljava/nio/ByteBuffer;"), index);
    if (failed(env) || !buf) return;
    jint len = (*env)->CallIntMethod(env, buf, (*env)->GetMethodID(env, bc, "remaining", "()I"));
    if (failed(env)) return;
    if (len > size) len = size;
    jbyteArray arr = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, arr, 0, len, frame);
    (*env)->CallObjectMethod(env, buf, (*env)->GetMethodID(env, bc, "put", "([BII)Ljava/nio/ByteBuffer;"), arr, 0, len);
    if (failed(env)) return;
    (*env)->CallVoidMethod(env, codec, (*env)->GetMethodID(env, cc, "queueInputBuffer", "(IIIJI)V"), index, 0, len, (jlong) pts, 0);
    failed(env);
}

static void *frame_loop(void *p) {
    loop_arg_t arg = *(loop_arg_t *) p;
    cam_t *c = arg.c;
    JNIEnv *env;
    JavaVMAttachArgs attach = {JNI_VERSION_1_6, "bmmcamera-preview", NULL};
    free(p);
    if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, &attach) != JNI_OK) return NULL;
    jbyte *frame = NULL;
    long long start = now_us(), last_fed = -1;
    for (int n = 0;; n++) {
        (*env)->PushLocalFrame(env, 16);
        pthread_mutex_lock(&c->lock);
        int live = c->previewing && c->gen == arg.gen;
        int w = c->width, h = c->height, fps = c->fps, codec_fps = c->codec_fps;
        int cb = c->cb_enabled, mode = c->cb_mode, id = c->id;
        jobject self = live && c->self ? (*env)->NewLocalRef(env, c->self) : NULL;
        jobject codec = live && c->codec ? (*env)->NewLocalRef(env, c->codec) : NULL;
        pthread_mutex_unlock(&c->lock);
        if (!self) {
            (*env)->PopLocalFrame(env, NULL);
            break;
        }
        jint size = w * h * 3 / 2;
        frame = realloc(frame, size);
        memset(frame, 16 + (n * 4) % 220, w * h);
        memset(frame + w * h, 128, size - w * h);
        long long pts = now_us() - start;
        if (n == 0) {
            (*env)->CallStaticVoidMethod(env, c->cls, c->post_event, self, EVT_FIRST_FRAME, id, n);
            posted(env);
        }
        (*env)->CallStaticVoidMethod(env, c->cls, c->post_event, self, EVT_FRAME_UPDATE, id, n);
        posted(env);
        if (cb) {
            jbyteArray arr = (*env)->NewByteArray(env, size);
            (*env)->SetByteArrayRegion(env, arr, 0, size, frame);
            (*env)->CallStaticVoidMethod(env, c->cls, c->post_bytes, self, arr, w, h, n, size, mode, (jlong) pts);
            posted(env);
        }
        if (codec && (last_fed < 0 || pts - last_fed >= 1000000LL / codec_fps - 5000)) {
            feed_codec(env, codec, frame, size, pts);
            last_fed = pts;
        }
        (*env)->PopLocalFrame(env, NULL);
        struct timespec ts = {0, 1000000000L / fps};
        nanosleep(&ts, NULL);
    }
    free(frame);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

/* Ends the preview thread: joined, unless this is that thread itself (a callback stopping the
 * preview), which then leaves its loop on its own once the call returns. */
static void stop_preview(cam_t *c) {
    pthread_mutex_lock(&c->lock);
    int was = c->previewing;
    c->previewing = 0;
    pthread_mutex_unlock(&c->lock);
    if (!was) return;
    if (pthread_equal(pthread_self(), c->thread)) pthread_detach(c->thread);
    else pthread_join(c->thread, NULL);
}

static jint setup(JNIEnv *env, jobject thiz, jobject render, jint id) {
    cam_t *c = calloc(1, sizeof(cam_t));
    pthread_mutex_init(&c->lock, NULL);
    c->cls = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, thiz));
    c->post_event = (*env)->GetStaticMethodID(env, c->cls, "postEventFromNative", "(Ljava/lang/Object;III)V");
    c->post_bytes = (*env)->GetStaticMethodID(env, c->cls, "postByteArrayFromNative", "(Ljava/lang/Object;[BIIIIIJ)V");
    set_ref(env, &c->self, thiz);
    set_ref(env, &c->render, render);
    c->id = id;
    c->width = 1280;
    c->height = 960;
    c->fps = c->codec_fps = 10;
    (*env)->SetLongField(env, thiz, ref_field(env, thiz), (jlong) (intptr_t) c);
    return 0;
}

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_android_hardware_JNIBMMCamera_##name
#define CAM(fail) cam_t *c = get(env, thiz); if (!c) return fail

JNI(jint, native_1setup)(JNIEnv *env, jobject thiz, jobject self, jint id, jstring name) {
    return setup(env, self, NULL, id);
}

JNI(jint, native_1setup_1render)(JNIEnv *env, jobject thiz, jobject self, jobject render, jint id, jstring name) {
    return setup(env, self, render, id);
}

static jboolean add_surface(JNIEnv *env, cam_t *c, jobject s, jint sid, int replace) {
    if (!s) return JNI_FALSE;
    pthread_mutex_lock(&c->lock);
    if (replace) while (c->nsurfaces > 0) set_ref(env, &c->surfaces[--c->nsurfaces], NULL);
    jboolean ok = c->nsurfaces < MAX_SURFACES;
    if (ok) {
        c->surface_ids[c->nsurfaces] = sid;
        set_ref(env, &c->surfaces[c->nsurfaces++], s);
    }
    pthread_mutex_unlock(&c->lock);
    return ok;
}

static jboolean rm_surface(JNIEnv *env, cam_t *c, jobject s, jint sid) {
    jboolean found = JNI_FALSE;
    pthread_mutex_lock(&c->lock);
    for (int i = 0; i < c->nsurfaces && !found; i++) {
        if (c->surface_ids[i] == sid && (*env)->IsSameObject(env, c->surfaces[i], s)) {
            set_ref(env, &c->surfaces[i], NULL);
            c->nsurfaces--;
            c->surfaces[i] = c->surfaces[c->nsurfaces];
            c->surface_ids[i] = c->surface_ids[c->nsurfaces];
            found = JNI_TRUE;
        }
    }
    pthread_mutex_unlock(&c->lock);
    return found;
}

JNI(jboolean, nativeAddPreviewSurface)(JNIEnv *env, jobject thiz, jobject s, jint sid) { CAM(JNI_FALSE); return add_surface(env, c, s, sid, 0); }
JNI(jboolean, nativeRmPreviewSurface)(JNIEnv *env, jobject thiz, jobject s, jint sid) { CAM(JNI_FALSE); return rm_surface(env, c, s, sid); }
JNI(jboolean, nativeAddTexture)(JNIEnv *env, jobject thiz, jobject s, jint sid) { CAM(JNI_FALSE); return add_surface(env, c, s, sid, 0); }
JNI(jboolean, nativeRmTexture)(JNIEnv *env, jobject thiz, jobject s, jint sid) { CAM(JNI_FALSE); return rm_surface(env, c, s, sid); }
JNI(jboolean, nativeSetTexture)(JNIEnv *env, jobject thiz, jobject s, jint sid) { CAM(JNI_FALSE); return add_surface(env, c, s, sid, 1); }
JNI(jboolean, nativeSetPreviewSurface)(JNIEnv *env, jobject thiz, jobject s, jint sid) { CAM(JNI_FALSE); return add_surface(env, c, s, sid, 1); }

JNI(jboolean, nativeSetPreviewSize)(JNIEnv *env, jobject thiz, jint w, jint h) {
    CAM(JNI_FALSE);
    if (w <= 0 || h <= 0 || w % 2 || h % 2) return JNI_FALSE;
    pthread_mutex_lock(&c->lock);
    c->width = w;
    c->height = h;
    pthread_mutex_unlock(&c->lock);
    return JNI_TRUE;
}

JNI(jboolean, nativeSetCameraFPS)(JNIEnv *env, jobject thiz, jint fps) {
    CAM(JNI_FALSE);
    if (fps <= 0 || fps > 60) return JNI_FALSE;
    c->fps = fps;
    return JNI_TRUE;
}

JNI(jint, nativeGetCameraId)(JNIEnv *env, jobject thiz) { CAM(-1); return c->id; }
JNI(jint, nativeGetPreviewWidth)(JNIEnv *env, jobject thiz) { CAM(-1); return c->width; }
JNI(jint, nativeGetPreviewHeight)(JNIEnv *env, jobject thiz) { CAM(-1); return c->height; }

JNI(jboolean, nativeOpen)(JNIEnv *env, jobject thiz, jint id) {
    CAM(JNI_FALSE);
    if (id < 0) return JNI_FALSE;
    c->id = id;
    c->opened = 1;
    return JNI_TRUE;
}

JNI(jboolean, nativeClose)(JNIEnv *env, jobject thiz) {
    CAM(JNI_FALSE);
    stop_preview(c);
    pthread_mutex_lock(&c->lock);
    while (c->nsurfaces > 0) set_ref(env, &c->surfaces[--c->nsurfaces], NULL);
    set_ref(env, &c->codec, NULL);
    set_ref(env, &c->cb_buffer, NULL);
    set_ref(env, &c->render, NULL);
    set_ref(env, &c->self, NULL);
    c->cb_enabled = 0;
    c->opened = 0;
    pthread_mutex_unlock(&c->lock);
    return JNI_TRUE;
}

JNI(jboolean, nativeStartPreview)(JNIEnv *env, jobject thiz) {
    CAM(JNI_FALSE);
    if (!c->opened) return JNI_FALSE;
    if (c->previewing) return JNI_TRUE;
    loop_arg_t *arg = malloc(sizeof(loop_arg_t));
    arg->c = c;
    arg->gen = ++c->gen;
    c->previewing = 1;
    if (pthread_create(&c->thread, NULL, frame_loop, arg) != 0) {
        c->previewing = 0;
        free(arg);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNI(jboolean, nativeStopPreview)(JNIEnv *env, jobject thiz) { CAM(JNI_FALSE); stop_preview(c); return JNI_TRUE; }

JNI(jboolean, nativeSetDisplayOrientation)(JNIEnv *env, jobject thiz, jobject s, jint orientation) {
    CAM(JNI_FALSE);
    c->orientation = orientation;
    return JNI_TRUE;
}

static jboolean enable_cb(cam_t *c, jint mode, int on) {
    pthread_mutex_lock(&c->lock);
    if (on || c->cb_mode == mode) {
        c->cb_enabled = on;
        c->cb_mode = mode;
    }
    pthread_mutex_unlock(&c->lock);
    return JNI_TRUE;
}

JNI(jboolean, nativeEnablePreviewCallback)(JNIEnv *env, jobject thiz, jint mode) { CAM(JNI_FALSE); return enable_cb(c, mode, 1); }
JNI(jboolean, nativeDisablePreviewCallback)(JNIEnv *env, jobject thiz, jint mode) { CAM(JNI_FALSE); return enable_cb(c, mode, 0); }
JNI(jboolean, nativeEnablePreviewCallbackWithBuffer)(JNIEnv *env, jobject thiz, jint mode) { CAM(JNI_FALSE); return enable_cb(c, mode, 1); }

JNI(jboolean, nativeAddPreviewCallbackBuffer)(JNIEnv *env, jobject thiz, jobject buffer, jint mode) {
    CAM(JNI_FALSE);
    pthread_mutex_lock(&c->lock);
    set_ref(env, &c->cb_buffer, buffer);
    pthread_mutex_unlock(&c->lock);
    return buffer != NULL;
}

JNI(jboolean, nativeClearPreviewCallbackBuffer)(JNIEnv *env, jobject thiz, jint mode) {
    CAM(JNI_FALSE);
    pthread_mutex_lock(&c->lock);
    set_ref(env, &c->cb_buffer, NULL);
    pthread_mutex_unlock(&c->lock);
    return JNI_TRUE;
}

JNI(jint, nativeGetLogLevel)(JNIEnv *env, jobject thiz) { CAM(-1); return c->log_level; }
JNI(void, nativeSetLogLevel)(JNIEnv *env, jobject thiz, jint level) { CAM(); c->log_level = level; }

JNI(jboolean, nativeSetMediaCodec)(JNIEnv *env, jobject thiz, jobject codec, jint mode) {
    CAM(JNI_FALSE);
    pthread_mutex_lock(&c->lock);
    set_ref(env, &c->codec, codec);
    c->codec_mode = mode;
    pthread_mutex_unlock(&c->lock);
    return JNI_TRUE;
}

JNI(jboolean, nativeSetMediaCodecFPS)(JNIEnv *env, jobject thiz, jobject codec, jint fps) {
    CAM(JNI_FALSE);
    if (fps <= 0) return JNI_FALSE;
    c->codec_fps = fps;
    return JNI_TRUE;
}

JNI(jboolean, nativeIsOpen)(JNIEnv *env, jobject thiz) { CAM(JNI_FALSE); return c->opened; }
JNI(jboolean, nativeIsPreview)(JNIEnv *env, jobject thiz) { CAM(JNI_FALSE); return c->previewing; }
JNI(jboolean, nativeSetAlgMode)(JNIEnv *env, jobject thiz, jint mode) { CAM(JNI_FALSE); c->alg_mode = mode; return JNI_TRUE; }

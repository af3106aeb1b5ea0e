/*
 * Stand-in for the camera's native SDK (librlsdk_jni.so): the JNI entry points of RlNativeMethods.
 * Each turns its Java arguments into a call on the simulated camera of rlsense.c (librlsense.so)
 * and writes back the private fields that the Java classes read.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include "rlsense.h"

#define PKG "com/talridex/rlsense/librlsense/"
#define TYPES PKG "RlTypes$"
#define JNI(type, name) JNIEXPORT type JNICALL Java_com_talridex_rlsense_librlsense_RlNativeMethods_##name

static JavaVM *jvm;
static jclass listener;
static jmethodID listener_method;

/* runs on the camera's threads, which FindClass can't serve: initialize took the references */
static void frame_ready(int stream) {
    JNIEnv *env;
    if ((*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_6) != JNI_OK
            && (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL) != JNI_OK) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, listener, listener_method, stream);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
    }
}

static void thread_done(void) {
    (*jvm)->DetachCurrentThread(jvm);
}

static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

static jint get_int(JNIEnv *env, jobject obj, const char *name) {
    return (*env)->GetIntField(env, obj, field(env, obj, name, "I"));
}

static jlong get_long(JNIEnv *env, jobject obj, const char *name) {
    return (*env)->GetLongField(env, obj, field(env, obj, name, "J"));
}

static void set_int(JNIEnv *env, jobject obj, const char *name, jint value) {
    (*env)->SetIntField(env, obj, field(env, obj, name, "I"), value);
}

static void set_long(JNIEnv *env, jobject obj, const char *name, jlong value) {
    (*env)->SetLongField(env, obj, field(env, obj, name, "J"), value);
}

static void set_object(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject value) {
    (*env)->SetObjectField(env, obj, field(env, obj, name, sig), value);
}

/* OutArg.mData */
static void put_out(JNIEnv *env, jobject out, jobject value) {
    set_object(env, out, "mData", "Ljava/lang/Object;", value);
}

static jobject new_object(JNIEnv *env, const char *cls, const char *sig, ...) {
    va_list args;
    va_start(args, sig);
    jclass c = (*env)->FindClass(env, cls);
    jobject obj = (*env)->NewObjectV(env, c, (*env)->GetMethodID(env, c, "<init>", sig), args);
    va_end(args);
    return obj;
}

static jint call_int(JNIEnv *env, jobject obj, const char *name) {
    return (*env)->CallIntMethod(env, obj,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, "()I"));
}

/* the RlTypes enum constant of that native code */
static jobject enum_of(JNIEnv *env, const char *type, int code) {
    char cls[128], sig[160];
    snprintf(cls, sizeof cls, TYPES "%s", type);
    snprintf(sig, sizeof sig, "(I)L%s;", cls);
    jclass c = (*env)->FindClass(env, cls);
    return (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "fromNative", sig), code);
}

static jobject frame_object(JNIEnv *env, const rl_frame *f) {
    if (!f) {
        return NULL;
    }
    jobject frame = new_object(env, TYPES "RlImageFrame", "()V");
    set_int(env, frame, "mWidth", f->width);
    set_int(env, frame, "mHeight", f->height);
    set_int(env, frame, "mFps", f->fps);
    set_int(env, frame, "mFrameNumber", f->number);
    set_long(env, frame, "mTimeStamp", f->timestamp);
    set_int(env, frame, "mSize", f->size);
    set_object(env, frame, "mFormat", "L" TYPES "RlPixelFormat;", enum_of(env, "RlPixelFormat", f->format));
    set_object(env, frame, "mFrameType", "L" TYPES "RlFrameType;", enum_of(env, "RlFrameType", f->type));
    set_object(env, frame, "mRotationAngle", "L" TYPES "RlRotationAngle;",
            enum_of(env, "RlRotationAngle", f->angle));
    set_object(env, frame, "mData", "Ljava/nio/ByteBuffer;", (*env)->NewDirectByteBuffer(env, f->data, f->size));
    set_long(env, frame, "mFramehandle", f->handle);
    return frame;
}

JNI(jint, initialize)(JNIEnv *env, jclass cls) {
    (*env)->GetJavaVM(env, &jvm);
    if (!listener) {
        listener = (*env)->NewGlobalRef(env, (*env)->FindClass(env, PKG "RlStreamCapture$RlStreamListener"));
        listener_method = (*env)->GetStaticMethodID(env, listener, "onImageFrameCallbackFromNative", "(I)V");
    }
    return rl_init(frame_ready, thread_done);
}

JNI(jint, destroy)(JNIEnv *env, jclass cls) {
    rl_destroy();
    return RL_OK;
}

JNI(jint, openDevice)(JNIEnv *env, jclass cls, jobject info, jobject device) {
    jobject list = info ? (*env)->GetObjectField(env, info, field(env, info, "mSensorList", "Ljava/util/ArrayList;"))
            : NULL;
    int count = list ? call_int(env, list, "size") : 0;
    rl_sensor *sensors = calloc(count + 1, sizeof *sensors);
    jmethodID get = list ? (*env)->GetMethodID(env, (*env)->GetObjectClass(env, list), "get", "(I)Ljava/lang/Object;")
            : NULL;
    for (int i = 0; i < count; i++) {
        jobject sensor = (*env)->CallObjectMethod(env, list, get, i);
        sensors[i] = (rl_sensor) {get_int(env, sensor, "mSensorType"), get_int(env, sensor, "mVendorId"),
                get_int(env, sensor, "mProductId"), get_int(env, sensor, "mFd")};
    }
    long handle = 0;
    int ret = rl_open(sensors, count, &handle);
    free(sensors);
    if (ret == RL_OK) {
        set_long(env, device, "mDevHandle", handle);
    }
    return ret;
}

JNI(jint, closeDevice)(JNIEnv *env, jclass cls, jlong handle) {
    return rl_close(handle);
}

JNI(jint, setDeviceProperty)(JNIEnv *env, jclass cls, jobject device, jint id, jobject value) {
    int is_integer = value && (*env)->IsInstanceOf(env, value, (*env)->FindClass(env, "java/lang/Integer"));
    int v = is_integer ? call_int(env, value, "intValue") : 0;
    return rl_set_property(get_long(env, device, "mDevHandle"), id, is_integer ? &v : NULL);
}

JNI(jint, getDeviceProperty)(JNIEnv *env, jclass cls, jobject device, jint id, jobject out) {
    long handle = get_long(env, device, "mDevHandle");
    jobject value = NULL;
    int ret;
    if (id == RL_PROPERTY_DEVICE_SERIAL_NUMBER) {
        char serial[64];
        ret = rl_get_serial(handle, serial, sizeof serial);
        value = ret == RL_OK ? (*env)->NewStringUTF(env, serial) : NULL;
    } else if (id == RL_PROPERTY_COLOR_INTRINSIC_PARAMS || id == RL_PROPERTY_DEPTH_INTRINSIC_PARAMS
            || id == RL_PROPERTY_IR_INTRINSIC_PARAMS) {
        float p[4];
        ret = rl_get_intrinsic(handle, id, p);
        value = ret == RL_OK ? new_object(env, TYPES "RlCameraIntrinsic", "(FFFFFFFFF)V",
                p[0], p[1], p[2], p[3], 0.0, 0.0, 0.0, 0.0, 0.0) : NULL;
    } else {
        int v;
        ret = rl_get_property(handle, id, &v);
        value = ret == RL_OK ? new_object(env, "java/lang/Integer", "(I)V", v) : NULL;
    }
    if (ret == RL_OK) {
        put_out(env, out, value);
    }
    return ret;
}

JNI(jobject, getDeviceVersion)(JNIEnv *env, jclass cls, jlong handle) {
    int version;
    return rl_version(handle, &version) == RL_OK ? new_object(env, TYPES "RlVersionInfo", "(I)V", version) : NULL;
}

JNI(jint, setFaceAeArea)(JNIEnv *env, jclass cls, jlong handle, jint x, jint y, jint width, jint height) {
    return rl_set_ae(handle, x, y, width, height);
}

JNI(jint, closeFaceAeArea)(JNIEnv *env, jclass cls, jlong handle) {
    return rl_clear_ae(handle);
}

JNI(jint, getStreamCapture)(JNIEnv *env, jclass cls, jlong handle, jobject capture) {
    long value;
    int ret = rl_capture(handle, &value);
    if (ret == RL_OK) {
        set_long(env, capture, "mStreamCaptureHandle", value);
    }
    return ret;
}

JNI(jint, startDeviceUpdateOffline)(JNIEnv *env, jclass cls, jlong handle, jstring path) {
    const char *chars = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    int ret = rl_update(handle, chars);
    if (chars) {
        (*env)->ReleaseStringUTFChars(env, path, chars);
    }
    return ret;
}

JNI(jint, setStreamCaptureRotationAngle)(JNIEnv *env, jclass cls, jlong capture, jint type, jint angle) {
    return rl_set_rotation(capture, type, angle);
}

JNI(jint, setMirror)(JNIEnv *env, jclass cls, jlong capture, jint type, jint state) {
    return rl_set_mirror(capture, type, state);
}

JNI(jint, startCapture)(JNIEnv *env, jclass cls, jlong capture, jint type) {
    return rl_start(capture, type);
}

JNI(jint, stopCapture)(JNIEnv *env, jclass cls, jlong capture, jint type) {
    return rl_stop(capture, type);
}

JNI(jint, setFrameMode)(JNIEnv *env, jclass cls, jlong capture, jint type, jobject mode) {
    if (!mode) {
        return RL_ERROR_ARGUMENT;
    }
    jobject format = (*env)->GetObjectField(env, mode, field(env, mode, "mFormat", "L" TYPES "RlPixelFormat;"));
    rl_mode m = {get_int(env, mode, "mWidth"), get_int(env, mode, "mHeight"), get_int(env, mode, "mFps"),
            get_int(env, mode, "mPixelSize"), format ? call_int(env, format, "toNative") : -1};
    return rl_set_mode(capture, type, &m);
}

JNI(jint, getFrameMode)(JNIEnv *env, jclass cls, jlong capture, jint type, jobject mode) {
    rl_mode m;
    int ret = rl_get_mode(capture, type, &m);
    if (ret == RL_OK) {
        set_int(env, mode, "mWidth", m.width);
        set_int(env, mode, "mHeight", m.height);
        set_int(env, mode, "mFps", m.fps);
        set_int(env, mode, "mPixelSize", m.pixel_size);
        set_object(env, mode, "mFormat", "L" TYPES "RlPixelFormat;", enum_of(env, "RlPixelFormat", m.format));
    }
    return ret;
}

JNI(jint, getSupportedFrameModes)(JNIEnv *env, jclass cls, jlong capture, jint type, jobject list) {
    const rl_mode *modes;
    int count;
    int ret = list ? rl_modes(capture, type, &modes, &count) : RL_ERROR_ARGUMENT;
    jmethodID add = list ? (*env)->GetMethodID(env, (*env)->GetObjectClass(env, list), "add", "(Ljava/lang/Object;)Z")
            : NULL;
    for (int i = 0; ret == RL_OK && i < count; i++) {
        (*env)->CallBooleanMethod(env, list, add, new_object(env, TYPES "RlImageFrameMode",
                "(IIIIL" TYPES "RlPixelFormat;)V", modes[i].width, modes[i].height, modes[i].fps,
                modes[i].pixel_size, enum_of(env, "RlPixelFormat", modes[i].format)));
    }
    return ret;
}

JNI(jint, setFrameRegistration)(JNIEnv *env, jclass cls, jlong capture, jint type, jint frame_type) {
    return rl_set_registration(capture, type, frame_type);
}

JNI(jint, pollFrame)(JNIEnv *env, jclass cls, jlong capture, jint frame_type, jint timeout, jobject out) {
    rl_frame *frame;
    int ret = rl_poll(capture, frame_type, timeout, &frame);
    if (ret == RL_OK) {
        put_out(env, out, frame_object(env, frame));
    }
    return ret;
}

JNI(jint, releaseFrame)(JNIEnv *env, jclass cls, jlong frame) {
    return rl_release(frame);
}

JNI(jint, pollMultipleFrame)(JNIEnv *env, jclass cls, jlong capture, jint gap, jint timeout, jobject out) {
    long handle;
    rl_frame *frames[RL_FRAME_COUNT];
    int ret = rl_poll_set(capture, gap, timeout, &handle, frames);
    if (ret == RL_OK) {
        jobject set = new_object(env, TYPES "RlMultipleIamgeFrame", "()V");
        const char *names[RL_FRAME_COUNT] = {"mColorFrame", "mDepthFrame", "mIrFrame"};
        for (int t = 0; t < RL_FRAME_COUNT; t++) {
            set_object(env, set, names[t], "L" TYPES "RlImageFrame;", frame_object(env, frames[t]));
        }
        set_long(env, set, "mMultiFramehandle", handle);
        put_out(env, out, set);
    }
    return ret;
}

JNI(jint, releaseMultipleFrame)(JNIEnv *env, jclass cls, jlong set) {
    return rl_release_set(set);
}

/* reads a direct or heap buffer of width * height * bpp bytes and puts a new RGB888 buffer out */
static jint to_rgb(JNIEnv *env, jobject buffer, jint width, jint height, jobject out, int bpp,
        void (*convert)(const unsigned char *, int, int, unsigned char *)) {
    if (!buffer || width <= 0 || height <= 0) {
        return RL_ERROR_ARGUMENT;
    }
    long long need = (long long) width * height * bpp;
    unsigned char *data = (*env)->GetDirectBufferAddress(env, buffer), *copy = NULL;
    long long have = data ? (*env)->GetDirectBufferCapacity(env, buffer) : call_int(env, buffer, "capacity");
    if (have < need) {
        return RL_ERROR_ARGUMENT;
    }
    if (!data) {
        jbyteArray array = (*env)->CallObjectMethod(env, buffer,
                (*env)->GetMethodID(env, (*env)->GetObjectClass(env, buffer), "array", "()[B"));
        data = copy = malloc(need);
        (*env)->GetByteArrayRegion(env, array, call_int(env, buffer, "arrayOffset"), need, (jbyte *) copy);
    }
    jclass byte_buffer = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jobject rgb = (*env)->CallStaticObjectMethod(env, byte_buffer,
            (*env)->GetStaticMethodID(env, byte_buffer, "allocateDirect", "(I)Ljava/nio/ByteBuffer;"),
            (jint) (width * height * 3));
    convert(data, width, height, (*env)->GetDirectBufferAddress(env, rgb));
    free(copy);
    put_out(env, out, rgb);
    return RL_OK;
}

JNI(jint, depth2RGB)(JNIEnv *env, jclass cls, jobject depth, jint width, jint height, jobject out) {
    return to_rgb(env, depth, width, height, out, 2, rl_depth_to_rgb);
}

JNI(jint, ir2RGB)(JNIEnv *env, jclass cls, jobject ir, jint width, jint height, jobject out) {
    return to_rgb(env, ir, width, height, out, 1, rl_ir_to_rgb);
}

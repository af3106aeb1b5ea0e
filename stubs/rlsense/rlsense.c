/*
 * Stand-in for the camera's native SDK and the camera (librlsense.so): a simulated RGB-D camera
 * with a color sensor and a 3D sensor (depth and IR). It keeps each open device's properties,
 * firmware version and face AE area, and makes the frames of each started stream on a thread of
 * its own. rlsdk_jni.c calls it from the JNI entry points of RlNativeMethods.
 */
#include <errno.h>
#include <limits.h>
#include <stddef.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "rlsense.h"

#define MAX_DEVICES 8
#define FIRMWARE_VERSION 0x01000200
/* focal length over half the width: a horizontal field of view of 60 degrees */
#define FOCAL_SCALE 1.7320508f

static const rl_mode COLOR_MODES[] = {{640, 480, 30, 3, RL_FORMAT_RGB888}, {1280, 720, 30, 3, RL_FORMAT_RGB888}};
static const rl_mode DEPTH_MODES[] = {{640, 400, 30, 2, RL_FORMAT_RAW16}, {320, 200, 30, 2, RL_FORMAT_RAW16}};
static const rl_mode IR_MODES[] = {{640, 400, 30, 1, RL_FORMAT_RAW8}};
static const rl_mode *const MODES[RL_STREAM_COUNT] = {COLOR_MODES, DEPTH_MODES, IR_MODES, DEPTH_MODES};
static const int MODE_COUNT[RL_STREAM_COUNT] = {2, 2, 1, 2};

/* the integer properties and the camera's defaults; the three mirrors are the streams' own */
#define PROPERTY_COUNT 8
static const int PROPERTY_IDS[PROPERTY_COUNT] = {0, 1, 2, 4, 5, 302, 303, 304};
static const int PROPERTY_DEFAULTS[PROPERTY_COUNT] = {0, 1, 1, 150, 1, 1, 156, 0};

typedef struct device device;

typedef struct {
    device *dev;
    int type, started, angle, mirror, registered, number;
    rl_mode mode;
    pthread_t thread;
} stream;

struct device {
    long handle, capture;
    int has_color, has_3d, version, ae_set, ae[4];
    int properties[PROPERTY_COUNT];
    char serial[64];
    stream streams[RL_STREAM_COUNT];
    rl_frame *latest[RL_FRAME_COUNT];
    long polled[RL_FRAME_COUNT];
};

typedef struct frame_set {
    long handle, frames[RL_FRAME_COUNT];
    struct frame_set *next;
} frame_set;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t made = PTHREAD_COND_INITIALIZER;
static device devices[MAX_DEVICES];
static rl_frame *frames;    /* polled and not yet released */
static frame_set *sets;
static long next_handle;
static void (*on_frame)(int stream);
static void (*on_thread_done)(void);

static void add_ns(struct timespec *t, long ns) {
    t->tv_nsec += ns;
    t->tv_sec += t->tv_nsec / 1000000000L;
    t->tv_nsec %= 1000000000L;
}

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

/* the device with that handle, or with that stream-capture handle; the lock is held */
static device *find(long handle, int capture) {
    for (int i = 0; handle && i < MAX_DEVICES; i++) {
        if ((capture ? devices[i].capture : devices[i].handle) == handle) {
            return &devices[i];
        }
    }
    return NULL;
}

static stream *stream_of(long capture, int type, int *ret) {
    device *d = find(capture, 1);
    *ret = !d ? RL_ERROR_HANDLE
            : type < 0 || type >= RL_STREAM_COUNT || !(type == RL_STREAM_COLOR ? d->has_color : d->has_3d)
            ? RL_ERROR_ARGUMENT : RL_OK;
    return *ret == RL_OK ? &d->streams[type] : NULL;
}

/* whether a started stream makes frames of that type */
static int makes(device *d, int frame_type) {
    return frame_type == RL_FRAME_COLOR ? d->streams[RL_STREAM_COLOR].started
            : d->streams[frame_type].started || d->streams[RL_STREAM_MIX].started;
}

/* stops a stream's thread; called and returns with the lock held */
static int halt(stream *s) {
    if (!s->started) {
        return RL_ERROR_NOT_STARTED;
    }
    s->started = 0;
    pthread_mutex_unlock(&lock);
    pthread_join(s->thread, NULL);
    pthread_mutex_lock(&lock);
    return RL_OK;
}

int rl_init(void (*frame_ready)(int stream), void (*thread_done)(void)) {
    pthread_mutex_lock(&lock);
    on_frame = frame_ready;
    on_thread_done = thread_done;
    pthread_mutex_unlock(&lock);
    return RL_OK;
}

void rl_destroy(void) {
    for (int i = 0; i < MAX_DEVICES; i++) {
        rl_close(devices[i].handle);
    }
    pthread_mutex_lock(&lock);
    while (frames) {
        rl_frame *f = frames;
        frames = f->next;
        free(f);
    }
    while (sets) {
        frame_set *s = sets;
        sets = s->next;
        free(s);
    }
    pthread_mutex_unlock(&lock);
}

int rl_open(const rl_sensor *sensors, int count, long *handle) {
    if (count <= 0) {
        return RL_ERROR_ARGUMENT;
    }
    for (int i = 0; i < count; i++) {
        if (sensors[i].fd < 0) {
            return RL_ERROR;    /* no USB permission for this sensor */
        }
    }
    pthread_mutex_lock(&lock);
    device *d = NULL;
    for (int i = 0; !d && i < MAX_DEVICES; i++) {
        d = devices[i].handle ? NULL : &devices[i];
    }
    if (!d) {
        pthread_mutex_unlock(&lock);
        return RL_ERROR;
    }
    memset(d, 0, sizeof *d);
    d->handle = ++next_handle;
    d->capture = ++next_handle;
    d->version = FIRMWARE_VERSION;
    memcpy(d->properties, PROPERTY_DEFAULTS, sizeof d->properties);
    for (int i = 0; i < count; i++) {
        d->has_color |= sensors[i].type == 0;
        d->has_3d |= sensors[i].type == 1;
        size_t used = strlen(d->serial);
        snprintf(d->serial + used, sizeof d->serial - used, "%s%04X%04X", i ? "-" : "",
                sensors[i].vendor_id, sensors[i].product_id);
    }
    for (int s = 0; s < RL_STREAM_COUNT; s++) {
        d->streams[s].dev = d;
        d->streams[s].type = s;
        d->streams[s].mode = MODES[s][0];
    }
    *handle = d->handle;
    pthread_mutex_unlock(&lock);
    return RL_OK;
}

int rl_close(long handle) {
    pthread_mutex_lock(&lock);
    device *d = find(handle, 0);
    if (d) {
        for (int s = 0; s < RL_STREAM_COUNT; s++) {
            halt(&d->streams[s]);
        }
        for (int t = 0; t < RL_FRAME_COUNT; t++) {
            free(d->latest[t]);
        }
        memset(d, 0, sizeof *d);
        pthread_cond_broadcast(&made);
    }
    pthread_mutex_unlock(&lock);
    return d ? RL_OK : RL_ERROR_HANDLE;
}

int rl_version(long handle, int *version) {
    pthread_mutex_lock(&lock);
    device *d = find(handle, 0);
    if (d) {
        *version = d->version;
    }
    pthread_mutex_unlock(&lock);
    return d ? RL_OK : RL_ERROR_HANDLE;
}

/* reads the firmware image whole; its 4-byte little-endian header is the new version */
int rl_update(long handle, const char *path) {
    pthread_mutex_lock(&lock);
    int ret = find(handle, 0) ? RL_OK : RL_ERROR_HANDLE;
    pthread_mutex_unlock(&lock);
    FILE *file = ret == RL_OK && path ? fopen(path, "rb") : NULL;
    if (!file) {
        return ret == RL_OK ? RL_ERROR_FILE : ret;
    }
    fseek(file, 0, SEEK_END);
    long size = ftell(file);
    unsigned char *image = malloc(size > 0 ? size : 1);
    rewind(file);
    ret = size >= 4 && fread(image, 1, size, file) == (size_t) size ? RL_OK : RL_ERROR_FILE;
    fclose(file);
    if (ret == RL_OK) {
        pthread_mutex_lock(&lock);
        device *d = find(handle, 0);
        if (d) {
            d->version = image[0] | image[1] << 8 | image[2] << 16 | (unsigned) image[3] << 24;
        }
        ret = d ? RL_OK : RL_ERROR_HANDLE;
        pthread_mutex_unlock(&lock);
    }
    free(image);
    return ret;
}

int rl_set_ae(long handle, int x, int y, int width, int height) {
    pthread_mutex_lock(&lock);
    device *d = find(handle, 0);
    int ret = RL_ERROR_HANDLE;
    if (d) {
        rl_mode *m = &d->streams[RL_STREAM_COLOR].mode;
        ret = width <= 0 || height <= 0 || x < 0 || y < 0 || x > m->width - width || y > m->height - height
                ? RL_ERROR_ARGUMENT : RL_OK;
        if (ret == RL_OK) {
            d->ae_set = 1;
            d->ae[0] = x, d->ae[1] = y, d->ae[2] = width, d->ae[3] = height;
        }
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

int rl_clear_ae(long handle) {
    pthread_mutex_lock(&lock);
    device *d = find(handle, 0);
    int ret = !d ? RL_ERROR_HANDLE : !d->ae_set ? RL_ERROR : RL_OK;
    if (d) {
        d->ae_set = 0;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

static int *property(device *d, int id) {
    for (int i = 0; i < PROPERTY_COUNT; i++) {
        if (PROPERTY_IDS[i] == id) {
            return &d->properties[i];
        }
    }
    return id == 300 || id == 600 || id == 900 ? &d->streams[id / 300 - 1].mirror : NULL;
}

/* value is NULL when the caller's value is not an integer */
int rl_set_property(long handle, int id, const int *value) {
    pthread_mutex_lock(&lock);
    device *d = find(handle, 0);
    int *p = d ? property(d, id) : NULL;
    int ret = !d ? RL_ERROR_HANDLE
            : !p || !value || (id % 300 == 0 && id && (*value & ~1)) ? RL_ERROR_ARGUMENT : RL_OK;
    if (ret == RL_OK && id == RL_PROPERTY_DEVICE_RESET) {
        memcpy(d->properties, PROPERTY_DEFAULTS, sizeof d->properties);
        for (int s = 0; s < RL_STREAM_COUNT; s++) {
            d->streams[s].mirror = 0;
        }
    } else if (ret == RL_OK) {
        *p = *value;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

int rl_get_property(long handle, int id, int *value) {
    pthread_mutex_lock(&lock);
    device *d = find(handle, 0);
    int *p = d ? property(d, id) : NULL;
    if (p) {
        *value = *p;
    }
    pthread_mutex_unlock(&lock);
    return !d ? RL_ERROR_HANDLE : p ? RL_OK : RL_ERROR_ARGUMENT;
}

int rl_get_serial(long handle, char *serial, int size) {
    pthread_mutex_lock(&lock);
    device *d = find(handle, 0);
    if (d) {
        snprintf(serial, size, "%s", d->serial);
    }
    pthread_mutex_unlock(&lock);
    return d ? RL_OK : RL_ERROR_HANDLE;
}

/* fx, fy, cx, cy of the stream's current frame mode */
int rl_get_intrinsic(long handle, int id, float params[4]) {
    pthread_mutex_lock(&lock);
    device *d = find(handle, 0);
    int ret = !d ? RL_ERROR_HANDLE : id == 301 || id == 601 || id == 901 ? RL_OK : RL_ERROR_ARGUMENT;
    if (ret == RL_OK) {
        rl_mode *m = &d->streams[id / 300 - 1].mode;
        params[0] = params[1] = m->width / 2.0f * FOCAL_SCALE;
        params[2] = m->width / 2.0f;
        params[3] = m->height / 2.0f;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

int rl_capture(long handle, long *capture) {
    pthread_mutex_lock(&lock);
    device *d = find(handle, 0);
    if (d) {
        *capture = d->capture;
    }
    pthread_mutex_unlock(&lock);
    return d ? RL_OK : RL_ERROR_HANDLE;
}

int rl_modes(long capture, int type, const rl_mode **modes, int *count) {
    int ret;
    pthread_mutex_lock(&lock);
    if (stream_of(capture, type, &ret)) {
        *modes = MODES[type];
        *count = MODE_COUNT[type];
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

int rl_set_mode(long capture, int type, const rl_mode *mode) {
    int ret;
    pthread_mutex_lock(&lock);
    stream *s = stream_of(capture, type, &ret);
    if (s) {
        ret = RL_ERROR_ARGUMENT;
        for (int i = 0; i < MODE_COUNT[type]; i++) {
            if (memcmp(mode, &MODES[type][i], sizeof *mode) == 0) {
                s->mode = *mode;
                ret = RL_OK;
            }
        }
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

int rl_get_mode(long capture, int type, rl_mode *mode) {
    int ret;
    pthread_mutex_lock(&lock);
    stream *s = stream_of(capture, type, &ret);
    if (s) {
        *mode = s->mode;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

/* sets the int at offset in a stream's state to value, when valid */
static int set_stream(long capture, int type, size_t offset, int valid, int value) {
    int ret;
    pthread_mutex_lock(&lock);
    stream *s = stream_of(capture, type, &ret);
    if (s && !valid) {
        ret = RL_ERROR_ARGUMENT;
    } else if (s) {
        *(int *) ((char *) s + offset) = value;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

int rl_set_rotation(long capture, int type, int angle) {
    return set_stream(capture, type, offsetof(stream, angle), angle >= 0 && angle <= 3, angle);
}

int rl_set_mirror(long capture, int type, int mirror) {
    return set_stream(capture, type, offsetof(stream, mirror), mirror == 0 || mirror == 1, mirror);
}

/* a depth stream registered to the color frame takes the color mode's size */
int rl_set_registration(long capture, int type, int frame_type) {
    return set_stream(capture, type, offsetof(stream, registered),
            (type == RL_STREAM_DEPTH || type == RL_STREAM_MIX)
            && (frame_type == RL_FRAME_COLOR || frame_type == RL_FRAME_DEPTH), frame_type == RL_FRAME_COLOR);
}

/*
 * One frame of a stream whose mode is m, sampled at the size it is registered to (reg), then
 * mirrored and turned by angle quarter turns clockwise. Pixels come from the frame number and
 * position: a moving gradient for color, a tilted plane of depths in millimetres, a moving
 * checkerboard for IR.
 */
static rl_frame *make_frame(int type, int number, long long timestamp, rl_mode m, rl_mode reg, int angle,
        int mirror) {
    int bpp = type == RL_FRAME_COLOR ? 3 : type == RL_FRAME_DEPTH ? 2 : 1;
    int w0 = reg.width, h0 = reg.height, w = angle & 1 ? h0 : w0, h = angle & 1 ? w0 : h0;
    rl_frame *f = malloc(sizeof *f + (size_t) w * h * bpp);
    *f = (rl_frame) {0, w, h, m.fps, number, timestamp, w * h * bpp,
            bpp == 3 ? RL_FORMAT_RGB888 : bpp == 2 ? RL_FORMAT_RAW16 : RL_FORMAT_RAW8, type, angle,
            (unsigned char *) (f + 1), NULL};
    for (int oy = 0; oy < h; oy++) {
        for (int ox = 0; ox < w; ox++) {
            int x = angle == 0 ? ox : angle == 1 ? oy : angle == 2 ? w0 - 1 - ox : w0 - 1 - oy;
            int y = angle == 0 ? oy : angle == 1 ? h0 - 1 - ox : angle == 2 ? h0 - 1 - oy : ox;
            x = mirror ? w0 - 1 - x : x;
            int px = x * m.width / w0, py = y * m.height / h0;
            unsigned char *p = f->data + ((size_t) oy * w + ox) * bpp;
            if (type == RL_FRAME_COLOR) {
                p[0] = (px * 255 / m.width + 4 * number) & 255;
                p[1] = py * 255 / m.height;
                p[2] = 128;
            } else if (type == RL_FRAME_DEPTH) {
                int depth = 500 + px * 1500 / m.width + py * 500 / m.height;
                p[0] = depth & 255;
                p[1] = depth >> 8;
            } else {
                p[0] = (px / 16 + py / 16 + number) & 1 ? 200 : 40;
            }
        }
    }
    return f;
}

static void *run(void *arg) {
    stream *s = arg;
    device *d = s->dev;
    struct timespec next;
    clock_gettime(CLOCK_MONOTONIC, &next);
    for (;;) {
        pthread_mutex_lock(&lock);
        add_ns(&next, 1000000000L / s->mode.fps);
        pthread_mutex_unlock(&lock);
        clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
        pthread_mutex_lock(&lock);
        if (!s->started) {
            pthread_mutex_unlock(&lock);
            break;
        }
        stream now = *s;
        now.number = ++s->number;
        rl_mode reg = now.registered ? d->streams[RL_STREAM_COLOR].mode : now.mode;
        pthread_mutex_unlock(&lock);

        long long timestamp = now_ms();
        rl_frame *frame[2] = {
            make_frame(now.type == RL_STREAM_MIX ? RL_FRAME_DEPTH : now.type, now.number, timestamp, now.mode,
                    reg, now.angle, now.mirror),
            now.type == RL_STREAM_MIX
                    ? make_frame(RL_FRAME_IR, now.number, timestamp, now.mode, now.mode, now.angle, now.mirror)
                    : NULL};
        pthread_mutex_lock(&lock);
        for (int i = 0; i < 2 && frame[i]; i++) {
            free(d->latest[frame[i]->type]);
            frame[i]->handle = ++next_handle;
            d->latest[frame[i]->type] = frame[i];
        }
        pthread_cond_broadcast(&made);
        pthread_mutex_unlock(&lock);
        if (on_frame) {
            on_frame(now.type);
        }
    }
    if (on_thread_done) {
        on_thread_done();
    }
    return NULL;
}

int rl_start(long capture, int type) {
    int ret;
    pthread_mutex_lock(&lock);
    stream *s = stream_of(capture, type, &ret);
    if (s && s->started) {
        ret = RL_ERROR;
    } else if (s) {
        s->started = 1;
        s->number = 0;
        if (pthread_create(&s->thread, NULL, run, s) != 0) {
            s->started = 0;
            ret = RL_ERROR;
        }
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

int rl_stop(long capture, int type) {
    int ret;
    pthread_mutex_lock(&lock);
    stream *s = stream_of(capture, type, &ret);
    if (s) {
        ret = halt(s);
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

/* a copy of a frame for the caller, kept until it is released; the lock is held */
static rl_frame *hand_out(const rl_frame *f) {
    rl_frame *copy = malloc(sizeof *copy + f->size);
    *copy = *f;
    copy->data = (unsigned char *) (copy + 1);
    memcpy(copy->data, f->data, f->size);
    copy->handle = ++next_handle;
    copy->next = frames;
    frames = copy;
    return copy;
}

static struct timespec deadline(int timeout) {
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    add_ns(&t, (timeout > 0 ? timeout : 0) * 1000000L);
    return t;
}

int rl_poll(long capture, int frame_type, int timeout, rl_frame **frame) {
    struct timespec until = deadline(timeout);
    int ret = RL_OK;
    pthread_mutex_lock(&lock);
    for (;;) {
        device *d = find(capture, 1);
        if (!d || frame_type < 0 || frame_type >= RL_FRAME_COUNT) {
            ret = d ? RL_ERROR_ARGUMENT : RL_ERROR_HANDLE;
            break;
        }
        if (!makes(d, frame_type)) {
            ret = RL_ERROR_NOT_STARTED;
            break;
        }
        rl_frame *f = d->latest[frame_type];
        if (f && f->handle != d->polled[frame_type]) {
            d->polled[frame_type] = f->handle;
            *frame = hand_out(f);
            break;
        }
        if (pthread_cond_timedwait(&made, &lock, &until) == ETIMEDOUT) {
            ret = RL_ERROR_TIMEOUT;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

/* the lock is held */
static int drop_frame(long handle) {
    for (rl_frame **p = &frames; *p; p = &(*p)->next) {
        if ((*p)->handle == handle) {
            rl_frame *f = *p;
            *p = f->next;
            free(f);
            return RL_OK;
        }
    }
    return RL_ERROR_HANDLE;
}

int rl_release(long frame) {
    pthread_mutex_lock(&lock);
    int ret = drop_frame(frame);
    pthread_mutex_unlock(&lock);
    return ret;
}

/* the newest frames of the started streams, once their time stamps lie within gap ms */
int rl_poll_set(long capture, int gap, int timeout, long *set, rl_frame *frame[RL_FRAME_COUNT]) {
    struct timespec until = deadline(timeout);
    int ret = RL_OK;
    pthread_mutex_lock(&lock);
    for (;;) {
        device *d = find(capture, 1);
        int started = 0, ready = 1;
        long long first = LLONG_MAX, last = LLONG_MIN;
        for (int t = 0; d && t < RL_FRAME_COUNT; t++) {
            if (makes(d, t)) {
                started++;
                ready &= d->latest[t] != NULL;
                first = ready && d->latest[t]->timestamp < first ? d->latest[t]->timestamp : first;
                last = ready && d->latest[t]->timestamp > last ? d->latest[t]->timestamp : last;
            }
        }
        if (!d || !started) {
            ret = d ? RL_ERROR_NOT_STARTED : RL_ERROR_HANDLE;
            break;
        }
        if (ready && last - first <= gap) {
            frame_set *s = malloc(sizeof *s);
            s->handle = ++next_handle;
            for (int t = 0; t < RL_FRAME_COUNT; t++) {
                frame[t] = makes(d, t) ? hand_out(d->latest[t]) : NULL;
                s->frames[t] = frame[t] ? frame[t]->handle : 0;
            }
            s->next = sets;
            sets = s;
            *set = s->handle;
            break;
        }
        if (pthread_cond_timedwait(&made, &lock, &until) == ETIMEDOUT) {
            ret = RL_ERROR_TIMEOUT;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

int rl_release_set(long set) {
    int ret = RL_ERROR_HANDLE;
    pthread_mutex_lock(&lock);
    for (frame_set **p = &sets; *p; p = &(*p)->next) {
        if ((*p)->handle == set) {
            frame_set *s = *p;
            *p = s->next;
            for (int t = 0; t < RL_FRAME_COUNT; t++) {
                drop_frame(s->frames[t]);
            }
            free(s);
            ret = RL_OK;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

/* 0 stays black; the rest is grey, brightest at the picture's nearest depth */
void rl_depth_to_rgb(const unsigned char *depth, int width, int height, unsigned char *rgb) {
    int n = width * height, nearest = 65535, farthest = 0;
    for (int i = 0; i < n; i++) {
        int d = depth[2 * i] | depth[2 * i + 1] << 8;
        nearest = d && d < nearest ? d : nearest;
        farthest = d > farthest ? d : farthest;
    }
    for (int i = 0; i < n; i++) {
        int d = depth[2 * i] | depth[2 * i + 1] << 8;
        int v = !d ? 0 : 255 - (farthest > nearest ? (d - nearest) * 191 / (farthest - nearest) : 0);
        rgb[3 * i] = rgb[3 * i + 1] = rgb[3 * i + 2] = v;
    }
}

void rl_ir_to_rgb(const unsigned char *ir, int width, int height, unsigned char *rgb) {
    for (int i = 0; i < width * height; i++) {
        rgb[3 * i] = rgb[3 * i + 1] = rgb[3 * i + 2] = ir[i];
    }
}

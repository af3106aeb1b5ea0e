/*
 * Stand-in for the camera's native SDK and the camera: the interface of the simulated camera
 * (rlsense.c, built into librlsense.so) that the JNI entry points (rlsdk_jni.c) call.
 * Codes follow RlTypes: streams, frame types, pixel formats, rotation codes and property ids.
 */
#ifndef RLSENSE_H
#define RLSENSE_H

/* 0 is success; each failure is one of these */
#define RL_OK 0
#define RL_ERROR (-1)
#define RL_ERROR_ARGUMENT (-2)
#define RL_ERROR_HANDLE (-3)
#define RL_ERROR_NOT_STARTED (-4)
#define RL_ERROR_TIMEOUT (-5)
#define RL_ERROR_FILE (-6)

#define RL_STREAM_COLOR 0
#define RL_STREAM_DEPTH 1
#define RL_STREAM_IR 2
#define RL_STREAM_MIX 3
#define RL_STREAM_COUNT 4

#define RL_FRAME_COLOR 0
#define RL_FRAME_DEPTH 1
#define RL_FRAME_IR 2
#define RL_FRAME_COUNT 3

#define RL_FORMAT_RGB888 0
#define RL_FORMAT_RAW8 60
#define RL_FORMAT_RAW16 61

#define RL_PROPERTY_DEVICE_RESET 0
#define RL_PROPERTY_DEVICE_SERIAL_NUMBER 3
#define RL_PROPERTY_COLOR_INTRINSIC_PARAMS 301
#define RL_PROPERTY_DEPTH_INTRINSIC_PARAMS 601
#define RL_PROPERTY_IR_INTRINSIC_PARAMS 901

typedef struct {
    int type, vendor_id, product_id, fd;
} rl_sensor;

typedef struct {
    int width, height, fps, pixel_size, format;
} rl_mode;

typedef struct rl_frame {
    long handle;
    int width, height, fps, number;
    long long timestamp;
    int size, format, type, angle;
    unsigned char *data;
    struct rl_frame *next;
} rl_frame;

int rl_init(void (*frame_ready)(int stream), void (*thread_done)(void));
void rl_destroy(void);

int rl_open(const rl_sensor *sensors, int count, long *handle);
int rl_close(long handle);
int rl_version(long handle, int *version);
int rl_update(long handle, const char *path);
int rl_set_ae(long handle, int x, int y, int width, int height);
int rl_clear_ae(long handle);
int rl_set_property(long handle, int id, const int *value);
int rl_get_property(long handle, int id, int *value);
int rl_get_serial(long handle, char *serial, int size);
int rl_get_intrinsic(long handle, int id, float params[4]);
int rl_capture(long handle, long *capture);

int rl_modes(long capture, int stream, const rl_mode **modes, int *count);
int rl_set_mode(long capture, int stream, const rl_mode *mode);
int rl_get_mode(long capture, int stream, rl_mode *mode);
int rl_set_rotation(long capture, int stream, int angle);
int rl_set_mirror(long capture, int stream, int mirror);
int rl_set_registration(long capture, int stream, int frame_type);
int rl_start(long capture, int stream);
int rl_stop(long capture, int stream);
int rl_poll(long capture, int frame_type, int timeout, rl_frame **frame);
int rl_release(long frame);
int rl_poll_set(long capture, int gap, int timeout, long *set, rl_frame *frames[RL_FRAME_COUNT]);
int rl_release_set(long set);

void rl_depth_to_rgb(const unsigned char *depth, int width, int height, unsigned char *rgb);
void rl_ir_to_rgb(const unsigned char *ir, int width, int height, unsigned char *rgb);

#endif

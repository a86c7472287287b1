/*
 * Stand-in for zomenative, the app's native library (sound engine, particle renderer, motion
 * sensors' consumer), which is not in this repository. Plain and computed from its inputs: there
 * is no audio device, codec or GPU here. Playing lasts for the time its bytes take at the given
 * format; recording hands out silence; the codec passes bytes through; a particle effect is
 * finished after 120 drawn frames. Each change of state prints one line starting "zomenative:"
 * through System.out.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_SESSIONS 64
#define MAX_EFFECTS 64
#define EFFECT_FRAMES 120

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int playing;
static double playEnd;
static int recording;
static double recordStart;
static long long recordedSamples;
static int recordRate, recordChannels, recordBits;

struct session { int id; int encoding; jbyte *data; jsize length; };
static struct session sessions[MAX_SESSIONS];
static int nextSessionId = 1;

struct effect { int used; jlong id; int frames; };
static struct effect effects[MAX_EFFECTS];

static double now(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static void say(JNIEnv *env, const char *format, ...) {
    char line[256] = "zomenative: ";
    va_list args;
    va_start(args, format);
    vsnprintf(line + strlen(line), sizeof line - strlen(line), format, args);
    va_end(args);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

static jbyteArray newArray(JNIEnv *env, const jbyte *bytes, jsize length) {
    jbyteArray array = (*env)->NewByteArray(env, length);
    if (array != NULL && bytes != NULL && length > 0) {
        (*env)->SetByteArrayRegion(env, array, 0, length, bytes);
    }
    return array;
}

/* ---- SoundEngineChannel ---- */

JNIEXPORT void JNICALL Java_com_pelvotec_zome_SoundEngineChannel_initialise(JNIEnv *env, jobject self) {
    say(env, "sound engine initialised");
}

JNIEXPORT void JNICALL Java_com_pelvotec_zome_SoundEngineChannel_uninitialise(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    playing = 0;
    recording = 0;
    pthread_mutex_unlock(&lock);
    say(env, "sound engine uninitialised");
}

JNIEXPORT void JNICALL Java_com_pelvotec_zome_SoundEngineChannel_onResume(JNIEnv *env, jobject self) {
    say(env, "sound engine resumed");
}

JNIEXPORT void JNICALL Java_com_pelvotec_zome_SoundEngineChannel_onPause(JNIEnv *env, jobject self) {
    say(env, "sound engine paused");
}

JNIEXPORT void JNICALL Java_com_pelvotec_zome_SoundEngineChannel_startPlaying(JNIEnv *env, jobject self,
        jbyteArray buffer, jint bufferLength, jint sampleRate, jint channels, jint bitsPerSample) {
    double bytesPerSecond = (double) sampleRate * channels * bitsPerSample / 8.0;
    double seconds = bytesPerSecond > 0 ? bufferLength / bytesPerSecond : 0;
    pthread_mutex_lock(&lock);
    playing = 1;
    playEnd = now() + seconds;
    pthread_mutex_unlock(&lock);
    say(env, "playing %d bytes at %d Hz, %d channels, %d bits (%.3f s)", bufferLength, sampleRate,
        channels, bitsPerSample, seconds);
}

JNIEXPORT void JNICALL Java_com_pelvotec_zome_SoundEngineChannel_stopPlaying(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    playing = 0;
    pthread_mutex_unlock(&lock);
    say(env, "playing stopped");
}

JNIEXPORT jboolean JNICALL Java_com_pelvotec_zome_SoundEngineChannel_isPlaying(JNIEnv *env, jobject self) {
    int ended = 0;
    pthread_mutex_lock(&lock);
    if (playing && now() >= playEnd) {
        playing = 0;
        ended = 1;
    }
    int result = playing;
    pthread_mutex_unlock(&lock);
    if (ended) {
        say(env, "playing finished");
    }
    return result ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_pelvotec_zome_SoundEngineChannel_startRecording(JNIEnv *env, jobject self,
        jint sampleRate, jint channels, jint bitsPerSample) {
    pthread_mutex_lock(&lock);
    recording = 1;
    recordStart = now();
    recordedSamples = 0;
    recordRate = sampleRate;
    recordChannels = channels;
    recordBits = bitsPerSample;
    pthread_mutex_unlock(&lock);
    say(env, "recording at %d Hz, %d channels, %d bits", sampleRate, channels, bitsPerSample);
}

JNIEXPORT void JNICALL Java_com_pelvotec_zome_SoundEngineChannel_stopRecording(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    recording = 0;
    pthread_mutex_unlock(&lock);
    say(env, "recording stopped");
}

/* Silence for the time recorded since the last read, at most maxSamples; null when not recording. */
JNIEXPORT jbyteArray JNICALL Java_com_pelvotec_zome_SoundEngineChannel_readRecordingBuffer(JNIEnv *env,
        jobject self, jint maxSamples) {
    pthread_mutex_lock(&lock);
    if (!recording) {
        pthread_mutex_unlock(&lock);
        return NULL;
    }
    long long elapsed = (long long) ((now() - recordStart) * recordRate) * recordChannels;
    long long samples = elapsed - recordedSamples;
    if (samples > maxSamples) {
        samples = maxSamples;
    }
    if (samples < 0) {
        samples = 0;
    }
    recordedSamples += samples;
    int bytesPerSample = recordBits / 8 > 0 ? recordBits / 8 : 1;
    int silence = recordBits == 8 ? 0x80 : 0;
    pthread_mutex_unlock(&lock);

    jsize length = (jsize) (samples * bytesPerSample);
    jbyte *bytes = malloc(length > 0 ? length : 1);
    memset(bytes, silence, length);
    jbyteArray array = newArray(env, bytes, length);
    free(bytes);
    return array;
}

static struct session *findSession(int id, int encoding) {
    for (int i = 0; i < MAX_SESSIONS; i++) {
        if (sessions[i].id == id && id != 0 && sessions[i].encoding == encoding) {
            return &sessions[i];
        }
    }
    return NULL;
}

static int startSession(int encoding) {
    pthread_mutex_lock(&lock);
    struct session *free_slot = NULL;
    for (int i = 0; i < MAX_SESSIONS && free_slot == NULL; i++) {
        if (sessions[i].id == 0) {
            free_slot = &sessions[i];
        }
    }
    int id = 0;
    if (free_slot != NULL) {
        id = nextSessionId++;
        free_slot->id = id;
        free_slot->encoding = encoding;
        free_slot->data = NULL;
        free_slot->length = 0;
    }
    pthread_mutex_unlock(&lock);
    return id;
}

static void stopSession(int id, int encoding) {
    pthread_mutex_lock(&lock);
    struct session *session = findSession(id, encoding);
    if (session != NULL) {
        free(session->data);
        memset(session, 0, sizeof *session);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_pelvotec_zome_SoundEngineChannel_startEncoding(JNIEnv *env, jobject self,
        jint sampleRate, jint channels) {
    int id = startSession(1);
    say(env, "encoding session %d at %d Hz, %d channels", id, sampleRate, channels);
    return id;
}

JNIEXPORT void JNICALL Java_com_pelvotec_zome_SoundEngineChannel_stopEncoding(JNIEnv *env, jobject self,
        jint sessionId) {
    stopSession(sessionId, 1);
    say(env, "encoding session %d stopped", sessionId);
}

JNIEXPORT void JNICALL Java_com_pelvotec_zome_SoundEngineChannel_encodeChunk(JNIEnv *env, jobject self,
        jint sessionId, jbyteArray chunk, jint chunkLength) {
    jbyte *bytes = malloc(chunkLength > 0 ? chunkLength : 1);
    (*env)->GetByteArrayRegion(env, chunk, 0, chunkLength, bytes);
    if ((*env)->ExceptionCheck(env)) {
        free(bytes);
        return;
    }
    pthread_mutex_lock(&lock);
    struct session *session = findSession(sessionId, 1);
    if (session != NULL) {
        session->data = realloc(session->data, session->length + chunkLength);
        memcpy(session->data + session->length, bytes, chunkLength);
        session->length += chunkLength;
    }
    pthread_mutex_unlock(&lock);
    free(bytes);
}

/* Hands over what was encoded since the last read and clears it; null when there is nothing. */
JNIEXPORT jbyteArray JNICALL Java_com_pelvotec_zome_SoundEngineChannel_readEncodingOutput(JNIEnv *env,
        jobject self, jint sessionId) {
    pthread_mutex_lock(&lock);
    struct session *session = findSession(sessionId, 1);
    jbyte *data = NULL;
    jsize length = 0;
    if (session != NULL) {
        data = session->data;
        length = session->length;
        session->data = NULL;
        session->length = 0;
    }
    pthread_mutex_unlock(&lock);
    jbyteArray array = length > 0 ? newArray(env, data, length) : NULL;
    free(data);
    return array;
}

JNIEXPORT jint JNICALL Java_com_pelvotec_zome_SoundEngineChannel_startDecoding(JNIEnv *env, jobject self,
        jint sampleRate, jint channels) {
    int id = startSession(0);
    say(env, "decoding session %d at %d Hz, %d channels", id, sampleRate, channels);
    return id;
}

JNIEXPORT void JNICALL Java_com_pelvotec_zome_SoundEngineChannel_stopDecoding(JNIEnv *env, jobject self,
        jint sessionId) {
    stopSession(sessionId, 0);
    say(env, "decoding session %d stopped", sessionId);
}

JNIEXPORT jbyteArray JNICALL Java_com_pelvotec_zome_SoundEngineChannel_decodeData(JNIEnv *env, jobject self,
        jint sessionId, jbyteArray encodedData, jint encodedDataLength) {
    pthread_mutex_lock(&lock);
    int known = findSession(sessionId, 0) != NULL;
    pthread_mutex_unlock(&lock);
    if (!known) {
        return NULL;
    }
    jbyte *bytes = malloc(encodedDataLength > 0 ? encodedDataLength : 1);
    (*env)->GetByteArrayRegion(env, encodedData, 0, encodedDataLength, bytes);
    jbyteArray array = (*env)->ExceptionCheck(env) ? NULL : newArray(env, bytes, encodedDataLength);
    free(bytes);
    return array;
}

/* ---- SensorEngine ---- */

static float accelerometer[3], gyroscope[3];

static void keepReading(JNIEnv *env, float *reading, const char *sensor, jfloat x, jfloat y, jfloat z) {
    pthread_mutex_lock(&lock);
    reading[0] = x;
    reading[1] = y;
    reading[2] = z;
    pthread_mutex_unlock(&lock);
    say(env, "%s %g %g %g", sensor, x, y, z);
}

JNIEXPORT void JNICALL Java_com_pelvotec_zome_SensorEngine_setAccelerometer(JNIEnv *env, jobject self,
        jfloat x, jfloat y, jfloat z) {
    keepReading(env, accelerometer, "accelerometer", x, y, z);
}

JNIEXPORT void JNICALL Java_com_pelvotec_zome_SensorEngine_setGyroscope(JNIEnv *env, jobject self,
        jfloat x, jfloat y, jfloat z) {
    keepReading(env, gyroscope, "gyroscope", x, y, z);
}

/* ---- ParticlesOpenGLWorker ---- */

static struct effect *findEffect(jlong id) {
    for (int i = 0; i < MAX_EFFECTS; i++) {
        if (effects[i].used && effects[i].id == id) {
            return &effects[i];
        }
    }
    return NULL;
}

JNIEXPORT void JNICALL Java_com_pelvotec_zome_particles_ParticlesOpenGLWorker_create(JNIEnv *env, jobject self,
        jlong textureId, jint width, jint height, jstring effectId) {
    pthread_mutex_lock(&lock);
    struct effect *effect = findEffect(textureId);
    for (int i = 0; i < MAX_EFFECTS && effect == NULL; i++) {
        if (!effects[i].used) {
            effect = &effects[i];
        }
    }
    if (effect != NULL) {
        effect->used = 1;
        effect->id = textureId;
        effect->frames = 0;
    }
    pthread_mutex_unlock(&lock);
    const char *name = (*env)->GetStringUTFChars(env, effectId, NULL);
    say(env, "particles %lld: effect %s at %dx%d", (long long) textureId, name, width, height);
    (*env)->ReleaseStringUTFChars(env, effectId, name);
}

JNIEXPORT void JNICALL Java_com_pelvotec_zome_particles_ParticlesOpenGLWorker_draw(JNIEnv *env, jobject self,
        jlong textureId) {
    pthread_mutex_lock(&lock);
    struct effect *effect = findEffect(textureId);
    int finishedNow = 0;
    if (effect != NULL && effect->frames < EFFECT_FRAMES) {
        effect->frames++;
        finishedNow = effect->frames == EFFECT_FRAMES;
    }
    pthread_mutex_unlock(&lock);
    if (finishedNow) {
        say(env, "particles %lld: finished after %d frames", (long long) textureId, EFFECT_FRAMES);
    }
}

JNIEXPORT jboolean JNICALL Java_com_pelvotec_zome_particles_ParticlesOpenGLWorker_isFinished(JNIEnv *env,
        jobject self, jlong textureId) {
    pthread_mutex_lock(&lock);
    struct effect *effect = findEffect(textureId);
    int finished = effect != NULL && effect->frames >= EFFECT_FRAMES;
    pthread_mutex_unlock(&lock);
    return finished ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_pelvotec_zome_particles_ParticlesOpenGLWorker_dispose(JNIEnv *env, jobject self,
        jlong textureId) {
    pthread_mutex_lock(&lock);
    struct effect *effect = findEffect(textureId);
    if (effect != NULL) {
        effect->used = 0;
    }
    pthread_mutex_unlock(&lock);
    if (effect != NULL) {
        say(env, "particles %lld: disposed", (long long) textureId);
    }
}

JNIEXPORT void JNICALL Java_com_pelvotec_zome_particles_ParticlesOpenGLWorker_setGLES3Available(JNIEnv *env,
        jobject self, jboolean available) {
    say(env, "particles: GLES3 %s", available ? "available" : "unavailable");
}

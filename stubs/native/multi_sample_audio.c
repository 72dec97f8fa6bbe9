/*
 * Stand-in for the native playback engine "multi_sample_audio" that plays to the audio device.
 * The device engine is not part of this project and no package serves it; this plain C library
 * implements every external function of NativeAudioBridge so the app runs on a JVM: it keeps the
 * loaded samples by id, the sounding notes, volume, envelope and the sine-test flag, and prints
 * one line per call on standard output instead of making sound. StandInAudioEngine (stubs/java)
 * reads its state back for tests.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_SAMPLES 1024
#define MAX_VOICES 128

typedef struct {
    jlong id;
    jint sampleRate;
    jint channelCount;
    jint frames;
    jshort *pcm;
} Sample;

typedef struct {
    jint note;
    jint velocity;
    jlong sampleId;
} Voice;

static Sample samples[MAX_SAMPLES];
static int sampleCount = 0;
static Voice voices[MAX_VOICES];
static int voiceCount = 0;
static int initialized = 0;
static int started = 0;
static float masterVolume = 1.0f;
static float attackMs = 0.0f;
static float releaseMs = 0.0f;
static int sineTest = 0;
static jlong lastNoteOnSample = -1;

#define LOG(...) do { printf("audio: " __VA_ARGS__); printf("\n"); fflush(stdout); } while (0)
#define BRIDGE(name) Java_com_lorvitro_multisampleplayer_audio_NativeAudioBridge_##name
#define INSPECT(name) Java_com_lorvitro_multisampleplayer_stubs_StandInAudioEngine_##name

static void freeSamples(void) {
    for (int i = 0; i < sampleCount; i++) free(samples[i].pcm);
    sampleCount = 0;
}

static int sampleIndex(jlong id) {
    for (int i = 0; i < sampleCount; i++) if (samples[i].id == id) return i;
    return -1;
}

JNIEXPORT jboolean JNICALL BRIDGE(init)(JNIEnv *env, jobject self) {
    initialized = 1;
    LOG("init");
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL BRIDGE(start)(JNIEnv *env, jobject self) {
    started = initialized;
    LOG("start %s", started ? "ok" : "not initialized");
    return started ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL BRIDGE(stop)(JNIEnv *env, jobject self) {
    started = 0;
    LOG("stop");
}

JNIEXPORT void JNICALL BRIDGE(noteOn)(JNIEnv *env, jobject self, jint note, jint velocity, jlong sampleId,
                                      jint rootNote, jfloat detuneCents) {
    if (sampleId != 0 && sampleIndex(sampleId) < 0) {
        LOG("noteOn note=%d velocity=%d sample=%lld missing", note, velocity, (long long) sampleId);
        return;
    }
    if (sampleId == 0 && !sineTest) {
        LOG("noteOn note=%d velocity=%d sample=0 sine test off", note, velocity);
        return;
    }
    if (voiceCount == MAX_VOICES) {
        memmove(voices, voices + 1, sizeof(Voice) * (MAX_VOICES - 1));
        voiceCount--;
    }
    voices[voiceCount].note = note;
    voices[voiceCount].velocity = velocity;
    voices[voiceCount].sampleId = sampleId;
    voiceCount++;
    lastNoteOnSample = sampleId;
    LOG("noteOn note=%d velocity=%d sample=%lld root=%d detune=%.2f", note, velocity, (long long) sampleId,
        rootNote, detuneCents);
}

JNIEXPORT void JNICALL BRIDGE(noteOff)(JNIEnv *env, jobject self, jint note) {
    int kept = 0;
    for (int i = 0; i < voiceCount; i++) if (voices[i].note != note) voices[kept++] = voices[i];
    LOG("noteOff note=%d released=%d", note, voiceCount - kept);
    voiceCount = kept;
}

JNIEXPORT void JNICALL BRIDGE(panic)(JNIEnv *env, jobject self) {
    LOG("panic released=%d", voiceCount);
    voiceCount = 0;
}

JNIEXPORT jboolean JNICALL BRIDGE(loadSample)(JNIEnv *env, jobject self, jlong sampleId, jint sampleRate,
                                             jint channelCount, jint frames, jshortArray pcm) {
    jsize length = pcm == NULL ? 0 : (*env)->GetArrayLength(env, pcm);
    if (frames <= 0 || channelCount < 1 || channelCount > 2 || sampleRate <= 0 ||
        (jlong) length < (jlong) frames * channelCount) {
        LOG("loadSample sample=%lld rejected", (long long) sampleId);
        return JNI_FALSE;
    }
    int index = sampleIndex(sampleId);
    if (index < 0) {
        if (sampleCount == MAX_SAMPLES) {
            LOG("loadSample sample=%lld rejected: full", (long long) sampleId);
            return JNI_FALSE;
        }
        index = sampleCount++;
    } else {
        free(samples[index].pcm);
    }
    Sample *sample = &samples[index];
    sample->id = sampleId;
    sample->sampleRate = sampleRate;
    sample->channelCount = channelCount;
    sample->frames = frames;
    sample->pcm = malloc(sizeof(jshort) * (size_t) frames * channelCount);
    (*env)->GetShortArrayRegion(env, pcm, 0, frames * channelCount, sample->pcm);
    LOG("loadSample sample=%lld rate=%d channels=%d frames=%d", (long long) sampleId, sampleRate, channelCount,
        frames);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL BRIDGE(unloadAllSamples)(JNIEnv *env, jobject self) {
    LOG("unloadAllSamples count=%d", sampleCount);
    freeSamples();
}

JNIEXPORT void JNICALL BRIDGE(setMasterVolume)(JNIEnv *env, jobject self, jfloat value) {
    masterVolume = value;
    LOG("setMasterVolume %.2f", value);
}

JNIEXPORT void JNICALL BRIDGE(setSineTestEnabled)(JNIEnv *env, jobject self, jboolean enabled) {
    sineTest = enabled ? 1 : 0;
    LOG("setSineTestEnabled %s", sineTest ? "true" : "false");
}

JNIEXPORT void JNICALL BRIDGE(setEnvelope)(JNIEnv *env, jobject self, jfloat attack, jfloat release) {
    attackMs = attack;
    releaseMs = release;
    LOG("setEnvelope attack=%.1f release=%.1f", attack, release);
}

/* Read-back for tests: the state the calls above left. */
JNIEXPORT jintArray JNICALL INSPECT(soundingNotes)(JNIEnv *env, jobject self) {
    jintArray result = (*env)->NewIntArray(env, voiceCount);
    for (int i = 0; i < voiceCount; i++) (*env)->SetIntArrayRegion(env, result, i, 1, &voices[i].note);
    return result;
}

JNIEXPORT jint JNICALL INSPECT(loadedSampleCount)(JNIEnv *env, jobject self) { return sampleCount; }

JNIEXPORT jlong JNICALL INSPECT(lastNoteOnSample)(JNIEnv *env, jobject self) { return lastNoteOnSample; }

JNIEXPORT jfloat JNICALL INSPECT(masterVolume)(JNIEnv *env, jobject self) { return masterVolume; }

JNIEXPORT jfloat JNICALL INSPECT(attackMs)(JNIEnv *env, jobject self) { return attackMs; }

JNIEXPORT jfloat JNICALL INSPECT(releaseMs)(JNIEnv *env, jobject self) { return releaseMs; }

JNIEXPORT jboolean JNICALL INSPECT(isStarted)(JNIEnv *env, jobject self) { return started ? JNI_TRUE : JNI_FALSE; }

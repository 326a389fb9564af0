/*
 * Stand-in for the game's native engine, libDGKit.so (the engine itself is not rebuilt here).
 * It has every native method of DGKitActivity, DGView and DGAudioHandler, and records each call as
 * one line, the method's name and its arguments, in engine.log in the files dir that
 * NativeCreateApp was given (calls before that are not recorded). It prints nothing to stdout.
 * It answers a fixed game resolution, 960x640, and a gfx multiplier of dpi / 160, at least 1.
 * What it keeps lives in the process's environment, not in statics: under Robolectric each test
 * loads its own copy of the library from its own data dir, and the JVM may bind a native method
 * to any of those copies.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define GAME_W 960
#define GAME_H 640
#define LOG_VAR "DGKIT_ENGINE_LOG"
#define GFX_VAR "DGKIT_ENGINE_GFX_MULTIPLIER"

static void Record(const char *format, ...)
{
  const char *logPath = getenv(LOG_VAR);
  if (logPath == NULL)
    return;
  FILE *file = fopen(logPath, "a");
  if (file == NULL)
    return;
  va_list args;
  va_start(args, format);
  vfprintf(file, format, args);
  va_end(args);
  fputc('\n', file);
  fclose(file);
}

/* Copies a Java string into buf; "null" for null. */
static const char *Str(JNIEnv *env, jstring s, char *buf, size_t size)
{
  if (s == NULL)
    return "null";
  const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
  snprintf(buf, size, "%s", chars);
  (*env)->ReleaseStringUTFChars(env, s, chars);
  return buf;
}

#define ACTIVITY(name) JNIEXPORT void JNICALL Java_com_zalmevan_dgkit_DGKitActivity_##name(JNIEnv *env, jobject self) { Record(#name); }

JNIEXPORT void JNICALL Java_com_zalmevan_dgkit_DGKitActivity_NativeCreateApp(JNIEnv *env, jobject self,
    jobject assetManager, jstring filesDir, jstring cacheDir, jfloat dpi, jint apiLevel, jint sampleRate, jint framesPerBuffer)
{
  char files[2048], cache[2048], logPath[4096], multiplier[16];
  Str(env, filesDir, files, sizeof files);
  snprintf(logPath, sizeof logPath, "%s/engine.log", files);
  setenv(LOG_VAR, logPath, 1);
  int gfxMultiplier = (int) (dpi / 160.0f);
  snprintf(multiplier, sizeof multiplier, "%d", gfxMultiplier < 1 ? 1 : gfxMultiplier);
  setenv(GFX_VAR, multiplier, 1);
  Record("NativeCreateApp %s %s %g %d %d %d", files, Str(env, cacheDir, cache, sizeof cache), dpi, apiLevel, sampleRate, framesPerBuffer);
}

JNIEXPORT void JNICALL Java_com_zalmevan_dgkit_DGKitActivity_NativeSetSurface(JNIEnv *env, jobject self, jobject surface)
{
  Record("NativeSetSurface %s", surface == NULL ? "null" : "surface");
}

ACTIVITY(NativeOnPause)
ACTIVITY(NativeOnResume)
ACTIVITY(NativeOnStart)
ACTIVITY(NativeOnStop)
ACTIVITY(NativeOnDestroy)
ACTIVITY(NativeOnBackPressed)

JNIEXPORT void JNICALL Java_com_zalmevan_dgkit_DGKitActivity_NativeOnFocus(JNIEnv *env, jobject self, jboolean hasFocus)
{
  Record("NativeOnFocus %s", hasFocus ? "true" : "false");
}

JNIEXPORT jint JNICALL Java_com_zalmevan_dgkit_DGKitActivity_NativeGetAppResolutionW(JNIEnv *env, jobject self)
{
  Record("NativeGetAppResolutionW");
  return GAME_W;
}

JNIEXPORT jint JNICALL Java_com_zalmevan_dgkit_DGKitActivity_NativeGetAppResolutionH(JNIEnv *env, jobject self)
{
  Record("NativeGetAppResolutionH");
  return GAME_H;
}

JNIEXPORT jint JNICALL Java_com_zalmevan_dgkit_DGKitActivity_NativeGetScreenGfxMultiplier(JNIEnv *env, jobject self)
{
  Record("NativeGetScreenGfxMultiplier");
  const char *multiplier = getenv(GFX_VAR);
  return multiplier == NULL ? 1 : atoi(multiplier);
}

JNIEXPORT void JNICALL Java_com_zalmevan_dgkit_DGKitActivity_NativeOnIAPPurchaseComplete(JNIEnv *env, jobject self, jstring itemId, jboolean success)
{
  char item[1024];
  Record("NativeOnIAPPurchaseComplete %s %s", Str(env, itemId, item, sizeof item), success ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_zalmevan_dgkit_DGView_NativeSetFingerPosition(JNIEnv *env, jobject self, jint fingerId, jfloat x, jfloat y)
{
  Record("NativeSetFingerPosition %d %g %g", fingerId, x, y);
}

JNIEXPORT void JNICALL Java_com_zalmevan_dgkit_DGView_NativeSetFingerDown(JNIEnv *env, jobject self, jint fingerId, jboolean down)
{
  Record("NativeSetFingerDown %d %s", fingerId, down ? "true" : "false");
}

/* Mixes silence: nSampleCount stereo 16-bit frames. */
JNIEXPORT void JNICALL Java_com_zalmevan_dgkit_DGAudioHandler_NativeMixerFunc(JNIEnv *env, jobject self, jobject buffer, jint sampleCount)
{
  Record("NativeMixerFunc %d", sampleCount);
  void *address = (*env)->GetDirectBufferAddress(env, buffer);
  jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
  jlong bytes = (jlong) sampleCount * 2 * 2;
  if (address != NULL)
    memset(address, 0, (size_t) (bytes < capacity ? bytes : capacity));
}

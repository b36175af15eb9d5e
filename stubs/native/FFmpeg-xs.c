/* Stand-in for the FFmpeg-based library "FFmpeg-xs" behind com.valdelix.macrochip.sdk.FFmpegJni.
 * addBgMusic(video, audio, out) hands the merge on to Debian's ffmpeg: the video stream of the
 * recording is copied, the music becomes its AAC sound track, cut to the shorter of the two.
 * Returns 0 on success (as VideoManager reads it), ffmpeg's exit status otherwise, -1 when ffmpeg
 * cannot be started or an argument is null. */
#include <jni.h>
#include "tool.h"

JNIEXPORT jint JNICALL Java_com_valdelix_macrochip_sdk_FFmpegJni_addBgMusic(JNIEnv *env, jclass cls,
    jstring video, jstring audio, jstring out) {
  if (video == NULL || audio == NULL || out == NULL) return -1;
  const char *v = (*env)->GetStringUTFChars(env, video, NULL);
  const char *a = (*env)->GetStringUTFChars(env, audio, NULL);
  const char *o = (*env)->GetStringUTFChars(env, out, NULL);
  char *const argv[] = {"ffmpeg", "-nostdin", "-y", "-loglevel", "error", "-i", (char *) v,
      "-i", (char *) a, "-map", "0:v:0", "-map", "1:a:0", "-c:v", "copy", "-c:a", "aac",
      "-shortest", (char *) o, NULL};
  int rc = run_tool(argv);
  (*env)->ReleaseStringUTFChars(env, video, v);
  (*env)->ReleaseStringUTFChars(env, audio, a);
  (*env)->ReleaseStringUTFChars(env, out, o);
  return rc;
}

/* Stand-in for the device maker's component library "FHComponent", which FFmpegJni loads before
 * "FFmpeg-xs". The app calls nothing in it directly; it exists so that the load succeeds. The
 * work of FFmpegJni is in FFmpeg-xs.c. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
  return JNI_VERSION_1_6;
}

/* Stand-in for the native library "OpenGL-lib" behind com.valdelix.macrochip.OpenglJni. Only
 * addCameraParam is called (TakePictureManager): it writes the camera's make, model and date into
 * the photo's EXIF by handing on to Debian's exiftool. src is the photo; dst is where the tagged
 * photo goes (the same path: tagged in place); date comes as yyyyMMdd_HHmmss. Returns exiftool's
 * exit status (0 on success), -1 when it cannot be started or an argument is null. */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include "tool.h"

JNIEXPORT jint JNICALL Java_com_valdelix_macrochip_OpenglJni_addCameraParam(JNIEnv *env, jclass cls,
    jstring src, jstring dst, jstring make, jstring model, jstring date) {
  if (!src || !dst || !make || !model || !date) return -1;
  const char *s = (*env)->GetStringUTFChars(env, src, NULL);
  const char *d = (*env)->GetStringUTFChars(env, dst, NULL);
  const char *mk = (*env)->GetStringUTFChars(env, make, NULL);
  const char *md = (*env)->GetStringUTFChars(env, model, NULL);
  const char *dt = (*env)->GetStringUTFChars(env, date, NULL);
  char tMake[512], tModel[512], tDate[64], exifDate[20] = "";
  if (strlen(dt) >= 15) /* yyyyMMdd_HHmmss -> yyyy:MM:dd HH:mm:ss */
    snprintf(exifDate, sizeof exifDate, "%.4s:%.2s:%.2s %.2s:%.2s:%.2s", dt, dt + 4, dt + 6,
        dt + 9, dt + 11, dt + 13);
  snprintf(tMake, sizeof tMake, "-Make=%s", mk);
  snprintf(tModel, sizeof tModel, "-Model=%s", md);
  snprintf(tDate, sizeof tDate, "-AllDates=%s", exifDate);
  int inPlace = strcmp(s, d) == 0;
  char *const argv[] = {"exiftool", "-q", "-m", tMake, tModel, tDate,
      inPlace ? "-overwrite_original" : "-o", inPlace ? (char *) s : (char *) d,
      inPlace ? NULL : (char *) s, NULL};
  int rc = run_tool(argv);
  (*env)->ReleaseStringUTFChars(env, src, s);
  (*env)->ReleaseStringUTFChars(env, dst, d);
  (*env)->ReleaseStringUTFChars(env, make, mk);
  (*env)->ReleaseStringUTFChars(env, model, md);
  (*env)->ReleaseStringUTFChars(env, date, dt);
  return rc;
}

/*
 * Stand-in for the game's native engine (libnative-activity.so), which is not part of the
 * project. It implements every native method of galaxyActivity, GLES2View,
 * galaxyDownloaderService and GuiManager, and reports each call as one line through
 * android.util.Log with the tag "engine" (the method's name and its arguments). It never
 * writes to the process's stdout. copyFile and copyDir really copy; terminateApp marks the
 * engine terminated until destroy clears it. No game logic, no rendering.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

static volatile int terminated = 0;

/* Sends one line to android.util.Log.i("engine", line), on the calling thread's own JNIEnv. */
static void report(JNIEnv *env, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    int len = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    char *line = malloc(len + 1);
    if (line == NULL)
        return;
    va_start(ap, fmt);
    vsnprintf(line, len + 1, fmt, ap);
    va_end(ap);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log != NULL) {
        jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
        jstring tag = (*env)->NewStringUTF(env, "engine");
        jstring msg = (*env)->NewStringUTF(env, line);
        if (info != NULL && tag != NULL && msg != NULL)
            (*env)->CallStaticIntMethod(env, log, info, tag, msg);
        (*env)->DeleteLocalRef(env, tag);
        (*env)->DeleteLocalRef(env, msg);
        (*env)->DeleteLocalRef(env, log);
    }
    free(line);
}

/* A Java string as UTF-8, or NULL for a null string; release with release_str. */
static const char *get_str(JNIEnv *env, jstring s)
{
    return s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
}

static void release_str(JNIEnv *env, jstring s, const char *c)
{
    if (c != NULL)
        (*env)->ReleaseStringUTFChars(env, s, c);
}

/* Reports "<name> <string>", null strings as "null". */
static void report_str(JNIEnv *env, const char *name, jstring s)
{
    const char *c = get_str(env, s);
    report(env, "%s %s", name, c ? c : "null");
    release_str(env, s, c);
}

static int copy_file(const char *from, const char *to)
{
    FILE *in = fopen(from, "rb");
    if (in == NULL)
        return -1;
    FILE *out = fopen(to, "wb");
    if (out == NULL) {
        fclose(in);
        return -2;
    }
    char buf[65536];
    size_t n;
    int ret = 0;
    while ((n = fread(buf, 1, sizeof buf, in)) > 0) {
        if (fwrite(buf, 1, n, out) != n) {
            ret = -3;
            break;
        }
    }
    if (ferror(in))
        ret = -3;
    fclose(in);
    if (fclose(out) != 0)
        ret = -3;
    return ret;
}

/* Copies the folder fromdir with all it holds to todir/<its name>. */
static int copy_dir(const char *fromdir, const char *todir)
{
    DIR *dir = opendir(fromdir);
    if (dir == NULL)
        return -1;
    const char *base = strrchr(fromdir, '/');
    base = base ? base + 1 : fromdir;
    char target[4096];
    snprintf(target, sizeof target, "%s/%s", todir, base);
    if (mkdir(target, 0755) != 0 && errno != EEXIST) {
        closedir(dir);
        return -2;
    }
    int ret = 0;
    struct dirent *e;
    while (ret == 0 && (e = readdir(dir)) != NULL) {
        if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0)
            continue;
        char src[4096], dst[4096];
        struct stat st;
        snprintf(src, sizeof src, "%s/%s", fromdir, e->d_name);
        if (stat(src, &st) != 0)
            ret = -1;
        else if (S_ISDIR(st.st_mode))
            ret = copy_dir(src, target);
        else {
            snprintf(dst, sizeof dst, "%s/%s", target, e->d_name);
            ret = copy_file(src, dst);
        }
    }
    closedir(dir);
    return ret;
}

/* galaxyActivity */

#define ACT(name) Java_jp_co_lorretor_galaxy_galaxyActivity_##name

JNIEXPORT void JNICALL ACT(onRestoreMainActivity)(JNIEnv *env, jobject self)
{
    report(env, "onRestoreMainActivity");
}

JNIEXPORT void JNICALL ACT(setWorkDir)(JNIEnv *env, jobject self, jstring path)
{
    report_str(env, "setWorkDir", path);
}

JNIEXPORT void JNICALL ACT(setKeyAction)(JNIEnv *env, jclass cls, jint action, jint key, jint mod)
{
    report(env, "setKeyAction %d %d %d", action, key, mod);
}

JNIEXPORT void JNICALL ACT(setKeyInputChar)(JNIEnv *env, jclass cls, jint c)
{
    report(env, "setKeyInputChar %d", c);
}

JNIEXPORT jint JNICALL ACT(supportLegacyBackKey)(JNIEnv *env, jclass cls)
{
    report(env, "supportLegacyBackKey");
    return 1;
}

JNIEXPORT void JNICALL ACT(setSDKVersion)(JNIEnv *env, jclass cls, jint ver)
{
    report(env, "setSDKVersion %d", ver);
}

JNIEXPORT void JNICALL ACT(setAppVersionString)(JNIEnv *env, jclass cls, jstring str)
{
    report_str(env, "setAppVersionString", str);
}

JNIEXPORT void JNICALL ACT(addLog)(JNIEnv *env, jclass cls, jstring message)
{
    report_str(env, "addLog", message);
}

JNIEXPORT void JNICALL ACT(setDeviceOrientation)(JNIEnv *env, jobject self, jint orientation)
{
    report(env, "setDeviceOrientation %d", orientation);
}

JNIEXPORT void JNICALL ACT(setMannerMode)(JNIEnv *env, jobject self, jint mode)
{
    report(env, "setMannerMode %d", mode);
}

/* Runs copy on the two paths (-1 if either is null) and reports "<name> <from> <to> <result>". */
static int copy_reported(JNIEnv *env, const char *name, jstring from, jstring to,
                         int (*copy)(const char *, const char *))
{
    const char *f = get_str(env, from), *t = get_str(env, to);
    int ret = (f && t) ? copy(f, t) : -1;
    report(env, "%s %s %s %d", name, f ? f : "null", t ? t : "null", ret);
    release_str(env, from, f);
    release_str(env, to, t);
    return ret;
}

JNIEXPORT jint JNICALL ACT(copyFile)(JNIEnv *env, jclass cls, jstring from, jstring to)
{
    return copy_reported(env, "copyFile", from, to, copy_file);
}

JNIEXPORT jint JNICALL ACT(copyDir)(JNIEnv *env, jclass cls, jstring from, jstring to)
{
    return copy_reported(env, "copyDir", from, to, copy_dir);
}

JNIEXPORT void JNICALL ACT(setObbState)(JNIEnv *env, jclass cls, jint state)
{
    report(env, "setObbState %d", state);
}

JNIEXPORT void JNICALL ACT(setObbProgress)(JNIEnv *env, jclass cls, jint cur, jint max)
{
    report(env, "setObbProgress %d %d", cur, max);
}

JNIEXPORT void JNICALL ACT(setObbExtractProgress)(JNIEnv *env, jclass cls, jint cfile, jint cpercent,
                                                  jint tfile, jint tpercent)
{
    report(env, "setObbExtractProgress %d %d %d %d", cfile, cpercent, tfile, tpercent);
}

JNIEXPORT void JNICALL ACT(setObbDirName)(JNIEnv *env, jclass cls, jstring dirname)
{
    report_str(env, "setObbDirName", dirname);
}

JNIEXPORT void JNICALL ACT(setAndroidSdcardDirectory)(JNIEnv *env, jobject self, jstring dirname)
{
    report_str(env, "setAndroidSdcardDirectory", dirname);
}

JNIEXPORT void JNICALL ACT(setAndroidReleaseMode)(JNIEnv *env, jobject self, jint mode)
{
    report(env, "setAndroidReleaseMode %d", mode);
}

JNIEXPORT void JNICALL ACT(setHwInfo)(JNIEnv *env, jobject self, jstring hw, jstring model,
                                      jstring device, jstring product)
{
    const char *h = get_str(env, hw), *m = get_str(env, model);
    const char *d = get_str(env, device), *p = get_str(env, product);
    report(env, "setHwInfo %s %s %s %s", h ? h : "null", m ? m : "null", d ? d : "null", p ? p : "null");
    release_str(env, hw, h);
    release_str(env, model, m);
    release_str(env, device, d);
    release_str(env, product, p);
}

JNIEXPORT void JNICALL ACT(terminateApp)(JNIEnv *env, jclass cls)
{
    terminated = 1;
    report(env, "terminateApp");
}

JNIEXPORT void JNICALL ACT(setDeviceAttitude)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z)
{
    report(env, "setDeviceAttitude %g %g %g", x, y, z);
}

JNIEXPORT void JNICALL ACT(setAndroidId)(JNIEnv *env, jobject self, jstring id)
{
    report_str(env, "setAndroidId", id);
}

JNIEXPORT void JNICALL ACT(onCloseImageGallery)(JNIEnv *env, jobject self, jint s, jstring f, jint orientation)
{
    const char *c = get_str(env, f);
    report(env, "onCloseImageGallery %d %s %d", s, c ? c : "null", orientation);
    release_str(env, f, c);
}

JNIEXPORT void JNICALL ACT(resume)(JNIEnv *env, jobject self)
{
    report(env, "resume");
}

JNIEXPORT void JNICALL ACT(suspend)(JNIEnv *env, jobject self)
{
    report(env, "suspend");
}

JNIEXPORT void JNICALL ACT(destroy)(JNIEnv *env, jobject self)
{
    terminated = 0;
    report(env, "destroy");
}

JNIEXPORT void JNICALL ACT(setAndroidUseSdCard)(JNIEnv *env, jobject self)
{
    report(env, "setAndroidUseSdCard");
}

/* GLES2View */

#define VIEW(name) Java_jp_co_lorretor_galaxy_GLES2View_##name

JNIEXPORT void JNICALL VIEW(onSurfaceCreatedNdk)(JNIEnv *env, jobject self)
{
    report(env, "onSurfaceCreatedNdk");
}

JNIEXPORT void JNICALL VIEW(onSurfaceChangedNdk)(JNIEnv *env, jobject self, jint width, jint height)
{
    report(env, "onSurfaceChangedNdk %d %d", width, height);
}

JNIEXPORT void JNICALL VIEW(onDrawFrameNdk)(JNIEnv *env, jobject self)
{
    report(env, "onDrawFrameNdk");
}

JNIEXPORT jint JNICALL VIEW(isLowPowerMode)(JNIEnv *env, jobject self)
{
    report(env, "isLowPowerMode");
    return 0;
}

JNIEXPORT jint JNICALL VIEW(isHighPowerMode)(JNIEnv *env, jobject self)
{
    report(env, "isHighPowerMode");
    return 1;
}

JNIEXPORT void JNICALL VIEW(setTouchPoint)(JNIEnv *env, jobject self, jint eventid, jint index,
                                           jfloat x, jfloat y, jint eventtime)
{
    report(env, "setTouchPoint %d %d %g %g %d", eventid, index, x, y, eventtime);
}

JNIEXPORT jint JNICALL VIEW(isTerminated)(JNIEnv *env, jobject self)
{
    report(env, "isTerminated");
    return terminated;
}

JNIEXPORT void JNICALL VIEW(onAppExit)(JNIEnv *env, jobject self)
{
    report(env, "onAppExit");
}

/* galaxyDownloaderService */

JNIEXPORT void JNICALL Java_jp_co_lorretor_galaxy_galaxyDownloaderService_setDownloadProgress(
    JNIEnv *env, jclass cls, jint progress, jint max)
{
    report(env, "setDownloadProgress %d %d", progress, max);
}

/* GuiManager */

JNIEXPORT void JNICALL Java_jp_co_lorretor_fzgui_GuiManager_onWebviewEvent(JNIEnv *env, jclass cls,
                                                                         jstring url, jint event)
{
    const char *c = get_str(env, url);
    report(env, "onWebviewEvent %s %d", c ? c : "null", event);
    release_str(env, url, c);
}

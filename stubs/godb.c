/*
 * Stand-in for libgodb, the app's native engine, which is not part of this project.
 *
 * It implements each native method of com.lanrera.embedbrow.GoDBWrap and nothing else, and runs
 * no business app: every call is printed as one line "godb: NAME args..." through Java's
 * System.out, and each callback it makes as "godb: -> NAME args...". startGoDB calls initCB,
 * then paintCB(0,0,0,w,h), then waits until exitGoDB is called and returns 0. getBufType gives
 * 32, handleScreenResize calls resizeCB(w,h), calls that return a string give "" and the others
 * return 0.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t exitCond = PTHREAD_COND_INITIALIZER;
static int exitRequested = 0;

/* Prints "godb: " and the formatted text through System.out.println. */
static void say(JNIEnv *env, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    int len = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    char *line = malloc(len + 7);
    if (line == NULL) return;
    snprintf(line, 7, "godb: ");
    va_start(ap, fmt);
    vsnprintf(line + 6, len + 1, fmt, ap);
    va_end(ap);
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, sys,
            (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, println, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, out);
    (*env)->DeleteLocalRef(env, sys);
    free(line);
}

/* The characters of a Java string, "null" for null; give them back with release. */
static const char *chars(JNIEnv *env, jstring s)
{
    return s == NULL ? "null" : (*env)->GetStringUTFChars(env, s, NULL);
}

static void release(JNIEnv *env, jstring s, const char *c)
{
    if (s != NULL) (*env)->ReleaseStringUTFChars(env, s, c);
}

static void callVoid(JNIEnv *env, jobject self, const char *name, const char *sig, ...)
{
    va_list ap;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), name, sig);
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, self, m, ap);
    va_end(ap);
}

JNIEXPORT jint JNICALL Java_com_lanrera_embedbrow_GoDBWrap_startGoDB(JNIEnv *env, jobject self,
        jobject offScreen, jobject screen, jstring bdbPath, jint width, jint height, jint debug, jstring deviceStr)
{
    const char *path = chars(env, bdbPath), *device = chars(env, deviceStr);
    say(env, "startGoDB %s %d %d %d %s", path, width, height, debug, device);
    release(env, bdbPath, path);
    release(env, deviceStr, device);
    say(env, "-> initCB");
    callVoid(env, self, "initCB", "()V");
    say(env, "-> paintCB 0 0 0 %d %d", width, height);
    callVoid(env, self, "paintCB", "(IIIII)V", 0, 0, 0, width, height);
    pthread_mutex_lock(&lock);
    while (!exitRequested) pthread_cond_wait(&exitCond, &lock);
    exitRequested = 0;
    pthread_mutex_unlock(&lock);
    say(env, "startGoDB returns 0");
    return 0;
}

JNIEXPORT jint JNICALL Java_com_lanrera_embedbrow_GoDBWrap_exitGoDB(JNIEnv *env, jobject self, jint arg)
{
    say(env, "exitGoDB %d", arg);
    pthread_mutex_lock(&lock);
    exitRequested = 1;
    pthread_cond_broadcast(&exitCond);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_lanrera_embedbrow_GoDBWrap_clipMaxRectImage(JNIEnv *env, jobject self,
        jstring src, jstring dest)
{
    const char *s = chars(env, src), *d = chars(env, dest);
    say(env, "clipMaxRectImage %s %s", s, d);
    release(env, src, s);
    release(env, dest, d);
    return 0;
}

JNIEXPORT void JNICALL Java_com_lanrera_embedbrow_GoDBWrap_postNotify(JNIEnv *env, jobject self,
        jint tbc, jint what, jint type, jstring key, jstring value)
{
    const char *k = chars(env, key), *v = chars(env, value);
    say(env, "postNotify %d %d %d %s %s", tbc, what, type, k, v);
    release(env, key, k);
    release(env, value, v);
}

JNIEXPORT jint JNICALL Java_com_lanrera_embedbrow_GoDBWrap_getBufType(JNIEnv *env, jobject self)
{
    say(env, "getBufType");
    return 32;
}

JNIEXPORT jstring JNICALL Java_com_lanrera_embedbrow_GoDBWrap_getConfigVar(JNIEnv *env, jobject self,
        jint pos, jint arg)
{
    say(env, "getConfigVar %d %d", pos, arg);
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_lanrera_embedbrow_GoDBWrap_getCurrentFocusFieldVal(JNIEnv *env, jobject self,
        jint dontcare)
{
    say(env, "getCurrentFocusFieldVal %d", dontcare);
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint JNICALL Java_com_lanrera_embedbrow_GoDBWrap_handleActivityState(JNIEnv *env, jobject self,
        jint evt, jint genArg)
{
    say(env, "handleActivityState %d %d", evt, genArg);
    return 0;
}

JNIEXPORT void JNICALL Java_com_lanrera_embedbrow_GoDBWrap_handleKey(JNIEnv *env, jobject self, jint key)
{
    say(env, "handleKey %d", key);
}

JNIEXPORT jint JNICALL Java_com_lanrera_embedbrow_GoDBWrap_handleScreenResize(JNIEnv *env, jobject self,
        jint width, jint height, jint landscape)
{
    say(env, "handleScreenResize %d %d %d", width, height, landscape);
    jmethodID resize = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "resizeCB",
            "(II)Landroid/graphics/Bitmap;");
    jobject bitmap = (*env)->CallObjectMethod(env, self, resize, width, height);
    if (bitmap != NULL) (*env)->DeleteLocalRef(env, bitmap);
    return 0;
}

JNIEXPORT void JNICALL Java_com_lanrera_embedbrow_GoDBWrap_handleStringInput(JNIEnv *env, jobject self, jstring str)
{
    const char *s = chars(env, str);
    say(env, "handleStringInput %s", s);
    release(env, str, s);
}

JNIEXPORT void JNICALL Java_com_lanrera_embedbrow_GoDBWrap_handleTouch(JNIEnv *env, jobject self,
        jint x, jint y, jint eventId)
{
    say(env, "handleTouch %d %d %d", x, y, eventId);
}

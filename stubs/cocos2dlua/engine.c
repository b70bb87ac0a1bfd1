/*
 * Stand-in for the native cocos2d-x/Lua engine (libcocos2dlua.so): the shared part.
 * Every native method prints one line "engine: name(args)" through Java's System.out, so the
 * lines keep their order with Java's output. The engine keeps the game-data string and the
 * resource counts, and gives the hash and DES key routines of SNSJNIHelper.
 * The natives of SNSGameHelperBase are in gamehelper.c.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define RESOURCE_TYPES 1024

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject game_data;
static jint resources[RESOURCE_TYPES];

static void put_double(FILE *f, double v, int is_float)
{
	char b[32];
	int p;
	for (p = 1; p <= 17; p++) {
		snprintf(b, sizeof b, "%.*g", p, v);
		if (is_float ? (float)strtod(b, NULL) == (float)v : strtod(b, NULL) == v)
			break;
	}
	fputs(b, f);
}

/* types: one letter per argument: s String, i int, d double, f float, z boolean, o other object */
void engine_print(JNIEnv *env, const char *name, const char *types, ...)
{
	char *buf;
	size_t len;
	FILE *f = open_memstream(&buf, &len);
	va_list ap;
	const char *t;
	va_start(ap, types);
	fprintf(f, "engine: %s(", name);
	for (t = types; *t; t++) {
		if (t != types)
			fputs(", ", f);
		if (*t == 's') {
			jstring s = va_arg(ap, jstring);
			if (s == NULL) {
				fputs("null", f);
			} else {
				const char *c = (*env)->GetStringUTFChars(env, s, NULL);
				fprintf(f, "\"%s\"", c);
				(*env)->ReleaseStringUTFChars(env, s, c);
			}
		} else if (*t == 'i') {
			fprintf(f, "%d", va_arg(ap, jint));
		} else if (*t == 'd' || *t == 'f') {
			put_double(f, va_arg(ap, double), *t == 'f');
		} else if (*t == 'z') {
			fputs(va_arg(ap, int) ? "true" : "false", f);
		} else {
			jobject o = va_arg(ap, jobject);
			jclass sc = (*env)->FindClass(env, "java/lang/String");
			jmethodID vo = (*env)->GetStaticMethodID(env, sc, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
			jstring s = (*env)->CallStaticObjectMethod(env, sc, vo, o);
			const char *c = (*env)->GetStringUTFChars(env, s, NULL);
			fputs(c, f);
			(*env)->ReleaseStringUTFChars(env, s, c);
		}
	}
	fputc(')', f);
	va_end(ap);
	fclose(f);

	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, sys,
		(*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;"));
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, buf));
	free(buf);
}

/* setGameData(null) starts from empty game data; getGameData gives "" until data is set */
jboolean engine_set_game_data(JNIEnv *env, jstring data)
{
	pthread_mutex_lock(&lock);
	if (game_data != NULL)
		(*env)->DeleteGlobalRef(env, game_data);
	game_data = data != NULL ? (*env)->NewGlobalRef(env, data) : NULL;
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

jstring engine_get_game_data(JNIEnv *env)
{
	jstring s;
	pthread_mutex_lock(&lock);
	s = game_data != NULL ? (*env)->NewLocalRef(env, game_data) : (*env)->NewStringUTF(env, "");
	pthread_mutex_unlock(&lock);
	return s;
}

jint engine_add_resource(jint type, jint count)
{
	jint n = 0;
	if (type < 0 || type >= RESOURCE_TYPES)
		return 0;
	pthread_mutex_lock(&lock);
	n = resources[type] += count;
	pthread_mutex_unlock(&lock);
	return n;
}

jint engine_get_resource(jint type)
{
	jint n;
	if (type < 0 || type >= RESOURCE_TYPES)
		return 0;
	pthread_mutex_lock(&lock);
	n = resources[type];
	pthread_mutex_unlock(&lock);
	return n;
}

/* 64-bit FNV-1a over the UTF-8 bytes of s, as 16 lowercase hex digits */
static jstring fnv1a_hex(JNIEnv *env, jstring s)
{
	jclass sc = (*env)->FindClass(env, "java/lang/String");
	jmethodID getBytes = (*env)->GetMethodID(env, sc, "getBytes", "(Ljava/lang/String;)[B");
	jbyteArray a = (*env)->CallObjectMethod(env, s, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
	jsize n = (*env)->GetArrayLength(env, a);
	jbyte *b = (*env)->GetByteArrayElements(env, a, NULL);
	unsigned long long h = 0xcbf29ce484222325ULL;
	char hex[17];
	jsize i;
	for (i = 0; i < n; i++) {
		h ^= (unsigned char)b[i];
		h *= 0x100000001b3ULL;
	}
	(*env)->ReleaseByteArrayElements(env, a, b, JNI_ABORT);
	snprintf(hex, sizeof hex, "%016llx", h);
	return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT jstring JNICALL Java_com_evsara_snsutils_SNSJNIHelper_getHashOfString(JNIEnv *env, jobject self, jstring s)
{
	engine_print(env, "getHashOfString", "s", s);
	return s != NULL ? fnv1a_hex(env, s) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_evsara_snsutils_SNSJNIHelper_getHashOfStringCommon(JNIEnv *env, jobject self, jstring s)
{
	engine_print(env, "getHashOfStringCommon", "s", s);
	return s != NULL ? fnv1a_hex(env, s) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_evsara_snsutils_SNSJNIHelper_getDESKeyString(JNIEnv *env, jobject self)
{
	static const char key[] = "engine-stand-in-des-key!";
	jbyteArray a = (*env)->NewByteArray(env, 24);
	engine_print(env, "getDESKeyString", "");
	(*env)->SetByteArrayRegion(env, a, 0, 24, (const jbyte *)key);
	return a;
}

JNIEXPORT void JNICALL Java_com_evsara_snsutils_BubbleServiceHelper_onLoadLevelComplete(JNIEnv *env, jobject self)
{
	engine_print(env, "onLoadLevelComplete", "");
}

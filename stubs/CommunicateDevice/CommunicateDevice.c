/*
 * Stand-in for the native library CommunicateDevice, which can't be had here. It implements the
 * fourteen natives of com.wd.jni.DeviceCommunicateInter in memory: no transfer server is reached.
 * Devices are registered with a session id and the TaskReceive that gets their commands; commands
 * are queued until RecallCommandHandle; the handler set by RecallOfflineHandle is told of each
 * device that goes offline.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define ERR_NOT_READY 1 /* InitCommunicateDll has not run */
#define ERR_BAD_ID 2     /* empty device id */
#define ERR_REGISTERED 3 /* the device is already registered */
#define ERR_UNKNOWN 4    /* the device is not registered */
#define ERR_PORT 5       /* not a port number 1..65535 */

typedef struct Device {
	char id[128], session[32];
	long sessionStart, interval; /* ms; interval 0: never renewed */
	jobject recall;              /* global reference to its TaskReceive */
	struct Device *next;
} Device;

typedef struct Command {
	char *device, *command;
	struct Command *next;
} Command;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int ready, sessionSeq;
static Device *devices;
static Command *queue, **queueEnd = &queue;
static jobject offlineHandler;
static char localIp[64], serverIp[64], privateIp[64];
static int serverPort, privatePort;

static long nowMs(void) {
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000L + t.tv_nsec / 1000000;
}

static void newSession(Device *d) {
	snprintf(d->session, sizeof d->session, "%08X", ++sessionSeq);
	d->sessionStart = nowMs();
}

/* Copies a Java string, or "" for null, into buf. */
static void copy(JNIEnv *env, jstring s, char *buf, size_t size) {
	const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	snprintf(buf, size, "%s", c ? c : "");
	if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

static void field(JNIEnv *env, jobject obj, const char *name, char *buf, size_t size) {
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "Ljava/lang/String;");
	copy(env, (*env)->GetObjectField(env, obj, f), buf, size);
}

static Device **find(const char *id) {
	Device **p = &devices;
	while (*p && strcmp((*p)->id, id) != 0) p = &(*p)->next;
	return p;
}

/* Frees a device taken out of the list and tells the offline handler. Called without the lock. */
static void offline(JNIEnv *env, Device *d) {
	pthread_mutex_lock(&lock);
	jobject handler = offlineHandler ? (*env)->NewLocalRef(env, offlineHandler) : NULL;
	pthread_mutex_unlock(&lock);
	if (handler) {
		jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, handler), "DeviceStatusChange",
				"(Ljava/lang/String;I)V");
		(*env)->CallVoidMethod(env, handler, m, (*env)->NewStringUTF(env, d->id), 0);
	}
	(*env)->DeleteGlobalRef(env, d->recall);
	free(d);
}

JNIEXPORT jint JNICALL Java_com_wd_jni_DeviceCommunicateInter_InitCommunicateDll(JNIEnv *env, jobject self,
		jboolean init, jstring ip) {
	pthread_mutex_lock(&lock);
	ready = init;
	copy(env, ip, localIp, sizeof localIp);
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT void JNICALL Java_com_wd_jni_DeviceCommunicateInter_ExitCommunicateDll(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	Device *d = devices;
	devices = NULL;
	ready = 0;
	while (queue) {
		Command *c = queue;
		queue = c->next;
		free(c->device);
		free(c->command);
		free(c);
	}
	queueEnd = &queue;
	pthread_mutex_unlock(&lock);
	while (d) {
		Device *next = d->next;
		offline(env, d);
		d = next;
	}
}

JNIEXPORT void JNICALL Java_com_wd_jni_DeviceCommunicateInter_GetLibVersion(JNIEnv *env, jobject self, jobject info) {
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "version", "Ljava/lang/String;");
	(*env)->SetObjectField(env, info, f, (*env)->NewStringUTF(env, "CommunicateDevice stub-1.0"));
}

static int setServer(JNIEnv *env, jstring ip, int port, char *ipBuf, int *portOut) {
	if (port < 1 || port > 65535) return ERR_PORT;
	pthread_mutex_lock(&lock);
	copy(env, ip, ipBuf, 64);
	*portOut = port;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_wd_jni_DeviceCommunicateInter_TsInit(JNIEnv *env, jobject self, jstring ip, jstring port) {
	char text[16], *end;
	copy(env, port, text, sizeof text);
	long n = strtol(text, &end, 10);
	return setServer(env, ip, *text && !*end ? (int)n : 0, serverIp, &serverPort);
}

JNIEXPORT jint JNICALL Java_com_wd_jni_DeviceCommunicateInter_ChangePort(JNIEnv *env, jobject self, jstring ip, jint port) {
	return setServer(env, ip, port, privateIp, &privatePort);
}

JNIEXPORT jint JNICALL Java_com_wd_jni_DeviceCommunicateInter_DoRegisterDevice(JNIEnv *env, jobject self,
		jobject info, jobject recall) {
	Device *d = calloc(1, sizeof(Device));
	field(env, info, "deviceId", d->id, sizeof d->id);
	pthread_mutex_lock(&lock);
	int rc = !ready ? ERR_NOT_READY : !*d->id ? ERR_BAD_ID : *find(d->id) ? ERR_REGISTERED : 0;
	if (rc == 0) {
		newSession(d);
		d->recall = (*env)->NewGlobalRef(env, recall);
		d->next = devices;
		devices = d;
	}
	pthread_mutex_unlock(&lock);
	if (rc) free(d);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_wd_jni_DeviceCommunicateInter_UnRegisterDevice(JNIEnv *env, jobject self, jobject info) {
	char id[128];
	field(env, info, "deviceId", id, sizeof id);
	pthread_mutex_lock(&lock);
	Device **p = find(id), *d = *p;
	if (d) *p = d->next;
	pthread_mutex_unlock(&lock);
	if (!d) return ERR_UNKNOWN;
	offline(env, d);
	return 0;
}

JNIEXPORT jboolean JNICALL Java_com_wd_jni_DeviceCommunicateInter_IsDeviceRegister(JNIEnv *env, jobject self, jstring id) {
	char buf[128];
	copy(env, id, buf, sizeof buf);
	pthread_mutex_lock(&lock);
	int found = *find(buf) != NULL;
	pthread_mutex_unlock(&lock);
	return found;
}

JNIEXPORT jint JNICALL Java_com_wd_jni_DeviceCommunicateInter_GetDeviceStatus(JNIEnv *env, jobject self, jstring id) {
	return Java_com_wd_jni_DeviceCommunicateInter_IsDeviceRegister(env, self, id) ? 1 : 0;
}

JNIEXPORT jstring JNICALL Java_com_wd_jni_DeviceCommunicateInter_GetDeviceSessID(JNIEnv *env, jobject self, jstring id) {
	char buf[128], session[32] = "";
	copy(env, id, buf, sizeof buf);
	pthread_mutex_lock(&lock);
	Device *d = *find(buf);
	if (d && d->interval > 0 && nowMs() - d->sessionStart >= d->interval) newSession(d);
	if (d) strcpy(session, d->session);
	pthread_mutex_unlock(&lock);
	return *session ? (*env)->NewStringUTF(env, session) : NULL;
}

JNIEXPORT jint JNICALL Java_com_wd_jni_DeviceCommunicateInter_TsIotcSessionSet(JNIEnv *env, jobject self,
		jstring id, jint seconds) {
	char buf[128];
	copy(env, id, buf, sizeof buf);
	pthread_mutex_lock(&lock);
	Device *d = *find(buf);
	if (d) d->interval = seconds * 1000L;
	pthread_mutex_unlock(&lock);
	return d ? 0 : ERR_UNKNOWN;
}

JNIEXPORT jint JNICALL Java_com_wd_jni_DeviceCommunicateInter_SendCommandToDevice(JNIEnv *env, jobject self, jobject task) {
	char id[128], command[4096];
	field(env, task, "deviceId", id, sizeof id);
	field(env, task, "command", command, sizeof command);
	pthread_mutex_lock(&lock);
	int rc = *find(id) ? 0 : ERR_UNKNOWN;
	if (rc == 0) {
		Command *c = calloc(1, sizeof(Command));
		c->device = strdup(id);
		c->command = strdup(command);
		*queueEnd = c;
		queueEnd = &c->next;
	}
	pthread_mutex_unlock(&lock);
	return rc;
}

JNIEXPORT void JNICALL Java_com_wd_jni_DeviceCommunicateInter_RecallCommandHandle(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	Command *c = queue;
	queue = NULL;
	queueEnd = &queue;
	pthread_mutex_unlock(&lock);
	while (c) {
		pthread_mutex_lock(&lock);
		Device *d = *find(c->device);
		jobject recall = d ? (*env)->NewLocalRef(env, d->recall) : NULL;
		pthread_mutex_unlock(&lock);
		if (recall) {
			jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, recall), "ReceiveCommand",
					"(Ljava/lang/String;Ljava/lang/String;)V");
			(*env)->CallVoidMethod(env, recall, m, (*env)->NewStringUTF(env, c->device),
					(*env)->NewStringUTF(env, c->command));
			(*env)->DeleteLocalRef(env, recall);
		}
		Command *next = c->next;
		free(c->device);
		free(c->command);
		free(c);
		c = next;
	}
}

JNIEXPORT void JNICALL Java_com_wd_jni_DeviceCommunicateInter_RecallOfflineHandle(JNIEnv *env, jobject self, jobject handler) {
	pthread_mutex_lock(&lock);
	if (offlineHandler) (*env)->DeleteGlobalRef(env, offlineHandler);
	offlineHandler = handler ? (*env)->NewGlobalRef(env, handler) : NULL;
	pthread_mutex_unlock(&lock);
}

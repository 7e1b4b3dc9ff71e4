/*
 * Stand-in for the native tunnel library orbwebm2m, which can't be had here. It implements only
 * the TunnelAPIs members the project calls. There is no rendezvous server: a client connection
 * reaches the device directly at the rendezvous address, and each port mapping is a listener on
 * 127.0.0.1 that joins every accepted connection both ways to that address and the remote port.
 * A forwarded connection the device refuses drops the connection and calls clientDisConnectionCB
 * on the TunnelAPIs object's callback.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <sys/socket.h>

#define ERR_RDZ "3000"       /* the rendezvous address is not a numeric address */
#define ERR_DEVICE_ID "3010" /* empty device id */
#define ERR_UNKNOWN (-1)     /* unknown connection id or port */
#define ERR_BIND (-2)        /* the local port can't be listened on */
#define MAX_MAPS 16

typedef struct Conn {
	int id, type, nmaps;
	char device[128], ip[64];
	jobject tunnel; /* global reference to the TunnelAPIs object */
	int local[MAX_MAPS], listener[MAX_MAPS];
	struct Conn *next;
} Conn;

typedef struct { int id, fd, remote; char ip[64]; } Accepting;

static JavaVM *vm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Conn *conns;
static int nextId = 1;
static char configPath[512];
static __thread int configType = 0xf; /* set and read on the connecting thread */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *v, void *reserved) {
	vm = v;
	return JNI_VERSION_1_6;
}

/* Returns the connection with that id, and with unlink its slot is taken out of the list. */
static Conn *find(int id, int unlink) {
	for (Conn **p = &conns; *p; p = &(*p)->next) {
		if ((*p)->id == id) {
			Conn *c = *p;
			if (unlink) *p = c->next;
			return c;
		}
	}
	return NULL;
}

static Conn *findJ(JNIEnv *env, jstring connId, int unlink) {
	const char *s = (*env)->GetStringUTFChars(env, connId, NULL);
	Conn *c = find(atoi(s), unlink);
	(*env)->ReleaseStringUTFChars(env, connId, s);
	return c;
}

/* Closing is left to the accept thread, which wakes once its listener is shut down. */
static void closeListeners(Conn *c) {
	for (int i = 0; i < c->nmaps; i++) shutdown(c->listener[i], SHUT_RDWR);
	c->nmaps = 0;
}

static int connectTo(const char *ip, int port) {
	struct addrinfo hints = {.ai_flags = AI_NUMERICHOST, .ai_socktype = SOCK_STREAM}, *ai;
	char service[16];
	snprintf(service, sizeof service, "%d", port);
	if (getaddrinfo(ip, service, &hints, &ai) != 0) return -1;
	int fd = socket(ai->ai_family, SOCK_STREAM, 0);
	if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
		int e = errno;
		close(fd);
		errno = e;
		fd = -1;
	}
	freeaddrinfo(ai);
	return fd;
}

/* Copies both ways between the two sockets until either side closes. */
static void *pipeBoth(void *arg) {
	int *fds = arg;
	struct pollfd p[2] = {{fds[0], POLLIN}, {fds[1], POLLIN}};
	char buf[8192];
	for (int open = 1; open && poll(p, 2, -1) > 0;) {
		for (int i = 0; i < 2 && open; i++) {
			if (!p[i].revents) continue;
			ssize_t n = read(fds[i], buf, sizeof buf);
			for (ssize_t off = 0, w; n > 0 && off < n; off += w)
				if ((w = write(fds[1 - i], buf + off, n - off)) <= 0) n = 0;
			open = n > 0;
		}
	}
	close(fds[0]);
	close(fds[1]);
	free(fds);
	return NULL;
}

static void disconnected(int id, const char *ip, int code) {
	pthread_mutex_lock(&lock);
	Conn *c = find(id, 1);
	if (c) closeListeners(c);
	pthread_mutex_unlock(&lock);
	if (!c) return;
	JNIEnv *env;
	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL);
	jclass tc = (*env)->GetObjectClass(env, c->tunnel);
	jfieldID f = (*env)->GetFieldID(env, tc, "callback", "Lcom/zenvivio/m2m/TunnelAPIs$TunnelCallback;");
	jobject cb = (*env)->GetObjectField(env, c->tunnel, f);
	jmethodID m = cb ? (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb), "clientDisConnectionCB",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V") : NULL;
	char idText[16];
	snprintf(idText, sizeof idText, "%d", id);
	if (m)
		(*env)->CallVoidMethod(env, cb, m, (*env)->NewStringUTF(env, c->device), (*env)->NewStringUTF(env, idText),
				(*env)->NewStringUTF(env, ip), code);
	if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
	(*env)->DeleteGlobalRef(env, c->tunnel);
	free(c);
	(*vm)->DetachCurrentThread(vm);
}

static void *acceptLoop(void *arg) {
	Accepting *a = arg;
	int client;
	while ((client = accept(a->fd, NULL, NULL)) >= 0) {
		int device = connectTo(a->ip, a->remote);
		if (device < 0) {
			int code = errno ? errno : ECONNREFUSED;
			close(client);
			disconnected(a->id, a->ip, code);
			continue;
		}
		int *fds = malloc(2 * sizeof(int));
		fds[0] = client;
		fds[1] = device;
		pthread_t t;
		pthread_create(&t, NULL, pipeBoth, fds);
		pthread_detach(t);
	}
	close(a->fd);
	free(a);
	return NULL;
}

JNIEXPORT jstring JNICALL Java_com_zenvivio_m2m_TunnelAPIs_getM2MVersion(JNIEnv *env, jclass cls) {
	return (*env)->NewStringUTF(env, "stub-1.0");
}

JNIEXPORT jint JNICALL Java_com_zenvivio_m2m_TunnelAPIs_setConfigPath(JNIEnv *env, jobject self, jstring path) {
	const char *s = (*env)->GetStringUTFChars(env, path, NULL);
	pthread_mutex_lock(&lock);
	snprintf(configPath, sizeof configPath, "%s", s);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, path, s);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zenvivio_m2m_TunnelAPIs_setConfigType(JNIEnv *env, jobject self, jint type) {
	configType = type;
	return 0;
}

JNIEXPORT jstring JNICALL Java_com_zenvivio_m2m_TunnelAPIs_startConnClient(JNIEnv *env, jobject self,
		jint timeout, jstring deviceId, jstring rdzIP) {
	const char *dev = (*env)->GetStringUTFChars(env, deviceId, NULL);
	const char *ip = (*env)->GetStringUTFChars(env, rdzIP, NULL);
	struct addrinfo hints = {.ai_flags = AI_NUMERICHOST}, *ai = NULL;
	char result[32] = ERR_DEVICE_ID;
	if (*dev && getaddrinfo(ip, NULL, &hints, &ai) != 0) {
		strcpy(result, ERR_RDZ);
	} else if (*dev) {
		Conn *c = calloc(1, sizeof(Conn));
		c->type = configType;
		snprintf(c->device, sizeof c->device, "%s", dev);
		snprintf(c->ip, sizeof c->ip, "%s", ip);
		c->tunnel = (*env)->NewGlobalRef(env, self);
		pthread_mutex_lock(&lock);
		c->id = nextId++;
		c->next = conns;
		conns = c;
		pthread_mutex_unlock(&lock);
		snprintf(result, sizeof result, "0,%d", c->id);
	}
	if (ai) freeaddrinfo(ai);
	(*env)->ReleaseStringUTFChars(env, deviceId, dev);
	(*env)->ReleaseStringUTFChars(env, rdzIP, ip);
	return (*env)->NewStringUTF(env, result);
}

/* LAN_MODE (1) when the type allows it, else the type's lowest bit. */
JNIEXPORT jint JNICALL Java_com_zenvivio_m2m_TunnelAPIs_GetClientTunnelConnType(JNIEnv *env, jobject self, jstring connId) {
	pthread_mutex_lock(&lock);
	Conn *c = findJ(env, connId, 0);
	int type = c ? (c->type & 1 ? 1 : c->type & -c->type) : ERR_UNKNOWN;
	pthread_mutex_unlock(&lock);
	return type;
}

JNIEXPORT jint JNICALL Java_com_zenvivio_m2m_TunnelAPIs_addClientPortMapping(JNIEnv *env, jobject self,
		jstring connId, jint localPort, jint remotePort) {
	pthread_mutex_lock(&lock);
	Conn *c = findJ(env, connId, 0);
	int rc = c ? (c->nmaps < MAX_MAPS ? 0 : ERR_BIND) : ERR_UNKNOWN;
	int fd = rc ? -1 : socket(AF_INET, SOCK_STREAM, 0), on = 1;
	struct sockaddr_in addr = {.sin_family = AF_INET, .sin_port = htons(localPort)};
	addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	if (fd >= 0) {
		setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on);
		if (bind(fd, (struct sockaddr *)&addr, sizeof addr) != 0 || listen(fd, 16) != 0) {
			close(fd);
			rc = ERR_BIND;
		} else {
			Accepting *a = malloc(sizeof(Accepting));
			*a = (Accepting){c->id, fd, remotePort};
			snprintf(a->ip, sizeof a->ip, "%s", c->ip);
			c->local[c->nmaps] = localPort;
			c->listener[c->nmaps++] = fd;
			pthread_t t;
			pthread_create(&t, NULL, acceptLoop, a);
			pthread_detach(t);
		}
	}
	pthread_mutex_unlock(&lock);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_zenvivio_m2m_TunnelAPIs_delClientPortMapping(JNIEnv *env, jobject self,
		jstring connId, jint localPort) {
	int rc = ERR_UNKNOWN;
	pthread_mutex_lock(&lock);
	Conn *c = findJ(env, connId, 0);
	for (int i = 0; c && i < c->nmaps; i++) {
		if (c->local[i] == localPort) {
			shutdown(c->listener[i], SHUT_RDWR);
			c->nmaps--;
			c->local[i] = c->local[c->nmaps];
			c->listener[i] = c->listener[c->nmaps];
			rc = 0;
			break;
		}
	}
	pthread_mutex_unlock(&lock);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_zenvivio_m2m_TunnelAPIs_stopConnClient(JNIEnv *env, jobject self, jstring connId) {
	pthread_mutex_lock(&lock);
	Conn *c = findJ(env, connId, 1);
	if (c) closeListeners(c);
	pthread_mutex_unlock(&lock);
	if (!c) return ERR_UNKNOWN;
	(*env)->DeleteGlobalRef(env, c->tunnel);
	free(c);
	return 0;
}

/* Stand-in for the two native libraries that FpaService loads, not the real engine: its proxy on
 * Constants.BASE_HOST connects straight to each destination. */
#define _GNU_SOURCE
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>

/* values of io.agora.fpaService.Constants */
enum { ERROR_PARAM_ERROR = -1, ERR_OK, ERR_FPA_NOT_INITIALIZED, ERR_LOCAL_SERVER_STOPPED };
enum { LOCAL_SERVER_STATUS_IDLE, LOCAL_SERVER_STATUS_BUILDING, LOCAL_SERVER_STATUS_BUILDING_ERROR, LOCAL_SERVER_STATUS_OK };

#define JNI(type, name) JNIEXPORT type JNICALL Java_io_agora_fpaService_FpaService_##name
#define SEND(fd, text) send(fd, text, sizeof text - 1, MSG_NOSIGNAL)

typedef struct { char *key; int id; } chain; /* "host:port" -> chain id */

/* shared with connections, which may outlive the state */
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static chain *chains;
static int nchains;
static FILE *log_file;
static long log_max;

typedef struct {
	JavaVM *vm;
	jclass cls;
	jmethodID on_event, on_token;
	jobject ref; /* the WeakReference<FpaService> */
	int fd, port;
	volatile int stop;
	pthread_t thread;
	char *token; /* it and the three below are guarded by mu */
	time_t issued;
	long ttl;
	int noticed;
} state;

static jfieldID ptr_field(JNIEnv *env, jobject thiz) {
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativePtr", "J");
}

static state *get_state(JNIEnv *env, jobject thiz) {
	return (state *) (intptr_t) (*env)->GetLongField(env, thiz, ptr_field(env, thiz));
}

static char *dup_str(JNIEnv *env, jstring js) {
	const char *c = (*env)->GetStringUTFChars(env, js, NULL);
	char *d = strdup(c);
	(*env)->ReleaseStringUTFChars(env, js, c);
	return d;
}

static void event(JNIEnv *env, state *s, int event, int code) {
	(*env)->CallStaticVoidMethod(env, s->cls, s->on_event, s->ref, event, code);
}

static void log_line(const char *format, ...) {
	va_list ap;
	va_start(ap, format);
	pthread_mutex_lock(&mu);
	if (log_file && ftell(log_file) < log_max) {
		vfprintf(log_file, format, ap);
		fputc('\n', log_file);
		fflush(log_file);
	}
	pthread_mutex_unlock(&mu);
	va_end(ap);
}

static void free_chains(chain *c, int n) {
	while (n-- > 0) free(c[n].key);
	free(c);
}

/* replaces the chain table; the caller holds mu */
static void swap_chains(chain *c, int n) {
	free_chains(chains, nchains);
	chains = c;
	nchains = n;
}

static const char *skip_space(const char *p) {
	return p + strspn(p, " \t\r\n");
}

/* a flat JSON object of string keys and integer values: the count of pairs, or -1 */
static int parse_chains(const char *p, chain **out) {
	chain *c = NULL;
	int n = 0;
	char *end, *k;
	p = skip_space(p);
	if (*p != '{') return -1;
	for (p = skip_space(p + 1); *p != '}'; ) {
		if (*p++ != '"') goto bad;
		c = realloc(c, (n + 1) * sizeof *c);
		c[n++].key = k = malloc(strlen(p) + 1);
		for (; *p && *p != '"'; *k++ = *p++) if (*p == '\\' && p[1]) p++;
		*k = 0;
		if (!*p || *(p = skip_space(p + 1)) != ':') goto bad;
		c[n - 1].id = (int) strtol(++p, &end, 10);
		if (end == p || (*(p = skip_space(end)) != '}' && *p != ',')) goto bad;
		if (*p == ',') p = skip_space(p + 1);
	}
	if (*skip_space(p + 1)) goto bad;
	*out = c;
	return n;
bad:
	free_chains(c, n);
	return -1;
}

static int set_chains(JNIEnv *env, jstring table) {
	chain *c;
	char *json = dup_str(env, table);
	int n = parse_chains(json, &c);
	free(json);
	if (n < 0) return ERROR_PARAM_ERROR;
	pthread_mutex_lock(&mu);
	swap_chains(c, n);
	pthread_mutex_unlock(&mu);
	return ERR_OK;
}

/* dst is "host:port" */
static int dial(char *dst) {
	struct addrinfo hints = {.ai_socktype = SOCK_STREAM}, *ai, *a;
	char *colon = strrchr(dst, ':');
	int fd = -1;
	if (!colon) return -1;
	*colon = 0;
	if (!getaddrinfo(dst, colon + 1, &hints, &ai)) {
		for (a = ai; a && fd < 0; a = a->ai_next)
			if ((fd = socket(a->ai_family, SOCK_STREAM, 0)) >= 0 && connect(fd, a->ai_addr, a->ai_addrlen)) {
				close(fd);
				fd = -1;
			}
		freeaddrinfo(ai);
	}
	*colon = ':';
	return fd;
}

/* carries bytes both ways until either side closes */
static void relay(int a, int b) {
	struct pollfd p[2] = {{a, POLLIN, 0}, {b, POLLIN, 0}};
	char buf[16384];
	while (poll(p, 2, -1) > 0) {
		for (int i = 0; i < 2; i++) {
			if (!p[i].revents) continue;
			ssize_t n = read(p[i].fd, buf, sizeof buf);
			if (n <= 0 || send(p[1 - i].fd, buf, n, MSG_NOSIGNAL) != n) return;
		}
	}
}

/* one request on its own connection and thread */
static void *handle(void *arg) {
	int fd = (int) (intptr_t) arg, up, id = -1, tunnel;
	char buf[16384], hdrs[16384] = "", method[16], target[4096], version[16], dst[4096] = "";
	char *end = NULL, *body, *line, *next, *chan = NULL, *rpath = NULL, *path = target;
	size_t len = 0, hl = 0;
	while (!end) {
		ssize_t r = read(fd, buf + len, sizeof buf - len);
		if (r <= 0) goto out;
		end = memmem(buf, len += r, "\r\n\r\n", 4);
	}
	body = end + 4; /* with the bytes already read after the head */
	*end = 0;
	if (sscanf(buf, "%15s %4095s %15s", method, target, version) != 3) goto out;
	tunnel = !strcasecmp(method, "CONNECT");
	for (line = strstr(buf, "\r\n"); line; line = next) {
		if ((next = strstr(line += 2, "\r\n"))) *next = 0;
		size_t n = strcspn(line, ":");
		char *value = line + n + strspn(line + n, ": ");
#define IS(name) (n == strlen(name) && !strncasecmp(line, name, n))
		if (IS("chan_id")) chan = value;
		else if (IS("real_path")) rpath = value;
		else if (!IS("host") && !IS("connection") && !IS("proxy-connection"))
			hl += snprintf(hdrs + hl, sizeof hdrs - hl, "%s\r\n", line);
	}
	if (tunnel) {
		strcpy(dst, target);
	} else if (!strncasecmp(target, "http://", 7)) {
		char *a = target + 7;
		int n = (int) strcspn(a, "/");
		snprintf(dst, sizeof dst, "%.*s%s", n, a, memchr(a, ':', n) ? "" : ":80");
		path = a[n] ? a + n : "/";
	} else if (rpath) {
		path = rpath;
	}
	pthread_mutex_lock(&mu);
	for (int i = 0; i < nchains; i++) {
		if (!*dst && chan && chains[i].id == atoi(chan)) snprintf(dst, sizeof dst, "%s", chains[i].key);
		if (!strcmp(chains[i].key, dst)) id = chains[i].id;
	}
	pthread_mutex_unlock(&mu);
	if (!*dst || (up = dial(dst)) < 0) {
		SEND(fd, "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
		goto out;
	}
	log_line("%s %s -> %s chain %d", method, path, dst, id);
	if (tunnel)
		SEND(fd, "HTTP/1.1 200 Connection Established\r\n\r\n");
	else
		dprintf(up, "%s %s %s\r\nHost: %s\r\n%sConnection: close\r\n\r\n", method, path, version, dst, hdrs);
	if (send(up, body, buf + len - body, MSG_NOSIGNAL) >= 0) relay(fd, up);
	close(up);
out:
	close(fd);
	return NULL;
}

/* accepts connections and gives the token notice */
static void *serve(void *arg) {
	state *s = arg;
	JNIEnv *env;
	pthread_t t;
	(*s->vm)->AttachCurrentThread(s->vm, (void **) &env, NULL);
	while (!s->stop) {
		struct pollfd p = {s->fd, POLLIN, 0};
		char *notice = NULL;
		int fd = poll(&p, 1, 100) > 0 ? accept(s->fd, NULL, NULL) : -1;
		pthread_mutex_lock(&mu);
		if (!s->noticed && time(NULL) >= s->issued + s->ttl - 30) {
			s->noticed = 1;
			notice = strdup(s->token);
		}
		pthread_mutex_unlock(&mu);
		if (fd >= 0 && !pthread_create(&t, NULL, handle, (void *) (intptr_t) fd)) pthread_detach(t);
		if (notice) {
			jstring token = (*env)->NewStringUTF(env, notice);
			(*env)->CallStaticVoidMethod(env, s->cls, s->on_token, s->ref, token);
			(*env)->DeleteLocalRef(env, token);
			free(notice);
		}
	}
	(*s->vm)->DetachCurrentThread(s->vm);
	return NULL;
}

JNI(jint, nativeSetup)(JNIEnv *env, jobject thiz) {
	state *s = calloc(1, sizeof *s);
	jclass c = (*env)->GetObjectClass(env, thiz);
	if (!s) return -1;
	(*env)->GetJavaVM(env, &s->vm);
	s->cls = (*env)->NewGlobalRef(env, c);
	s->on_event = (*env)->GetStaticMethodID(env, c, "handleOnEvent", "(Ljava/lang/ref/WeakReference;II)V");
	s->on_token = (*env)->GetStaticMethodID(env, c, "handleOnTokenWillExpireEvent",
		"(Ljava/lang/ref/WeakReference;Ljava/lang/String;)V");
	s->fd = -1;
	s->ttl = 24 * 3600;
	(*env)->SetLongField(env, thiz, ptr_field(env, thiz), (jlong) (intptr_t) s);
	return 0;
}

JNI(jint, nativeServiceStart)(JNIEnv *env, jobject thiz, jobject ref, jstring app_id, jstring token,
		jint log_level, jint max_file_size, jstring log_file_path, jstring chain_id_tbl) {
	state *s = get_state(env, thiz);
	struct sockaddr_in a = {.sin_family = AF_INET};
	socklen_t alen = sizeof a;
	char *text;
	s->ref = (*env)->NewGlobalRef(env, ref);
	s->token = dup_str(env, token);
	s->issued = time(NULL);
	if (chain_id_tbl && set_chains(env, chain_id_tbl)) return ERROR_PARAM_ERROR;
	if (log_file_path) {
		log_file = fopen(text = dup_str(env, log_file_path), "a");
		free(text);
		log_max = max_file_size * 1024L;
	}
	log_line("start appId %s log level %d", text = dup_str(env, app_id), log_level);
	free(text);
	event(env, s, LOCAL_SERVER_STATUS_BUILDING, ERR_OK);
	inet_pton(AF_INET, "127.0.0.1", &a.sin_addr);
	s->fd = socket(AF_INET, SOCK_STREAM, 0);
	if (s->fd < 0 || bind(s->fd, (struct sockaddr *) &a, alen) || listen(s->fd, 64)
		|| getsockname(s->fd, (struct sockaddr *) &a, &alen)) {
		int err = errno;
		event(env, s, LOCAL_SERVER_STATUS_BUILDING_ERROR, err);
		return err;
	}
	s->port = ntohs(a.sin_port);
	pthread_create(&s->thread, NULL, serve, s);
	event(env, s, LOCAL_SERVER_STATUS_OK, ERR_OK);
	return ERR_OK;
}

JNI(jint, nativeRelease)(JNIEnv *env, jobject thiz) {
	state *s = get_state(env, thiz);
	s->stop = 1;
	if (s->port) pthread_join(s->thread, NULL);
	if (s->fd >= 0) close(s->fd);
	event(env, s, LOCAL_SERVER_STATUS_IDLE, ERR_LOCAL_SERVER_STOPPED);
	log_line("stop");
	pthread_mutex_lock(&mu);
	if (log_file) fclose(log_file);
	log_file = NULL;
	swap_chains(NULL, 0);
	pthread_mutex_unlock(&mu);
	(*env)->DeleteGlobalRef(env, s->ref);
	(*env)->DeleteGlobalRef(env, s->cls);
	free(s->token);
	free(s);
	return ERR_OK;
}

/* a JSON object; of its keys only "token_ttl_s" is applied */
JNI(jint, nativeSetParameters)(JNIEnv *env, jobject thiz, jstring parameters) {
	state *s = get_state(env, thiz);
	char *json = parameters ? dup_str(env, parameters) : strdup("");
	const char *p = skip_space(json), *last = strrchr(p, '}'), *ttl = strstr(p, "\"token_ttl_s\"");
	int ok = *p == '{' && last && !*skip_space(last + 1);
	if (ok && ttl && *(ttl = skip_space(ttl + 13)) == ':') {
		pthread_mutex_lock(&mu);
		s->ttl = strtol(ttl + 1, NULL, 10);
		pthread_mutex_unlock(&mu);
	}
	free(json);
	return ok ? ERR_OK : ERROR_PARAM_ERROR;
}

JNI(jint, nativeUpdateChainInfos)(JNIEnv *env, jobject thiz, jstring infos) {
	return set_chains(env, infos);
}

JNI(jint, nativeRenewToken)(JNIEnv *env, jobject thiz, jstring token) {
	state *s = get_state(env, thiz);
	if (!token || !(*env)->GetStringUTFLength(env, token)) return ERROR_PARAM_ERROR;
	char *t = dup_str(env, token);
	pthread_mutex_lock(&mu);
	free(s->token);
	s->token = t;
	s->issued = time(NULL);
	s->noticed = 0;
	pthread_mutex_unlock(&mu);
	return ERR_OK;
}

JNI(jint, nativeGetHttpProxyPort)(JNIEnv *env, jobject thiz) {
	state *s = get_state(env, thiz);
	return s ? s->port : -ERR_FPA_NOT_INITIALIZED;
}

JNI(jstring, nativeGetSDKVersion)(JNIEnv *env, jclass c) {
	return (*env)->NewStringUTF(env, "native stand-in 1.0");
}

JNI(jstring, nativeGetBuildInfo)(JNIEnv *env, jclass c) {
	return (*env)->NewStringUTF(env, "built " __DATE__ " " __TIME__ " by gcc " __VERSION__);
}

/*
 * Stand-in for the native ZAP engine (libhello-jni) that MeterActivity loads. It measures real
 * throughput between this machine's zap client and a zapd daemon; no figure is canned, every one
 * comes from bytes that crossed a socket.
 *
 * zapd() serves test requests on a TCP port (system property zap.port, default 18301); a UDP test
 * also moves its datagrams over a UDP socket the daemon opens for it. zap() connects to the daemon,
 * moves data down (daemon to client) or up (client to daemon) for the given seconds and once a
 * second records the receiving side's throughput in Mbps and its datagram loss in %:
 *   readings file: "<Mbps>$<loss %>$<p1;p2;...;p99>#" per second (percentiles of the samples so far)
 *   output file:   a short readable report of the run
 *   errors file:   a message when the run fails
 * Return codes: 0 success, 1-2 cannot connect to the daemon, 9-10 no result measured, 11 other errors.
 *
 * Protocol: the client sends "ZAP <D|U> <T|U> <seconds>\n" and the daemon answers "OK <udp port>\n".
 * TCP tests move their data on that connection; for UDP tests it only carries control. When the
 * daemon receives (uplink) it reports its running totals back on the TCP connection as records of
 * three 64-bit big-endian numbers: bytes, datagrams and the next expected sequence number.
 * Senders are paced to PACE_MBPS so that a test does not take every core of the machine.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <math.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define DEFAULT_PORT 18301
#define PACE_MBPS 1000.0
#define TCP_CHUNK 65536
#define DATAGRAM 1400
#define ACK_SIZE 24
#define ACK_INTERVAL 0.05
#define MAX_SAMPLES 3600

static JavaVM *jvm;
static jobject listener;
static jmethodID on_throughput;
static volatile int cancelled;

struct totals {
    uint64_t bytes, packets, next_seq;
};

static double now_s(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static void put64(unsigned char *p, uint64_t v) {
    for (int i = 7; i >= 0; i--, v >>= 8) p[i] = (unsigned char) v;
}

static uint64_t get64(const unsigned char *p) {
    uint64_t v = 0;
    for (int i = 0; i < 8; i++) v = (v << 8) | p[i];
    return v;
}

static int send_all(int fd, const void *buf, size_t len) {
    const char *p = buf;
    while (len > 0) {
        ssize_t n = send(fd, p, len, MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) return -1;
        p += n;
        len -= n;
    }
    return 0;
}

static int send_totals(int fd, const struct totals *t) {
    unsigned char rec[ACK_SIZE];
    put64(rec, t->bytes);
    put64(rec + 8, t->packets);
    put64(rec + 16, t->next_seq);
    return send_all(fd, rec, sizeof rec);
}

/* Reads one '\n'-terminated line within timeout_ms; returns its length or -1. */
static int read_line(int fd, char *line, int size, int timeout_ms) {
    int len = 0;
    struct pollfd p = { fd, POLLIN, 0 };
    while (len < size - 1 && poll(&p, 1, timeout_ms) > 0) {
        if (recv(fd, line + len, 1, 0) != 1) return -1;
        if (line[len] == '\n') {
            line[len] = 0;
            return len;
        }
        len++;
    }
    return -1;
}

/* Sleeps while the bytes sent since start run ahead of the pace. */
static void pace(double start, uint64_t sent) {
    double ahead = sent * 8 / (PACE_MBPS * 1e6) - (now_s() - start);
    if (ahead > 0) usleep((useconds_t) (fmin(ahead, 0.01) * 1e6));
}

/* Counts one datagram; its first 8 bytes are its sequence number. */
static void count_datagram(struct totals *t, const unsigned char *buf, ssize_t n) {
    t->bytes += n;
    t->packets++;
    if (n >= 8 && get64(buf) + 1 > t->next_seq) t->next_seq = get64(buf) + 1;
}

static int udp_socket_on(const struct sockaddr_in *local, int *port) {
    struct sockaddr_in addr = *local;
    socklen_t len = sizeof addr;
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    int rcvbuf = 4 << 20;
    setsockopt(fd, SOL_SOCKET, SO_RCVBUF, &rcvbuf, sizeof rcvbuf);
    addr.sin_port = 0;
    if (fd < 0 || bind(fd, (struct sockaddr *) &addr, sizeof addr) < 0
            || getsockname(fd, (struct sockaddr *) &addr, &len) < 0) {
        if (fd >= 0) close(fd);
        return -1;
    }
    *port = ntohs(addr.sin_port);
    return fd;
}

/* ---- daemon ---- */

static void *serve(void *arg) {
    int fd = (int) (intptr_t) arg, udp = -1, udp_port = 0, seconds = 0, client_udp_port = 0;
    char dir = 0, proto = 0, line[128];
    unsigned char *buf = calloc(1, TCP_CHUNK);
    struct sockaddr_in local, peer;
    socklen_t len = sizeof local;
    getsockname(fd, (struct sockaddr *) &local, &len);
    len = sizeof peer;
    getpeername(fd, (struct sockaddr *) &peer, &len);

    if (buf && read_line(fd, line, sizeof line, 5000) > 0
            && sscanf(line, "ZAP %c %c %d %d", &dir, &proto, &seconds, &client_udp_port) >= 3
            && (proto != 'U' || (udp = udp_socket_on(&local, &udp_port)) >= 0)) {
        snprintf(line, sizeof line, "OK %d\n", udp_port);
        double start = now_s(), deadline = start + seconds + 5, last_ack = start;
        uint64_t sent = 0;
        struct totals got = { 0, 0, 0 };
        struct pollfd p[2] = { { fd, POLLIN, 0 }, { udp, POLLIN, 0 } };
        int alive = send_all(fd, line, strlen(line)) == 0;
        peer.sin_port = htons(client_udp_port);
        while (alive && now_s() < deadline) {
            if (dir == 'D') {
                /* send until the client closes the connection */
                if (proto == 'T') {
                    ssize_t n = send(fd, buf, TCP_CHUNK, MSG_NOSIGNAL);
                    alive = n > 0 || (n < 0 && errno == EINTR);
                    if (n > 0) sent += n;
                } else {
                    put64(buf, sent / DATAGRAM);
                    if (sendto(udp, buf, DATAGRAM, 0, (struct sockaddr *) &peer, sizeof peer) > 0) sent += DATAGRAM;
                    if (recv(fd, line, sizeof line, MSG_DONTWAIT) == 0) alive = 0;
                }
                pace(start, sent);
            } else {
                /* receive and report the totals until the client closes the connection */
                if (poll(p, proto == 'U' ? 2 : 1, 10) > 0) {
                    if (p[0].revents) {
                        ssize_t n = recv(fd, buf, TCP_CHUNK, 0);
                        if (n <= 0) alive = 0;
                        else if (proto == 'T') got.bytes += n;
                    }
                    if (proto == 'U' && p[1].revents) {
                        ssize_t n;
                        while ((n = recv(udp, buf, TCP_CHUNK, MSG_DONTWAIT)) > 0) count_datagram(&got, buf, n);
                    }
                }
                if (now_s() - last_ack >= ACK_INTERVAL) {
                    last_ack = now_s();
                    if (send_totals(fd, &got) < 0) alive = 0;
                }
            }
        }
    }
    if (udp >= 0) close(udp);
    close(fd);
    free(buf);
    return NULL;
}

static int property_int(JNIEnv *env, const char *name, int fallback) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, name));
    int result = fallback;
    if (value != NULL) {
        const char *text = (*env)->GetStringUTFChars(env, value, NULL);
        result = atoi(text);
        (*env)->ReleaseStringUTFChars(env, value, text);
    }
    return result;
}

JNIEXPORT void JNICALL Java_com_cydebex_speedflex_MeterActivity_zapd(JNIEnv *env, jclass cls) {
    int one = 1, fd = socket(AF_INET, SOCK_STREAM, 0);
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    addr.sin_addr.s_addr = htonl(INADDR_ANY);
    addr.sin_port = htons(property_int(env, "zap.port", DEFAULT_PORT));
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    if (fd < 0 || bind(fd, (struct sockaddr *) &addr, sizeof addr) < 0 || listen(fd, 8) < 0) {
        /* another daemon already holds the port */
        if (fd >= 0) close(fd);
        return;
    }
    for (;;) {
        int client = accept(fd, NULL, NULL);
        pthread_t thread;
        if (client < 0) {
            if (errno == EINTR || errno == ECONNABORTED) continue;
            break;
        }
        if (pthread_create(&thread, NULL, serve, (void *) (intptr_t) client) == 0) pthread_detach(thread);
        else close(client);
    }
    close(fd);
}

/* ---- client ---- */

JNIEXPORT void JNICALL Java_com_cydebex_speedflex_MeterActivity_register(JNIEnv *env, jobject thiz) {
    jobject previous = listener;
    (*env)->GetJavaVM(env, &jvm);
    on_throughput = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "onReceiveThroughput", "(D)V");
    listener = (*env)->NewGlobalRef(env, thiz);
    if (previous != NULL) (*env)->DeleteGlobalRef(env, previous);
}

JNIEXPORT void JNICALL Java_com_cydebex_speedflex_MeterActivity_cancelZAP(JNIEnv *env, jclass cls) {
    cancelled = 1;
}

static int compare_doubles(const void *a, const void *b) {
    double x = *(const double *) a, y = *(const double *) b;
    return (x > y) - (x < y);
}

/* Appends "<Mbps>$<loss>$<p1;...;p99>#", the percentiles taken over samples[0..n-1]. */
static void append_reading(FILE *readings, const double *samples, int n, double loss) {
    double sorted[MAX_SAMPLES];
    memcpy(sorted, samples, n * sizeof *samples);
    qsort(sorted, n, sizeof *sorted, compare_doubles);
    fprintf(readings, "%.2f$%.2f$", samples[n - 1], loss);
    for (int k = 1; k < 100; k++) {
        int rank = (int) ceil(k / 100.0 * n);
        fprintf(readings, "%s%.2f", k > 1 ? ";" : "", sorted[rank > 0 ? rank - 1 : 0]);
    }
    fputs("#", readings);
    fflush(readings);
}

static void write_file(const char *path, const char *text) {
    FILE *f = fopen(path, "w");
    if (f) {
        fputs(text, f);
        fclose(f);
    }
}

/* Connects to the daemon, from the source address when it is one of this machine's. */
static int connect_daemon(const char *source, const char *server, int port, char *error, size_t size) {
    struct sockaddr_in from, to;
    int fd = socket(AF_INET, SOCK_STREAM, 0), err = 0;
    socklen_t len = sizeof err;
    struct pollfd p = { fd, POLLOUT, 0 };
    memset(&to, 0, sizeof to);
    to.sin_family = AF_INET;
    to.sin_port = htons(port);
    if (inet_pton(AF_INET, server, &to.sin_addr) != 1) {
        snprintf(error, size, "Invalid server address %s\n", server);
        close(fd);
        return -1;
    }
    from = to;
    from.sin_port = 0;
    if (inet_pton(AF_INET, source, &from.sin_addr) == 1) bind(fd, (struct sockaddr *) &from, sizeof from);
    fcntl(fd, F_SETFL, O_NONBLOCK);
    if ((connect(fd, (struct sockaddr *) &to, sizeof to) < 0 && errno != EINPROGRESS)
            || poll(&p, 1, 3000) <= 0 || getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) < 0 || err != 0) {
        snprintf(error, size, "Cannot connect to %s:%d: %s\n", server, port, strerror(err ? err : errno ? errno : ETIMEDOUT));
        close(fd);
        return -1;
    }
    fcntl(fd, F_SETFL, 0);
    return fd;
}

struct run {
    const char *source, *server, *readings_path, *output_path;
    int seconds, uplink, tcp;
    double samples[MAX_SAMPLES], losses[MAX_SAMPLES];
    int count;
};

static void report_sample(JNIEnv *env, double mbps) {
    if (listener != NULL && on_throughput != NULL) {
        (*env)->CallVoidMethod(env, listener, on_throughput, (jdouble) mbps);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
    }
}

static int run_test(JNIEnv *env, struct run *r, int fd, char *error, size_t size) {
    int udp = -1, udp_port = 0, server_udp_port = 0, result = 0, ack_fill = 0;
    char line[128];
    unsigned char *buf = calloc(1, TCP_CHUNK), ack[ACK_SIZE];
    struct sockaddr_in local, server;
    socklen_t len = sizeof local;
    struct totals mine = { 0, 0, 0 }, theirs = { 0, 0, 0 }, last = { 0, 0, 0 };
    FILE *readings = fopen(r->readings_path, "w");

    getsockname(fd, (struct sockaddr *) &local, &len);
    len = sizeof server;
    getpeername(fd, (struct sockaddr *) &server, &len);
    if (!buf || !readings) {
        snprintf(error, size, "Cannot write %s\n", r->readings_path);
        result = 11;
    } else if (!r->tcp && (udp = udp_socket_on(&local, &udp_port)) < 0) {
        snprintf(error, size, "Cannot open a UDP socket: %s\n", strerror(errno));
        result = 11;
    } else {
        snprintf(line, sizeof line, "ZAP %c %c %d %d\n", r->uplink ? 'U' : 'D', r->tcp ? 'T' : 'U', r->seconds, udp_port);
        if (send_all(fd, line, strlen(line)) < 0 || read_line(fd, line, sizeof line, 5000) < 0
                || sscanf(line, "OK %d", &server_udp_port) != 1) {
            snprintf(error, size, "The daemon at %s did not answer the test request\n", r->server);
            result = 2;
        }
    }
    server.sin_port = htons(server_udp_port);

    double start = now_s(), next_tick = start + 1, last_tick = start;
    uint64_t sent = 0;
    while (result == 0 && !cancelled && r->count < r->seconds && r->count < MAX_SAMPLES) {
        struct pollfd p[2] = { { fd, POLLIN, 0 }, { udp, POLLIN, 0 } };
        if (r->uplink) {
            if (r->tcp) {
                p[0].events |= POLLOUT;
                if (poll(p, 1, 10) > 0 && (p[0].revents & POLLOUT)) {
                    ssize_t n = send(fd, buf, TCP_CHUNK, MSG_NOSIGNAL | MSG_DONTWAIT);
                    if (n > 0) sent += n;
                }
            } else {
                put64(buf, sent / DATAGRAM);
                if (sendto(udp, buf, DATAGRAM, 0, (struct sockaddr *) &server, sizeof server) > 0) sent += DATAGRAM;
                poll(p, 1, 0);
            }
            pace(start, sent);
            if (p[0].revents & (POLLIN | POLLHUP | POLLERR)) {
                ssize_t n = recv(fd, ack + ack_fill, ACK_SIZE - ack_fill, MSG_DONTWAIT);
                if (n == 0 || (n < 0 && errno != EAGAIN && errno != EINTR)) {
                    snprintf(error, size, "The daemon closed the connection during the test\n");
                    result = 10;
                } else if (n > 0 && (ack_fill += n) == ACK_SIZE) {
                    theirs.bytes = get64(ack);
                    theirs.packets = get64(ack + 8);
                    theirs.next_seq = get64(ack + 16);
                    ack_fill = 0;
                }
            }
        } else if (poll(p, r->tcp ? 1 : 2, 10) > 0) {
            if (r->tcp && p[0].revents) {
                ssize_t n = recv(fd, buf, TCP_CHUNK, 0);
                if (n <= 0) {
                    snprintf(error, size, "The daemon closed the connection during the test\n");
                    result = 10;
                } else {
                    mine.bytes += n;
                }
            }
            if (!r->tcp && p[1].revents) {
                ssize_t n;
                while ((n = recv(udp, buf, TCP_CHUNK, MSG_DONTWAIT)) > 0) count_datagram(&mine, buf, n);
            }
        }

        double now = now_s();
        if (result == 0 && now >= next_tick) {
            /* one sample a second, taken at the receiving side */
            const struct totals *rx = r->uplink ? &theirs : &mine;
            double mbps = (rx->bytes - last.bytes) * 8 / 1e6 / (now - last_tick);
            uint64_t expected = rx->next_seq - last.next_seq, arrived = rx->packets - last.packets;
            double loss = (!r->tcp && expected > arrived) ? 100.0 * (expected - arrived) / expected : 0;
            last = *rx;
            last_tick = now;
            next_tick += 1;
            r->samples[r->count] = mbps;
            r->losses[r->count] = loss;
            r->count++;
            append_reading(readings, r->samples, r->count, loss);
            report_sample(env, mbps);
        }
    }
    if (result == 0 && r->count == 0 && !cancelled) {
        snprintf(error, size, "No throughput sample was measured\n");
        result = 9;
    }
    if (readings) fclose(readings);
    if (udp >= 0) close(udp);
    free(buf);
    return result;
}

static void write_report(const struct run *r) {
    FILE *out = fopen(r->output_path, "w");
    double total = 0;
    if (!out) return;
    fprintf(out, "ZAP throughput test\n");
    fprintf(out, "Source: %s  Server: %s\n", r->source, r->server);
    fprintf(out, "Direction: %s  Protocol: %s  Duration: %d s\n", r->uplink ? "uplink" : "downlink",
            r->tcp ? "TCP" : "UDP", r->seconds);
    for (int i = 0; i < r->count; i++) {
        fprintf(out, "%3d s: %10.2f Mbps  loss %6.2f %%\n", i + 1, r->samples[i], r->losses[i]);
        total += r->samples[i];
    }
    if (r->count > 0) fprintf(out, "Average: %.2f Mbps over %d s%s\n", total / r->count, r->count, cancelled ? " (stopped early)" : "");
    fclose(out);
}

JNIEXPORT jint JNICALL Java_com_cydebex_speedflex_MeterActivity_zap(JNIEnv *env, jclass cls, jstring j_source,
        jstring j_server, jstring j_time, jstring j_readings, jstring j_direction, jstring j_protocol,
        jstring j_errors, jstring j_output) {
    jstring args[8] = { j_source, j_server, j_time, j_readings, j_direction, j_protocol, j_errors, j_output };
    const char *text[8];
    char error[512] = "", output[1024];
    int result = 11;
    struct run *r = calloc(1, sizeof *r);

    cancelled = 0;
    for (int i = 0; i < 8; i++) text[i] = args[i] ? (*env)->GetStringUTFChars(env, args[i], NULL) : "";
    /* "-D<path>, 0,0": the output path ends at the first comma */
    snprintf(output, sizeof output, "%s", strncmp(text[7], "-D", 2) == 0 ? text[7] + 2 : text[7]);
    output[strcspn(output, ",")] = 0;
    write_file(text[6], "");

    if (r && strncmp(text[0], "-d", 2) == 0 && strncmp(text[1], "-s", 2) == 0 && strncmp(text[2], "-X", 2) == 0
            && atoi(text[2] + 2) > 0) {
        r->source = text[0] + 2;
        r->server = text[1] + 2;
        r->seconds = atoi(text[2] + 2);
        r->readings_path = text[3];
        r->uplink = strcmp(text[4], "-R") == 0;
        r->tcp = strcmp(text[5], "-t") == 0;
        r->output_path = output;
        int port = property_int(env, "zap.port", DEFAULT_PORT);
        int fd = connect_daemon(r->source, r->server, port, error, sizeof error);
        if (fd < 0) {
            result = 1;
        } else {
            result = run_test(env, r, fd, error, sizeof error);
            close(fd);
            if (result == 0) write_report(r);
        }
    } else {
        snprintf(error, sizeof error, "Invalid test arguments\n");
    }
    if (error[0]) write_file(text[6], error);

    for (int i = 0; i < 8; i++) if (args[i]) (*env)->ReleaseStringUTFChars(env, args[i], text[i]);
    free(r);
    return result;
}

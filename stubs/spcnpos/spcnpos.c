/*
 * spcnpos.c - stand-in for the maker's native library "spcnpos" (libspcnpos.so), which cannot be
 * had. It is not the maker's code and recalls nothing of it: each function is written from what the
 * project's Java callers pass and read.
 *
 * It exports, as instance natives of com.bravefen.spcnandroidlib.van.SpcnNdk, only the nine
 * functions the project calls:
 *   RequestApproval      real work: one TCP exchange with the VAN host it is given.
 *   MakeEncTrackII       from the readers, the "EN"-form block the app reads ("EN" + 2 characters
 *                        + 20-character KSN + the plain track, no encryption); from the RF
 *                        credit data the plain track "PAN=YYMM".
 *   MakeSignData         sign bitmap bytes as Base64 text (no encryption).
 *   DecSignData          Base64 sign data back into a 128-pixel-wide monochrome BMP file.
 *   EncryptPinBlock      plain PIN block "0" + length (hex) + digits, padded with 'F' to 16.
 *   DecryptPinBlock      reads that PIN block back into its digits.
 *   isCpmQR              tells an EMV consumer-presented-mode QR (Base64 of 85 05 "CPV01" ...).
 *   ReadApplicationList  "NN" + one 16-character name per application in such a QR.
 *   ReadApplicationData  the record of one application, at the offsets the app reads.
 * The other natives SpcnNdk declares are never called, so they are not here; JNI binds lazily.
 *
 * Result codes are the library's own (com.bravefen.spcnandroidlib.common.ErrorCode).
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libspcnpos.so spcnpos.c          (or stubs/spcnpos/build.sh <outdir>)
 */
#define _POSIX_C_SOURCE 200809L   /* getaddrinfo, also under -std=c99 */

#include <jni.h>

#include <errno.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

/* Codes from ErrorCode.mErrMsg. */
#define ERR_GENERAL       (-1)   /* 오류 */
#define ERR_LENGTH        (-14)  /* 전문 전체길이 체크 오류 */
#define ERR_PARAM_IP      (-15)  /* 파라미터 오류 (접속 IP 오류) */
#define ERR_PARAM_REQ     (-16)  /* 파라미터 오류 (요청전문 오류) */
#define ERR_CONNECT       (-20)  /* SOCKET CONNECT 오류 */
#define ERR_RECV_TIMEOUT  (-22)  /* SOCKET RECV SELECT 오류 */
#define ERR_RECV          (-24)  /* SOCKET RECV 오류 */
#define ERR_SEND          (-26)  /* SOCKET SEND 오류 */
#define ERR_SOCKET_INIT   (-42)  /* SOCKET 초기화 오류 */
#define ERR_BUFFER        (-94)  /* 버퍼 초과 */
#define ERR_SIGN_FILE     (-96)  /* (전자서명생성) 이미지 파일 미존재 */
#define ERR_SIGN_DATA     (-99)  /* (전자서명생성) 이미지 파일 데이터 오류 */

#define SOCKET_TIMEOUT_SEC 30

/* ------------------------------------------------------------------------------------------ */
/* Java array helpers                                                                          */
/* ------------------------------------------------------------------------------------------ */

static jsize array_length(JNIEnv *env, jbyteArray arr)
{
    return arr == NULL ? 0 : (*env)->GetArrayLength(env, arr);
}

/*
 * Copies the first `count` bytes of a Java array (all of it when count < 0 or beyond its end) into
 * a new NUL-terminated buffer, which the caller frees. *len gets the number of bytes copied.
 */
static char *copy_from_java(JNIEnv *env, jbyteArray arr, jint count, jsize *len)
{
    jsize n = array_length(env, arr);
    if (count >= 0 && count < n)
        n = count;
    char *buf = malloc((size_t)n + 1);
    if (buf == NULL) {
        *len = 0;
        return NULL;
    }
    if (n > 0)
        (*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *)buf);
    buf[n] = '\0';
    *len = n;
    return buf;
}

/* Writes len bytes to the start of out, within cap (cap <= 0 means the array length). */
static jint copy_to_java(JNIEnv *env, jbyteArray out, jint cap, const void *data, jsize len)
{
    jsize room = array_length(env, out);
    if (cap > 0 && cap < room)
        room = cap;
    if (len > room)
        return ERR_BUFFER;
    if (len > 0)
        (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *)data);
    return len;
}

static jbyteArray new_java_array(JNIEnv *env, const char *data, jsize len)
{
    jbyteArray arr = (*env)->NewByteArray(env, len);
    if (arr != NULL && len > 0)
        (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *)data);
    return arr;
}

/* ------------------------------------------------------------------------------------------ */
/* Base64 (standard alphabet, with padding, no line breaks)                                    */
/* ------------------------------------------------------------------------------------------ */

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static size_t b64_encode(const unsigned char *in, size_t n, char *out)
{
    size_t o = 0;
    for (size_t i = 0; i < n; i += 3) {
        unsigned v = (unsigned)in[i] << 16;
        if (i + 1 < n) v |= (unsigned)in[i + 1] << 8;
        if (i + 2 < n) v |= in[i + 2];
        out[o++] = B64[(v >> 18) & 63];
        out[o++] = B64[(v >> 12) & 63];
        out[o++] = i + 1 < n ? B64[(v >> 6) & 63] : '=';
        out[o++] = i + 2 < n ? B64[v & 63] : '=';
    }
    return o;
}

/* Decodes into out (at least n * 3 / 4 bytes). Skips whitespace; returns -1 on any other stray byte. */
static long b64_decode(const unsigned char *in, size_t n, unsigned char *out)
{
    unsigned v = 0;
    int bits = 0;
    long o = 0;
    for (size_t i = 0; i < n; i++) {
        unsigned char c = in[i];
        const char *p;
        if (c == '=')
            break;
        if (c == ' ' || c == '\r' || c == '\n' || c == '\t')
            continue;
        if (c == '\0' || (p = strchr(B64, c)) == NULL)
            return -1;
        v = (v << 6) | (unsigned)(p - B64);
        bits += 6;
        if (bits >= 8) {
            bits -= 8;
            out[o++] = (unsigned char)(v >> bits);
        }
    }
    return o;
}

/* ------------------------------------------------------------------------------------------ */
/* RequestApproval                                                                             */
/* ------------------------------------------------------------------------------------------ */

/* Connects to host:port with send/receive timeouts. Returns the socket, or a negative code. */
static int connect_to(const char *host, int port)
{
    struct addrinfo hints, *list, *ai;
    char service[16];
    struct timeval tv = { SOCKET_TIMEOUT_SEC, 0 };
    int fd = ERR_CONNECT;

    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(host, service, &hints, &list) != 0)
        return ERR_PARAM_IP;

    for (ai = list; ai != NULL; ai = ai->ai_next) {
        int s = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (s < 0) {
            fd = ERR_SOCKET_INIT;
            continue;
        }
        /* On Linux SO_SNDTIMEO also bounds connect(). */
        setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
        setsockopt(s, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
        if (connect(s, ai->ai_addr, ai->ai_addrlen) == 0) {
            fd = s;
            break;
        }
        close(s);
        fd = ERR_CONNECT;
    }
    freeaddrinfo(list);
    return fd;
}

static int send_all(int fd, const char *buf, size_t len)
{
    while (len > 0) {
        /* MSG_NOSIGNAL: a closed peer gives an error here rather than SIGPIPE in the JVM. */
        ssize_t n = send(fd, buf, len, MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            return ERR_SEND;
        buf += n;
        len -= (size_t)n;
    }
    return 0;
}

static int recv_all(int fd, char *buf, size_t len)
{
    while (len > 0) {
        ssize_t n = recv(fd, buf, len, 0);
        if (n < 0 && errno == EINTR)
            continue;
        if (n < 0 && (errno == EAGAIN || errno == EWOULDBLOCK))
            return ERR_RECV_TIMEOUT;
        if (n <= 0)
            return ERR_RECV;
        buf += n;
        len -= (size_t)n;
    }
    return 0;
}

/*
 * RequestApproval(ip, port, mode, req, reqLen, flag, res, resCap, logUse, logPath)
 * Connects to ip:port, sends req[0..reqLen), reads the reply framed by its four-digit length
 * (the count of bytes after those four digits) into res and returns the reply's whole length.
 * resCap <= 0 means the length of res. mode, flag and the log arguments are not used here.
 */
JNIEXPORT jint JNICALL
Java_com_bravefen_spcnandroidlib_van_SpcnNdk_RequestApproval(JNIEnv *env, jobject thiz,
        jbyteArray ip, jint port, jint mode, jbyteArray req, jint reqLen, jint flag,
        jbyteArray res, jint resCap, jint logUse, jbyteArray logPath)
{
    (void)thiz; (void)mode; (void)flag; (void)logUse; (void)logPath;
    jsize hostLen, msgLen;
    char head[5] = { 0 };
    char *host, *msg, *reply = NULL;
    int fd, rc;
    long bodyLen;

    host = copy_from_java(env, ip, -1, &hostLen);
    if (host == NULL || host[0] == '\0') {
        free(host);
        return ERR_PARAM_IP;
    }
    msg = copy_from_java(env, req, reqLen, &msgLen);
    if (msg == NULL || msgLen <= 0) {
        free(host);
        free(msg);
        return ERR_PARAM_REQ;
    }

    fd = connect_to(host, port);
    free(host);
    if (fd < 0) {
        free(msg);
        return fd;
    }

    rc = send_all(fd, msg, (size_t)msgLen);
    free(msg);
    if (rc == 0)
        rc = recv_all(fd, head, 4);
    if (rc == 0) {
        char *end;
        bodyLen = strtol(head, &end, 10);
        if (end != head + 4 || bodyLen <= 0)
            rc = ERR_LENGTH;
    }
    if (rc == 0) {
        reply = malloc((size_t)bodyLen + 4);
        if (reply == NULL) {
            rc = ERR_BUFFER;
        } else {
            memcpy(reply, head, 4);
            rc = recv_all(fd, reply + 4, (size_t)bodyLen);
        }
    }
    close(fd);
    if (rc == 0)
        rc = copy_to_java(env, res, resCap, reply, (jsize)(bodyLen + 4));
    free(reply);
    return rc;
}

/* ------------------------------------------------------------------------------------------ */
/* Track II, sign data, PIN block                                                              */
/* ------------------------------------------------------------------------------------------ */

/*
 * MakeEncTrackII(src, srcLen, aux, auxLen, out, outCap)
 * Writes the track II as ASCII into out and returns its length. Nothing is written after it,
 * because callers pre-fill out with spaces.
 * - From the RF credit data src is a card number and aux its expiry (YYMM, auxLen <= 4): the plain
 *   track "PAN=YYMM".
 * - From the readers (IcReader, SpcnReader) src is the track (or the keyed number) and aux a reader
 *   field passed with length 20 (45 for the second track): the encrypted block the app reads, in
 *   the form SpcnVirtualCard/Cash/PointActivity check - "EN" + 2 characters ("01") + the 20-
 *   character KSN (chars 4-23, for CommonUtil.checkKSN) + the track, here left plain. The device
 *   stand-in (stubs/hosts/stubs/device/DeviceHost.java) carries no KSN in that field (the expiry on
 *   a chip read, nothing on U7), so the KSN is aux's first 20 characters only when they are 20 hex
 *   digits, and otherwise the stand-in's own fixed KSN, STANDIN_KSN (neither all '0' nor all 'F').
 */
#define STANDIN_KSN "FFFF0000000001E00001"

JNIEXPORT jint JNICALL
Java_com_bravefen_spcnandroidlib_van_SpcnNdk_MakeEncTrackII(JNIEnv *env, jobject thiz,
        jbyteArray src, jint srcLen, jbyteArray aux, jint auxLen, jbyteArray out, jint outCap)
{
    (void)thiz;
    jsize trackLen, expLen;
    char *track = copy_from_java(env, src, srcLen, &trackLen);
    char *exp = copy_from_java(env, aux, auxLen, &expLen);
    jint rc;

    if (track == NULL || exp == NULL) {
        rc = ERR_GENERAL;
    } else {
        trackLen = (jsize)strlen(track);   /* stop at a NUL inside the given length */
        if (trackLen > 0 && strchr(track, '=') == NULL && expLen > 0 && expLen <= 4) {
            char *t = malloc((size_t)trackLen + (size_t)expLen + 2);
            if (t == NULL) {
                rc = ERR_GENERAL;
                goto done;
            }
            sprintf(t, "%s=%s", track, exp);
            free(track);
            track = t;
            trackLen = (jsize)strlen(track);
        } else if (trackLen > 0 && auxLen >= 20) {
            char ksn[21];
            int hex = expLen >= 20;
            for (int i = 0; hex && i < 20; i++)
                hex = strchr("0123456789ABCDEFabcdef", exp[i]) != NULL && exp[i] != '\0';
            memcpy(ksn, hex ? exp : STANDIN_KSN, 20);
            ksn[20] = '\0';
            char *t = malloc((size_t)trackLen + 25);
            if (t == NULL) {
                rc = ERR_GENERAL;
                goto done;
            }
            sprintf(t, "EN01%s%s", ksn, track);
            free(track);
            track = t;
            trackLen = (jsize)strlen(track);
        }
        rc = copy_to_java(env, out, outCap, track, trackLen);
    }
done:
    free(track);
    free(exp);
    return rc;
}

/*
 * MakeSignData(in, inLen, out)
 * Writes the sign bitmap bytes in[0..inLen) as Base64 text into out and returns the text length.
 */
JNIEXPORT jint JNICALL
Java_com_bravefen_spcnandroidlib_van_SpcnNdk_MakeSignData(JNIEnv *env, jobject thiz,
        jbyteArray in, jint inLen, jbyteArray out)
{
    (void)thiz;
    jsize n;
    char *data = copy_from_java(env, in, inLen, &n);
    char *text = malloc(((size_t)n + 2) / 3 * 4 + 1);
    jint rc = ERR_GENERAL;

    if (data != NULL && text != NULL && n > 0)
        rc = copy_to_java(env, out, 0, text, (jsize)b64_encode((unsigned char *)data, (size_t)n, text));
    free(data);
    free(text);
    return rc;
}

static void put_le32(unsigned char *p, unsigned v)
{
    p[0] = (unsigned char)v;
    p[1] = (unsigned char)(v >> 8);
    p[2] = (unsigned char)(v >> 16);
    p[3] = (unsigned char)(v >> 24);
}

/*
 * DecSignData(in, len, filePath)
 * Decodes MakeSignData's Base64 text and writes it as a 1-bit BMP, 128 pixels wide (16 bytes a
 * row, 64 rows for the kiosk's 1024 bytes), to filePath. Returns the file size.
 */
JNIEXPORT jint JNICALL
Java_com_bravefen_spcnandroidlib_van_SpcnNdk_DecSignData(JNIEnv *env, jobject thiz,
        jbyteArray in, jint len, jbyteArray filePath)
{
    (void)thiz;
    jsize textLen, pathLen;
    char *text = copy_from_java(env, in, len, &textLen);
    char *path = copy_from_java(env, filePath, -1, &pathLen);
    unsigned char *bmp = NULL;
    jint rc = ERR_SIGN_DATA;

    if (text != NULL && path != NULL)
        bmp = malloc(62 + (size_t)textLen);
    if (bmp != NULL) {
        long n = b64_decode((unsigned char *)text, (size_t)textLen, bmp + 62);
        unsigned rows = n > 0 ? (unsigned)(n / 16) : 0;
        if (rows > 0) {
            unsigned size = 62 + rows * 16;
            memset(bmp, 0, 62);
            bmp[0] = 'B';
            bmp[1] = 'M';
            put_le32(bmp + 2, size);        /* file size */
            put_le32(bmp + 10, 62);         /* pixel data offset */
            put_le32(bmp + 14, 40);         /* info header size */
            put_le32(bmp + 18, 128);        /* width */
            put_le32(bmp + 22, rows);       /* height */
            bmp[26] = 1;                    /* planes */
            bmp[28] = 1;                    /* bits per pixel */
            put_le32(bmp + 34, rows * 16);  /* pixel data size */
            put_le32(bmp + 38, 3780);       /* 96 dpi */
            put_le32(bmp + 42, 3780);
            bmp[58] = bmp[59] = bmp[60] = 0xFF;   /* colour 0 black, colour 1 white */

            FILE *f = fopen(path, "wb");
            if (f == NULL) {
                rc = ERR_SIGN_FILE;
            } else {
                rc = fwrite(bmp, 1, size, f) == size ? (jint)size : ERR_SIGN_FILE;
                if (fclose(f) != 0)
                    rc = ERR_SIGN_FILE;
            }
        }
    }
    free(text);
    free(path);
    free(bmp);
    return rc;
}

/*
 * EncryptPinBlock(dst, pin, pan)
 * Plain PIN block, 16 ASCII characters: '0', the digit count in hex, the digits, then 'F's
 * (up to 14 digits). It is copied into dst as far as dst reaches and also returned. pan is not used.
 */
JNIEXPORT jbyteArray JNICALL
Java_com_bravefen_spcnandroidlib_van_SpcnNdk_EncryptPinBlock(JNIEnv *env, jobject thiz,
        jbyteArray dst, jbyteArray pin, jbyteArray pan)
{
    (void)thiz; (void)pan;
    static const char HEX[] = "0123456789ABCDEF";
    char block[17];
    jsize pinLen, count = 0;
    char *digits = copy_from_java(env, pin, -1, &pinLen);

    memset(block, 'F', 16);
    block[16] = '\0';
    for (jsize i = 0; digits != NULL && digits[i] != '\0' && count < 14; i++) {
        if (digits[i] >= '0' && digits[i] <= '9')
            block[2 + count++] = digits[i];
    }
    block[0] = '0';
    block[1] = HEX[count];
    free(digits);

    jsize room = array_length(env, dst);
    if (room > 0)
        (*env)->SetByteArrayRegion(env, dst, 0, room < 16 ? room : 16, (const jbyte *)block);
    return new_java_array(env, block, 16);
}

/*
 * DecryptPinBlock(out, pinBlock, pan)
 * Reads a PIN block made by EncryptPinBlock back into its digits, written NUL-terminated into out
 * and also returned. A block in any other form gives no digits. pan is not used.
 */
JNIEXPORT jbyteArray JNICALL
Java_com_bravefen_spcnandroidlib_van_SpcnNdk_DecryptPinBlock(JNIEnv *env, jobject thiz,
        jbyteArray out, jbyteArray pinBlock, jbyteArray pan)
{
    (void)thiz; (void)pan;
    char digits[15];
    jsize blockLen, count = 0;
    char *block = copy_from_java(env, pinBlock, -1, &blockLen);

    if (block != NULL && blockLen >= 2 && block[0] == '0') {
        const char *hex = "0123456789ABCDEF";
        const char *p = block[1] != '\0' ? strchr(hex, block[1]) : NULL;
        jsize want = p != NULL ? (jsize)(p - hex) : 0;
        if (want <= 14 && 2 + want <= blockLen) {
            for (count = 0; count < want && block[2 + count] >= '0' && block[2 + count] <= '9'; count++)
                digits[count] = block[2 + count];
            if (count < want)
                count = 0;
        }
    }
    digits[count] = '\0';
    free(block);

    jsize room = array_length(env, out);
    if (room > 0)
        (*env)->SetByteArrayRegion(env, out, 0, room < count + 1 ? room : count + 1, (const jbyte *)digits);
    return new_java_array(env, digits, count);
}

/* ------------------------------------------------------------------------------------------ */
/* EMV consumer-presented-mode QR                                                              */
/* ------------------------------------------------------------------------------------------ */

#define MAX_APPS 10

/* What the app reads of one application of the QR. */
struct qr_app {
    char aid[33];        /* 4F, as hex */
    char label[17];      /* 50 */
    char track2[41];     /* 57, as text: the 'D' separator becomes '=', the 'F' pad is dropped */
    char pan[20];        /* 5A, as digits */
};

struct qr_data {
    int count;
    struct qr_app app[MAX_APPS];
    struct qr_app common;   /* 62, the common data template, for what an application lacks */
};

/* Reads one BER-TLV at *p. Returns 0 and advances *p, or -1 when it does not fit. */
static int tlv_next(const unsigned char **p, const unsigned char *end,
                    unsigned *tag, int *constructed, const unsigned char **val, size_t *len)
{
    const unsigned char *q = *p;
    if (q >= end)
        return -1;
    *constructed = (*q & 0x20) != 0;
    *tag = *q++;
    if ((*tag & 0x1F) == 0x1F) {
        do {
            if (q >= end)
                return -1;
            *tag = (*tag << 8) | *q;
        } while (*q++ & 0x80);
    }
    if (q >= end)
        return -1;
    if (*q < 0x80) {
        *len = *q++;
    } else if (*q == 0x81 && q + 1 < end) {
        *len = q[1];
        q += 2;
    } else if (*q == 0x82 && q + 2 < end) {
        *len = ((size_t)q[1] << 8) | q[2];
        q += 3;
    } else {
        return -1;
    }
    if ((size_t)(end - q) < *len)
        return -1;
    *val = q;
    *p = q + *len;
    return 0;
}

/* Writes the nibbles of v as text, at most cap - 1 characters; 'D' becomes '=', 'F' is dropped. */
static void nibbles(const unsigned char *v, size_t len, char *out, size_t cap, int track)
{
    static const char HEX[] = "0123456789ABCDEF";
    size_t o = 0;
    for (size_t i = 0; i < len * 2 && o + 1 < cap; i++) {
        char c = HEX[(v[i / 2] >> (i % 2 ? 0 : 4)) & 0x0F];
        if (track && c == 'F')
            continue;
        out[o++] = (track && c == 'D') ? '=' : c;
    }
    out[o] = '\0';
}

/* Collects the tags the app reads from a template, looking into nested templates. */
static void collect(const unsigned char *p, const unsigned char *end, struct qr_app *a)
{
    unsigned tag;
    int constructed;
    const unsigned char *v;
    size_t len;

    while (tlv_next(&p, end, &tag, &constructed, &v, &len) == 0) {
        if (constructed) {
            collect(v, v + len, a);
        } else if (tag == 0x4F) {
            nibbles(v, len, a->aid, sizeof a->aid, 0);
        } else if (tag == 0x50) {
            size_t n = len < sizeof a->label - 1 ? len : sizeof a->label - 1;
            memcpy(a->label, v, n);
            a->label[n] = '\0';
        } else if (tag == 0x57) {
            nibbles(v, len, a->track2, sizeof a->track2, 1);
        } else if (tag == 0x5A) {
            nibbles(v, len, a->pan, sizeof a->pan, 1);
        }
    }
}

/*
 * Decodes the QR text (Base64 of BER-TLV data that starts with 85 05 "CPV01") into q.
 * Returns 0 for a CPM QR, -1 otherwise.
 */
static int parse_qr(JNIEnv *env, jbyteArray qrText, struct qr_data *q)
{
    jsize n;
    char *text = copy_from_java(env, qrText, -1, &n);
    unsigned char *raw = malloc((size_t)n + 1);
    long rawLen = (text != NULL && raw != NULL) ? b64_decode((unsigned char *)text, (size_t)n, raw) : -1;
    int rc = -1;

    memset(q, 0, sizeof *q);
    if (rawLen >= 7 && memcmp(raw, "\x85\x05" "CPV01", 7) == 0) {
        const unsigned char *p = raw + 7, *end = raw + rawLen, *v;
        unsigned tag;
        int constructed;
        size_t len;

        while (tlv_next(&p, end, &tag, &constructed, &v, &len) == 0) {
            if (tag == 0x61 && q->count < MAX_APPS)
                collect(v, v + len, &q->app[q->count++]);
            else if (tag == 0x62)
                collect(v, v + len, &q->common);
        }
        for (int i = 0; i < q->count; i++) {
            struct qr_app *a = &q->app[i];
            if (a->track2[0] == '\0') strcpy(a->track2, q->common.track2);
            if (a->pan[0] == '\0') strcpy(a->pan, q->common.pan);
            if (a->pan[0] == '\0') {   /* the PAN is the track's part before '=' */
                size_t k = strcspn(a->track2, "=");
                if (k >= sizeof a->pan) k = sizeof a->pan - 1;
                memcpy(a->pan, a->track2, k);
                a->pan[k] = '\0';
            }
        }
        rc = 0;
    }
    free(text);
    free(raw);
    return rc;
}

/* Copies s left-justified into dst, padded with spaces to width (cut at width). */
static void put_field(char *dst, const char *s, size_t width)
{
    size_t n = strlen(s);
    memset(dst, ' ', width);
    memcpy(dst, s, n < width ? n : width);
}

/* isCpmQR(qr): 1 when qr is an EMV consumer-presented-mode QR, else 0. */
JNIEXPORT jint JNICALL
Java_com_bravefen_spcnandroidlib_van_SpcnNdk_isCpmQR(JNIEnv *env, jobject thiz, jbyteArray qr)
{
    (void)thiz;
    struct qr_data q;
    return parse_qr(env, qr, &q) == 0 ? 1 : 0;
}

/*
 * ReadApplicationList(qr, out)
 * out = two-digit count, then each application's name in 16 characters (the AID when it has no
 * name). Returns the length written, or -1 when qr is not a CPM QR.
 */
JNIEXPORT jint JNICALL
Java_com_bravefen_spcnandroidlib_van_SpcnNdk_ReadApplicationList(JNIEnv *env, jobject thiz,
        jbyteArray qr, jbyteArray out)
{
    (void)thiz;
    struct qr_data q;
    char list[2 + MAX_APPS * 16 + 1];

    if (parse_qr(env, qr, &q) != 0)
        return ERR_GENERAL;
    snprintf(list, sizeof list, "%02d", q.count);
    for (int i = 0; i < q.count; i++)
        put_field(list + 2 + i * 16, q.app[i].label[0] ? q.app[i].label : q.app[i].aid, 16);
    return copy_to_java(env, out, 0, list, 2 + q.count * 16);
}

/* Offsets of the record ReadApplicationData writes (SpcnVirtualCardActivity.getQrDataInfo). */
#define REC_CARD     3      /* card data, 512 */
#define REC_CHIP     515    /* chip data, 512 */
#define REC_MASKED   1027   /* masked card number, 37 */
#define REC_AID      1405   /* AID, 60 */
#define REC_NAME     1465   /* application name, 16 */
#define REC_SIZE     1481

/*
 * ReadApplicationData(qr, termId, amount, index, out)
 * Writes the record of application `index`: "00", the card data (track II, or the card number),
 * chip data, the masked card number, the AID and the name, each space-padded at its offset.
 * The chip data is Base64 of the library's plain chip-data layout (24 fields, each ended by FS),
 * filled as the library fills it for a card read without chip data. termId and amount are not used.
 * Returns the record length, or -1 for a bad QR or index.
 */
JNIEXPORT jint JNICALL
Java_com_bravefen_spcnandroidlib_van_SpcnNdk_ReadApplicationData(JNIEnv *env, jobject thiz,
        jbyteArray qr, jbyteArray termId, jint amount, jint index, jbyteArray out)
{
    (void)thiz; (void)termId; (void)amount;
    /* Widths of fields 1-24; -1 marks the empty ones. Field 1 is 12 spaces, field 2 is "00". */
    static const int widths[24] = { 12, 2, -1, -1, -1, 1, -1, 16, 2, 8, 4, 10, 6, 2, 4, 6, 6, 2, 8, 2,
                                    4, 4, 4, -1 };
    struct qr_data q;
    char rec[REC_SIZE], chip[256], chip64[512], masked[38];
    size_t c = 0;

    if (parse_qr(env, qr, &q) != 0 || index < 0 || index >= q.count)
        return ERR_GENERAL;
    const struct qr_app *a = &q.app[index];

    for (int i = 0; i < 24; i++) {
        if (widths[i] > 0) {
            memset(chip + c, ' ', (size_t)widths[i]);
            if (i == 1)
                memcpy(chip + c, "00", 2);
            c += (size_t)widths[i];
        }
        chip[c++] = 0x1C;
    }
    size_t chipLen = b64_encode((unsigned char *)chip, c, chip64);
    chip64[chipLen] = '\0';

    /* Masked as the app masks: everything from the seventh digit on becomes '*'. */
    snprintf(masked, sizeof masked, "%s", a->pan);
    for (size_t i = 6; i < strlen(masked); i++)
        masked[i] = '*';

    memset(rec, ' ', sizeof rec);
    memcpy(rec, "00", 2);
    put_field(rec + REC_CARD, a->track2[0] ? a->track2 : a->pan, 512);
    put_field(rec + REC_CHIP, chip64, 512);
    put_field(rec + REC_MASKED, masked, 37);
    put_field(rec + REC_AID, a->aid, 60);
    put_field(rec + REC_NAME, a->label, 16);
    return copy_to_java(env, out, 0, rec, REC_SIZE);
}

/*
 * stubs/hidkey/hidapi_stub.c: a STAND-IN for hidapi (libhidapi.so), for kipass tests and trials on
 * machines without USB keys. It touches no device. hid4java loads "hidapi" through JNA, and with this
 * library first on JNA's path (build.sh builds it; -Djna.library.path=stubs/hidkey/build, or
 * NativeLibrary.addSearchPath("hidapi", dir)) hid4java finds two emulated devices. Both carry the
 * Yubico vendor id 0x1050, like the two HID interfaces of one YubiKey 5:
 *  - "stubhid:fido", usage page 0xF1D0: a FIDO2 authenticator over CTAPHID (INIT, PING, CBOR):
 *    getInfo, clientPIN getKeyAgreement, makeCredential and getAssertion with the hmac-secret
 *    extension (ES256, "none" attestation, no PIN or UV, presence always given after a keep-alive).
 *    Requests must be CTAP2 canonical CBOR. Credentials are stateless: the id is a nonce plus a MAC
 *    under the device secret, so a base enrolled in one run opens in the next.
 *  - "stubhid:otp", usage page 1 usage 6: a challenge-response key speaking the OTP feature-report
 *    protocol: 7-byte parts flagged seq|0x80, frame = 64-byte challenge, slot (0x30/0x38), CRC16;
 *    the answer HMAC-SHA1(secret, challenge) and its inverted CRC16 come back in parts flagged
 *    0x40|seq. Variable-length mode as ykman sets up a slot: trailing bytes equal to the last one
 *    are cut; KIPASS_HIDKEY_HMAC_FIXED=1 hashes all 64 bytes.
 * Crypto: OpenSSL libcrypto (Debian libssl-dev). Environment, read at each use:
 *   KIPASS_HIDKEY_DEVICES      "otp,fido" (default), "otp", "fido" or "none" (nothing plugged in)
 *   KIPASS_HIDKEY_HMAC_SECRET  hex; the challenge-response secret (default DEFAULT_HMAC below)
 *   KIPASS_HIDKEY_FIDO_SECRET  hex; the authenticator's master secret (another value: another key)
 */
#include <openssl/bn.h>
#include <openssl/ec.h>
#include <openssl/ecdh.h>
#include <openssl/ecdsa.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/obj_mac.h>
#include <openssl/rand.h>
#include <openssl/sha.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <wchar.h>

#define DEFAULT_HMAC "6b69706173732d6869646b65792d74657374210a" /* "kipass-hidkey-test!\n" */
#define DEFAULT_FIDO "6b69706173732d6869646b65792d6669646f2d6d61737465722d7365637265740a"
#define KIND_OTP 1
#define KIND_FIDO 2
#define QMAX 200
#define MSG_MAX 7609

/* Field order and types as hidapi 0.14 (hid4java's HidDeviceInfoStructure reads the first 11). */
struct hid_device_info {
    char *path;
    unsigned short vendor_id, product_id;
    wchar_t *serial_number;
    unsigned short release_number;
    wchar_t *manufacturer_string, *product_string;
    unsigned short usage_page, usage;
    int interface_number;
    struct hid_device_info *next;
    int bus_type;
};

typedef struct hid_device_ {
    int kind;
    uint8_t frame[70];
    int pending, resp_seq;
    uint8_t resp[28];
    uint8_t q[QMAX][64];
    int qhead, qtail;
    uint32_t rx_cid;
    uint8_t rx_cmd, rx_buf[MSG_MAX];
    int rx_active, rx_len, rx_need, rx_seq;
} hid_device;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static EC_KEY *ka_key;         /* the authenticator's key-agreement pair, new at each load ("power-up") */
static uint32_t sign_count, next_cid = 0x10000001;
static const uint8_t AAGUID[16] = "kipass-hidkey-fi";

/* ---------- environment ---------- */

static int present(int kind) {
    const char *d = getenv("KIPASS_HIDKEY_DEVICES");
    if (!d) return 1;
    return strstr(d, kind == KIND_OTP ? "otp" : "fido") != NULL;
}

static size_t hex_env(const char *name, const char *dflt, uint8_t *out, size_t max) {
    const char *h = getenv(name);
    if (!h || !*h) h = dflt;
    size_t n = 0;
    for (; h[0] && h[1] && n < max; h += 2) {
        char b[3] = {h[0], h[1], 0};
        out[n++] = (uint8_t)strtoul(b, NULL, 16);
    }
    return n;
}

/* ---------- enumeration and open ---------- */

static struct hid_device_info *info(int kind, struct hid_device_info *next) {
    struct hid_device_info *d = calloc(1, sizeof *d);
    d->path = strdup(kind == KIND_OTP ? "stubhid:otp" : "stubhid:fido");
    d->vendor_id = 0x1050;
    d->product_id = 0x0407;
    d->serial_number = wcsdup(L"00000001");
    d->release_number = 0x0543;
    d->manufacturer_string = wcsdup(L"Yubico (kipass stand-in)");
    d->product_string = wcsdup(kind == KIND_OTP ? L"Challenge-response stand-in" : L"FIDO2 stand-in");
    d->usage_page = kind == KIND_OTP ? 0x0001 : 0xF1D0;
    d->usage = kind == KIND_OTP ? 0x0006 : 0x0001;
    d->interface_number = kind == KIND_OTP ? 0 : 1;
    d->next = next;
    return d;
}

int hid_init(void) { return 0; }
int hid_exit(void) { return 0; }
const char *hid_version_str(void) { return "0.14.0-kipass-stand-in"; }
const wchar_t *hid_error(hid_device *dev) { (void)dev; return L"kipass hidapi stand-in error"; }

/* The FIDO interface comes first, so a caller that takes "the first Yubico device" meets it. */
struct hid_device_info *hid_enumerate(unsigned short vid, unsigned short pid) {
    struct hid_device_info *list = NULL;
    if ((vid && vid != 0x1050) || (pid && pid != 0x0407)) return NULL;
    if (present(KIND_OTP)) list = info(KIND_OTP, list);
    if (present(KIND_FIDO)) list = info(KIND_FIDO, list);
    return list;
}

void hid_free_enumeration(struct hid_device_info *d) {
    while (d) {
        struct hid_device_info *n = d->next;
        free(d->path); free(d->serial_number); free(d->manufacturer_string); free(d->product_string);
        free(d);
        d = n;
    }
}

static hid_device *open_kind(int kind) {
    if (!present(kind)) return NULL;
    hid_device *dev = calloc(1, sizeof *dev);
    dev->kind = kind;
    return dev;
}

hid_device *hid_open_path(const char *path) {
    if (!path) return NULL;
    if (!strcmp(path, "stubhid:otp")) return open_kind(KIND_OTP);
    if (!strcmp(path, "stubhid:fido")) return open_kind(KIND_FIDO);
    return NULL;
}

hid_device *hid_open(unsigned short vid, unsigned short pid, const wchar_t *serial) {
    (void)serial;
    if (vid != 0x1050 || (pid && pid != 0x0407)) return NULL;
    hid_device *d = open_kind(KIND_FIDO);
    return d ? d : open_kind(KIND_OTP);
}

void hid_close(hid_device *dev) { free(dev); }
int hid_set_nonblocking(hid_device *dev, int nonblock) { (void)dev; (void)nonblock; return 0; }

static int wstr(wchar_t *out, size_t max, const wchar_t *s) {
    if (!out || max == 0) return -1;
    wcsncpy(out, s, max - 1);
    out[max - 1] = 0;
    return 0;
}
int hid_get_manufacturer_string(hid_device *d, wchar_t *s, size_t n) { (void)d; return wstr(s, n, L"Yubico (kipass stand-in)"); }
int hid_get_product_string(hid_device *d, wchar_t *s, size_t n) { return wstr(s, n, d->kind == KIND_OTP ? L"Challenge-response stand-in" : L"FIDO2 stand-in"); }
int hid_get_serial_number_string(hid_device *d, wchar_t *s, size_t n) { (void)d; return wstr(s, n, L"00000001"); }
int hid_get_indexed_string(hid_device *d, int i, wchar_t *s, size_t n) { (void)d; (void)i; (void)s; (void)n; return -1; }
int hid_get_report_descriptor(hid_device *d, unsigned char *b, size_t n) { (void)d; (void)b; (void)n; return -1; }

/* ---------- challenge-response key (feature reports) ---------- */

static int crc16(const uint8_t *p, int n) {
    int crc = 0xFFFF;
    for (int i = 0; i < n; i++) {
        crc ^= p[i];
        for (int b = 0; b < 8; b++) crc = (crc & 1) ? (crc >> 1) ^ 0x8408 : crc >> 1;
    }
    return crc & 0xFFFF;
}

static void otp_process(hid_device *dev) {
    uint8_t *f = dev->frame, secret[64];
    int slot = f[64];
    if (crc16(f, 64) != (f[65] | f[66] << 8) || (slot != 0x30 && slot != 0x38)) return; /* a key stays silent */
    size_t sn = hex_env("KIPASS_HIDKEY_HMAC_SECRET", DEFAULT_HMAC, secret, sizeof secret);
    int len = 64;
    const char *fixed = getenv("KIPASS_HIDKEY_HMAC_FIXED");
    if (!fixed || strcmp(fixed, "1")) while (len > 0 && f[len - 1] == f[63]) len--;
    unsigned int mlen = 20;
    memset(dev->resp, 0, sizeof dev->resp);
    HMAC(EVP_sha1(), secret, (int)sn, f, (size_t)len, dev->resp, &mlen);
    int crc = ~crc16(dev->resp, 20) & 0xFFFF;
    dev->resp[20] = crc & 0xFF;
    dev->resp[21] = crc >> 8;
    dev->pending = 1;
    dev->resp_seq = 0;
}

/* data[0] is the report id (0); the 8 report bytes follow, the last being the sequence/flags. */
int hid_send_feature_report(hid_device *dev, const unsigned char *data, size_t length) {
    if (!dev || dev->kind != KIND_OTP || length < 9) return -1;
    const uint8_t *p = data + 1;
    int flags = p[7];
    if (flags == 0x8F) { dev->pending = 0; dev->resp_seq = 0; return (int)length; }
    if (flags & 0x80) {
        int seq = flags & 0x1F;
        if (seq > 9) return -1;
        if (seq == 0) { memset(dev->frame, 0, sizeof dev->frame); dev->pending = 0; }
        memcpy(dev->frame + seq * 7, p, 7);
        if (seq == 9) otp_process(dev);
    }
    return (int)length;
}

/* Returns the 8 report bytes after the report id and, as hidapi does, counts the id too (9). */
int hid_get_feature_report(hid_device *dev, unsigned char *data, size_t length) {
    if (!dev || dev->kind != KIND_OTP || length < 9) return -1;
    memset(data + 1, 0, 8);
    if (dev->pending) {
        memcpy(data + 1, dev->resp + dev->resp_seq * 7, 7);
        data[8] = 0x40 | dev->resp_seq;
        dev->resp_seq = (dev->resp_seq + 1) % 4;
    } else {
        data[1] = 5; data[2] = 4; data[3] = 3; data[4] = 1; data[5] = 3; /* version 5.4.3, both slots set */
    }
    return 9;
}

/* ---------- CBOR (CTAP2 canonical) ---------- */

typedef struct cb {
    int mt;
    uint64_t v;                 /* value, length or count */
    const uint8_t *p;           /* byte/text string data */
    const uint8_t *raw;         /* the whole encoded item */
    size_t rawlen;
    struct cb *kid;             /* array items, or map keys and values in turn */
} cb;

typedef struct { const uint8_t *d; size_t n, pos; cb pool[256]; int used; int bad; } dec;

static uint64_t head_arg(dec *x, int ai) {
    int n = ai < 24 ? 0 : ai == 24 ? 1 : ai == 25 ? 2 : ai == 26 ? 4 : ai == 27 ? 8 : -1;
    if (n < 0 || x->pos + n > x->n) { x->bad = 1; return 0; }
    uint64_t v = n == 0 ? (uint64_t)ai : 0;
    for (int i = 0; i < n; i++) v = v << 8 | x->d[x->pos++];
    /* canonical: the shortest head */
    if ((n == 1 && v < 24) || (n == 2 && v < 0x100) || (n == 4 && v < 0x10000) || (n == 8 && v < 0x100000000ULL)) x->bad = 1;
    return v;
}

static cb *item(dec *x, int depth) {
    if (x->bad || depth > 8 || x->pos >= x->n || x->used >= 256) { x->bad = 1; return NULL; }
    cb *c = &x->pool[x->used++];
    memset(c, 0, sizeof *c);
    c->raw = x->d + x->pos;
    int ib = x->d[x->pos++];
    c->mt = ib >> 5;
    c->v = head_arg(x, ib & 31);
    if (x->bad) return NULL;
    if (c->mt == 2 || c->mt == 3) {
        if (c->v > x->n - x->pos) { x->bad = 1; return NULL; }
        c->p = x->d + x->pos;
        x->pos += c->v;
    } else if (c->mt == 4 || c->mt == 5) {
        uint64_t k = c->mt == 5 ? c->v * 2 : c->v;
        if (k > x->n - x->pos || k > 64) { x->bad = 1; return NULL; }
        cb items[64];
        for (uint64_t i = 0; i < k; i++) {
            cb *e = item(x, depth + 1);
            if (!e) return NULL;
            items[i] = *e;
            /* canonical map order: shorter key first, then bytewise; no duplicates */
            if (c->mt == 5 && i % 2 == 0 && i > 0) {
                cb *prev = &items[i - 2];
                if (prev->rawlen > e->rawlen || (prev->rawlen == e->rawlen && memcmp(prev->raw, e->raw, e->rawlen) >= 0)) { x->bad = 1; return NULL; }
            }
        }
        if (x->used + k > 256) { x->bad = 1; return NULL; }
        c->kid = &x->pool[x->used];
        memcpy(c->kid, items, k * sizeof(cb));
        x->used += (int)k;
    } else if (c->mt == 6 || (c->mt == 7 && c->v != 20 && c->v != 21 && c->v != 22)) {
        x->bad = 1; return NULL;  /* no tags, floats or indefinite lengths in CTAP requests */
    }
    c->rawlen = (size_t)(x->d + x->pos - c->raw);
    return c;
}

static cb *get_int(cb *m, long key) {
    if (!m || m->mt != 5) return NULL;
    for (uint64_t i = 0; i < m->v; i++) {
        cb *k = &m->kid[2 * i];
        if ((key >= 0 && k->mt == 0 && k->v == (uint64_t)key) || (key < 0 && k->mt == 1 && k->v == (uint64_t)(-1 - key))) return &m->kid[2 * i + 1];
    }
    return NULL;
}

static cb *get_str(cb *m, const char *key) {
    if (!m || m->mt != 5) return NULL;
    for (uint64_t i = 0; i < m->v; i++) {
        cb *k = &m->kid[2 * i];
        if (k->mt == 3 && k->v == strlen(key) && !memcmp(k->p, key, k->v)) return &m->kid[2 * i + 1];
    }
    return NULL;
}

typedef struct { uint8_t b[2048]; size_t n; } out;
static void put(out *o, const void *p, size_t n) { if (o->n + n <= sizeof o->b) { memcpy(o->b + o->n, p, n); o->n += n; } }
static void head(out *o, int mt, uint64_t v) {
    uint8_t h[9]; int n;
    if (v < 24) { h[0] = mt << 5 | (int)v; n = 1; }
    else if (v < 0x100) { h[0] = mt << 5 | 24; h[1] = (uint8_t)v; n = 2; }
    else if (v < 0x10000) { h[0] = mt << 5 | 25; h[1] = v >> 8; h[2] = (uint8_t)v; n = 3; }
    else { h[0] = mt << 5 | 26; for (int i = 0; i < 4; i++) h[1 + i] = (uint8_t)(v >> (24 - 8 * i)); n = 5; }
    put(o, h, n);
}
static void cint(out *o, long v) { if (v >= 0) head(o, 0, (uint64_t)v); else head(o, 1, (uint64_t)(-1 - v)); }
static void cbytes(out *o, const uint8_t *p, size_t n) { head(o, 2, n); put(o, p, n); }
static void ctext(out *o, const char *s) { head(o, 3, strlen(s)); put(o, s, strlen(s)); }

/* ---------- FIDO2 crypto ---------- */

static const EC_GROUP *p256(void) {
    static EC_GROUP *g;
    if (!g) g = EC_GROUP_new_by_curve_name(NID_X9_62_prime256v1);
    return g;
}

static void point_xy(const EC_POINT *pt, uint8_t x[32], uint8_t y[32]) {
    BIGNUM *bx = BN_new(), *by = BN_new();
    EC_POINT_get_affine_coordinates(p256(), pt, bx, by, NULL);
    BN_bn2binpad(bx, x, 32);
    BN_bn2binpad(by, y, 32);
    BN_free(bx); BN_free(by);
}

static void cose_key(out *o, const EC_POINT *pt, long alg) {
    uint8_t x[32], y[32];
    point_xy(pt, x, y);
    head(o, 5, 5);
    cint(o, 1); cint(o, 2);
    cint(o, 3); cint(o, alg);
    cint(o, -1); cint(o, 1);
    cint(o, -2); cbytes(o, x, 32);
    cint(o, -3); cbytes(o, y, 32);
}

static void mac(const uint8_t *key, size_t kn, const char *label, const uint8_t *a, size_t an, const uint8_t *b, size_t bn, uint8_t outp[32]) {
    uint8_t buf[512];
    size_t ln = strlen(label);
    memcpy(buf, label, ln); memcpy(buf + ln, a, an); memcpy(buf + ln + an, b, bn);
    unsigned int n = 32;
    HMAC(EVP_sha256(), key, (int)kn, buf, ln + an + bn, outp, &n);
}

static size_t dev_secret(uint8_t s[64]) { return hex_env("KIPASS_HIDKEY_FIDO_SECRET", DEFAULT_FIDO, s, 64); }

/* The credential id: 16-byte nonce and the first 16 bytes of a MAC over the RP id hash and nonce. */
static void cred_id(const uint8_t rph[32], const uint8_t nonce[16], uint8_t id[32]) {
    uint8_t s[64], m[32];
    size_t sn = dev_secret(s);
    mac(s, sn, "cred", rph, 32, nonce, 16, m);
    memcpy(id, nonce, 16);
    memcpy(id + 16, m, 16);
}

static EC_KEY *cred_key(const uint8_t id[32]) {
    uint8_t s[64], d[32];
    size_t sn = dev_secret(s);
    mac(s, sn, "key", id, 32, NULL, 0, d);
    BIGNUM *bd = BN_bin2bn(d, 32, NULL), *order = BN_new();
    EC_GROUP_get_order(p256(), order, NULL);
    BN_sub_word(order, 1);
    BN_CTX *ctx = BN_CTX_new();
    BN_mod(bd, bd, order, ctx);
    BN_add_word(bd, 1);
    EC_KEY *k = EC_KEY_new_by_curve_name(NID_X9_62_prime256v1);
    EC_POINT *pub = EC_POINT_new(p256());
    EC_POINT_mul(p256(), pub, bd, NULL, NULL, ctx);
    EC_KEY_set_private_key(k, bd);
    EC_KEY_set_public_key(k, pub);
    EC_POINT_free(pub); BN_free(bd); BN_free(order); BN_CTX_free(ctx);
    return k;
}

static EC_KEY *agreement_key(void) {
    pthread_mutex_lock(&lock);
    if (!ka_key) { ka_key = EC_KEY_new_by_curve_name(NID_X9_62_prime256v1); EC_KEY_generate_key(ka_key); }
    pthread_mutex_unlock(&lock);
    return ka_key;
}

static int aes(int enc, const uint8_t key[32], const uint8_t *in, int n, uint8_t *o) {
    uint8_t iv[16] = {0};
    int l1 = 0, l2 = 0;
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    EVP_CipherInit_ex(c, EVP_aes_256_cbc(), NULL, key, iv, enc);
    EVP_CIPHER_CTX_set_padding(c, 0);
    int ok = EVP_CipherUpdate(c, o, &l1, in, n) && EVP_CipherFinal_ex(c, o + l1, &l2);
    EVP_CIPHER_CTX_free(c);
    return ok ? l1 + l2 : -1;
}

/* ---------- CTAP2 commands ---------- */

#define OK 0x00
#define ERR_INVALID_COMMAND 0x01
#define ERR_INVALID_LENGTH 0x03
#define ERR_CBOR_UNEXPECTED_TYPE 0x11
#define ERR_INVALID_CBOR 0x12
#define ERR_MISSING_PARAMETER 0x14
#define ERR_UNSUPPORTED_ALGORITHM 0x26
#define ERR_NO_CREDENTIALS 0x2E
#define ERR_INVALID_SUBCOMMAND 0x3E
#define ERR_EXTENSION_FIRST 0xE0

static int get_info(out *o) {
    head(o, 5, 5);
    cint(o, 1); head(o, 4, 1); ctext(o, "FIDO_2_0");
    cint(o, 2); head(o, 4, 1); ctext(o, "hmac-secret");
    cint(o, 3); cbytes(o, AAGUID, 16);
    cint(o, 4); head(o, 5, 3); ctext(o, "rk"); head(o, 7, 20); ctext(o, "up"); head(o, 7, 21); ctext(o, "plat"); head(o, 7, 20);
    cint(o, 6); head(o, 4, 1); cint(o, 1);
    return OK;
}

static int client_pin(cb *req, out *o) {
    cb *proto = get_int(req, 1), *sub = get_int(req, 2);
    if (!proto || !sub) return ERR_MISSING_PARAMETER;
    if (proto->mt != 0 || sub->mt != 0) return ERR_CBOR_UNEXPECTED_TYPE;
    if (proto->v != 1 || sub->v != 2) return ERR_INVALID_SUBCOMMAND;
    head(o, 5, 1);
    cint(o, 1);
    cose_key(o, EC_KEY_get0_public_key(agreement_key()), -25);
    return OK;
}

static int make_credential(cb *req, out *o) {
    cb *cdh = get_int(req, 1), *rp = get_int(req, 2), *user = get_int(req, 3), *params = get_int(req, 4), *ext = get_int(req, 6);
    if (!cdh || !rp || !user || !params) return ERR_MISSING_PARAMETER;
    cb *rpid = get_str(rp, "id"), *uid = get_str(user, "id");
    if (cdh->mt != 2 || rp->mt != 5 || user->mt != 5 || params->mt != 4 || !rpid || rpid->mt != 3 || !uid || uid->mt != 2) return ERR_CBOR_UNEXPECTED_TYPE;
    int es256 = 0;
    for (uint64_t i = 0; i < params->v; i++) {
        cb *alg = get_str(&params->kid[i], "alg"), *type = get_str(&params->kid[i], "type");
        if (alg && alg->mt == 1 && alg->v == 6 && type && type->mt == 3 && type->v == 10 && !memcmp(type->p, "public-key", 10)) es256 = 1;
    }
    if (!es256) return ERR_UNSUPPORTED_ALGORITHM;
    cb *hs = ext ? get_str(ext, "hmac-secret") : NULL;
    int hmac_secret = hs && hs->mt == 7 && hs->v == 21;

    uint8_t rph[32], nonce[16], id[32], cnt[4];
    SHA256(rpid->p, rpid->v, rph);
    RAND_bytes(nonce, 16);
    cred_id(rph, nonce, id);
    EC_KEY *k = cred_key(id);
    pthread_mutex_lock(&lock);
    uint32_t c = ++sign_count;
    pthread_mutex_unlock(&lock);
    for (int i = 0; i < 4; i++) cnt[i] = (uint8_t)(c >> (24 - 8 * i));
    out ad = {0};
    put(&ad, rph, 32);
    uint8_t flags = 0x01 | 0x40 | (hmac_secret ? 0x80 : 0);
    put(&ad, &flags, 1);
    put(&ad, cnt, 4);
    put(&ad, AAGUID, 16);
    uint8_t l[2] = {0, 32};
    put(&ad, l, 2);
    put(&ad, id, 32);
    cose_key(&ad, EC_KEY_get0_public_key(k), -7);
    if (hmac_secret) { head(&ad, 5, 1); ctext(&ad, "hmac-secret"); head(&ad, 7, 21); }
    EC_KEY_free(k);
    head(o, 5, 3);
    cint(o, 1); ctext(o, "none");
    cint(o, 2); cbytes(o, ad.b, ad.n);
    cint(o, 3); head(o, 5, 0);
    return OK;
}

static int get_assertion(cb *req, out *o) {
    cb *rpid = get_int(req, 1), *cdh = get_int(req, 2), *allow = get_int(req, 3), *ext = get_int(req, 4);
    if (!rpid || !cdh) return ERR_MISSING_PARAMETER;
    if (rpid->mt != 3 || cdh->mt != 2 || (allow && allow->mt != 4) || (ext && ext->mt != 5)) return ERR_CBOR_UNEXPECTED_TYPE;
    uint8_t rph[32], id[32];
    SHA256(rpid->p, rpid->v, rph);
    int found = 0;
    for (uint64_t i = 0; allow && i < allow->v && !found; i++) {
        cb *cid = get_str(&allow->kid[i], "id");
        if (!cid || cid->mt != 2 || cid->v != 32) continue;
        cred_id(rph, cid->p, id);
        found = !memcmp(id, cid->p, 32);
    }
    if (!found) return ERR_NO_CREDENTIALS;

    out exo = {0};
    cb *hs = ext ? get_str(ext, "hmac-secret") : NULL;
    if (hs) {
        cb *kam = get_int(hs, 1), *senc = get_int(hs, 2), *sauth = get_int(hs, 3);
        if (!kam || !senc || !sauth) return ERR_MISSING_PARAMETER;
        cb *x = get_int(kam, -2), *y = get_int(kam, -3);
        if (!x || !y || x->mt != 2 || y->mt != 2 || x->v != 32 || y->v != 32 || senc->mt != 2 || sauth->mt != 2) return ERR_CBOR_UNEXPECTED_TYPE;
        if (senc->v != 32 && senc->v != 64) return ERR_INVALID_LENGTH;
        BIGNUM *bx = BN_bin2bn(x->p, 32, NULL), *by = BN_bin2bn(y->p, 32, NULL);
        EC_POINT *peer = EC_POINT_new(p256());
        int on = EC_POINT_set_affine_coordinates(p256(), peer, bx, by, NULL) && EC_POINT_is_on_curve(p256(), peer, NULL) == 1;
        uint8_t z[32], shared[32], m[32], salt[64], outp[64], enc[64];
        int zn = on ? ECDH_compute_key(z, 32, peer, agreement_key(), NULL) : -1;
        EC_POINT_free(peer); BN_free(bx); BN_free(by);
        if (zn != 32) return ERR_INVALID_CBOR;
        SHA256(z, 32, shared);
        unsigned int mn = 32;
        HMAC(EVP_sha256(), shared, 32, senc->p, senc->v, m, &mn);
        if (sauth->v != 16 || memcmp(m, sauth->p, 16)) return ERR_EXTENSION_FIRST;
        aes(0, shared, senc->p, (int)senc->v, salt);
        uint8_t s[64], cred_random[32];
        size_t sn = dev_secret(s);
        mac(s, sn, "random", id, 32, NULL, 0, cred_random);
        for (uint64_t i = 0; i < senc->v / 32; i++) HMAC(EVP_sha256(), cred_random, 32, salt + 32 * i, 32, outp + 32 * i, &mn);
        aes(1, shared, outp, (int)senc->v, enc);
        head(&exo, 5, 1); ctext(&exo, "hmac-secret"); cbytes(&exo, enc, senc->v);
    }
    pthread_mutex_lock(&lock);
    uint32_t c = ++sign_count;
    pthread_mutex_unlock(&lock);
    out ad = {0};
    put(&ad, rph, 32);
    uint8_t flags = 0x01 | (hs ? 0x80 : 0), cnt[4];
    for (int i = 0; i < 4; i++) cnt[i] = (uint8_t)(c >> (24 - 8 * i));
    put(&ad, &flags, 1);
    put(&ad, cnt, 4);
    put(&ad, exo.b, exo.n);
    uint8_t tbs[2048 + 32], dg[32], sig[80];
    memcpy(tbs, ad.b, ad.n); memcpy(tbs + ad.n, cdh->p, cdh->v < 32 ? cdh->v : 32);
    SHA256(tbs, ad.n + (cdh->v < 32 ? cdh->v : 32), dg);
    EC_KEY *k = cred_key(id);
    unsigned int sl = sizeof sig;
    ECDSA_sign(0, dg, 32, sig, &sl, k);
    EC_KEY_free(k);
    head(o, 5, 3);
    cint(o, 1); head(o, 5, 2); ctext(o, "id"); cbytes(o, id, 32); ctext(o, "type"); ctext(o, "public-key");
    cint(o, 2); cbytes(o, ad.b, ad.n);
    cint(o, 3); cbytes(o, sig, sl);
    return OK;
}

/* One CTAPHID_CBOR message: command byte and CBOR in, status byte and CBOR out. */
static size_t ctap2(const uint8_t *m, size_t n, uint8_t *resp) {
    out o = {0};
    int st;
    dec x = {0};
    cb *req = NULL;
    x.d = m + 1; x.n = n > 1 ? n - 1 : 0;
    if (n < 1) st = ERR_INVALID_LENGTH;
    else if (n > 1 && (!(req = item(&x, 0)) || x.bad || x.pos != x.n)) st = ERR_INVALID_CBOR;
    else if (req && req->mt != 5) st = ERR_CBOR_UNEXPECTED_TYPE;
    else switch (m[0]) {
        case 0x04: st = get_info(&o); break;
        case 0x06: st = req ? client_pin(req, &o) : ERR_MISSING_PARAMETER; break;
        case 0x01: st = req ? make_credential(req, &o) : ERR_MISSING_PARAMETER; break;
        case 0x02: st = req ? get_assertion(req, &o) : ERR_MISSING_PARAMETER; break;
        default: st = ERR_INVALID_COMMAND;
    }
    resp[0] = (uint8_t)st;
    if (st != OK) return 1;
    memcpy(resp + 1, o.b, o.n);
    return 1 + o.n;
}

/* ---------- CTAPHID framing ---------- */

static void push(hid_device *d, const uint8_t pkt[64]) {
    int next = (d->qtail + 1) % QMAX;
    if (next == d->qhead) return;
    memcpy(d->q[d->qtail], pkt, 64);
    d->qtail = next;
}

static void send_msg(hid_device *d, uint32_t cid, uint8_t cmd, const uint8_t *data, size_t n) {
    uint8_t pkt[64];
    size_t off = 0;
    memset(pkt, 0, 64);
    pkt[0] = cid >> 24; pkt[1] = cid >> 16; pkt[2] = cid >> 8; pkt[3] = (uint8_t)cid;
    pkt[4] = cmd; pkt[5] = (uint8_t)(n >> 8); pkt[6] = (uint8_t)n;
    size_t k = n < 57 ? n : 57;
    memcpy(pkt + 7, data, k);
    push(d, pkt);
    off = k;
    for (int seq = 0; off < n; seq++) {
        memset(pkt + 4, 0, 60);
        pkt[4] = (uint8_t)seq;
        k = n - off < 59 ? n - off : 59;
        memcpy(pkt + 5, data + off, k);
        push(d, pkt);
        off += k;
    }
}

static void send_err(hid_device *d, uint32_t cid, uint8_t code) { send_msg(d, cid, 0xBF, &code, 1); }

static void dispatch(hid_device *d) {
    static uint8_t resp[4096];
    d->rx_active = 0;
    switch (d->rx_cmd) {
        case 0x81: send_msg(d, d->rx_cid, 0x81, d->rx_buf, (size_t)d->rx_len); break;   /* PING */
        case 0x90: {                                                                  /* CBOR */
            if (d->rx_len > 0 && (d->rx_buf[0] == 0x01 || d->rx_buf[0] == 0x02)) {
                uint8_t up = 2;                                                       /* keep-alive: touch needed */
                send_msg(d, d->rx_cid, 0xBB, &up, 1);
            }
            size_t n = ctap2(d->rx_buf, (size_t)d->rx_len, resp);
            send_msg(d, d->rx_cid, 0x90, resp, n);
            break;
        }
        case 0x91: break;                                                             /* CANCEL */
        default: send_err(d, d->rx_cid, 0x01);
    }
}

/* data[0] is the report id (0); a 64-byte CTAPHID packet follows. */
int hid_write(hid_device *d, const unsigned char *data, size_t length) {
    if (!d || d->kind != KIND_FIDO || length < 65) return -1;
    const uint8_t *p = data + 1;
    uint32_t cid = (uint32_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
    uint8_t cmd = p[4];
    if (cmd & 0x80) {
        int bcnt = p[5] << 8 | p[6];
        if (cmd == 0x86) {                                                            /* INIT */
            if (bcnt != 8) { send_err(d, cid, 0x03); return (int)length; }
            uint8_t r[17];
            pthread_mutex_lock(&lock);
            uint32_t nc = cid == 0xFFFFFFFF ? next_cid++ : cid;
            pthread_mutex_unlock(&lock);
            memcpy(r, p + 7, 8);
            r[8] = nc >> 24; r[9] = nc >> 16; r[10] = nc >> 8; r[11] = (uint8_t)nc;
            r[12] = 2; r[13] = 5; r[14] = 4; r[15] = 3; r[16] = 0x04 | 0x08;          /* CBOR, no MSG */
            d->rx_active = 0;
            send_msg(d, cid, 0x86, r, 17);
            return (int)length;
        }
        if (cid == 0xFFFFFFFF || cid == 0 || cid < 0x10000001 || cid >= next_cid) { send_err(d, cid, 0x0B); return (int)length; }
        if (bcnt > MSG_MAX) { send_err(d, cid, 0x03); return (int)length; }
        d->rx_active = 1; d->rx_cid = cid; d->rx_cmd = cmd; d->rx_need = bcnt; d->rx_seq = 0;
        d->rx_len = bcnt < 57 ? bcnt : 57;
        memcpy(d->rx_buf, p + 7, (size_t)d->rx_len);
    } else {
        if (!d->rx_active || cid != d->rx_cid) return (int)length;                    /* stray: ignored */
        if (cmd != d->rx_seq) { d->rx_active = 0; send_err(d, cid, 0x04); return (int)length; }
        int k = d->rx_need - d->rx_len < 59 ? d->rx_need - d->rx_len : 59;
        memcpy(d->rx_buf + d->rx_len, p + 5, (size_t)k);
        d->rx_len += k;
        d->rx_seq++;
    }
    if (d->rx_active && d->rx_len >= d->rx_need) dispatch(d);
    return (int)length;
}

/* Answers at once: the next queued packet, or 0 bytes (a timeout) when none is waiting. */
int hid_read_timeout(hid_device *d, unsigned char *data, size_t length, int ms) {
    (void)ms;
    if (!d) return -1;
    if (d->kind != KIND_FIDO || d->qhead == d->qtail) return 0;
    size_t n = length < 64 ? length : 64;
    memcpy(data, d->q[d->qhead], n);
    d->qhead = (d->qhead + 1) % QMAX;
    return (int)n;
}

int hid_read(hid_device *d, unsigned char *data, size_t length) { return hid_read_timeout(d, data, length, -1); }

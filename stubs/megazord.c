/* Stand-in for the native library `megazord` that PlacesKt.kt loads with JNA, for the tests and
 * the example: history metadata kept in memory, one store per connection handle. It is not the
 * real library. Byte layout: big-endian; strings in a buffer carry an i32 byte count. */
#define _GNU_SOURCE
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <ctype.h>

typedef struct { int32_t capacity, len; uint8_t *data; } RustBuffer;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;

typedef struct { char *url, *ref, *term, *title, *img; int64_t created, updated; int32_t view, doc; } Entry;
typedef struct { int64_t handle; Entry *e; int n; char **urls; int nurls; } Store;

static Store *stores;
static int nstores;

RustBuffer ffi_places_219d_rustbuffer_alloc(int32_t size, RustCallStatus *st) {
    RustBuffer b = { size, size, malloc(size > 0 ? size : 1) };
    return b;
}

void ffi_places_219d_rustbuffer_free(RustBuffer b, RustCallStatus *st) { free(b.data); }

/* Reading a buffer that was handed in. */
typedef struct { const uint8_t *p; } In;

static uint64_t rd_u64(In *in, int n) {
    uint64_t v = 0;
    while (n--) v = v << 8 | *in->p++;
    return v;
}

static char *rd_str(In *in) {
    int32_t n = (int32_t)rd_u64(in, 4);
    char *s = malloc(n + 1);
    memcpy(s, in->p, n);
    s[n] = 0;
    in->p += n;
    return s;
}

static char *rd_opt_str(In *in) { return *in->p++ ? rd_str(in) : NULL; }

static double rd_f64(In *in) {
    uint64_t v = rd_u64(in, 8);
    double d;
    memcpy(&d, &v, 8);
    return d;
}

/* A bare string argument: the whole buffer is the text. */
static char *take_str(RustBuffer b) {
    char *s = malloc(b.len + 1);
    memcpy(s, b.data, b.len);
    s[b.len] = 0;
    free(b.data);
    return s;
}

static char *take_opt_str(RustBuffer b) {
    In in = { b.data };
    char *s = rd_opt_str(&in);
    free(b.data);
    return s;
}

/* Writing a buffer that is handed back. */
typedef struct { uint8_t *d; int32_t len, cap; } Out;

static void put(Out *o, const void *p, int32_t n) {
    if (o->len + n > o->cap) o->d = realloc(o->d, o->cap = 2 * (o->len + n) + 16);
    memcpy(o->d + o->len, p, n);
    o->len += n;
}

static void put_u64(Out *o, uint64_t v, int n) {
    while (n--) { uint8_t b = v >> (8 * n); put(o, &b, 1); }
}

static void put_str(Out *o, const char *s) { put_u64(o, strlen(s), 4); put(o, s, strlen(s)); }

static void put_opt_str(Out *o, const char *s) { put_u64(o, s != NULL, 1); if (s) put_str(o, s); }

static RustBuffer done(Out *o) { RustBuffer b = { o->cap, o->len, o->d }; return b; }

static void put_entry(Out *o, Entry *e) {
    put_str(o, e->url);
    put_opt_str(o, e->ref);
    put_opt_str(o, e->term);
    put_opt_str(o, e->title);
    put_opt_str(o, e->img);
    put_u64(o, e->created, 8);
    put_u64(o, e->updated, 8);
    put_u64(o, e->view, 4);
    put_u64(o, e->doc, 4);
}

static int64_t now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    return (int64_t)t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

static Store *store(int64_t handle) {
    for (int i = 0; i < nstores; i++) if (stores[i].handle == handle) return &stores[i];
    stores = realloc(stores, ++nstores * sizeof(Store));
    memset(&stores[nstores - 1], 0, sizeof(Store));
    stores[nstores - 1].handle = handle;
    return &stores[nstores - 1];
}

static int place_id(Store *s, const char *url) {
    for (int i = 0; i < s->nurls; i++) if (!strcmp(s->urls[i], url)) return i + 1;
    s->urls = realloc(s->urls, ++s->nurls * sizeof(char *));
    s->urls[s->nurls - 1] = strdup(url);
    return s->nurls;
}

static int same(const char *a, const char *b) { return a && b ? !strcmp(a, b) : a == b; }

/* An entry's key is (url, referrer url, search term), null matching null. */
static int has_key(Entry *e, const char *url, const char *ref, const char *term) {
    return same(e->url, url) && same(e->ref, ref) && same(e->term, term);
}

/* Absolute: a scheme (a letter, then letters, digits, '+', '-', '.') before a ':'. */
static int refused(const char *url, RustCallStatus *st) {
    const char *p = url;
    if (isalpha((unsigned char)*p))
        while (isalnum((unsigned char)*p) || *p == '+' || *p == '-' || *p == '.') p++;
    if (p != url && *p == ':') return 0;
    Out o = { 0 };
    const char *why = "not an absolute url: ";
    put_u64(&o, 1, 4);
    put_u64(&o, strlen(why) + strlen(url), 4);
    put(&o, why, strlen(why));
    put(&o, url, strlen(url));
    st->code = 1;
    st->error_buf = done(&o);
    return 1;
}

static void drop_entry(Store *s, int i) {
    Entry *e = &s->e[i];
    free(e->url); free(e->ref); free(e->term); free(e->title); free(e->img);
    memmove(e, e + 1, (--s->n - i) * sizeof(Entry));
}

static int newest_first(const void *a, const void *b) {
    const Entry *x = *(Entry *const *)a, *y = *(Entry *const *)b;
    if (x->updated != y->updated) return x->updated < y->updated ? 1 : -1;
    return x < y ? 1 : -1;
}

/* The entries that keep(e, arg) accepts, newest first, at most limit, as a sequence. */
static RustBuffer listed(Store *s, int (*keep)(Entry *, const void *), const void *arg, int32_t limit) {
    Entry **hit = malloc((s->n + 1) * sizeof(Entry *));
    int n = 0;
    for (int i = 0; i < s->n; i++) if (keep(&s->e[i], arg)) hit[n++] = &s->e[i];
    qsort(hit, n, sizeof(Entry *), newest_first);
    if (n > limit) n = limit < 0 ? 0 : limit;
    Out o = { 0 };
    put_u64(&o, n, 4);
    for (int i = 0; i < n; i++) put_entry(&o, hit[i]);
    free(hit);
    return done(&o);
}

static int in_range(Entry *e, const void *arg) {
    const int64_t *r = arg;
    return e->updated >= r[0] && e->updated <= r[1];
}

static int has_text(const char *field, const char *text) { return field && strcasestr(field, text); }

static int matches(Entry *e, const void *text) {
    return has_text(e->url, text) || has_text(e->title, text) || has_text(e->term, text);
}

void places_219d_places_note_history_metadata_observation(int64_t handle, RustBuffer data, RustCallStatus *st) {
    In in = { data.data };
    char *url = rd_str(&in), *ref = rd_opt_str(&in), *term = rd_opt_str(&in);
    int32_t view = *in.p++ ? (int32_t)rd_u64(&in, 4) : 0;
    int32_t doc = *in.p++ ? (int32_t)rd_u64(&in, 4) : 0;
    char *title = rd_opt_str(&in), *img = rd_opt_str(&in);
    free(data.data);
    if (refused(url, st)) {
        free(url); free(ref); free(term); free(title); free(img);
        return;
    }
    Store *s = store(handle);
    int64_t now = now_ms();
    place_id(s, url);
    Entry *e = NULL;
    for (int i = 0; i < s->n && !e; i++)
        if (has_key(&s->e[i], url, ref, term)) e = &s->e[i];
    if (e) {
        free(url); free(ref); free(term);
        e->view += view;
        if (doc) e->doc = doc;
        if (title) { free(e->title); e->title = title; }
        if (img) { free(e->img); e->img = img; }
    } else {
        s->e = realloc(s->e, ++s->n * sizeof(Entry));
        e = &s->e[s->n - 1];
        *e = (Entry){ url, ref, term, title, img, now, 0, view, doc ? doc : 1 };
    }
    e->updated = now;
}

RustBuffer places_219d_places_get_latest_history_metadata_for_url(int64_t handle, RustBuffer urlBuf, RustCallStatus *st) {
    char *url = take_str(urlBuf);
    RustBuffer none = { 0 };
    if (refused(url, st)) { free(url); return none; }
    Store *s = store(handle);
    Entry *best = NULL;
    for (int i = 0; i < s->n; i++)
        if (!strcmp(s->e[i].url, url) && (!best || s->e[i].updated > best->updated)) best = &s->e[i];
    free(url);
    Out o = { 0 };
    put_u64(&o, best != NULL, 1);
    if (best) put_entry(&o, best);
    return done(&o);
}

RustBuffer places_219d_places_get_history_metadata_between(int64_t handle, int64_t start, int64_t end, RustCallStatus *st) {
    int64_t range[2] = { start, end };
    return listed(store(handle), in_range, range, INT32_MAX);
}

RustBuffer places_219d_places_get_history_metadata_since(int64_t handle, int64_t start, RustCallStatus *st) {
    int64_t range[2] = { start, INT64_MAX };
    return listed(store(handle), in_range, range, INT32_MAX);
}

RustBuffer places_219d_places_query_history_metadata(int64_t handle, RustBuffer query, int32_t limit, RustCallStatus *st) {
    char *text = take_str(query);
    RustBuffer b = listed(store(handle), matches, text, limit);
    free(text);
    return b;
}

typedef struct { double score; int32_t id; Entry *newest; } Highlight;

static int best_first(const void *a, const void *b) {
    double x = ((const Highlight *)a)->score, y = ((const Highlight *)b)->score;
    return x < y ? 1 : x > y ? -1 : 0;
}

RustBuffer places_219d_places_get_history_highlights(int64_t handle, RustBuffer weights, int32_t limit, RustCallStatus *st) {
    In in = { weights.data };
    double by_view = rd_f64(&in), by_frequency = rd_f64(&in);
    free(weights.data);
    Store *s = store(handle);
    Highlight *h = malloc((s->n + 1) * sizeof(Highlight));
    int n = 0;
    for (int i = 0; i < s->n; i++) {
        Entry *e = &s->e[i];
        int j = 0;
        while (j < n && strcmp(h[j].newest->url, e->url)) j++;
        if (j == n) h[n++] = (Highlight){ 0, place_id(s, e->url), e };
        else if (e->updated > h[j].newest->updated) h[j].newest = e;
        h[j].score += by_view * e->view + by_frequency;
    }
    qsort(h, n, sizeof(Highlight), best_first);
    if (n > limit) n = limit < 0 ? 0 : limit;
    Out o = { 0 };
    put_u64(&o, n, 4);
    for (int i = 0; i < n; i++) {
        uint64_t score;
        memcpy(&score, &h[i].score, 8);
        put_u64(&o, score, 8);
        put_u64(&o, h[i].id, 4);
        put_str(&o, h[i].newest->url);
        put_opt_str(&o, h[i].newest->title);
        put_opt_str(&o, h[i].newest->img);
    }
    free(h);
    return done(&o);
}

void places_219d_places_metadata_delete(int64_t handle, RustBuffer urlBuf, RustBuffer refBuf, RustBuffer termBuf, RustCallStatus *st) {
    char *url = take_str(urlBuf), *ref = take_opt_str(refBuf), *term = take_opt_str(termBuf);
    if (!refused(url, st)) {
        Store *s = store(handle);
        for (int i = 0; i < s->n; i++)
            if (has_key(&s->e[i], url, ref, term)) { drop_entry(s, i); break; }
    }
    free(url); free(ref); free(term);
}

void places_219d_places_metadata_delete_older_than(int64_t handle, int64_t olderThan, RustCallStatus *st) {
    Store *s = store(handle);
    for (int i = s->n - 1; i >= 0; i--) if (s->e[i].updated < olderThan) drop_entry(s, i);
}

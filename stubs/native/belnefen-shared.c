/*
 * Stand-in for the proprietary native "belnefen-shared" sound engine, built by the pom into
 * libbelnefen-shared.so so that com.belnefen.library.belnefenCore can load and run (e.g. under
 * Robolectric). It is not a DSP: it keeps every setting in static state and hands it back from the
 * matching getter. The only processing is in frameProci16: while the equalizer is enabled, the
 * pre-gain is applied to the 16-bit little-endian samples; otherwise they are left as they are.
 */
#include <jni.h>
#include <math.h>
#include <string.h>

#define NUM_BANDS 10 /* belnefenLibWrapper reads getGeqLevel(0..9); the Java tables hold 1 + 10 */

/* belnefenCore preset ids */
enum { GEQ_BASS_BOOSTER = 1, GEQ_CLASSICAL = 3, GEQ_FLAT = 7, GEQ_JAZZ = 9, GEQ_POP = 14,
       GEQ_ROCK = 16, GEQ_TREBLEBOOSTER = 19, GEQ_TREBLEREDUCER = 20 };
enum { DNS_BYPASS = 0, DNS_SPEECH = 1, DNS_HIFI = 2, DNS_DYNAMIC = 3, DNS_PLEASANT = 4 };

/*
 * Copied from BelnefenMediaUtil's *_VALUE tables. Entry 0 is the pre-amp (slider 0, pre-gain),
 * entries 1..10 are bands 0..9 (slider n drives band n - 1).
 */
static const float FLAT_VALUE[]      = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
static const float CLASSICAL_VALUE[] = {0.0f, 2.8f, 2.3f, 1.7f, 1.5f,-1.0f,-1.0f, 0.0f, 1.4f, 2.1f, 2.3f};
static const float JAZZ_VALUE[]      = {0.0f, 2.5f, 1.7f, 0.8f, 1.4f,-1.0f,-1.0f, 0.0f, 0.8f, 1.8f, 2.3f};
static const float POP_VALUE[]       = {0.0f,-1.0f,-0.8f,-0.1f, 1.2f, 2.4f, 2.4f, 1.2f, 0.0f,-0.8f,-1.0f};
static const float ROCK_VALUE[]      = {0.0f, 3.2f, 2.5f, 1.8f, 0.9f,-0.4f,-0.7f, 0.3f, 1.5f, 2.2f, 2.7f};
static const float BB_VALUE[]        = {0.0f, 3.5f, 2.6f, 2.2f, 1.5f, 0.7f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
static const float TB_VALUE[]        = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.7f, 1.5f, 2.2f, 2.6f, 3.4f};
static const float TR_VALUE[]        = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,-0.9f,-1.8f,-2.4f,-2.8f,-3.6f};
static const float DEFAULT_VALUE[1 + NUM_BANDS] = {0.0f}; /* any other preset id: all zero */

/* Copied from BelnefenMediaUtil's MODE_*_DNS/SSD/HDR constants, indexed by belnefenCore DNS_* id. */
static const int DNS_TABLE[5][3] = {
    [DNS_BYPASS]   = {0, 0, 0}, /* MODE_BYPASS_*   */
    [DNS_SPEECH]   = {2, 2, 1}, /* MODE_SPEECH_*   */
    [DNS_HIFI]     = {3, 3, 2}, /* MODE_HIFI_*     */
    [DNS_DYNAMIC]  = {5, 4, 6}, /* MODE_DYNAMIC_*  */
    [DNS_PLEASANT] = {7, 5, 9}, /* MODE_PLEASANT_* */
};

static struct {
    int bufferSize;
    float fadeInTime;
    float fs;
    int audioFormat, numCh;
    jboolean enableDNS, enableGEQ, enablePreSRC;
    float preGaindB, headRoomdB;
    float level[NUM_BANDS];
    int bufferingMode, srcDecimation;
    int geqPreset, dnsPreset;
    int dns, ssd, hdr;
} st;

static void reset_state(void)
{
    memset(&st, 0, sizeof st);
    st.fs = 44100.0f;
    st.numCh = 2;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_belnefen_library_belnefenCore_##name

FN(void, libraryInit)(JNIEnv *env, jobject obj, jint bufferSize)
{
    reset_state();
    st.bufferSize = bufferSize;
}

FN(void, libraryRelease)(JNIEnv *env, jobject obj) { reset_state(); }

FN(void, sessionReset)(JNIEnv *env, jobject obj) { st.fadeInTime = 0.0f; }

FN(void, enableFadeIn)(JNIEnv *env, jobject obj, jfloat t) { st.fadeInTime = t; }

FN(jfloat, sessionInitWithFormat)(JNIEnv *env, jobject obj, jfloat fs, jint audioFormat, jint numChannels)
{
    st.fs = fs;
    st.audioFormat = audioFormat;
    st.numCh = numChannels;
    st.fadeInTime = 0.0f;
    return st.fs;
}

/*
 * Processes p[0 .. nbytes) in place as 16-bit little-endian samples and returns the number of
 * bytes to write. The caller (belnefenLibWrapper.frameProc) ignores the result and BelnefenPlayer
 * writes the whole array afterwards, so the output length equals the input length: nbytes,
 * clamped to the array's length (a trailing odd byte is left untouched).
 */
FN(jint, frameProci16)(JNIEnv *env, jobject obj, jbyteArray p, jint nbytes)
{
    if (p == NULL || nbytes <= 0)
        return 0;
    jsize len = (*env)->GetArrayLength(env, p);
    if (nbytes > len)
        nbytes = len;
    if (!st.enableGEQ || st.preGaindB == 0.0f)
        return nbytes;

    jbyte *b = (*env)->GetByteArrayElements(env, p, NULL);
    if (b == NULL)
        return 0;
    float gain = powf(10.0f, st.preGaindB / 20.0f);
    for (jint i = 0; i + 1 < nbytes; i += 2) {
        int s = (short)((unsigned char)b[i] | ((unsigned char)b[i + 1] << 8));
        float v = s * gain;
        int out = v > 32767.0f ? 32767 : v < -32768.0f ? -32768 : (int)lrintf(v);
        b[i] = (jbyte)(out & 0xff);
        b[i + 1] = (jbyte)((out >> 8) & 0xff);
    }
    (*env)->ReleaseByteArrayElements(env, p, b, 0);
    return nbytes;
}

FN(void, setDnsFactoryPreset)(JNIEnv *env, jobject obj, jint preset)
{
    st.dnsPreset = preset;
    if (preset >= 0 && preset < 5) {
        st.dns = DNS_TABLE[preset][0];
        st.ssd = DNS_TABLE[preset][1];
        st.hdr = DNS_TABLE[preset][2];
    }
}

FN(void, setGeqFactoryPreset)(JNIEnv *env, jobject obj, jint preset)
{
    const float *t;
    switch (preset) {
    case GEQ_FLAT:          t = FLAT_VALUE; break;
    case GEQ_CLASSICAL:     t = CLASSICAL_VALUE; break;
    case GEQ_JAZZ:          t = JAZZ_VALUE; break;
    case GEQ_POP:           t = POP_VALUE; break;
    case GEQ_ROCK:          t = ROCK_VALUE; break;
    case GEQ_BASS_BOOSTER:  t = BB_VALUE; break;
    case GEQ_TREBLEBOOSTER: t = TB_VALUE; break;
    case GEQ_TREBLEREDUCER: t = TR_VALUE; break;
    default:                t = DEFAULT_VALUE; break;
    }
    st.geqPreset = preset;
    st.preGaindB = t[0];
    memcpy(st.level, t + 1, sizeof st.level);
}

FN(void, setEnableDNS)(JNIEnv *env, jobject obj, jboolean b) { st.enableDNS = b ? JNI_TRUE : JNI_FALSE; }
FN(jboolean, getEnableDNS)(JNIEnv *env, jobject obj) { return st.enableDNS; }
FN(void, setEnableGEQ)(JNIEnv *env, jobject obj, jboolean b) { st.enableGEQ = b ? JNI_TRUE : JNI_FALSE; }
FN(jboolean, getEnableGEQ)(JNIEnv *env, jobject obj) { return st.enableGEQ; }
FN(void, setEnablePreSRC)(JNIEnv *env, jobject obj, jboolean b) { st.enablePreSRC = b ? JNI_TRUE : JNI_FALSE; }
FN(jboolean, getEnablePreSRC)(JNIEnv *env, jobject obj) { return st.enablePreSRC; }

FN(void, setGeqPreGaindB)(JNIEnv *env, jobject obj, jfloat gaindB) { st.preGaindB = gaindB; }
FN(jfloat, getGeqPreGaindB)(JNIEnv *env, jobject obj) { return st.preGaindB; }
FN(void, setGeqHeadRoomdB)(JNIEnv *env, jobject obj, jfloat gaindB) { st.headRoomdB = gaindB; }
FN(jfloat, getGeqHeadRoomdB)(JNIEnv *env, jobject obj) { return st.headRoomdB; }

FN(void, updateGeqLevel)(JNIEnv *env, jobject obj, jint band, jfloat levelDecibels)
{
    if (band >= 0 && band < NUM_BANDS)
        st.level[band] = levelDecibels;
}

FN(jfloat, getGeqLevel)(JNIEnv *env, jobject obj, jint band)
{
    return (band >= 0 && band < NUM_BANDS) ? st.level[band] : 0.0f;
}

FN(jint, getBufferingMode)(JNIEnv *env, jobject obj) { return st.bufferingMode; }
FN(void, setBufferingMode)(JNIEnv *env, jobject obj, jint mode) { st.bufferingMode = mode; }

FN(void, setSrcDecimation)(JNIEnv *env, jobject obj, jint index) { st.srcDecimation = index; }
FN(jint, getSrcDecimation)(JNIEnv *env, jobject obj) { return st.srcDecimation; }
/* No sample-rate conversion is done, so no decimation applies at any rate. */
FN(jint, getSrcDecWithFs)(JNIEnv *env, jobject obj, jfloat fs) { return 0; }

FN(jint, getNumCh)(JNIEnv *env, jobject obj) { return st.numCh; }
FN(jfloat, getFs)(JNIEnv *env, jobject obj) { return st.fs; }
/* Without decimation the internal ("D") and effective ("E") rates all equal the session rate. */
FN(jfloat, getFsD)(JNIEnv *env, jobject obj) { return st.fs; }
FN(jint, getEFs)(JNIEnv *env, jobject obj) { return (jint)st.fs; }
FN(jint, getEFsD)(JNIEnv *env, jobject obj) { return (jint)st.fs; }

FN(jint, getDNS)(JNIEnv *env, jobject obj) { return st.dns; }
FN(jint, getSSD)(JNIEnv *env, jobject obj) { return st.ssd; }
FN(jint, getHDR)(JNIEnv *env, jobject obj) { return st.hdr; }

FN(void, dnsModeSwitch)(JNIEnv *env, jobject obj, jint dns, jint ssd, jint hdr)
{
    st.dns = dns;
    st.ssd = ssd;
    st.hdr = hdr;
}

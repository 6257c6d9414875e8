/*
 * Stand-in for the scope maker's 'idso1070-native-lib', which can't be had here: the automatic
 * measurements of a frame and the interpolation of the fastest time bases, for
 * com.garnovo.idso1070.IDSO1070Native. Everything is computed from what the Java side passes.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

/* Results of the last measure_update_measure of one channel. */
typedef struct {
    double max, min, vpp, top, base, middle, amplitude, mean, cycle_mean, rms;
    double period, frequency, rise_time, fall_time;
    double positive_width, negative_width, positive_duty, negative_duty;
    double over_shoot, pre_shoot;
    int period_count, center_pos;
    short amplitude_in_samples;
} Measure;

static Measure *measures = NULL;
static int measure_count = 0;
static double samples_per_div = 30.0;

static unsigned char *calibration = NULL;

static Measure *measure_of(int n) {
    static Measure none;
    if (n < 0 || n >= measure_count) {
        memset(&none, 0, sizeof(none));
        return &none;
    }
    return &measures[n];
}

/* Fractional index where the signal passes level between samples i - 1 and i. */
static double crossing(const short *s, int i, double level) {
    double d = s[i] - s[i - 1];
    return d == 0 ? i : i - 1 + (level - s[i - 1]) / d;
}

/* The most frequent sample value in [from, to]; -1 when none lies there. */
static int histogram_mode(const short *s, int size, int from, int to) {
    int *counts, i, best = -1;
    if (to < from) {
        return -1;
    }
    counts = calloc(to - from + 1, sizeof(int));
    for (i = 0; i < size; i++) {
        if (s[i] >= from && s[i] <= to) {
            counts[s[i] - from]++;
        }
    }
    for (i = 0; i <= to - from; i++) {
        if (counts[i] > 0 && (best < 0 || counts[i] >= counts[best])) {
            best = i;
        }
    }
    free(counts);
    return best < 0 ? -1 : from + best;
}

/*
 * Rising and falling crossings of the middle level, with a hysteresis of a tenth of the
 * amplitude so that noise on a slow edge counts once. Returns how many were stored.
 */
static int middle_crossings(const short *s, int size, double middle, double hysteresis,
                            double *at, int *rising) {
    int i, count = 0, state = 0; /* 0 unknown, 1 high, -1 low */
    int armed_from = 0;
    for (i = 0; i < size; i++) {
        if (s[i] > middle + hysteresis) {
            if (state == -1) {
                int k;
                for (k = i; k > armed_from && s[k - 1] >= middle; k--);
                at[count] = k > 0 ? crossing(s, k, middle) : 0;
                rising[count++] = 1;
            }
            state = 1;
            armed_from = i;
        } else if (s[i] < middle - hysteresis) {
            if (state == 1) {
                int k;
                for (k = i; k > armed_from && s[k - 1] <= middle; k--);
                at[count] = k > 0 ? crossing(s, k, middle) : 0;
                rising[count++] = 0;
            }
            state = -1;
            armed_from = i;
        }
    }
    return count;
}

/* Mean time of the edges between the low and high levels, in samples; 0 when there is none. */
static double edge_time(const short *s, int size, double low, double high, int up) {
    int i, edges = 0;
    double from = -1, total = 0;
    for (i = 1; i < size; i++) {
        double a = up ? s[i - 1] : -s[i - 1], b = up ? s[i] : -s[i];
        double l = up ? low : -high, h = up ? high : -low;
        if (a < l && b >= l) {
            from = crossing(s, i, up ? low : high);
        } else if (b < l) {
            from = -1;
        }
        if (from >= 0 && a < h && b >= h) {
            total += crossing(s, i, up ? high : low) - from;
            edges++;
            from = -1;
        }
    }
    return edges ? total / edges : 0;
}

static void measure(Measure *m, const short *s, int size, double interval, double volts_per_div,
                    short zero) {
    double scale = volts_per_div / samples_per_div;
    double sum = 0, square = 0, *at;
    int i, max = 0, min = 0, top, base, count, *rising;
    int first_rising = -1, last_rising = -1, risings = 0, first_falling = -1, last_falling = -1,
        fallings = 0;
    double positive = 0, negative = 0;
    int positives = 0, negatives = 0;

    memset(m, 0, sizeof(*m));
    if (size <= 0) {
        return;
    }
    max = min = s[0];
    for (i = 0; i < size; i++) {
        double v = (s[i] - zero) * scale;
        if (s[i] > max) max = s[i];
        if (s[i] < min) min = s[i];
        sum += v;
        square += v * v;
    }
    m->max = (max - zero) * scale;
    m->min = (min - zero) * scale;
    m->vpp = m->max - m->min;
    m->mean = sum / size;
    m->rms = sqrt(square / size);
    m->amplitude_in_samples = (short) (max - min);
    m->center_pos = (max + min) / 2;

    /* top and base: the levels the signal dwells at in its upper and lower halves */
    top = histogram_mode(s, size, (max + min + 1) / 2, max);
    base = histogram_mode(s, size, min, (max + min) / 2);
    if (top < 0) top = max;
    if (base < 0) base = min;
    m->top = (top - zero) * scale;
    m->base = (base - zero) * scale;
    m->middle = (m->top + m->base) / 2;
    m->amplitude = m->top - m->base;
    if (top > base) {
        m->over_shoot = (double) (max - top) / (top - base);
        m->pre_shoot = (double) (base - min) / (top - base);
    } else {
        m->over_shoot = -1;
        m->pre_shoot = -1;
    }
    if (top <= base) {
        return;
    }

    /* periods, widths and the cycle mean between crossings of the middle level */
    at = malloc(sizeof(double) * size);
    rising = malloc(sizeof(int) * size);
    count = middle_crossings(s, size, (top + base) / 2.0, (top - base) / 10.0, at, rising);
    for (i = 0; i < count; i++) {
        if (rising[i]) {
            if (first_rising < 0) first_rising = i;
            last_rising = i;
            risings++;
        } else {
            if (first_falling < 0) first_falling = i;
            last_falling = i;
            fallings++;
        }
        if (i > 0) {
            if (rising[i - 1] && !rising[i]) {
                positive += at[i] - at[i - 1];
                positives++;
            } else if (!rising[i - 1] && rising[i]) {
                negative += at[i] - at[i - 1];
                negatives++;
            }
        }
    }
    if (risings >= 2 || fallings >= 2) {
        int first = risings >= fallings ? first_rising : first_falling;
        int last = risings >= fallings ? last_rising : last_falling;
        int periods = (risings >= fallings ? risings : fallings) - 1;
        double cycle = 0;
        int from = (int) ceil(at[first]), to = (int) floor(at[last]);
        m->period = (at[last] - at[first]) / periods * interval;
        m->frequency = m->period > 0 ? 1 / m->period : 0;
        m->period_count = periods;
        for (i = from; i < to; i++) {
            cycle += (s[i] - zero) * scale;
        }
        m->cycle_mean = to > from ? cycle / (to - from) : 0;
        if (positives) {
            m->positive_width = positive / positives * interval;
            m->positive_duty = m->positive_width / m->period;
        }
        if (negatives) {
            m->negative_width = negative / negatives * interval;
            m->negative_duty = m->negative_width / m->period;
        }
    }
    free(at);
    free(rising);
    m->rise_time = edge_time(s, size, base + 0.1 * (top - base), base + 0.9 * (top - base), 1) * interval;
    m->fall_time = edge_time(s, size, base + 0.1 * (top - base), base + 0.9 * (top - base), 0) * interval;
}

JNIEXPORT void JNICALL
Java_com_garnovo_idso1070_IDSO1070Native_measure_1init(JNIEnv *env, jobject thiz, jint n) {
    free(measures);
    measure_count = n > 0 ? n : 0;
    measures = calloc(measure_count ? measure_count : 1, sizeof(Measure));
}

JNIEXPORT void JNICALL
Java_com_garnovo_idso1070_IDSO1070Native_measure_1deinit(JNIEnv *env, jobject thiz) {
    free(measures);
    measures = NULL;
    measure_count = 0;
}

/* n vertical divisions between the sample values v_offset and v_scale */
JNIEXPORT void JNICALL
Java_com_garnovo_idso1070_IDSO1070Native_measure_1set_1scope_1info(JNIEnv *env, jobject thiz, jint n,
                                                                   jshort v_offset, jshort v_scale) {
    if (n > 0 && v_offset != v_scale) {
        samples_per_div = fabs((double) v_offset - v_scale) / n;
    }
}

/* channel n: size samples, interval seconds apart, volts_per_div, zero the sample value of 0 V */
JNIEXPORT void JNICALL
Java_com_garnovo_idso1070_IDSO1070Native_measure_1update_1measure(JNIEnv *env, jobject thiz, jint n,
                                                                  jshortArray data, jint size,
                                                                  jdouble interval,
                                                                  jdouble volts_per_div, jshort zero) {
    jsize length = (*env)->GetArrayLength(env, data);
    short *samples;
    if (n < 0 || n >= measure_count) {
        return;
    }
    if (size > length) size = length;
    if (size < 0) size = 0;
    samples = malloc(sizeof(short) * (size ? size : 1));
    (*env)->GetShortArrayRegion(env, data, 0, size, samples);
    measure(&measures[n], samples, size, interval, volts_per_div, zero);
    free(samples);
}

#define RESULT(jtype, name, field) \
    JNIEXPORT jtype JNICALL Java_com_garnovo_idso1070_IDSO1070Native_measure_1##name(JNIEnv *env, jobject thiz, jint n) { \
        return (jtype) measure_of(n)->field; \
    }

RESULT(jdouble, max, max)
RESULT(jdouble, min, min)
RESULT(jdouble, top, top)
RESULT(jdouble, base, base)
RESULT(jdouble, vpp, vpp)
RESULT(jdouble, amplitude, amplitude)
RESULT(jdouble, middle, middle)
RESULT(jdouble, mean, mean)
RESULT(jdouble, cycle_1mean, cycle_mean)
RESULT(jdouble, rms, rms)
RESULT(jdouble, period, period)
RESULT(jdouble, frequency, frequency)
RESULT(jdouble, rise_1time, rise_time)
RESULT(jdouble, fall_1time, fall_time)
RESULT(jdouble, positive_1pulse_1width, positive_width)
RESULT(jdouble, negative_1pulse_1width, negative_width)
RESULT(jdouble, positive_1duty_1cycle, positive_duty)
RESULT(jdouble, negative_1duty_1cycle, negative_duty)
RESULT(jdouble, over_1shoot, over_shoot)
RESULT(jdouble, pre_1shoot, pre_shoot)
RESULT(jint, period_1count, period_count)
RESULT(jint, center_1pos, center_pos)
RESULT(jshort, amplitude_1in_1samples, amplitude_in_samples)

/* Keeps the EEROM calibration bytes; the interpolation here needs none of them. */
JNIEXPORT void JNICALL
Java_com_garnovo_idso1070_IDSO1070Native_lerp_1init(JNIEnv *env, jclass clazz, jbyteArray data) {
    jsize length = (*env)->GetArrayLength(env, data);
    free(calibration);
    calibration = malloc(length ? length : 1);
    (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) calibration);
}

static double sinc(double x) {
    return x == 0 ? 1 : sin(M_PI * x) / (M_PI * x);
}

/* The raw signal at the fractional index x, by the interpolation that type names. */
static double sample_at(const short *s, int size, double x, int type) {
    int i = (int) floor(x), k;
    double f = x - i, sum = 0, weights = 0;
    if (x <= 0) return s[0];
    if (x >= size - 1) return s[size - 1];
    switch (type) {
        case 2: /* STEP */
            return s[i];
        case 1: /* LINEAR */
            return s[i] + f * (s[i + 1] - s[i]);
        default: /* SIN: a Lanczos-windowed sinc over three samples each side */
            for (k = i - 2; k <= i + 3; k++) {
                int j = k < 0 ? 0 : (k >= size ? size - 1 : k);
                double w = sinc(x - k) * sinc((x - k) / 3);
                sum += s[j] * w;
                weights += w;
            }
            return weights != 0 ? sum / weights : s[i];
    }
}

/* Fractional index of the trigger crossing nearest to the raw trigger position, or -1. */
static double trigger_crossing(const short *s, int size, int level, int falling, double near) {
    double best = -1;
    int i;
    for (i = 1; i < size; i++) {
        int up = s[i - 1] < level && s[i] >= level;
        int down = s[i - 1] > level && s[i] <= level;
        if (falling ? down : up) {
            double x = crossing(s, i, level);
            if (best < 0 || fabs(x - near) < fabs(best - near)) {
                best = x;
            }
        }
    }
    return best;
}

/*
 * At the fastest time bases the scope takes a sample every 5 ns with one channel and every 10 ns
 * with two, while the screen shows 200 samples a division. Each enabled channel's depth raw
 * samples are expanded by that ratio into depth output samples, the trigger crossing placed at
 * trig_percent of the output.
 */
JNIEXPORT void JNICALL
Java_com_garnovo_idso1070_IDSO1070Native_lerp_1update(JNIEnv *env, jclass clazz,
                                                      jshortArray out1, jshortArray out2,
                                                      jshortArray in1, jshortArray in2,
                                                      jint time_base, jint channels,
                                                      jint trig_channel, jint trig_percent,
                                                      jint trig_level, jint slope, jint depth,
                                                      jint type) {
    static const double ns_per_div[] = {5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000};
    jshortArray outs[2] = {out1, out2}, ins[2] = {in1, in2};
    int enabled = (channels & 1) + ((channels >> 1) & 1);
    double ratio, trigger = -1, at_output, at_raw;
    short *raw[2] = {NULL, NULL}, *out;
    int c, j;

    if (depth <= 0 || enabled == 0) {
        return;
    }
    ratio = time_base >= 0 && time_base < 10 ? 5.0 * enabled / (ns_per_div[time_base] / 200) : 1;
    if (ratio < 1) ratio = 1;
    for (c = 0; c < 2; c++) {
        jsize length = (*env)->GetArrayLength(env, ins[c]);
        int size = depth < length ? depth : length;
        if (!(channels & (1 << c))) continue;
        raw[c] = malloc(sizeof(short) * depth);
        memset(raw[c], 0, sizeof(short) * depth);
        (*env)->GetShortArrayRegion(env, ins[c], 0, size, raw[c]);
    }
    at_output = depth * trig_percent / 100.0;
    at_raw = at_output;
    if (trig_channel >= 0 && trig_channel < 2 && raw[trig_channel] != NULL) {
        trigger = trigger_crossing(raw[trig_channel], depth, trig_level, slope == 1, at_raw);
    }
    if (trigger >= 0) {
        at_raw = trigger;
    }
    out = malloc(sizeof(short) * depth);
    for (c = 0; c < 2; c++) {
        if (raw[c] == NULL) continue;
        for (j = 0; j < depth; j++) {
            double v = sample_at(raw[c], depth, at_raw + (j - at_output) / ratio, type);
            out[j] = (short) (v < 0 ? 0 : (v > 255 ? 255 : lround(v)));
        }
        (*env)->SetShortArrayRegion(env, outs[c], 0, depth < (*env)->GetArrayLength(env, outs[c]) ? depth : (*env)->GetArrayLength(env, outs[c]), out);
        free(raw[c]);
    }
    free(out);
}

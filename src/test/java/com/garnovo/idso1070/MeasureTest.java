package com.garnovo.idso1070;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garnovo.idso1070.models.AutoMeasure;
import com.garnovo.idso1070.models.Channel;
import com.garnovo.idso1070.models.IDSO1070;
import com.garnovo.idso1070.models.RealIDSO1070;
import com.garnovo.idso1070.models.TimeBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The readouts and the rules AUTO rests on, computed by the native library from a frame. */
@RunWith(RobolectricTestRunner.class)
public class MeasureTest {
    private IDSO1070 scope;

    @Before
    public void frames() {
        scope = new RealIDSO1070();
        scope.loadDefaultSettings();
        // 500 us a division: 2.5 us between samples, 2000 samples = 5 ms = five periods of 1 kHz
        scope.setTimeBase(TimeBase.HDIV_500uS);
        AutoMeasure.setScope(scope);
        // 1 V a division is 30 samples: CH1 a 2 V peak sine around its zero level 188,
        // CH2 a square from 0 to 1 V over its zero level 68
        for (int i = 0; i < 2000; i++) {
            scope.getChannel1().getSamples()[i] = (short) Math.round(188 + 60 * Math.sin(2 * Math.PI * i / 400));
            scope.getChannel2().getSamples()[i] = (short) (i % 400 < 100 || i % 400 >= 300 ? 68 : 98);
        }
        scope.getChannel1().setLength(2000);
        scope.getChannel2().setLength(2000);
    }

    @Test
    public void readoutsOfASineAndASquare() {
        Map readouts = AutoMeasure.getInstance().update().getMap();
        assertEquals("4000mV", readouts.get("CH1:Vpp"));
        assertEquals("2000mV", readouts.get("CH1:Vmax"));
        assertEquals("-2000mV", readouts.get("CH1:Vmin"));
        assertEquals("1.00kHz", readouts.get("CH1:Freq"));
        assertEquals("1000.0us", readouts.get("CH1:Period"));
        assertEquals("1.00kHz", readouts.get("CH2:Freq"));
        assertEquals("500mV", readouts.get("CH2:Vcmean"));
        assertEquals("1000mV", readouts.get("CH2:Vamp"));
        assertEquals("50.0%", readouts.get("CH2:+Duty"));
        assertEquals("500us", readouts.get("CH2:+Width"));
        assertEquals("500us", readouts.get("CH2:-Width"));
        assertEquals("0.0%", readouts.get("CH2:Vovershoot"));
    }

    @Test
    public void autosetRulesAndAFlatFrameHasNoPeriod() {
        AutoMeasure measure = AutoMeasure.getInstance();
        Channel ch1 = scope.getChannel1();
        measure.calculate(ch1);
        assertEquals(120, measure.getVpp(ch1));
        // crossings of the middle at 0.5, 1.5 ... 4.5 ms: four whole periods between them
        assertEquals(4, measure.getPeriodCount(ch1));
        assertEquals(188, measure.getYCenterPos(ch1));

        java.util.Arrays.fill(ch1.getSamples(), 0, 2000, (short) 150);
        Map readouts = measure.update().getMap();
        assertEquals(0, measure.getPeriodCount(ch1));
        assertEquals(0, measure.getVpp(ch1));
        assertEquals("0.00kHz", readouts.get("CH1:Freq"));
        assertTrue(((String) readouts.get("CH1:Vovershoot")).startsWith("-"));
    }

    @Test
    public void interpolationExpandsByTheSampleRatioAndPlacesTheTrigger() {
        short[] raw = new short[6000];
        short[] out = new short[6000];
        // a 40-sample period; at 500 ns a division one channel is sampled every 5 ns while the
        // screen shows 2.5 ns a sample, so the period becomes 80 samples
        for (int i = 0; i < 2000; i++) {
            raw[i] = (short) Math.round(128 + 100 * Math.sin(2 * Math.PI * (i + 7) / 40.0));
        }
        IDSO1070Native.lerp_update(out, new short[6000], raw, new short[6000], TimeBase.HDIV_500nS.ordinal(), 1,
                0, 50, 128, 0, 2000, IDSO1070.InterpolateType.LINEAR.ordinal());
        // rising through the level 128 at 50 % of the output, and again a period of 80 later
        assertTrue(out[999] < 128 && out[1001] > 128);
        assertTrue(out[1079] < 128 && out[1081] > 128);
        assertTrue(out[1039] > 128 && out[1041] < 128);
        assertEquals(228, out[1020], 1);
    }
}

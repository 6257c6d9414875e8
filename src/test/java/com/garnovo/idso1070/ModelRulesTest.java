/*
 * Checks plain model rules without Robolectric: how LimitQueue drops its oldest entries, where a
 * block of samples lands in a channel, and the ends of the time base and volts-per-division
 * conversions.
 */
package com.garnovo.idso1070;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.garnovo.idso1070.models.AttenuationFactor;
import com.garnovo.idso1070.models.Channel;
import com.garnovo.idso1070.models.LimitQueue;
import com.garnovo.idso1070.models.TimeBase;
import com.garnovo.idso1070.models.VoltageDiv;
import com.garnovo.idso1070.models.Converter.TimeBaseConverter;
import com.garnovo.idso1070.models.Converter.VoltageDivConverter;

import org.junit.Test;

import java.util.Arrays;

/** Rules of the model classes that the readouts and the sample timing rest on. */
public class ModelRulesTest {

    @Test
    public void limitQueueKeepsTheNewestInOrder() {
        // With room for three, offering four drops "a", the first. The fourth slot of the larger
        // array is set to null after the last element.
        LimitQueue<String> queue = new LimitQueue<>(3);
        for (String label : new String[]{"a", "b", "c", "d"}) {
            queue.offer(label);
        }
        String[] shown = new String[4];
        queue.toArray(shown);
        assertArrayEquals(new String[]{"b", "c", "d", null}, shown);
        queue.clear();
        assertEquals(0, queue.size());
    }

    @Test
    public void aBlockOfSamplesIsStoredInOrder() {
        Channel channel = new Channel();
        channel.setSamplesData(10, new byte[]{5, 6, 7});
        // The three bytes land at indexes 10 to 12. Indexes 9 and 13 stay 0, so nothing around the
        // block is written.
        assertArrayEquals(new short[]{0, 5, 6, 7, 0}, Arrays.copyOfRange(channel.getSamples(), 9, 14));
    }

    @Test
    public void timeBaseInSecondsAtBothEnds() {
        // The allowed error scales with each value, since 5e-9 and 500 are eleven orders of
        // magnitude apart.
        assertEquals(5e-9, TimeBaseConverter.toSeconds(TimeBase.HDIV_5nS), 1e-20);
        assertEquals(2e-6, TimeBaseConverter.toSeconds(TimeBase.HDIV_2uS), 1e-18);
        assertEquals(500, TimeBaseConverter.toSeconds(TimeBase.HDIV_500S), 1e-9);
    }

    @Test
    public void voltsPerDivisionAtBothEndsWithTheProbe() {
        assertEquals(0.01, VoltageDivConverter.toVoltage(VoltageDiv.VDIV_10mV, AttenuationFactor.X1), 1e-12);
        assertEquals(5, VoltageDivConverter.toVoltage(VoltageDiv.VDIV_5V, AttenuationFactor.X1), 1e-12);
        // The X1000 probe multiplies 5 V a division by 1000, giving 5000.
        assertEquals(5000, VoltageDivConverter.toVoltage(VoltageDiv.VDIV_5V, AttenuationFactor.X1000), 1e-9);
    }
}

/*
 * Checks zome/sensorEngine through what zomenative prints for each reading. Calls to enable and
 * disable are counted, and pause and resume stop and restart the listeners only while the engine
 * is enabled.
 */
package com.pelvotec.zome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;

import org.junit.Before;
import org.junit.Test;

public class SensorEngineTest extends AppTest {
    private static final String SENSORS = "zome/sensorEngine";

    @Before
    public void start() throws Exception {
        app.start(null);
    }

    private String reading() {
        // Feeds one accelerometer reading and one gyroscope reading and returns what they printed,
        // which is empty when no listener is registered.
        return printed(() -> {
            app.sensor(Sensor.TYPE_ACCELEROMETER, 1, 2, 3);
            app.sensor(Sensor.TYPE_GYROSCOPE, 4, 5, 6);
        });
    }

    @Test
    public void readingsReachZomenativeOnlyWhileEnabled() {
        // Nothing is enabled yet, so the readings go unheard.
        assertEquals("", reading());
        ok(SENSORS, "enable", null);
        assertEquals("zomenative: accelerometer 1 2 3\nzomenative: gyroscope 4 5 6\n", reading());
    }

    @Test
    public void aSecondEnableNeedsTwoDisables() {
        ok(SENSORS, "enable", null);
        ok(SENSORS, "enable", null);
        ok(SENSORS, "disable", null);
        // Still enabled after one disable, because both enables were counted.
        assertTrue(reading().contains("accelerometer"));
        ok(SENSORS, "disable", null);
        assertEquals("", reading());
    }

    @Test
    public void pauseStopsAndResumeRestartsWhileEnabled() {
        // A resume before any enable registers nothing.
        ok(SENSORS, "onResume", null);
        assertEquals("", reading());
        ok(SENSORS, "enable", null);
        ok(SENSORS, "onPause", null);
        assertEquals("", reading());
        ok(SENSORS, "onResume", null);
        assertTrue(reading().contains("gyroscope 4 5 6"));

        // A resume while running adds no second pair of listeners that disable would leave behind.
        ok(SENSORS, "onResume", null);
        // Exactly one line for each reading shows that there are no duplicate listeners.
        assertEquals("zomenative: accelerometer 1 2 3\nzomenative: gyroscope 4 5 6\n", reading());
        ok(SENSORS, "disable", null);
        assertEquals("", reading());
    }
}

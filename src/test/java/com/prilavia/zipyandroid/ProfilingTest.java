/*
 * Turns profiling on with a 300 ms frequency and waits for a PROFILING_DEVICE_CONTEXT event. The
 * app's used memory comes from the `ExampleHost.DeviceMemory` shadow, so it is checked exactly.
 * Battery, total memory and storage depend on the emulated device, so only their unit suffixes are
 * checked.
 */
package com.prilavia.zipyandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.Value;
import com.prilavia.example.host.ExampleHost;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import types.EventsData;

/** The profiler sends battery, memory and storage figures (the host supplies process memory). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExampleHost.DeviceMemory.class)
public class ProfilingTest {

    @Test
    public void profilerSendsDeviceContext() throws Exception {
        Harness harness = new Harness();
        harness.config.put("captureProfiling", true);
        harness.config.put("profilingFrequency", 300);
        harness.start().init();

        Map<String, Value> data = harness.awaitEvent(EventsData.EventType.PROFILING_DEVICE_CONTEXT, "PROFILING");
        // "96MB" is the figure reported through the `ExampleHost.DeviceMemory` shadow.
        assertEquals("96MB", Harness.text(data, "usedMemoryApp"));
        assertTrue(Harness.text(data, "batteryLevel").endsWith("%"));
        assertTrue(Harness.text(data, "totalMemory").endsWith("MB"));
        assertTrue(Harness.text(data, "totalStorage").endsWith("GB"));
        assertTrue(Harness.text(data, "usedStorage").endsWith("GB"));
    }
}

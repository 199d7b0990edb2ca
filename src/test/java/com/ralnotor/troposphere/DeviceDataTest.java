/*
 * A Robolectric test of sending device data. A send action whose PUT StandInServer answers with
 * 503 must leave the data queued and schedule a retry thread, and a later send must deliver the
 * queued data along with the new data. The retry thread is found by reflection on the app's
 * SendThread class and its delay field. It is interrupted at the end so it does not keep sleeping
 * after the test.
 */
package com.ralnotor.troposphere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.DeviceDataManager;
import com.ralnotor.troposphere.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Set;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceDataTest {

    @After
    public void tearDown() {
        App.destroy();
        StandInServer.reset();
    }

    /** A DeviceDataManager send thread started after the snapshot, sleeping the given delay. */
    private static Thread sendThread(Set<Thread> before, int delay) {
        // Scans every live thread; threads in the snapshot are skipped so that a thread from an
        // earlier test isn't picked up.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            try {
                if (!before.contains(thread) && thread.getClass().getSimpleName().equals("SendThread")) {
                    // delay is read by reflection; a missing field fails the test with an
                    // AssertionError.
                    Field field = thread.getClass().getDeclaredField("delay");
                    field.setAccessible(true);
                    if (field.getInt(thread) == delay) {
                        return thread;
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // null lets waitUntil keep polling until the thread exists.
        return null;
    }

    @Test
    public void failedSendIsRescheduledAndQueuedDataReachesTheServerSigned() throws Exception {
        // A mark unique to this run, so data from other runs can't match.
        String mark = "run-" + System.nanoTime();
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Every PUT to /devicedata fails with 503 until reset.
        StandInServer.serve("/devicedata", 503, null, new byte[0]);
        NavigationManager manager = App.navigation(App.start().get());
        manager.handleUrl("action://devicedata/send?params=" + Utils.encode("{\"test_mark\": \"" + mark + "\"}"));

        // The failed PUT is retried after ERROR_SEND_DELAY (3 minutes).
        Thread[] retry = new Thread[1];
        // 3 * 60 * 1000 = 180000 ms, the retry delay; the array cell carries the found thread out
        // of the lambda.
        App.waitUntil(() -> (retry[0] = sendThread(before, 3 * 60 * 1000)) != null);
        assertTrue(StandInServer.requests().stream().anyMatch(r -> r.method().equals("PUT") && new String(r.body()).contains(mark)));
        // The data that failed stays in the to-send queue.
        assertEquals(mark, DeviceDataManager.getInstance().getToSend().get("test_mark"));

        // The next send (after SEND_DELAY) carries what failed; the server checks the signature.
        StandInServer.reset();
        manager.handleUrl("action://devicedata/send?params=" + Utils.encode("{\"test_resend\": \"" + mark + "\"}"));
        App.waitUntil(() -> mark.equals(DeviceDataManager.getInstance().getSent().get("test_mark"))
                && mark.equals(DeviceDataManager.getInstance().getSent().get("test_resend")));
        assertTrue(DeviceDataManager.getInstance().getToSend().isEmpty());
        String body = new String(StandInServer.requests().get(StandInServer.requests().size() - 1).body());
        assertTrue(body, body.contains(mark) && body.contains("test_resend"));
        // Stops the retry thread, which is still sleeping through its 3 minutes.
        retry[0].interrupt();
    }
}

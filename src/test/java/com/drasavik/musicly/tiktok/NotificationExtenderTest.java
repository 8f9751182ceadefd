/*
 * Checks that the manifest exposes the app's NotificationExtender for OneSignal's extender action,
 * then passes a push through it. The Recording subclass keeps the notification it receives and the
 * app's own answer in static fields. The test drives OneSignal's work handler directly and then
 * reads those fields.
 */
package com.drasavik.musicly.tiktok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.drasavik.musicly.tiktok.remote.NotificationExtender;
import com.onesignal.OSNotificationReceivedResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationExtenderTest {

    /** Records what OneSignal hands to the app's extender, and what the extender answers. */
    public static class Recording extends NotificationExtender {
        /**
         * Filled in when a notification is processed; answer stays null until then.
         */
        static OSNotificationReceivedResult received;
        static Boolean answer;

        @Override
        protected boolean onNotificationProcessing(OSNotificationReceivedResult notification) {
            received = notification;
            answer = super.onNotificationProcessing(notification);
            return answer;
        }
    }

    @Test
    public void oneSignalFindsTheExtenderAndKeepsDisplayingThePush() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The query is limited to this package, so exactly one manifest entry may carry the
        // action, and it must name the app's class, not Recording.
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent("com.onesignal.NotificationExtender").setPackage(app.getPackageName()), 0);
        assertEquals(1, found.size());
        assertEquals(NotificationExtender.class.getName(), found.get(0).serviceInfo.name);

        Recording extender = Robolectric.buildService(Recording.class).create().get();
        // OneSignal payload with a title, an alert and custom JSON whose "i" field becomes the
        // notification id. The timestamp is in seconds.
        Intent work = new Intent().putExtra("json_payload",
                "{\"alert\":\"New videos\",\"title\":\"Hello\",\"custom\":\"{\\\"i\\\":\\\"push-1\\\"}\"}")
                .putExtra("timestamp", System.currentTimeMillis() / 1000L);
        // onHandleWork is looked up as a declared method and made accessible, then invoked the way
        // the job would. It parses the payload and calls onNotificationProcessing.
        Method onHandleWork = com.onesignal.NotificationExtenderService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(extender, work);

        assertEquals("Hello", Recording.received.payload.title);
        assertEquals("push-1", Recording.received.payload.notificationID);
        // False from the extender leaves OneSignal to display the notification itself.
        assertFalse(Recording.answer);
    }
}

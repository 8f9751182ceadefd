/*
 * OneSignal hook that returns false for each received notification, so the SDK still shows it in
 * the usual way.
 */
package com.drasavik.musicly.tiktok.remote;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

public class NotificationExtender extends NotificationExtenderService {
    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult notification) {
        return false;
    }
}

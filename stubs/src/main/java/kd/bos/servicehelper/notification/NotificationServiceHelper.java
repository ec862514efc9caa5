/* Stand-in for the kd.bos platform API, written from the plug-ins' calls; the platform itself cannot be had here. */
package kd.bos.servicehelper.notification;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.notification.NotificationFormInfo;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Keeps each notification sent to a user as a "bos_notification" record in the store. */
public class NotificationServiceHelper {
    public static void sendNotification(List<String> userIds, NotificationFormInfo info) {
        for (String userId : userIds) {
            DynamicObject notification = BusinessDataServiceHelper.newDynamicObject("bos_notification");
            notification.set("user", userId);
            notification.set("title", info.getNotification().getTitle());
            notification.set("content", info.getNotification().getContent());
            DataStore.save(notification);
        }
    }
}

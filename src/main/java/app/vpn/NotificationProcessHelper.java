/*
 * Static helpers that look up or create one fixed notification channel id with high importance,
 * and that wait on or forcibly end a child Process.
 */
package app.vpn;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import java.util.concurrent.TimeUnit;

public abstract class NotificationProcessHelper {
   public static NotificationChannel getChannel(NotificationManager nm) {
      return nm.getNotificationChannel("com.google.android.gms.availability");
   }

   public static NotificationChannel createChannel(String name) {
      return new NotificationChannel("com.google.android.gms.availability", name, NotificationManager.IMPORTANCE_HIGH);
   }

   public static void destroyProcess(Process process) {
      process.destroyForcibly();
   }

   public static boolean waitForProcess(Process process, TimeUnit timeUnit) throws InterruptedException {
      // The wait is capped at 3 units of the given TimeUnit; false means the process was still
      // running when the time ran out.
      return process.waitFor(3L, timeUnit);
   }
}

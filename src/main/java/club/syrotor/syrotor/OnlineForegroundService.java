/*
 * Keeps the app running as a foreground service during a conference, with an ongoing notification
 * that shows the conference name and reopens ConferenceActivity when tapped. Callers drive it with
 * start-command intents. The start action creates the channel, builds the notification and calls
 * startForeground, and the stop action removes the notification and stops the service. The name is
 * read from each command intent into a field that the notification builder then reads, so it must
 * travel in the same intent as the start action.
 */
package club.syrotor.syrotor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

public class OnlineForegroundService extends Service {

    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";

    /**
     * Holds the name from the latest command, or null when the intent lacks the extra;
     * startForegroundService turns null into empty text.
     */
    private String conferenceName = "";

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Read before the action is dispatched on every command, including stop, so a stop
            // intent without the extra sets the name to null.
            conferenceName = intent.getStringExtra(getString(R.string.CONFERENCE_NAME));
            switch (action) {
                case ACTION_START_FOREGROUND_SERVICE:
                    startForegroundService();
                    break;
                case ACTION_STOP_FOREGROUND_SERVICE:
                    stopForegroundService();
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void startForegroundService(){
        String NOTIFICATION_CHANNEL_ID;
        // Channels exist only from API 26; below that the builder gets an empty channel id, which
        // NotificationCompat does not use on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NOTIFICATION_CHANNEL_ID = createNotificationChannel("SYROTOR", "Conference");
        } else {
            NOTIFICATION_CHANNEL_ID = "";
        }
        Intent notificationIntent = new Intent(this, ConferenceActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across starts, and
        // SINGLE_TOP brings back a ConferenceActivity already on top instead of stacking another.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle("SYROTOR");
        mBuilder.setContentTitle("SYROTOR");
        if (conferenceName != null) {
            bigTextStyle.bigText(conferenceName);
            mBuilder.setContentText(conferenceName);
        } else {
            bigTextStyle.bigText("");
            mBuilder.setContentText("");
        }
        mBuilder.setStyle(bigTextStyle);
        mBuilder.setWhen(System.currentTimeMillis());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mBuilder.setSmallIcon(R.drawable.ic_notification);
        else
            mBuilder.setSmallIcon(R.mipmap.ic_launcher_round);
        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_round);
        mBuilder.setLargeIcon(icon);
        mBuilder.setPriority(Notification.PRIORITY_MAX);
        mBuilder.setContentIntent(pendingIntent);
        Notification notification = mBuilder.build();
        // Id 1 ties this notification to the service, and stopForeground(true) in
        // stopForegroundService removes the same notification.
        startForeground(1, notification);
    }

    private void stopForegroundService() {
        stopForeground(true);
        stopSelf();
    }

    /**
     * Create the NotificationChannel, but only on API 26+ because
     * the NotificationChannel class is new and not in the support library
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName) {
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_LOW);
        chan.setShowBadge(false);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return chan.getId();
    }

}

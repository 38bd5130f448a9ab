/*
 * Turns each incoming Firebase Cloud Messaging message into a local notification.
 * onMessageReceived hands the message to sendNotification, which runs an AsyncTask. doInBackground
 * reads the data payload, downloads any icon or thumbnail and fills the notification builder and
 * tap intent. onPostExecute then runs on the main thread: it attaches a PendingIntent, plays the
 * default notification sound and posts the notification. The TYPE value picks the style, action
 * label and target, while messages without data fall back to the notification payload and open
 * MainActivity.
 */
package com.symeto.hotspot.captive.portal.scanner.messaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.symeto.hotspot.captive.portal.scanner.MainActivity;
import com.symeto.hotspot.captive.portal.scanner.R;
import com.symeto.hotspot.captive.portal.scanner.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Keys read from the message's data map; KEY_TEXT, KEY_VIDEO, KEY_URL, KEY_APP and
     * KEY_NOTIFICATION also serve as the TYPE values the switch compares against.
     */
    private static final String KEY_TYPE = "TYPE";
    private static final String KEY_URL_THUMBNAIL = "URL_THUMBNAIL";
    private static final String KEY_URL_ICON = "URL_ICON";
    private static final String KEY_BIG_TEXT = "BIG_TEXT";
    private static final String KEY_TEXT = "TEXT";
    private static final String KEY_TITLE = "TITLE";
    private static final String KEY_URL = "URL";
    private static final String KEY_VIDEO = "VIDEO";
    private static final String KEY_APP = "APP";
    private static final String KEY_NOTIFICATION = "NOTIFICATION";
    private static final String KEY_ACTIVITY = "ACTIVITY";
    /**
     * Gives each posted notification its own id, starting at 1, so later messages add
     * notifications rather than replacing earlier ones; being static, it starts over only when the
     * class is loaded again.
     */
    private static final AtomicInteger notificationIdCounter = new AtomicInteger(0);

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        sendNotification(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        // The new registration token is only written to the log.
        Logger.i("Message token: " + token);
    }

    private void sendNotification(RemoteMessage remoteMessage) {
        Logger.i("Message data: " + remoteMessage.getData());
        // The work runs off the main thread because the image downloads use blocking network I/O;
        // the fields below carry the results from doInBackground to onPostExecute.
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            Intent intent = null;
            PendingIntent pendingIntent = null;
            // Resolved when the task object is created, on the thread that calls sendNotification.
            String channelId = getString(R.string.default_notification_channel_id);
            private Uri defaultSoundUri;
            NotificationCompat.Builder notificationBuilder;
            private NotificationManager notificationManager;

            String text = "";
            String title = "";
            // Defaults used when a key is missing: type TEXT, an empty title and text, and no
            // action label, icon or intent.
            String type = KEY_TEXT;
            String textAction = null;
            Integer icon = null;

            @Override
            protected Void doInBackground(Void... voids) {
                defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId);
                notificationBuilder.setSmallIcon(R.drawable.ic_info);

                // An empty data map means the message carries only a notification payload, which
                // the else branch handles.
                if (remoteMessage.getData().size() > 0) {
                    Map<String, String> data = remoteMessage.getData();

                    if (data.containsKey(KEY_TYPE)) {
                        // Trimmed and upper-cased with the root locale so that, for example, "
                        // video " becomes "VIDEO" and matches the switch whatever the device
                        // language.
                        type = data.get(KEY_TYPE).trim().toUpperCase(Locale.ROOT);
                    }
                    if (data.containsKey(KEY_TEXT)) {
                        text = data.get(KEY_TEXT).trim();
                    }
                    if (data.containsKey(KEY_TITLE)) {
                        title = data.get(KEY_TITLE).trim();
                    }
                    System.out.println("TYPE: " + type);
                    notificationBuilder.setContentTitle(title);
                    notificationBuilder.setContentText(text);
                    URL url;
                    Bitmap bitmap;
                    // The icon is fetched over HTTP(S) and decoded. If the URL is malformed or the
                    // request fails, the exception is printed and bitmap stays null.
                    if (data.containsKey(KEY_URL_ICON)) {
                        String strUrl = data.get(KEY_URL_ICON).trim();
                        bitmap = null;
                        try {
                            url = new URL(strUrl);
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            try {
                                connection.setDoInput(true);
                                connection.connect();
                                try (InputStream input = connection.getInputStream()) {
                                    bitmap = BitmapFactory.decodeStream(input);
                                }
                                notificationBuilder.setLargeIcon(bitmap);
                            } finally {
                                // Disconnecting in finally releases the connection whether
                                // decoding succeeded or threw.
                                connection.disconnect();
                            }
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Without URL_ICON, the bundled ic_scanner_round mipmap becomes the large
                        // icon.
                        bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_scanner_round);
                    }
                    notificationBuilder.setLargeIcon(bitmap);

                    // A TYPE that matches none of the cases leaves intent, icon and textAction
                    // null, so the notification shows only its title, text and large icon.
                    switch (type) {
                        case KEY_TEXT:
                            String strActivity;
                            // Optional expanded body; this local text shadows the task's text
                            // field only inside this block.
                            if (data.containsKey(KEY_BIG_TEXT)) {
                                String text = data.get(KEY_BIG_TEXT).trim();
                                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
                            }
                            icon = R.drawable.qrcode_scan;
                            textAction = getString(R.string.go);
                            // ACTIVITY must hold a fully qualified class name for Class.forName.
                            // If the key is absent or the class cannot be found, intent stays
                            // null, so no action button is added even though its label is set.
                            try {
                                if(data.containsKey(KEY_ACTIVITY)) {
                                    strActivity = data.get(KEY_ACTIVITY).trim();
                                    Class<?> classActivity = Class.forName(strActivity);
                                    intent = new Intent(MyFirebaseMessagingService.this, classActivity);
                                }
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            }
                            break;
                        case KEY_VIDEO:
                            // A missing URL_THUMBNAIL leaves the empty string, so new URL("")
                            // throws MalformedURLException; it is caught and the notification just
                            // lacks the big picture.
                            String strUrlThumbnail = "";
                            String strUrlVideo = "";
                            if (data.containsKey(KEY_URL)) {
                                strUrlVideo = data.get(KEY_URL).trim();
                            }
                            if (data.containsKey(KEY_URL_THUMBNAIL)) {
                                strUrlThumbnail = data.get(KEY_URL_THUMBNAIL).trim();
                            }
                            URL urlThumbnail;
                            try {
                                urlThumbnail = new URL(strUrlThumbnail);
                                HttpURLConnection connection = (HttpURLConnection) urlThumbnail.openConnection();
                                try {
                                    connection.setDoInput(true);
                                    connection.connect();
                                    Bitmap thumbnailBitmap;
                                    try (InputStream input = connection.getInputStream()) {
                                        thumbnailBitmap = BitmapFactory.decodeStream(input);
                                    }
                                    // bigLargeIcon receives the large-icon bitmap from above, so
                                    // the expanded view keeps showing it.
                                    notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(thumbnailBitmap).bigLargeIcon(bitmap));
                                } finally {
                                    connection.disconnect();
                                }
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            icon = R.drawable.ic_youtube;
                            textAction = getString(R.string.watch);
                            // The action opens the video URL in whichever app handles ACTION_VIEW
                            // for it; without a URL key the Uri is empty.
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrlVideo));
                            break;
                        case KEY_URL:
                            String strUrlWeb = "";
                            if (data.containsKey(KEY_URL)) {
                                strUrlWeb = data.get(KEY_URL).trim();
                            }
                            if (data.containsKey(KEY_BIG_TEXT)) {
                                String text = data.get(KEY_BIG_TEXT).trim();
                                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
                            }
                            icon = R.drawable.ic_web;
                            textAction = getString(R.string.go);
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrlWeb));
                            break;
                        case KEY_APP:
                            String strUrlApp = "";
                            if (data.containsKey(KEY_BIG_TEXT)) {
                                String text = data.get(KEY_BIG_TEXT).trim();
                                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
                            }
                            // Uses the same download pattern as VIDEO, but only when a thumbnail
                            // URL is present.
                            if (data.containsKey(KEY_URL_THUMBNAIL)) {
                                String strUrlImage = data.get(KEY_URL_THUMBNAIL).trim();
                                try {
                                    url = new URL(strUrlImage);
                                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                    try {
                                        connection.setDoInput(true);
                                        connection.connect();
                                        Bitmap thumbnailBitmap;
                                        try (InputStream input = connection.getInputStream()) {
                                            thumbnailBitmap = BitmapFactory.decodeStream(input);
                                        }
                                        notificationBuilder.setLargeIcon(bitmap);
                                        notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(thumbnailBitmap).bigLargeIcon(bitmap));
                                    } finally {
                                        connection.disconnect();
                                    }
                                } catch (MalformedURLException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (data.containsKey(KEY_URL)) {
                                strUrlApp = data.get(KEY_URL).trim();
                            }
                            icon = R.drawable.ic_web;
                            textAction = getString(R.string.download);
                            // The download action opens the URL in whichever app handles
                            // ACTION_VIEW for it.
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrlApp));
                            break;
                        case KEY_NOTIFICATION:
                            if (data.containsKey(KEY_BIG_TEXT)) {
                                String text = data.get(KEY_BIG_TEXT).trim();
                                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
                            }
                            icon = R.drawable.qrcode_scan;
                            // With no intent, onPostExecute adds neither an action nor a tap
                            // target.
                            intent = null;
                            break;
                    }
                } else {
                    if (remoteMessage.getNotification() != null) {
                        notificationBuilder.setContentTitle(remoteMessage.getNotification().getTitle());
                        notificationBuilder.setContentText(remoteMessage.getNotification().getBody());
                    }
                    // CLEAR_TOP finishes any activities above an existing MainActivity in its task
                    // instead of stacking another copy on top of them.
                    intent = new Intent(MyFirebaseMessagingService.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The icon is set, but textAction stays null, so only the tap target is
                    // attached.
                    icon = R.drawable.qrcode_scan;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                if (intent != null) {
                    // Request code 0 with FLAG_UPDATE_CURRENT means a new intent that equals an
                    // earlier one under Intent.filterEquals reuses and updates that PendingIntent.
                    // FLAG_IMMUTABLE stops the receiving side from altering the intent.
                    pendingIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, 0,
                            intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    // The button needs both a label and the intent, while the content intent alone
                    // already makes a tap on the notification open the target.
                    if (textAction != null)
                        notificationBuilder.addAction(icon, textAction, pendingIntent);
                    notificationBuilder.setContentIntent(pendingIntent);
                }
                // The sound is played directly here, separately from posting the notification.
                Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), defaultSoundUri);
                ringtone.play();
                // Posted last, once the builder is complete, under the next counter value.
                notificationManager.notify(notificationIdCounter.incrementAndGet(), notificationBuilder.build());
            }
        };
        // execute runs the task on AsyncTask's shared serial executor, so messages are processed
        // one at a time in arrival order.
        asyncTask.execute();
    }
}

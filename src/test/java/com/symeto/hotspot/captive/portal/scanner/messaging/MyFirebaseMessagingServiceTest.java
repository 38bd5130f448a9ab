/*
 * Robolectric tests that hand RemoteMessages to MyFirebaseMessagingService.onMessageReceived and
 * inspect the notification it posts through the shadow NotificationManager. setUp starts a
 * loopback HTTP server that answers every path with one PNG, registers the default notification
 * sound with the shadow media player, makes AsyncTasks run inline and creates the service. receive
 * builds or takes a message, delivers it, drains the main looper and returns the one notification
 * that was added. centre compares images by their middle pixel, so a downloaded or resource image
 * can be matched whatever size it is decoded at.
 */
package com.symeto.hotspot.captive.portal.scanner.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.symeto.hotspot.captive.portal.scanner.MainActivity;
import com.symeto.hotspot.captive.portal.scanner.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private HttpServer server;
    private String images;
    private MyFirebaseMessagingService service;
    private NotificationManager notificationManager;

    @Before
    public void setUp() throws Exception {
        // Images that messages name come from a loopback server; it serves the ic_youtube PNG.
        byte[] png;
        // openRawResource yields the drawable's file bytes unchanged, which the server returns as
        // the response body.
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.drawable.ic_youtube)) {
            png = in.readAllBytes();
        }
        // Port 0 lets the system choose a free port and backlog 0 uses its default, so tests never
        // clash on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same bytes with an exact Content-Length, so thumbnail.png, icon.png
        // and app.png are all the ic_youtube image.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        server.start();
        // The trailing slash lets tests append a bare file name, as in images + "icon.png".
        images = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The host's default notification sound, which the service plays on every message.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo());
        // Running the executor's work on the calling thread makes any AsyncTask finish its
        // background step at once, leaving only its main-thread result for the looper idle in
        // receive.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        notificationManager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once and frees its port before the next test's server
        // starts.
        server.stop(0);
    }

    /**
     * Arguments alternate key and value; an odd count throws at keysAndValues[i + 1].
     */
    private Notification receive(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        return receive(message.build());
    }

    private Notification receive(RemoteMessage message) {
        // The list before delivery is kept so the new notification can be picked out afterwards.
        List<Notification> before = shadowOf(notificationManager).getAllNotifications();
        service.onMessageReceived(message);
        // Work the service posts to the main thread runs only here, before the notifications are
        // read again.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> all = shadowOf(notificationManager).getAllNotifications();
        // Each message gets an id of its own, so none replaces an earlier one.
        assertEquals(before.size() + 1, all.size());
        // Removing the earlier notifications leaves only the one just added, which the size check
        // above proves is exactly one.
        all.removeAll(before);
        return all.get(0);
    }

    /** The colour at a bitmap's centre, which tells the placeholder images apart at any size. */
    private static int centre(Bitmap bitmap) {
        // For a 48 by 48 bitmap this reads pixel (24, 24); for a width of 5 it reads column 2.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Decoding needs a bitmap resource such as a PNG or mipmap.
     */
    private int centre(int drawable) {
        return centre(BitmapFactory.decodeResource(service.getResources(), drawable));
    }

    /**
     * The shadow returns the Intent the PendingIntent wraps, so tests can read its component,
     * action and data.
     */
    private static Intent opened(PendingIntent pendingIntent) {
        return shadowOf(pendingIntent).getSavedIntent();
    }

    @Test
    public void dataMessageBecomesNotification() {
        // The padded " Offer " is expected back trimmed, and ACTIVITY names the class to open.
        Notification notification = receive("TITLE", " Offer ", "TEXT", "Scan now", "BIG_TEXT", "All the text",
                "ACTIVITY", MainActivity.class.getName());

        assertEquals("Offer", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Scan now", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("All the text", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // With no image named, the large icon is expected to be the app's round launcher mipmap.
        assertEquals(centre(R.mipmap.ic_scanner_round), centre(notification.getLargeIcon().getBitmap()));
        assertEquals("Go", notification.actions[0].title);
        assertEquals(MainActivity.class.getName(), opened(notification.contentIntent).getComponent().getClassName());
        // Android 12 and later refuse a PendingIntent without a mutability flag.
        assertTrue((shadowOf(notification.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
    }

    @Test
    public void notificationMessageOpensMainActivity() {
        // The bundle carries notification-payload keys for title and body rather than data pairs.
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Hello");
        bundle.putString("gcm.n.body", "World");
        Notification notification = receive(new RemoteMessage(bundle));

        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("World", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNull(notification.actions);
        Intent intent = opened(notification.contentIntent);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // CLEAR_TOP is expected so that opening reuses an existing MainActivity instead of
        // stacking another.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void newTokenIsLogged() {
        service.onNewToken("token-1");

        // The token is expected in the log after the prefix "Message token: ".
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("Message token: token-1")));
    }

    @Test
    public void videoShowsDownloadedImagesAndWatchOpensUrl() {
        // The type matches in any device language, Turkish too, where "i" uppercases to a dotted capital I.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("tr"));
        Notification notification;
        try {
            // " video " is padded and lowercase, so matching must trim and fold case.
            notification = receive("TYPE", " video ", "URL", "https://video.example/v",
                    "URL_THUMBNAIL", images + "thumbnail.png", "URL_ICON", images + "icon.png");
        } finally {
            Locale.setDefault(locale);
        }

        // The large icon is the downloaded PNG, which is ic_youtube itself, so their centres
        // match.
        assertEquals(centre(R.drawable.ic_youtube), centre(notification.getLargeIcon().getBitmap()));
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class));
        assertEquals("Watch", notification.actions[0].title);
        assertEquals("https://video.example/v", opened(notification.actions[0].actionIntent).getDataString());

        // Without URL_THUMBNAIL no picture is set, yet the Watch action is still added.
        notification = receive("TYPE", "VIDEO", "URL", "https://video.example/v");
        assertNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class));
        assertEquals("Watch", notification.actions[0].title);
    }

    @Test
    public void typeChoosesTheAction() {
        // A URL type opens the given address with ACTION_VIEW from the content intent.
        Notification url = receive("TYPE", "URL", "URL", "https://web.example/");
        assertEquals("Go", url.actions[0].title);
        assertEquals(Intent.ACTION_VIEW, opened(url.contentIntent).getAction());
        assertEquals("https://web.example/", opened(url.contentIntent).getDataString());

        Notification app = receive("TYPE", "APP", "URL", "https://store.example/app", "URL_THUMBNAIL", images + "app.png");
        assertEquals("Download", app.actions[0].title);
        assertEquals("https://store.example/app", opened(app.contentIntent).getDataString());
        assertNotNull(app.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class));

        // A NOTIFICATION type, an unknown type and an ACTIVITY naming a class that does not exist
        // each give a notification with its title but no action and no content intent.
        for (Notification none : new Notification[]{receive("TYPE", "NOTIFICATION", "TITLE", "News"),
                receive("TYPE", "OTHER", "TITLE", "News"), receive("ACTIVITY", "no.such.Activity", "TITLE", "News")}) {
            assertEquals("News", none.extras.getString(Notification.EXTRA_TITLE));
            assertNull(none.actions);
            assertNull(none.contentIntent);
        }
    }
}

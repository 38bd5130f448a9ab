/*
 * Robolectric tests that start MainActivity and drive the PermissionsFragment dialog it shows,
 * reading the outcome through shadows. shownDialog drains the main looper and returns the showing
 * dialog, and rowTitle reads one row of its list. The first test needs an emulated SDK of 33 or
 * more, since MainActivity asks only on Tiramisu and later. The other two grant the notification
 * permission first, so any dialog they find is the one they show themselves.
 */
package com.symeto.hotspot.captive.portal.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.symeto.hotspot.captive.portal.scanner.fragment.PermissionsFragment;
import com.symeto.hotspot.captive.portal.scanner.util.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * DialogFragment.show commits its transaction asynchronously, so the dialog exists only after
     * the queued main-looper work runs; the cast expects the fragment to build an AlertDialog.
     */
    private static AlertDialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Passing a null convertView makes the adapter build a fresh row, whose R.id.title text is
     * what the dialog shows for that position.
     */
    private static String rowTitle(ListView listView, int position) {
        return ((TextView) listView.getAdapter().getView(position, null, listView)
                .findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void startCreatesChannelAndAsksForNotifications() {
        // setup() drives the activity through create, start and resume, so onCreate has already
        // made the channel and queued the dialog.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.getSystemService(NotificationManager.class)
                .getNotificationChannel(activity.getString(R.string.default_notification_channel_id)));
        AlertDialog dialog = shownDialog();
        ListView listView = dialog.findViewById(R.id.listView);
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals(activity.getString(R.string.permission_notifications_title), rowTitle(listView, 0));
        // The click only queues work, so the looper is idled before the recorded permission
        // request is read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        assertEquals(MainActivity.PERMISSIONS_REQUEST_CODE, request.requestCode);
    }

    @Test
    public void dialogListsEveryPermissionAndAcceptAsksForAllWithKey() {
        // With the notification permission granted the app shows no dialog of its own.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // No fragments means the activity added no dialog of its own once the permission was
        // granted.
        assertEquals(0, activity.getSupportFragmentManager().getFragments().size());

        ArrayList<Permission> permissions = new ArrayList<>();
        permissions.add(new Permission(Manifest.permission.CAMERA, "Camera", "Scans codes", R.drawable.qrcode_scan));
        permissions.add(new Permission(Manifest.permission.ACCESS_FINE_LOCATION, "Location", "Finds networks", R.drawable.ic_web));
        Bundle arguments = new Bundle();
        arguments.putSerializable("permissions", permissions);
        // A key of 7 differs from PERMISSIONS_REQUEST_CODE (100), so the request code checked
        // below can only have come from this argument.
        arguments.putInt("key", 7);
        PermissionsFragment fragment = new PermissionsFragment();
        fragment.setArguments(arguments);
        fragment.show(activity.getSupportFragmentManager(), "permissions");

        AlertDialog dialog = shownDialog();
        // The test expects a dialog that back or an outside tap cannot dismiss.
        assertFalse(shadowOf(dialog).isCancelable());
        ListView listView = dialog.findViewById(R.id.listView);
        assertEquals(2, listView.getAdapter().getCount());
        assertEquals("Camera", rowTitle(listView, 0));
        assertEquals("Location", rowTitle(listView, 1));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The requested names keep the order of the argument list, Camera before Location.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION},
                request.requestedPermissions);
        assertEquals(7, request.requestCode);
    }

    @Test
    public void dialogWithoutArgumentsOpensEmpty() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No arguments are set at all, neither "permissions" nor "key".
        new PermissionsFragment().show(activity.getSupportFragmentManager(), "permissions");

        ListView listView = shownDialog().findViewById(R.id.listView);
        // Zero rows shows that missing arguments are expected to give an empty list rather than a
        // failure.
        assertEquals(0, listView.getCount());
    }
}

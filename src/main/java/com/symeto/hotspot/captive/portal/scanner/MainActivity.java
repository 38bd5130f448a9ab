package com.symeto.hotspot.captive.portal.scanner;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.symeto.hotspot.captive.portal.scanner.fragment.PermissionsFragment;
import com.symeto.hotspot.captive.portal.scanner.util.Permission;

import java.util.ArrayList;

/**
 * The launcher activity. It creates the channel that the push service posts to and, where the
 * notification permission is missing, shows the dialog that asks for it.
 */
public class MainActivity extends AppCompatActivity {

    /** Request code of the permissions asked for from the permissions dialog. */
    public static final int PERMISSIONS_REQUEST_CODE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Channels exist from Android 8; notifications posted to a missing channel are dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id),
                    getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // Android 13 and later ask at run time for the permission to post notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && savedInstanceState == null
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            ArrayList<Permission> permissions = new ArrayList<>();
            permissions.add(new Permission(Manifest.permission.POST_NOTIFICATIONS,
                    getString(R.string.permission_notifications_title),
                    getString(R.string.permission_notifications_description), R.drawable.ic_info));
            Bundle arguments = new Bundle();
            arguments.putSerializable("permissions", permissions);
            arguments.putInt("key", PERMISSIONS_REQUEST_CODE);
            PermissionsFragment fragment = new PermissionsFragment();
            fragment.setArguments(arguments);
            fragment.show(getSupportFragmentManager(), "permissions");
        }
    }
}

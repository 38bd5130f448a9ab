/*
 * Shows a dialog that lists the permissions the app needs and requests them when the user accepts.
 * onCreate reads the "permissions" list and "key" from the arguments, then builds the adapter and
 * an array of permission names. onCreateDialog runs after onCreate in the DialogFragment
 * lifecycle, so both are ready when it puts the adapter into the inflated list and wires the
 * accept button to the system request.
 */
package com.symeto.hotspot.captive.portal.scanner.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.symeto.hotspot.captive.portal.scanner.R;
import com.symeto.hotspot.captive.portal.scanner.adapter.PermissionAdapter;
import com.symeto.hotspot.captive.portal.scanner.util.Permission;

import java.util.ArrayList;

public class PermissionsFragment extends DialogFragment {

    private PermissionAdapter permissionAdapter;
    private ArrayList<Permission> permissionsArray;
    private String[] messages;
    private ListView listView;
    private String[] permissions;
    private int key;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        // It cannot be cancelled and has only a positive button, so it closes only by accepting.
        // DialogFragment applies its own cancelable flag to the dialog, so that one is cleared too.
        setCancelable(false);
        builder.setView(getContentView()).setCancelable(false)
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Asks for every listed permission at once; the outcome arrives in the
                        // host activity's onRequestPermissionsResult with key as its request code.
                        ActivityCompat.requestPermissions(getActivity(), permissions, key);
                    }
                });
        return builder.create();
    }

    private View getContentView() {
        // Inflated with a null parent because the dialog's view hierarchy does not exist yet; the
        // builder attaches the view.
        View content = getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_permissions, null);
        listView = content.findViewById(R.id.listView);
        listView.setAdapter(permissionAdapter);
        return content;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter, names and key are filled only when arguments were supplied.
        if (getArguments() != null) {
            permissionsArray = (ArrayList<Permission>) getArguments().getSerializable("permissions");
            permissionAdapter = new PermissionAdapter();
            permissionAdapter.setEntities(permissionsArray);
            // Copies each Permission's name into the array passed to requestPermissions, keeping
            // list order; for example, a two-entry list gives a two-element array.
            permissions = new String[permissionsArray.size()];
            int i = 0;
            for (Permission permission : permissionsArray) {
                permissions[i] = permission.getName();
                i++;
            }
            key = getArguments().getInt("key");
        }
    }
}

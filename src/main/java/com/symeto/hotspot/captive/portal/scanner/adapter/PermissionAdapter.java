/*
 * Feeds a ListView with one row per Permission, showing its title, description and icon. The list
 * given to setEntities backs getCount and getItem. getView recycles row views through a holder
 * kept in each view's tag, so the child views are looked up once per inflated row.
 */
package com.symeto.hotspot.captive.portal.scanner.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.symeto.hotspot.captive.portal.scanner.R;
import com.symeto.hotspot.captive.portal.scanner.util.Permission;

import java.util.ArrayList;
import java.util.List;

public class PermissionAdapter extends BaseAdapter {

    private List<Permission> dataset = new ArrayList<>();

    /**
     * Keeps the given list itself rather than a copy, then tells the attached ListView to redraw
     * its rows.
     */
    public void setEntities(List<Permission> permissions) {
        this.dataset = permissions;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        PermissionViewHolder permissionViewHolder;
        // A null view means no recycled row is available, so a new one is inflated and its holder
        // is cached in the tag; otherwise the cached holder is reused as is.
        if (itemView == null) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_permission, parent, false);
            permissionViewHolder = new PermissionViewHolder(itemView);
            itemView.setTag(permissionViewHolder);
        } else {
            permissionViewHolder = (PermissionViewHolder) itemView.getTag();
        }
        Permission permission = getItem(position);
        permissionViewHolder.title.setText(permission.getTitle());
        permissionViewHolder.description.setText(permission.getDescripcion());
        permissionViewHolder.icon.setImageResource(permission.getIcon());
        return itemView;
    }

    @Override
    public int getCount() {
        return dataset.size();
    }

    @Override
    public Permission getItem(int position) {
        return dataset.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids follow list order and shift whenever the list
        // is replaced.
        return position;
    }

    /**
     * Holds the three child views of one row so getView can fill them without calling findViewById
     * again.
     */
    private static class PermissionViewHolder {
        public TextView title, description;
        public ImageView icon;

        public PermissionViewHolder(View itemView) {
            this.title = itemView.findViewById(R.id.title);
            this.description = itemView.findViewById(R.id.description);
            this.icon = itemView.findViewById(R.id.icon);
        }
    }
}

package com.symeto.hotspot.captive.portal.scanner.util;

import java.io.Serializable;

/**
 * One Android permission to ask for, with the title, description and icon that the permissions
 * dialog shows for it. Serializable, so a list of them travels in a fragment's arguments.
 */
public class Permission implements Serializable {

    private final String name;
    private final String title;
    private final String descripcion;
    private final int icon;

    public Permission(String name, String title, String descripcion, int icon) {
        this.name = name;
        this.title = title;
        this.descripcion = descripcion;
        this.icon = icon;
    }

    /** The Android permission name that is requested, such as android.permission.POST_NOTIFICATIONS. */
    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getDescripcion() {
        return descripcion;
    }

    /** A drawable resource id. */
    public int getIcon() {
        return icon;
    }
}

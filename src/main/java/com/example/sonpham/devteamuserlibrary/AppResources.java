/*
 * Re-exports three of the host app's generated resource ids, a layout, the launcher icon and the
 * app name, under holders grouped by resource type.
 */
package com.example.sonpham.devteamuserlibrary;

import com.ringingflashlight.smartflash.R;

/**
 * The host app's resources that the library shows.
 */
public class AppResources {
    public static class LayoutResources {
        public static final int activity_test_noti = R.layout.activity_test_noti;
    }

    public static class DrawableResources {
        public static final int ic_launcher = R.drawable.ic_launcher;
    }

    public static class StringResources {
        public static final int app_name = R.string.app_name;
    }
}

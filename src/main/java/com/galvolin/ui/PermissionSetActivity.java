/*
 * Lists the extra permissions from the platform's static config, one row per map entry showing its
 * description. Each row's setting button opens the most specific settings screen that the device
 * can resolve: this app's notification settings for two permission names, and this app's details
 * screen otherwise. Each of those falls back to broader settings screens. A header row sits above
 * the list, and a return button closes the activity.
 */
package com.galvolin.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvolin.engine.GalvolinPlatform;
import com.galvolin.utils.Debug;
import com.galvolin.utils.TR;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PermissionSetActivity extends Activity {

    /**
     * name is the config map key and picks the settings screen, and description is the map value
     * shown in the row.
     */
    private static class PermissionEntry {
        String name;
        String description;

        public PermissionEntry(String name, String description) {
            this.name = name;
            this.description = description;
        }
    }

    /**
     * Cached row lookups, stored in the row view's tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView nameView;
        TextView settingView;
    }

    private class PermissionAdapter extends ArrayAdapter<PermissionEntry> {
        private final LayoutInflater inflater;

        public PermissionAdapter(Context context, List<PermissionEntry> objects) {
            super(context, TR.layout.gg_permission_item);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The given entries are added to the adapter's own list, so the rows follow the order
            // of the list passed in.
            addAll(objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final PermissionEntry entry = getItem(position);
            ViewHolder viewHolder;
            // A null convertView means a new row must be inflated. Otherwise the holder comes from
            // the recycled view's tag.
            if (convertView == null) {
                convertView = inflater.inflate(TR.layout.gg_permission_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.nameView = convertView.findViewById(TR.id.gg_permission_name);
                viewHolder.settingView = convertView.findViewById(TR.id.gg_permission_setting);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.nameView.setText(entry.description);
            // The listener is replaced on every bind, so a recycled row opens the settings for its
            // current entry and not for an earlier one.
            viewHolder.settingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPermissionSettings(entry.name);
                }
            });
            return convertView;
        }
    }

    /**
     * Any exception while starting the settings screen is caught and logged, so a missing handler
     * leaves the user on this screen.
     */
    private void openPermissionSettings(String permType) {
        Intent permSettings = null;
        try {
            // Only these two names lead to notification settings. Every other permission name
            // leads to the app settings chain.
            if (permType.equals("NOTIFICATION_SERVICE") || permType.equals("POST_NOTIFICATIONS"))
                permSettings = getNotificationSettingsIntent(this);
            else permSettings = getAppSettingsIntent(this);
            startActivity(permSettings);
        } catch (Exception e) {
            Debug.w("PermissionSetActivity", e);
        }
    }

    /**
     * resolveActivity returns null when no installed activity handles the intent.
     */
    private static boolean canResolveIntent(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    private static Uri getPackageUri(Context context) {
        // The "package:" URI points the details screen at this app.
        return Uri.parse("package:" + context.getPackageName());
    }

    /**
     * Tries the app's own details screen first, then the general application settings. The last
     * choice, the manage-applications screen, is returned without a resolve check.
     */
    private static Intent getAppSettingsIntent(Context context) {
        Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appSettingsIntent.setData(getPackageUri(context));
        if (canResolveIntent(context, appSettingsIntent)) {
            return appSettingsIntent;
        }
        appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
        if (canResolveIntent(context, appSettingsIntent)) {
            return appSettingsIntent;
        }

        return new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
    }

    private static Intent getNotificationSettingsIntent(Context context) {
        Intent notificationSettingsIntent = null;
        // The per-app notification settings action is used only on API 26 and later. Earlier
        // versions, or a device that cannot resolve it, go to the app settings chain.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationSettingsIntent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            notificationSettingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        }
        if (notificationSettingsIntent != null && canResolveIntent(context, notificationSettingsIntent)) {
            return notificationSettingsIntent;
        }

        return getAppSettingsIntent(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(TR.layout.gg_permission_set);

        List<PermissionEntry> entryList = new ArrayList<>();
        // Rows appear in the iteration order of the map the config returns.
        for (Map.Entry<String, String> entry : GalvolinPlatform.getInstance().getStaticConfig().getExtraPermissionMap().entrySet()) {
            PermissionEntry item = new PermissionEntry(entry.getKey(), entry.getValue());
            entryList.add(item);
        }
        ListView listView = findViewById(TR.id.gg_list_permission);
        View headerView = View.inflate(this, TR.layout.gg_permission_header, null);
        // The header is added before setAdapter, which older platform versions require for header
        // views.
        listView.addHeaderView(headerView);
        PermissionAdapter permsAdapter = new PermissionAdapter(this, entryList);
        ImageView permissionReturn = findViewById(TR.id.gg_permission_return);
        listView.setAdapter(permsAdapter);
        permissionReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

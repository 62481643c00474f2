/*
 * Binds a list of AppInfo entries to rows that show each app's icon, label and an enabled
 * checkbox. The list is held by reference, so toggling a row changes the caller's AppInfo objects.
 * A click on the checkbox or anywhere on the row goes through the same sequence: it reports the
 * old state to the listener, then flips the checkbox and the model.
 */
package lanvitra.mobi.ringingflashlight.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ringingflashlight.smartflash.R;

import java.util.ArrayList;

import lanvitra.mobi.ringingflashlight.activity.MyApplication;
import lanvitra.mobi.ringingflashlight.listener.EventListener;
import lanvitra.mobi.ringingflashlight.model.AppInfo;

public class AppListAdapter extends RecyclerView.Adapter {

    Context context;
    ArrayList<AppInfo> apps;
    /**
     * Row clicks call this directly, so it must be set before the list takes any input.
     */
    public EventListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((AppViewHolder) holder, position);
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAppViewHolder(parent, viewType);
    }

    public AppListAdapter(Context context, ArrayList<AppInfo> apps) {
        this.context = context;
        this.apps = apps;
    }


    public AppViewHolder createAppViewHolder(ViewGroup parent, int viewType) {
        return new AppViewHolder(LayoutInflater.from(context).inflate(R.layout.item_app_list, parent, false));
    }

    public void bindViewHolder(AppViewHolder holder, int position) {
        AppInfo app = apps.get(position);
        // A null entry is skipped and its row's views are left as they were.
        if (app != null) {

            holder.iconView.setImageDrawable(app.getIcon());
            holder.nameView.setText(app.getLabel());

            // The checkbox is set on every bind, both ways, so a reused row shows this app's state
            // rather than the previous one.
            if (app.isEnabled()) holder.checkBox.setChecked(true);
            else holder.checkBox.setChecked(false);
        }
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    public class AppViewHolder extends RecyclerView.ViewHolder {

        AppCompatCheckBox checkBox;
        AppCompatImageView iconView;
        AppCompatTextView nameView;

        public AppViewHolder(View view) {
            super(view);
            iconView = (AppCompatImageView) view.findViewById(R.id.imgIcon);
            nameView = (AppCompatTextView) view.findViewById(R.id.txtNameApp);
            checkBox = (AppCompatCheckBox) view.findViewById(R.id.cbSelect);


            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The order matters. The listener gets the state before the flip; the checkbox
                    // has already toggled itself, so setChecked(!old) forces it to the new value,
                    // and the model copies that. Example: true becomes onEvent(...true...), then
                    // the box unchecked, then setEnabled(false).
                    AppInfo app = apps.get(getAdapterPosition());
                    listener.onEvent(app.getPackageName(), app.isEnabled(), app.getLabel());
                    checkBox.setChecked(!app.isEnabled());
                    app.setEnabled(checkBox.isChecked());
                }
            });
            nameView.setTypeface(MyApplication.lightTypeface);
            // A row click runs the same sequence as the checkbox, so tapping anywhere on the row
            // toggles it.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppInfo app = apps.get(getAdapterPosition());
                    listener.onEvent(app.getPackageName(), app.isEnabled(), app.getLabel());
                    checkBox.setChecked(!app.isEnabled());
                    app.setEnabled(checkBox.isChecked());
                }
            });
        }
    }
}

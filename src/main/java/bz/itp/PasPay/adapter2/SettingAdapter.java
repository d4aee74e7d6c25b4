/*
 * Shows a list of AppInfo entries as settings rows, with the name as title, the package name as
 * description, the label as content text and the entry's icon. Rows are display-only here; no
 * click handling is attached.
 */
package bz.itp.PasPay.adapter2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import bz.itp.PasPay.classes.AppInfo;
import bz.itp.PasPay.ui.setting.SettingActivity;
import bz.itp.PasPay_ITP.R;

import java.util.List;

public class SettingAdapter extends RecyclerView.Adapter<SettingAdapter.SettingViewHolder> {


    List<AppInfo> items;

    public SettingAdapter(List<AppInfo> dataSet, SettingActivity activity) {
        items = dataSet;


    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(SettingViewHolder holder, int position) {

        // All four views are set on every bind, so a recycled holder never keeps a previous row's
        // text or icon.
        holder.title.setText(items.get(position).getName());
        holder.description.setText(items.get(position).getPackageName());
        holder.content.setText(items.get(position).getLabel());
        holder.icon.setImageDrawable(items.get(position).getIcon());

    }


    @Override
    public SettingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_items_setting, parent, false);
        SettingViewHolder viewHolder = new SettingViewHolder(v);
        return viewHolder;
    }

    /**
     * Caches the title, description, content text and icon views of one settings row.
     */
    public class SettingViewHolder extends RecyclerView.ViewHolder {
        TextView title, description, content;
        ImageView icon;

        public SettingViewHolder(View base) {
            super(base);

            title = base.findViewById(R.id.title);
            description = base.findViewById(R.id.description);
            CardView card = base.findViewById(R.id.cardView_Setting);
            content = base.findViewById(R.id.matn_setting);
            icon = base.findViewById(R.id.img_setting);

        }


    }


}

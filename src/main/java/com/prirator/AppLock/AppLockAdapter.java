package com.prirator.AppLock;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prirator.R;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter of the app lists: one row per app with its icon, name and a switch.
 * Rows named "empty_item" are blank spacers. Flipping a switch is reported through
 * AppLockItemAdapterListener.
 */
public class AppLockAdapter extends RecyclerView.Adapter<AppLockAdapter.MyViewHolder> implements Filterable {

    private Context context;

    private AppLockItemAdapterListener listener;
    private List<AppLockItem> dataItemList;
    /**
     * Starts as the same list object as dataItemList. The filter swaps in a new list, and an empty
     * query swaps the full list back in.
     */
    private List<AppLockItem> dataItemListFiltered;

    public class MyViewHolder extends RecyclerView.ViewHolder {

        private ImageView appIcon;
        private TextView appName;
        private Switch appSwitch;

        public MyViewHolder(View view) {
            super(view);

            appIcon = view.findViewById(R.id.app_icon);
            appName = view.findViewById(R.id.app_name);
            appSwitch = view.findViewById(R.id.app_switch);

            // The position reported is the row's index in the unfiltered list, which is the list
            // the listeners hold.
            appSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLockItem item = dataItemListFiltered.get(getAdapterPosition());
                    item.setState(appSwitch.isChecked());
                    listener.onItemSelected(item, dataItemList.indexOf(item), appSwitch);
                }
            });
        }
    }

    /**
     * Both lists start as the caller's list object, not a copy, so outside changes to it show up
     * here while no filter is active.
     */
    public AppLockAdapter(Context context, List<AppLockItem> dataItemList, AppLockItemAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        this.dataItemList = dataItemList;
        this.dataItemListFiltered = dataItemList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.app_lock_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        final AppLockItem dataItem = dataItemListFiltered.get(position);

        // Spacer rows keep their height but show nothing.
        int visibility = dataItem.getName().equals("empty_item") ? View.INVISIBLE : View.VISIBLE;
        holder.appIcon.setVisibility(visibility);
        holder.appName.setVisibility(visibility);
        holder.appSwitch.setVisibility(visibility);

        holder.appIcon.setImageDrawable(dataItem.getImage());
        holder.appName.setText(dataItem.getName());
        holder.appSwitch.setChecked(dataItem.getState());
    }

    @Override
    public int getItemCount() {
        return dataItemListFiltered.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<AppLockItem> filtered;
                // An empty query restores the whole unfiltered list.
                if (charString.isEmpty()) {
                    filtered = dataItemList;
                } else {
                    List<AppLockItem> filteredList = new ArrayList<>();
                    for (AppLockItem row : dataItemList) {

                        // match on the app name
                        if (row.getName().toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }
                    }

                    filtered = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filtered;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                dataItemListFiltered = (List<AppLockItem>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    public interface AppLockItemAdapterListener {

        void onItemSelected(AppLockItem data, int position, Switch appSwitch);
    }
}

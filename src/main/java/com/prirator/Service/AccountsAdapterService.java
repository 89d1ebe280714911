/*
 * Shows each AccountItemService as one RecyclerView row holding its login text and passes the
 * tapped item to the listener given at construction. The adapter keeps the list it was given and
 * reads it on every bind, count and click.
 */
package com.prirator.Service;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prirator.R;

import java.util.List;

public class AccountsAdapterService extends RecyclerView.Adapter<AccountsAdapterService.MyViewHolder> {

    private AccountItemAdapterListener listener;
    private List<AccountItemService> dataItemList;
    private Context context;

    public AccountsAdapterService(Context context, List<AccountItemService> dataItemList, AccountItemAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        this.dataItemList = dataItemList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view is inflated without attaching it, because RecyclerView adds row views to the
        // parent itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.account_item_service, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // Only the text is set here; the click listener is installed once per holder, so reused
        // holders need no rebinding of it.
        final AccountItemService dataItem = dataItemList.get(position);
        holder.loginText.setText(dataItem.getLoginText());
    }

    @Override
    public int getItemCount() {

        return dataItemList.size();
    }

    public interface AccountItemAdapterListener {
        void onItemSelected(AccountItemService data);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView loginText;

        public MyViewHolder(View view) {
            super(view);
            loginText = view.findViewById(R.id.loginText);
            // The position is read when the tap happens, not when the row was bound, so a recycled
            // holder reports the row it shows now.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.e("AdapterPos", String.valueOf(getAdapterPosition()));
                    Log.e("DataLength", String.valueOf(dataItemList.size())+" = "+ dataItemList.get(0).getLoginText());
                    // NO_POSITION comes back while the row is being removed or a layout is
                    // pending; indexing the list with it would throw.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION)
                        listener.onItemSelected(dataItemList.get(getAdapterPosition()));
                }
            });

        }
    }


}

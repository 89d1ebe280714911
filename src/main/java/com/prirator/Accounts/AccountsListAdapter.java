package com.prirator.Accounts;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirator.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Outer list with one expandable row per site. Each row holds a nested AccountsAdapter listing
 * that site's accounts.
 */
public class AccountsListAdapter extends RecyclerView.Adapter<AccountsListAdapter.MyViewHolder> implements Filterable {

    private Context context;

    private AccountListItemAdapterListener listener;
    private List<AccountItem> dataItemList;
    private List<AccountItem> dataItemListFiltered;


    /**
     * Each holder listens to its own nested adapter, so edits arrive here first and are then
     * forwarded to the outer listener.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements AccountsAdapter.AccountItemAdapterListener {

        private TextView siteName;
        private ImageView arrow_btn;
        private ConstraintLayout acc_list_layout;
        private RecyclerView acc_list_view;
        private List<AccountItem> dataList;
        private AccountsAdapter mAdapter;

        public MyViewHolder(View view) {
            super(view);

            siteName = view.findViewById(R.id.acc_list_sitename);
            arrow_btn = view.findViewById(R.id.acc_list_arrow_btn);
            acc_list_layout = view.findViewById(R.id.acc_list_layout);
            acc_list_view = view.findViewById(R.id.acc_list_view);


            Log.e("HOLDER", "!!!!!");
            dataList = new ArrayList<>();
            mAdapter = new AccountsAdapter(context, dataList, this);

            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
            acc_list_view.setLayoutManager(mLayoutManager);
            acc_list_view.setItemAnimator(new DefaultItemAnimator());
            acc_list_view.setAdapter(mAdapter);

            view.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {

                    // Collapsed rows use a white background and a 90° arrow. Expanded rows use
                    // gray and 270°.
                    if (acc_list_view.getVisibility() == View.VISIBLE){
                        acc_list_view.setVisibility(View.GONE);
                        acc_list_layout.setBackgroundColor(context.getResources().getColor(R.color.white));
                        arrow_btn.setRotation(90);
                    } else {
                        acc_list_view.setVisibility(View.VISIBLE);
                        acc_list_layout.setBackgroundColor(context.getResources().getColor(R.color.gray));
                        arrow_btn.setRotation(270);
                    }
                }
            });

        }

        /**
         * Fills the nested list from AccountsList entries whose host equals the bound site's host.
         */
        private void bind(String site) {
            List<Integer> ids = AccountsList.getInstance().getSiteID(site);
            dataList.clear();
            for (int id : ids) {
                Log.e("ITERATOR", "!!!!!");

                dataList.add(new AccountItem(AccountsList.getInstance().getSiteName(id), AccountsList.getInstance().getLoginText(id),
                        AccountsList.getInstance().getPassText(id), AccountsList.getInstance().getAccState(id)));
            }
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onItemSelected(int type, String siteName1, String login, String password, String state, int position){
            // When the active account is deleted, the first other account becomes active before
            // removal, so a site with accounts left keeps one active. Position indexes the nested
            // adapter's filtered list but is applied to dataList. The two match while no nested
            // filter is set. The stored login, taken before the edit, names the account.
            String storedLogin = dataList.get(position).getLogin();
            if(type==1) {
                if (dataList.get(position).getState().equals("true")) {
                    for (int i = 0; i < dataList.size(); i++) {
                        if (i != position) {
                            dataList.get(i).setState("true");
                            break;
                        }
                    }
                }
                dataList.remove(position);
            } else {
                dataList.get(position).setLogin(login);
                dataList.get(position).setPassword(password);
                dataList.get(position).setState(state);
                // Saving an account as active clears every other account, so at most one account
                // per site stays "true".
                if (state.equals("true")) {
                    for (int i = 0; i < dataList.size(); i++) {
                        if (i != position) {
                            dataList.get(i).setState("false");
                        }
                    }
                }
            }
            mAdapter.notifyDataSetChanged();
            // Forwards with the outer row position and the remaining account count, which is 0
            // after the last account of a site is deleted.
            listener.onItemSelected(type, siteName1, storedLogin, login, password, state, getAdapterPosition(), dataList.size());
        }


    }


    public AccountsListAdapter(Context context, List<AccountItem> dataItemList, AccountListItemAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        this.dataItemList = dataItemList;
        this.dataItemListFiltered = dataItemList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.account_list, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        final AccountItem dataItem = dataItemListFiltered.get(position);

        // The title shows only the host. On a malformed URL the title keeps whatever text the
        // recycled view already held.
        try {
            holder.siteName.setText(new URL(dataItem.getSiteName()).getHost());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        holder.bind(dataItem.getSiteName());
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
                List<AccountItem> filtered;
                if (charString.isEmpty()) {
                    filtered = dataItemList;
                } else {
                    List<AccountItem> filteredList = new ArrayList<>();
                    for (AccountItem row : dataItemList) {

                        // match on the site name
                        if (row.getSiteName().toLowerCase().contains(charString.toLowerCase())) {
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
                dataItemListFiltered = (ArrayList<AccountItem>) results.values;
                notifyDataSetChanged();
            }
        };
    }



    public interface AccountListItemAdapterListener {

        void onItemSelected(int type, String siteName, String storedLogin, String login, String password, String state, int position, int size);


    }
}

package com.prirator.Accounts;

import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.prirator.R;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter for the accounts of one site. Each row can expand into an edit panel whose
 * actions are reported through AccountItemAdapterListener.
 */
public class AccountsAdapter extends RecyclerView.Adapter<AccountsAdapter.MyViewHolder> implements Filterable {

    private Context context;

    private AccountItemAdapterListener listener;
    private List<AccountItem> dataItemList;
    /**
     * Starts as the same list object as dataItemList. The filter swaps in a new list, and an empty
     * query swaps the full list back in.
     */
    private List<AccountItem> dataItemListFiltered;


    public class MyViewHolder extends RecyclerView.ViewHolder {

        private TextView siteName;
        private ConstraintLayout edit_layout;
        private ConstraintLayout acc_layout;
        private ImageView arrow_btn;
        private TextView delete_acc;
        private EditText login_acc;
        private EditText pass_acc;
        private Button cancel_acc;
        private Button save_acc;
        private Switch acc_state_item;
        private Button edit_acc;

        public MyViewHolder(View view) {
            super(view);

            siteName = view.findViewById(R.id.site_name);
            edit_layout = view.findViewById(R.id.edit_layout);
            acc_layout = view.findViewById(R.id.acc_layout);
            arrow_btn = view.findViewById(R.id.acc_list_arrow_btn);
            delete_acc = view.findViewById(R.id.delete_acc);
            login_acc = view.findViewById(R.id.login_acc);
            pass_acc = view.findViewById(R.id.pass_acc);
            cancel_acc = view.findViewById(R.id.cancel_acc);
            save_acc = view.findViewById(R.id.save_acc);
            acc_state_item = view.findViewById(R.id.acc_state_item);
            edit_acc = view.findViewById(R.id.edit_btn);

            // Save reports type 0 with the edited login, password and switch state. The position
            // is taken in dataItemListFiltered, not in the unfiltered list.
            save_acc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("ADAPTER", dataItemListFiltered.get(getAdapterPosition()).getSiteName() + " " + dataItemListFiltered.get(getAdapterPosition()).getLogin());
                    // The state is passed as the string "true" or "false" from String.valueOf.
                    // Receivers compare it with equals("true").
                    listener.onItemSelected(0,
                            dataItemListFiltered.get(getAdapterPosition()).getSiteName(), login_acc.getText().toString(), pass_acc.getText().toString(), String.valueOf(acc_state_item.isChecked()),
                            getAdapterPosition());
                    edit_layout.setVisibility(View.GONE);
                }
            });

            // Delete reports type 1. The password is sent as an empty string because the receiver
            // only needs the position.
            delete_acc.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    listener.onItemSelected(1,
                            dataItemListFiltered.get(getAdapterPosition()).getSiteName(),login_acc.getText().toString(),"",String.valueOf(acc_state_item.isChecked()),getAdapterPosition());
                    edit_layout.setVisibility(View.GONE);
                }
            });


            edit_acc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (edit_layout.getVisibility() == View.VISIBLE){
                        edit_layout.setVisibility(View.GONE);
                    } else {
                        edit_layout.setVisibility(View.VISIBLE);

                    }

                }
            });

            // Returning false leaves the event unconsumed, so the keyboard still performs its
            // default Done/Next/Send action after logging.
            login_acc.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if(actionId == EditorInfo.IME_ACTION_DONE){
                        Log.e("ActionDONE", "!!!!");
                    }
                    if(actionId == EditorInfo.IME_ACTION_NEXT){
                        Log.e("ActionNEXT", "!!!!");
                    }
                    if(actionId == EditorInfo.IME_ACTION_SEND){
                        Log.e("ActionSEND", "!!!!");
                    }
                    return false;
                }
            });

            // Cancel closes the panel and reloads the fields from the stored item, discarding any
            // unsaved edits in the EditTexts.
            cancel_acc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            edit_layout.setVisibility(View.GONE);

                login_acc.setText(dataItemListFiltered.get(getAdapterPosition()).getLogin());
                pass_acc.setText(dataItemListFiltered.get(getAdapterPosition()).getPassword());

                if (dataItemListFiltered.get(getAdapterPosition()).getState().equals("true")) {
                acc_state_item.setVisibility(View.INVISIBLE);
            } else {
                acc_state_item.setChecked(false);
            }
            }
        });

            // Tapping anywhere on the row toggles the edit panel the same way as the edit button.
            view.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    if (edit_layout.getVisibility() == View.VISIBLE){
                        edit_layout.setVisibility(View.GONE);
                    } else {
                        edit_layout.setVisibility(View.VISIBLE);

                    }

                }
            });

        }

    }


    /**
     * Both lists start as the caller's list object, not a copy, so outside changes to it show up
     * here while no filter is active.
     */
    public AccountsAdapter(Context context, List<AccountItem> dataItemList, AccountItemAdapterListener listener) {
        this.context = context;
        this.listener = listener;
        this.dataItemList = dataItemList;
        this.dataItemListFiltered = dataItemList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.account_item, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        final AccountItem dataItem = dataItemListFiltered.get(position);

        holder.siteName.setText(dataItem.getLogin());
        holder.login_acc.setText(dataItem.getLogin());
        holder.pass_acc.setText(dataItem.getPassword());

        // An active account ("true") shows its switch hidden and checked. It stops being active
        // only when another account is switched on.
        if (dataItem.getState().equals("true")) {
            holder.acc_state_item.setChecked(true);
            holder.acc_state_item.setVisibility(View.INVISIBLE);
        } else {
            holder.acc_state_item.setChecked(false);

            holder.acc_state_item.setVisibility(View.VISIBLE);}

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
                // An empty query restores the whole unfiltered list.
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



    /**
     * type is 0 for save and 1 for delete. position indexes the adapter's filtered list.
     */
    public interface AccountItemAdapterListener {

        void onItemSelected(int type,String siteName, String login, String password, String state, int position);


    }
}

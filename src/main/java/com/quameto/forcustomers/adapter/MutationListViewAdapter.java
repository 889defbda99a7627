/*
 * Adapts a list of Mutation records to a list view, filling five text fields of the item_mutation
 * layout for each position: date, amount, balance, type and note. A row is inflated only when no
 * recycled view is offered.
 */
package com.quameto.forcustomers.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.quameto.forcustomers.R;
import com.quameto.forcustomers.model.Mutation;

import java.util.List;

public class MutationListViewAdapter extends BaseAdapter {

    // Initializing values
    private final List<Mutation> mutationList;
    private final Context context;

    // Setting the adapter with the given values
    public MutationListViewAdapter(Context context, List<Mutation> mutationList){
        this.mutationList = mutationList;
        this.context = context;
    }
    @Override
    public int getCount() {
        // The row count is read from the shared list on each call, so entries added by the caller
        // appear once the view refreshes.
        return mutationList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Assigning the view to the view variable, so we can access the widgets
        View view = convertView;
        // A recycled view already has the item_mutation layout, so only a null convertView is
        // inflated; the lookups and setText calls below run every time, so reused rows show the
        // current record.
        if(convertView == null){
            // Inflate the layout
            view = inflater.inflate(R.layout.item_mutation, parent, false);
        }

        // Bind the mutation data to the fields, also for recycled views
        TextView tvDate = (TextView)view.findViewById(R.id.dateTextView);
        TextView tvAmount = (TextView)view.findViewById(R.id.amountTextView);
        TextView tvBalance = (TextView)view.findViewById(R.id.balanceTextView);
        TextView tvType = (TextView)view.findViewById(R.id.typeTextView);
        TextView tvNote = (TextView)view.findViewById(R.id.noteTextView);

        // The list view passes a position between 0 and getCount() minus 1, so get stays in range
        // as long as the list does not change between counting and binding.
        Mutation mutation = mutationList.get(position);
        tvDate.setText(mutation.getDate());
        tvAmount.setText(mutation.getAmount());
        tvBalance.setText(mutation.getBalance());
        tvType.setText(mutation.getType());
        tvNote.setText(mutation.getNote());
        return view;
    }

    class ViewHolder{
        EditText editText;

        // Initializing the variables
        public ViewHolder(EditText editText) {
            this.editText = editText;
        }
    }
}

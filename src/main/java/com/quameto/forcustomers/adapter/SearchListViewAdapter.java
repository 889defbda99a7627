/*
 * Shows Partner entries in a RecyclerView with the standard partner layout and narrows them by
 * name through setFilter. The constructor copies the starting list into allPartners. setFilter
 * clears the displayed list, refills it with each copied partner whose name contains the query
 * (ignoring case) and tells the RecyclerView to redraw. A tap on a card starts CatalogActivity
 * with the partner's id, name, location, coordinates and open state.
 */
package com.quameto.forcustomers.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.quameto.forcustomers.CatalogActivity;
import com.quameto.forcustomers.R;
import com.quameto.forcustomers.model.Partner;
import com.quameto.forcustomers.utils.Constants;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchListViewAdapter extends  RecyclerView.Adapter<SearchListViewAdapter.ItemViewHolder> {

    private Context context;
    private List<Partner> partnerList;

    /**
     * Snapshot of the partners given at construction; later changes to the caller's list do not
     * reach it, and setFilter searches only this copy.
     */
    private ArrayList<Partner> allPartners;

    public static class   ItemViewHolder extends RecyclerView.ViewHolder {
            public TextView tvPartner;
            public TextView tvSubPartner;
            public TextView tvTime;
            public  ImageView  ivPartner;
            public CardView cvItem;
            public Button btnClose;
        public ItemViewHolder(View itemView){
            super(itemView);
            cvItem = (CardView) itemView.findViewById(R.id.cv8);
            tvPartner=(TextView)itemView.findViewById(R.id.partner_list_item_title_textView);
            tvSubPartner=(TextView)itemView.findViewById(R.id.partner_list_item_sub_textView);
            ivPartner = (ImageView)itemView.findViewById(R.id.partner_list_item_imageView);
            tvTime = (TextView)itemView.findViewById(R.id.partner_list_item_time);
        }
    }

    // Initializing values
    public SearchListViewAdapter(List<Partner> partnerList, Context context){
        this.context = context;
        this.partnerList = partnerList;
        this.allPartners = new ArrayList<Partner>();
        allPartners.addAll(partnerList);
    }
        @Override
        public  ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Setting the layout
        // Always the standard partner layout, whatever viewType is.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_partner, parent, false);

            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, final int position) {

            // The position indexes the filtered list, not allPartners, so after a filter it refers
            // to the match shown in that row.
            final Partner item = partnerList.get(position);
            holder.tvPartner.setText(item.getName());
            holder.tvSubPartner.setText(item.getLocation());
            holder.tvTime.setText(item.getTimeOpen());

            String picture = (Constants.rootUrl) + item.getPicture();

            Picasso.with(context).load(picture).fit().error(android.R.drawable.stat_notify_error).into(holder.ivPartner);


            // Set again on each bind, so a recycled card opens the partner it currently shows.
            holder.cvItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent =  new Intent( context, CatalogActivity.class);
                    intent.putExtra("partner_id", item.getUserid());
                    intent.putExtra("name", item.getName());
                    intent.putExtra("location", item.getLocation());
                    intent.putExtra("lat", item.getLat());
                    intent.putExtra("lng", item.getLng());
                    intent.putExtra("isOpen", item.getIsOpen());
                    context.startActivity(intent);
                }
            });

        }

        @Override
        public int getItemCount() {
            if (partnerList != null)
                return  partnerList.size();
             else
                return partnerList.size();
        }

    /**
     * The list held here is the same object passed to the constructor, so clearing and refilling
     * it also changes the caller's list.
     */
    public void setFilter(String character) {
        character = character.toLowerCase(Locale.getDefault());
        partnerList.clear();
        // A query that is empty after lowercasing skips the loop, so no partners are shown rather
        // than all of them.
        if (character.length() != 0) {

            for(Partner partner: allPartners)
            {
                // Example: the query "Ake" becomes "ake" and matches a partner named "Bakery",
                // whose lowered name "bakery" contains it. Both sides use the default locale, so
                // their case folding agrees.
                if(partner.getName().toLowerCase(Locale.getDefault()).contains(character))
                {

                    partnerList.add(partner);
                }
            }
        }

        // Needed because the list was changed in place; without this call the RecyclerView keeps
        // drawing the old rows and count.
        notifyDataSetChanged();
    }
}

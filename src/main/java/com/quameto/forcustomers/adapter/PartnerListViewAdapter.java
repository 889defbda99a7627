/*
 * Binds Partner entries to a RecyclerView, showing each partner's name, location, opening time and
 * picture. Tapping a card opens CatalogActivity with that partner's details. The type passed to
 * the constructor picks one layout for every row: the thumbnail layout when it equals
 * TYPE_THUMBNAIL, and the standard layout otherwise. Pictures load through Picasso from a URL made
 * of Constants.rootUrl and the partner's picture path.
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

import java.util.List;

public class PartnerListViewAdapter extends  RecyclerView.Adapter<PartnerListViewAdapter.ItemViewHolder> {
     /**
      * Only TYPE_THUMBNAIL is checked when a layout is chosen, so TYPE_STANDARD and any other
      * value give the standard layout.
      */
     public static  int TYPE_STANDARD = 1;
     public static  int TYPE_THUMBNAIL =2;

    private Context context;
    private List<Partner> partnerList;
    private final int type;

    public static class   ItemViewHolder extends RecyclerView.ViewHolder {
            public TextView tvPartner;
            public TextView tvSubPartner;
            public TextView tvTime;
            public  ImageView  ivPartner;
            public CardView cvItem;
            public Button btnClose;

        /**
         * onBindViewHolder uses the text, image and card views without null checks, so both
         * partner layouts must define these ids.
         */
        public ItemViewHolder(View itemView){
            super(itemView);
            cvItem = (CardView) itemView.findViewById(R.id.cv8);
            tvPartner=(TextView)itemView.findViewById(R.id.partner_list_item_title_textView);
            tvSubPartner=(TextView)itemView.findViewById(R.id.partner_list_item_sub_textView);
            ivPartner = (ImageView)itemView.findViewById(R.id.partner_list_item_imageView);
            tvTime = (TextView)itemView.findViewById(R.id.partner_list_item_time);
            btnClose = (Button)itemView.findViewById(R.id.partner_list_item_close);
        }
    }

    // Initializing values
    public PartnerListViewAdapter(List<Partner> partnerList, Context context, int type){
        this.context = context;
        this.partnerList = partnerList;
        this.type = type;
    }
        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Setting the layout
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_partner, parent, false);
        if(type ==  TYPE_THUMBNAIL){
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_partner_thumbnail, parent, false);
        }

            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, int position) {

            final Partner item = partnerList.get(position);
            holder.tvPartner.setText(item.getName());
            holder.tvSubPartner.setText(item.getLocation());
            holder.tvTime.setText(item.getTimeOpen());

            // The URL is plain concatenation with no separator added, so any joining character the
            // two parts need must already be in rootUrl or in the picture value.
            String picture = (Constants.rootUrl) + item.getPicture();

            // fit() scales the image to the ImageView's measured size, and error() shows the
            // platform's error icon if the load fails.
            Picasso.with(context).load(picture).fit().error(android.R.drawable.stat_notify_error).into(holder.ivPartner);


            // The listener is replaced on every bind, so a recycled card opens the partner now at
            // this position, which is captured through the final item.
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
            // A null list counts as empty, so the RecyclerView asks for no rows and
            // onBindViewHolder never touches the list.
            if (partnerList != null)
                return  partnerList.size();
             else
                return 0;
        }
}

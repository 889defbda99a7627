package com.quameto.forcustomers.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quameto.forcustomers.PartnerActivity;
import com.quameto.forcustomers.R;
import com.quameto.forcustomers.model.Category;
import com.quameto.forcustomers.utils.Constants;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * RecyclerView adapter for category cards. A tap opens the partners of that category. The list
 * is kept by reference, so later changes to it show after notifyDataSetChanged or a new adapter.
 */
public class CategoryListViewAdapter extends RecyclerView.Adapter<CategoryListViewAdapter.ItemViewHolder> {

    private Context context;
    private List<Category> categoryList;

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout parentLayout;
        public ImageView ivCategory;
        public TextView tvCategory;

        public ItemViewHolder(View itemView) {
            super(itemView);
            parentLayout = (LinearLayout) itemView.findViewById(R.id.listview_item_category_parent_layout);
            ivCategory = (ImageView) itemView.findViewById(R.id.food_category_list_item_imageView);
            tvCategory = (TextView) itemView.findViewById(R.id.food_category_list_item_textView);
        }
    }

    public CategoryListViewAdapter(List<Category> categoryList, Context context) {
        this.categoryList = categoryList;
        this.context = context;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_category, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        final Category item = categoryList.get(position);
        holder.tvCategory.setText(item.getName());

        // The picture is a path relative to rootUrl, as in the other adapters.
        Picasso.with(context)
                .load(Constants.rootUrl + item.getPicture())
                .fit()
                .centerCrop()
                .error(android.R.drawable.stat_notify_error)
                .into(holder.ivCategory);

        // Replaced on every bind, so a recycled row opens the category it now shows.
        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PartnerActivity.class);
                intent.putExtra("category_id", item.getId());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        if (categoryList != null)
            return categoryList.size();
        else
            return 0;
    }
}

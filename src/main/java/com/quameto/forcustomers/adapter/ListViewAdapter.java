/*
 * Renders a list of string maps as rows in one of four styles, picked by the mode fixed at
 * construction: categories (0), merchants (1), products with quantity buttons (3) and completed
 * orders (5). getView inflates and binds a new row in its first block, then a second block binds
 * every row again, new or recycled, so that block's text, visibility and listeners are what a row
 * finally shows. Category, merchant and order rows start another activity on click, with extras
 * copied from the row's map. Product rows read and write quantities in the shared
 * GetJekApplication.allProducts list, matched by product id, so a quantity is kept there rather
 * than in the reused row view.
 */
package com.quameto.forcustomers.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quameto.forcustomers.CatalogActivity;
import com.quameto.forcustomers.GetJekApplication;
import com.quameto.forcustomers.MerchantActivity;
import com.quameto.forcustomers.OrderDetailActivity;
import com.quameto.forcustomers.R;
import com.quameto.forcustomers.model.Product;
import com.quameto.forcustomers.utils.Constants;
import com.quameto.forcustomers.utils.Util;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListViewAdapter extends BaseAdapter {
	private final Context context;
	/**
	 * Row style selector: only 0, 1, 3 and 5 are handled; with any other value a new row is
	 * returned as null and a recycled row is returned unchanged.
	 */
	private final int mode;
	/**
	 * One map per row, read by position; each mode reads its own keys, e.g. mode 3 needs "id",
	 * "name", "price", "available" and "isOpen".
	 */
	private final List<Map<String, String>> productList;
	/**
	 * Reassigned on every mode 3 bind, so these three fields hold the views of the product row
	 * bound most recently, not of any fixed row.
	 */
	private TextView subTextView;
	private TextView sub2TextView;
	private TextView sub3TextView;
	private ArrayList<Product> selectedProduct;
	/**
	 * Filled in the constructor with one "0" per row, in the same order as productList.
	 */
	ArrayList<String> values = new ArrayList<String>();

	/**
	 * Stores the caller's list itself, not a copy, so changes made to it later show through
	 * getCount and getView once the list view redraws.
	 */
	public ListViewAdapter(Context context, List<Map<String, String>> values, int mode) {
		this.productList = values;
		this.context = context;
		this.mode = mode;
		selectedProduct = new ArrayList<Product>();

		// initilize qty to 0
		for(Map<String, String> product : productList){
			this.values.add("0");
		}
	}

	@Override
	public int getCount() {
		return productList.size();
	}

	@Override
	public Object getItem(int position) {
		// Row data is read from productList by position inside getView, so no item object is
		// returned here.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Stays null when a new row is requested for a mode none of the branches handle.
		View rowView = null;
		
		
		// First block: only for a brand new row, inflating the mode's layout and binding it before
		// the second block binds it once more.
		if(convertView==null){
			if(mode==0){
				Util.logd("masuk ke listviewadapter mode merchant category");
				rowView= inflater.inflate(R.layout.listview_item_category, parent, false);
				LinearLayout item_layout = (LinearLayout) rowView.findViewById(R.id.listview_item_category_parent_layout);
				// Keeps the row's children from taking focus, so the row itself receives the
				// click.
				item_layout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			TextView categoryName = (TextView) rowView.findViewById(R.id.food_category_list_item_textView);
			ImageView categoryImage = (ImageView) rowView.findViewById(R.id.food_category_list_item_imageView);
			categoryName.setText(productList.get(position).get("name"));
			Util.logd("partnercat adapter " + productList.get(position).get("name"));
			Util.logd("partnercat image " + Constants.rootUrl + productList.get(position).get(
					"picture"));
				// fit() sizes the download to the ImageView, and centerCrop() fills it and cuts
				// off the overflow.
				Picasso.with(context).load(Constants.rootUrl + productList.get(position).get(
						"picture")).fit().centerCrop()
						.into(categoryImage);
				rowView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Util.logd("mode merchant category di klik");
						// The shared viewPartnerBy value is set to 3 before MerchantActivity
						// starts, together with the category position, id and name.
						GetJekApplication.viewPartnerBy = 3;
						Intent intent = new Intent(context, MerchantActivity.class);
						intent.putExtra("selectedCategoryPosition", position);
						intent.putExtra("categoryId", productList.get(position).get(
								"id"));
						intent.putExtra("categoryName", productList.get(position).get(
								"name"));
						context.startActivity(intent);
					}
				});
			}else if(mode==1){
				Util.logd("1 mode merchant nearby");
				rowView = inflater.inflate(R.layout.listview_item_partner, parent, false);
				ImageView partnerImage = (ImageView) rowView.findViewById(R.id.partner_list_item_imageView);
				TextView partnerTitle = (TextView) rowView.findViewById(R.id.partner_list_item_title_textView);
				TextView partnerSub = (TextView) rowView.findViewById(R.id.partner_list_item_sub_textView);
				partnerTitle.setText(productList.get(position).get("name"));
				partnerSub.setText(productList.get(position).get("location"));
				Picasso.with(context).load(Constants.rootUrl + productList.get(position).get(
						"picture")).placeholder(context.getResources().getDrawable(R.drawable.ic_cat_food)).fit().centerCrop().into(partnerImage);
				// This listener is replaced by the one set in the second block, whose extras use
				// the key "categoryId" instead of "category_id".
				rowView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Util.logd("mode merchant nearby diklik");
						Intent intent = new Intent(context, CatalogActivity.class);
						intent.putExtra("partner_id", productList.get(position).get("userId"));
						intent.putExtra("name", productList.get(position).get("name"));
						intent.putExtra("category_id", productList.get(position).get("categoryId"));
						intent.putExtra("location", productList.get(position).get("location"));
						intent.putExtra("lat", productList.get(position).get("lat"));
						intent.putExtra("lng", productList.get(position).get("lng"));
						intent.putExtra("isOpen", productList.get(position).get("isOpen"));
						context.startActivity(intent);
					}
				});
			}	else if(mode==3){
			Util.logd("masuk mode merchant product");
			// Product row with quantity controls; the second block below repeats this binding and
			// its results are the ones that stay.
			rowView = inflater.inflate(R.layout.listview_item_product, parent, false);

			ImageView productImage = (ImageView) rowView.findViewById(R.id.product_list_item_imageView);
			// Puts the default picture in first, so the image left from an earlier row is not
			// shown while loading.
			productImage.setImageResource(R.drawable.ic_cat_food);
			TextView productTitle = (TextView) rowView.findViewById(R.id.product_list_item_title_textView);
			subTextView = (TextView) rowView.findViewById(R.id.product_list_item_sub_textView);
			TextView sub1TextView = (TextView) rowView.findViewById(R.id.product_list_item_sub1_textView);
			sub2TextView = (TextView) rowView.findViewById(R.id.product_list_item_sub2_textView);
			sub3TextView = (TextView) rowView.findViewById(R.id.product_list_item_sub3_textView);
			final TextView porsiTextView = (TextView) rowView.findViewById(R.id.porsiTextView);
			final TextView qtyValueTextView = (TextView) rowView.findViewById(R.id.product_qty_list_item_textView);
			final ImageView plusButton = (ImageView) rowView.findViewById(R.id.product_list_plus_button);
			final ImageView minButton = (ImageView) rowView.findViewById(R.id.product_list_min_button);

			Util.logd("name: " + productList.get(position).get("name"));
			productTitle.setText(productList.get(position).get("name"));

			// Overwritten by the second block, which sets this text to the product's description.
			subTextView.setText("by " + productList.get(position).get("partnerName"));
			sub1TextView.setText(Util.convertToMoneyFormat(productList.get(position).get("price")));
			productTitle.setTextColor(Color.BLACK);

			// quantity can only be changed when the product is available and the merchant is open
			if(productList.get(position).get("available").toString().equals("0") || productList.get(position).get("isOpen").toString().equals("0")
					){
				// In this branch neither button gets a listener, so pressing them does nothing.
				qtyValueTextView.setEnabled(false);
			}else{
				plusButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Util.logd("plus button click " + position);
						// Worked example: a field showing "2" gives qty 3 and qtyText "3".
						int qty = Integer.parseInt(qtyValueTextView.getText().toString()) + 1; //get Quantity and make it integer
						String qtyText = qty + "";
						// Default entry, used only for the log line when no product in the shared
						// list has this row's id.
						Product unit = GetJekApplication.allProducts.get(position);

						String productId = productList.get(position).get("id");
						int i = 0;
						// Linear search for the first shared product whose id equals the row's
						// "id"; only that entry gets the new quantity, and the loop stops there.
						for(Product mProduct : GetJekApplication.allProducts){
							if(productId != null && productId.equals(mProduct.getProduct_id())){
								unit = GetJekApplication.allProducts.get(i);
								GetJekApplication.allProducts.get(i).setProduct_qty(qtyText);
								break;
							}
							i ++;
						}
						Util.logd("kuantiti bawah " + unit.getProduct_name() + " : " + qtyText);
						// The field shows the new number even when no shared product matched, in
						// which case nothing was stored.
						qtyValueTextView.setText(qtyText+"");
					}
				});
				// if min button is clicked, only decrease when quantity is more than zero
				minButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Decrements only above zero, so pressing minus at "0" leaves both the
						// field and the stored quantity unchanged.
						if(Integer.parseInt(qtyValueTextView.getText().toString())>0){
							Util.logd("minus button click " + position);
							int qty = Integer.parseInt(qtyValueTextView.getText().toString()) - 1;
							String qtyText = qty + "";
							Product unit = GetJekApplication.allProducts.get(position);

							int i = 0;
							String productId = productList.get(position).get("id");
							for(Product mProduct : GetJekApplication.allProducts){
								if(productId != null && productId.equals(mProduct.getProduct_id())){
									unit = GetJekApplication.allProducts.get(i);
									GetJekApplication.allProducts.get(i).setProduct_qty(qtyText);
									break;
								}
								i ++;
							}
							Util.logd("kuantiti bawah " + unit.getProduct_name() + " : " + qtyText);
							qtyValueTextView.setText(qtyText+"");
						}
					}
				});
				qtyValueTextView.setEnabled(true);
			}

			// Compared with "1" here, while the check above tests "0"; the quantity controls are
			// shown only for "1", and any other value hides them and shows "Habis" in red.
			if(productList.get(position).get("available").equals("1")){
				sub2TextView.setText("Masih ada");
				Util.logd(productList.get(position).get("name") + " new available");
				sub2TextView.setVisibility(View.GONE);
				qtyValueTextView.setVisibility(View.VISIBLE);
				plusButton.setVisibility(View.VISIBLE);
				minButton.setVisibility(View.VISIBLE);
				porsiTextView.setVisibility(View.VISIBLE);
				sub2TextView.setTextColor(context.getResources().getColor(R.color.green_medium));
			}else{
				Util.logd(productList.get(position).get("name") + " new sold");
				porsiTextView.setVisibility(View.GONE);
				qtyValueTextView.setVisibility(View.GONE);
				plusButton.setVisibility(View.GONE);
				minButton.setVisibility(View.GONE);
				sub2TextView.setText("Habis");
				sub2TextView.setVisibility(View.VISIBLE);
				sub2TextView.setTextColor(Color.RED);
			}

			// For "1" the closed notice is hidden; otherwise it reads "Merchant tutup" in red.
			if(productList.get(position).get("isOpen").equals("1")){
				sub3TextView.setVisibility(View.GONE);
			}else{
				sub3TextView.setText("Merchant tutup");
				sub3TextView.setTextColor(Color.RED);
			}

			Util.logd("viewby 1");
			Util.logd("url: " + Constants.rootUrl + productList.get(position).get("picture"));
			// The default picture is shown until the download arrives, and again if it fails.
			Picasso.with(context).load(Constants.rootUrl + productList.get(position).get("picture"))
					.placeholder(R.drawable.ic_cat_food).fit().centerCrop()
					.into(productImage);

		}else if(mode==5){
				// Completed order row: time, destination and an icon for the service code.
				Util.logd("mode completed orders");
				rowView= inflater.inflate(R.layout.fragment_tab1, parent, false);
				TextView orderTimeTextView = (TextView) rowView.findViewById(R.id.order_item_time_textView);
				TextView orderDestinationTextView = (TextView) rowView.findViewById(R.id.order_item_destination_textView);
				ImageView serviceImage = (ImageView) rowView.findViewById(R.id.imageRight);
				orderTimeTextView.setText(productList.get(position).get("date"));
				orderDestinationTextView.setText(productList.get(position).get("locationTo"));
				// Service codes "0", "1", "2" and "4" each pick an icon; any other code leaves the
				// image the layout already had.
				if(productList.get(position).get("service").equals("0")){
					serviceImage.setImageDrawable(context.getResources().getDrawable(R.drawable.rideicon));
				}else if(productList.get(position).get("service").equals("1")){
					serviceImage.setImageDrawable(context.getResources().getDrawable(R.drawable.foodicon));
				}else if(productList.get(position).get("service").equals("2")){
					serviceImage.setImageDrawable(context.getResources().getDrawable(R.drawable.sendicon));
				}else if(productList.get(position).get("service").equals("4")){
					serviceImage.setImageDrawable(context.getResources().getDrawable(R.drawable.taxiicon));
				}
				rowView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Util.logd("completed clicked");
						Intent intent = new Intent(context, OrderDetailActivity.class);
						// Opens the order detail with status "1" and the row's order id.
						intent.putExtra("order_status", "1");
						intent.putExtra("order_id", productList.get(position).get("order_id"));
						context.startActivity(intent);
					}
				});

		}
	} else {
			// The mode is fixed for the adapter, so a recycled view already has this mode's layout
			// and only needs binding again.
			rowView = convertView;
	}
		// Second block: runs for new and recycled rows alike, after the first block on new ones,
		// so whatever it sets wins.
		if (rowView != null) {

			if (mode == 0) { // for merchant category
				Util.logd("2 mode merchant category masuk ja");
				LinearLayout item_layout = (LinearLayout) rowView.findViewById(R.id.listview_item_category_parent_layout);
				item_layout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				TextView categoryName = (TextView) rowView.findViewById(R.id.food_category_list_item_textView);
				ImageView categoryImage = (ImageView) rowView.findViewById(R.id.food_category_list_item_imageView);
				categoryName.setText(productList.get(position).get("name"));
				Util.logd("partnercat adapter " + productList.get(position).get("name"));
				Util.logd("partnercat image " + Constants.rootUrl + productList.get(position).get(
						"picture"));
				Picasso.with(context).load(Constants.rootUrl + productList.get(position).get(
						"picture")).fit().centerCrop()
						.into(categoryImage);
				// Replaces any listener from the first block or from the position this view showed
				// before.
				rowView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GetJekApplication.viewPartnerBy = 3;
						Intent intent = new Intent(context, MerchantActivity.class);
						intent.putExtra("selectedCategoryPosition", position);
						intent.putExtra("categoryId", productList.get(position).get(
								"id"));
						intent.putExtra("categoryName", productList.get(position).get(
								"name"));
						context.startActivity(intent);
					}
				});
			} else if (mode == 1) {

				Util.logd("2 mode merchant nearby");
				ImageView partnerImage = (ImageView) rowView.findViewById(R.id.partner_list_item_imageView);
				TextView partnerTitle = (TextView) rowView.findViewById(R.id.partner_list_item_title_textView);
				TextView partnerSub = (TextView) rowView.findViewById(R.id.partner_list_item_sub_textView);
				partnerTitle.setText(productList.get(position).get("name"));
				partnerSub.setText(productList.get(position).get("location"));
				Picasso.with(context).load(Constants.rootUrl + productList.get(position).get(
						"picture")).placeholder(context.getResources().getDrawable(R.drawable.ic_cat_food)).fit().centerCrop().into(partnerImage);
				rowView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Util.logd("sukses masuk wkwkwkw");
						Intent intent = new Intent(context, CatalogActivity.class);
						// The CatalogActivity extras carry the merchant's userId as partner_id,
						// plus the category, name, location, coordinates and open flag.
						intent.putExtra("partner_id", productList.get(position).get("userId"));
						intent.putExtra("categoryId", productList.get(position).get("categoryId"));
						intent.putExtra("name", productList.get(position).get("name"));
						intent.putExtra("location", productList.get(position).get("location"));
						intent.putExtra("lat", productList.get(position).get("lat"));
						intent.putExtra("lng", productList.get(position).get("lng"));
						intent.putExtra("isOpen", productList.get(position).get("isOpen"));
						context.startActivity(intent);
					}
				});


			} else if (mode == 3) {

				// Recycled or freshly inflated product row; every visibility is set on both
				// branches below so a reused view drops its old state.
				Util.logd("2 mode merchant product");
				ImageView productImage = (ImageView) rowView.findViewById(R.id.product_list_item_imageView);
				productImage.setImageResource(R.drawable.ic_cat_food);
				TextView productTitle = (TextView) rowView.findViewById(R.id.product_list_item_title_textView);
				subTextView = (TextView) rowView.findViewById(R.id.product_list_item_sub_textView);
				TextView sub1TextView = (TextView) rowView.findViewById(R.id.product_list_item_sub1_textView);
				sub2TextView = (TextView) rowView.findViewById(R.id.product_list_item_sub2_textView);
				sub3TextView = (TextView) rowView.findViewById(R.id.product_list_item_sub3_textView);
				final TextView porsiTextView = (TextView) rowView.findViewById(R.id.porsiTextView);
				final TextView qtyValueTextView = (TextView) rowView.findViewById(R.id.product_qty_list_item_textView);
				final ImageView plusButton = (ImageView) rowView.findViewById(R.id.product_list_plus_button);
				final ImageView minButton = (ImageView) rowView.findViewById(R.id.product_list_min_button);

				Util.logd("name: " + productList.get(position).get("name"));

				// The shown quantity is that of the shared product with this row's id, where the
				// plus and minus buttons store it.
				for (Product mProduct : GetJekApplication.allProducts) {
					// Shows the quantity saved for this product id in the shared list; if no id
					// matches, the field keeps the text it already had.
					if (mProduct.getProduct_id().equals(productList.get(position).get("id"))) {
						qtyValueTextView.setText(mProduct.getProduct_qty());
						break;
					}
				}
				productTitle.setText(productList.get(position).get("name"));

				// Subtitle becomes the description here, replacing the first block's "by" merchant
				// line.
				subTextView.setText(productList.get(position).get("description"));
				sub1TextView.setText(Util.convertToMoneyFormat(productList.get(position).get("price")));

				// quantity can only be changed when the product is available and the merchant is open
				if(productList.get(position).get("available").toString().equals("0") || productList.get(position).get("isOpen").toString().equals("0")
						){
					qtyValueTextView.setEnabled(false);
					// a recycled row may still carry another position's listeners
					plusButton.setOnClickListener(null);
					minButton.setOnClickListener(null);
				}else{
					plusButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Util.logd("plus button click " + position);
							// an empty field (cleared while focused) counts as 0
							int qty = Integer.parseInt("0" + qtyValueTextView.getText()) + 1; //get Quantity and make it integer
							String qtyText = qty + "";
							// Default entry, used only in the log line when the id search below
							// finds no match.
							Product unit = GetJekApplication.allProducts.get(position);

							String productId = productList.get(position).get("id");
							int i = 0;
							// Stores the new quantity on the first shared product with this row's
							// id, the same entry the display loop above reads from.
							for(Product mProduct : GetJekApplication.allProducts){
								if(productId != null && productId.equals(mProduct.getProduct_id())){
									unit = GetJekApplication.allProducts.get(i);
									GetJekApplication.allProducts.get(i).setProduct_qty(qtyText);
									break;
								}
								i ++;
							}
							Util.logd("kuantiti bawah " + unit.getProduct_name() + " : " + qtyText);
							qtyValueTextView.setText(qtyText+"");
						}
					});
					// if min button is clicked, only decrease when quantity is more than zero
					minButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Passing this check means the text is not empty, so the plain parse
							// on the next line is given a number; e.g. "1" drops to 0 and "0" is
							// stored.
							if(Integer.parseInt("0" + qtyValueTextView.getText())>0){
								Util.logd("plus button click " + position);
								int qty = Integer.parseInt(qtyValueTextView.getText().toString()) - 1;
								String qtyText = qty + "";
								Product unit = GetJekApplication.allProducts.get(position);

								int i = 0;
								String productId = productList.get(position).get("id");
								for(Product mProduct : GetJekApplication.allProducts){
									if(productId != null && productId.equals(mProduct.getProduct_id())){
										unit = GetJekApplication.allProducts.get(i);
										GetJekApplication.allProducts.get(i).setProduct_qty(qtyText);
										break;
									}
									i ++;
								}
								Util.logd("kuantiti bawah " + unit.getProduct_name() + " : " + qtyText);
								qtyValueTextView.setText(qtyText+"");
							}
						}
					});
					qtyValueTextView.setEnabled(true);
				}

				// Both branches set every control's visibility, so a view reused from a sold-out
				// row gets its buttons back, and the reverse.
				if(productList.get(position).get("available").equals("1")){
					Util.logd(productList.get(position).get("name") + " recycle available");
					porsiTextView.setVisibility(View.VISIBLE);
					sub2TextView.setText("Masih ada");
					qtyValueTextView.setVisibility(View.VISIBLE);
					plusButton.setVisibility(View.VISIBLE);
					minButton.setVisibility(View.VISIBLE);
					sub2TextView.setVisibility(View.GONE);
					sub2TextView.setTextColor(context.getResources().getColor(R.color.green_medium));
				}else{
					Util.logd(productList.get(position).get("name") + " recycle sold");
					porsiTextView.setVisibility(View.GONE);
					qtyValueTextView.setVisibility(View.GONE);
					plusButton.setVisibility(View.GONE);
					minButton.setVisibility(View.GONE);
					sub2TextView.setText("Habis");
					sub2TextView.setTextColor(Color.RED);
					sub2TextView.setVisibility(View.VISIBLE);

				}

				if(productList.get(position).get("isOpen").equals("1")){
					sub3TextView.setVisibility(View.GONE);
				}else{
					sub3TextView.setText("Merchant tutup");
					sub3TextView.setTextColor(Color.RED);
					// Made visible here because a reused view may have had this notice hidden by
					// an open merchant's row.
					sub3TextView.setVisibility(View.VISIBLE);
				}

				// clear a zero quantity while editing and restore it when left empty
				qtyValueTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// The cleared field is read as 0 by the buttons through their "0" prefix.
						if (hasFocus) {
							if (qtyValueTextView.getText().toString().equals("0")){
								qtyValueTextView.setText("");
							}
						} else {
							// Only the plus and minus buttons write to the shared list; text typed
							// into the field is not stored by this adapter.
							if(qtyValueTextView.getText().toString().equals("")){
								qtyValueTextView.setText("0");
							}
						}
					}
				});

				Util.logd("viewby 1");
				Util.logd("url: " + Constants.rootUrl + productList.get(position).get("picture"));
				// Loading into an ImageView that already has a Picasso request cancels the older
				// one, so a reused row shows this position's picture.
				Picasso.with(context).load(Constants.rootUrl + productList.get(position).get("picture"))
						.placeholder(R.drawable.ic_cat_food).fit().centerCrop()
						.into(productImage);

			} else if (mode == 5) {
				Util.logd("2 mode complete order");
				TextView orderTimeTextView = (TextView) rowView.findViewById(R.id.order_item_time_textView);
				TextView orderDestinationTextView = (TextView) rowView.findViewById(R.id.order_item_destination_textView);
				ImageView serviceImage = (ImageView) rowView.findViewById(R.id.imageRight);
				orderTimeTextView.setText(productList.get(position).get("date"));
				orderDestinationTextView.setText(productList.get(position).get("locationTo"));
				// Same service code to icon mapping as for new rows; with an unknown code a reused
				// view keeps the icon of its earlier order.
				if (productList.get(position).get("service").equals("0")) {
					serviceImage.setImageDrawable(context.getResources().getDrawable(R.drawable.rideicon));
				} else if (productList.get(position).get("service").equals("1")) {
					serviceImage.setImageDrawable(context.getResources().getDrawable(R.drawable.foodicon));
				} else if (productList.get(position).get("service").equals("2")) {
					serviceImage.setImageDrawable(context.getResources().getDrawable(R.drawable.sendicon));
				} else if (productList.get(position).get("service").equals("4")) {
					serviceImage.setImageDrawable(context.getResources().getDrawable(R.drawable.taxiicon));
				}
				rowView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Util.logd("completed clicked");
						Intent intent = new Intent(context, OrderDetailActivity.class);
						intent.putExtra("order_status", "1");
						intent.putExtra("order_id", productList.get(position).get("order_id"));
						context.startActivity(intent);
					}
				});
			}
		}

		// Null only when a new row was asked for in a mode none of the branches handle.
		return rowView;
	}
}

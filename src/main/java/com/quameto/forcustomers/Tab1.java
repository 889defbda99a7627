/*
 * Each time the fragment resumes, it reads the active order id from the "order_info" preferences,
 * then loads that order's own preferences file for status, service, time and location. The order
 * card is shown only while the status is "0", "1" or "2", with a status line and an icon picked by
 * the service code. Tapping the card opens WaitingActivity for status "0" and OrderDetailActivity
 * otherwise.
 */
package com.quameto.forcustomers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quameto.forcustomers.utils.Util;

public class Tab1 extends Fragment {

    /**
     * If the order stores no service, the default "0" selects the ride icon.
     */
    private String service = "0";
    private String orderId;
    private String status;
    private ImageView imageRight;
    private RelativeLayout rootLayout;
    private TextView driverStatusTextView, locationTextView, timeTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tab1, container, false);
        // The views are looked up once here so that onResume, which runs after onCreateView, can
        // fill them on every return to the fragment.
        imageRight = (ImageView) view.findViewById(R.id.imageRight);
        rootLayout = (RelativeLayout) view.findViewById(R.id.onprocess_root_layout);
        driverStatusTextView = (TextView) view.findViewById(R.id.order_item_driver_status_textView);
        timeTextView = (TextView) view.findViewById(R.id.order_item_time_textView);
        locationTextView = (TextView) view.findViewById(R.id.order_item_destination_textView);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Util.logd("checkOrderStatusAndUpdateView");
        getActivity().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        SharedPreferences sp_order_info = getActivity().getSharedPreferences("order_info", Context.MODE_PRIVATE);
        orderId = sp_order_info.getString("active_orderId", "");
        // Each order's details live in a separate preferences file whose name ends with that order
        // id.
        SharedPreferences sp_order_info_detail = getActivity().getSharedPreferences("order_info_" + orderId, Context.MODE_PRIVATE);
        status = sp_order_info_detail.getString("status", "");
        service = sp_order_info_detail.getString("service", "0");
        String time = sp_order_info_detail.getString("insertDate", "");
        // Time and location are written before the status check, so they are updated even when the
        // card ends up hidden.
        timeTextView.setText(time);
        String location = sp_order_info_detail.getString("location", "");
        locationTextView.setText(location);

        if(!orderId.equals("")) {
            Util.logd("orderid NOT NULL UPDATE " + orderId);
            // For example, status "3" sets the text "Sampai" and then hides the card. Any other
            // status outside "0" to "2" hides the card without changing the text.
            if(!status.equals("0") && !status.equals("1") && !status.equals("2")) {
                if(status.equals("3")) {
                    driverStatusTextView.setText("Sampai");
                }
                rootLayout.setVisibility(View.GONE);
            } else {
                if(status.equals("0"))
                    driverStatusTextView.setText("Mencari driver...");
                else if(status.equals("1"))
                    driverStatusTextView.setText("Driver menjemput...");
                else if(status.equals("2"))
                    driverStatusTextView.setText("Driver mengantar...");

                // Service codes "0", "1", "2" and "4" each map to an icon. Any other code keeps
                // whatever icon the view already had.
                if (service.equals("0")) {
                    imageRight.setImageDrawable(this.getResources().getDrawable(R.drawable.rideicon));
                } else if (service.equals("1")) {
                    imageRight.setImageDrawable(this.getResources().getDrawable(R.drawable.foodicon));
                } else if (service.equals("2")) {
                    imageRight.setImageDrawable(this.getResources().getDrawable(R.drawable.sendicon));
                } else if (service.equals("4")) {
                    imageRight.setImageDrawable(this.getResources().getDrawable(R.drawable.taxiicon));
                }
                rootLayout.setVisibility(View.VISIBLE);
            }
        } else {
            rootLayout.setVisibility(View.GONE);
        }
        // The listener reads the status field when the card is clicked, so it uses the value from
        // the latest onResume. Statuses "1" and "2" open OrderDetailActivity with "order_status"
        // set to "0".
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(status.equals("0")) {
                    Intent i = new Intent(Tab1.this.getActivity(), WaitingActivity.class);
                    startActivity(i);
                } else {
                    Intent i = new Intent(Tab1.this.getActivity(), OrderDetailActivity.class);
                    i.putExtra("order_status", "0");
                    startActivity(i);
                }
            }
        }
        );
    }
}

/*
 * Shows the activity_apotik screen under a custom toolbar whose title view reads "Amang Travel"
 * and whose logo shows the new_travel drawable, with an Up button enabled.
 */
package com.quameto.forcustomers;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class ApotikActivity extends AppCompatActivity {
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apotik);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        //set toolbar title
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText("Amang Travel");
        //set toolbar logo
        ImageView toolbarLogo = (ImageView) toolbar.findViewById(R.id.toolbar_logo);
        toolbarLogo.setImageDrawable(getResources().getDrawable(R.drawable.new_travel));
        // Setting the support action bar after filling the title and logo lets the following calls
        // enable the Up arrow and home icon on this same toolbar.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }
}

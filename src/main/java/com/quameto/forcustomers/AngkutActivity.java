/*
 * Shows the activity_angkut screen under a custom toolbar whose title view reads "Angkut" and
 * whose logo view shows the pickup drawable, with an Up button enabled.
 */
package com.quameto.forcustomers;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class AngkutActivity extends AppCompatActivity{
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_angkut);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        //set toolbar title
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText("Angkut");
        //set toolbar logo
        ImageView toolbarLogo = (ImageView) toolbar.findViewById(R.id.toolbar_logo);
        toolbarLogo.setImageDrawable(getResources().getDrawable(R.drawable.white_pickupicon));
        // The toolbar becomes the support action bar only after its title and logo are filled, so
        // getSupportActionBar below returns this same toolbar and can enable its Up arrow and home
        // icon.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }
}

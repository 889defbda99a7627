/*
 * Shows a toolbar with a fixed title, a logo and an up button, above a text view filled from the
 * "message" string extra of the starting intent.
 */
package com.quameto.forcustomers;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class VersionActivity extends AppCompatActivity {

	private TextView tvVersion;
    private Toolbar toolbar;
    private String message;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version);
		
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		
        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        title.setText("AMANG OJEK");
        
        ImageView imageView = (ImageView) toolbar.findViewById(R.id.toolbar_logo);
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.white_rideicon));
        
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        
        tvVersion = (TextView) findViewById(R.id.tvVersion);
    	Intent mIntent = getIntent();

        // With no "message" extra, getStringExtra returns null and the text view shows an empty
        // string.
        tvVersion.setText(mIntent.getStringExtra("message"));
	}
}

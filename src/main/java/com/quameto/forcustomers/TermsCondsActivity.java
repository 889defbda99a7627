/*
 * Shows the activity_terms_conds layout under a toolbar with a custom title view and an up arrow
 * that acts as back.
 */
package com.quameto.forcustomers;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Shows the terms and conditions text.
 */
public class TermsCondsActivity extends AppCompatActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_conds);

        toolbar = findViewById(R.id.tool_bar);
        // Clears the default title so that only the custom toolbar_title text appears.
        toolbar.setTitle("");
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText("SYARAT DAN KETENTUAN");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routes the up arrow through back, which finishes this screen.
        onBackPressed();
        return true;
    }
}

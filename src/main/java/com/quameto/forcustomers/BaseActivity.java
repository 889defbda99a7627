/*
 * Shows only the activity_base layout and adds no toolbar, data loading or listeners of its own.
 */
package com.quameto.forcustomers;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
    }
}

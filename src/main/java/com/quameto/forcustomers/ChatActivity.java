/*
 * Shows a customer-service screen with a titled toolbar and up navigation, whose single button
 * opens a message to a fixed phone number in another app.
 */
package com.quameto.forcustomers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class ChatActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private Button btnWhatsApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);
        toolbar = findViewById(R.id.tool_bar);
        TextView toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        ImageView toolbar_logo = (ImageView) toolbar.findViewById(R.id.toolbar_logo);

        toolbar_title.setText("Customer Service");
        toolbar_logo.setImageDrawable(getResources().getDrawable(R.drawable.white_csicon));
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

         btnWhatsApp = (Button) findViewById(R.id.btnWhatsApp);
         btnWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds an smsto: URI for the fixed number with preset sms_body text. setPackage
                // limits the ACTION_SENDTO intent to the one named app package, and startActivity
                // throws ActivityNotFoundException if nothing installed handles it.
                String phone = "+6280000000000".trim();
                String message = "hallo";
                String url = "smsto:" + phone;
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                i.putExtra("sms_body", message);
                i.setPackage("com.whatsapp");
                startActivity(i);

            }
        });

    }

}

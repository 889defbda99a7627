/*
 * Shows the credit balance saved in UserPreferences and starts a top-up by passing the typed
 * amount to IpaymuActivity as the "price" extra. The pending-deposit note is worked out again from
 * UserPreferences at start, whenever the balance text changes, and when a top-up returns
 * RESULT_OK. Util.checkDeposit runs last in onCreate, so the text watcher is already attached if
 * that call rewrites the balance view.
 */
package com.quameto.forcustomers;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quameto.forcustomers.utils.UserPreferences;
import com.quameto.forcustomers.utils.Util;

/**
 * Balance and top-up screen. A top-up goes through IpaymuActivity; while its payment waits for
 * confirmation the deposit message is shown, and Util.checkDeposit confirms it when paid.
 */
public class CreditActivity extends AppCompatActivity {

    /**
     * Matched in onActivityResult. A result for any other request code is ignored there.
     */
    private static final int REQUEST_TOPUP = 1;

    private Toolbar toolbar;
    private TextView balanceTextView;
    private TextView depositMessageTextView;
    private EditText amountEditText;
    private Button topupButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit);

        toolbar = findViewById(R.id.tool_bar);
        // Blanks the default title so that only the custom toolbar_title text is shown.
        toolbar.setTitle("");
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText("KREDIT");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        balanceTextView = findViewById(R.id.credit_balance_textView);
        depositMessageTextView = findViewById(R.id.credit_deposit_message_textView);
        amountEditText = findViewById(R.id.credit_amount_editText);
        topupButton = findViewById(R.id.credit_topup_button);

        // Shows the saved balance until checkDeposit or other code writes new text into this view.
        balanceTextView.setText(Util.convertToMoneyFormat(UserPreferences.getOldCredit(this)));
        showDepositMessage();
        // Util.deposit writes the confirmed balance here after it stores the top-up's state.
        balanceTextView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                showDepositMessage();
            }
        });

        topupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String amount = amountEditText.getText().toString();
                // Only an empty field is refused. Text such as " " passes and is sent unparsed as
                // the price string.
                if (amount.equals("")) {
                    Toast.makeText(CreditActivity.this, "Mohon isi jumlah topup !", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(CreditActivity.this, IpaymuActivity.class);
                    intent.putExtra("price", amount);
                    startActivityForResult(intent, REQUEST_TOPUP);
                }
            }
        });

        Util.checkDeposit(this, balanceTextView);
    }

    /**
     * A top-up waits while its status is false and a deposit message is stored; confirmation sets
     * the status to true and clears the message.
     */
    private void showDepositMessage() {
        String message = UserPreferences.getDepositMessage(this);
        // Status false with a stored message shows it. Status true hides the note whatever the
        // message is. Status false with an empty message also hides it.
        if (!UserPreferences.getTopupStatus(this) && !message.equals("")) {
            depositMessageTextView.setText(message);
            depositMessageTextView.setVisibility(View.VISIBLE);
        } else {
            depositMessageTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed top-up keeps the typed amount and leaves the note as it was.
        if (requestCode == REQUEST_TOPUP && resultCode == RESULT_OK) {
            amountEditText.setText("");
            showDepositMessage();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Most screens finish when they open this one, so back goes to HomeActivity as in
        // LogsActivity.
        Intent returnIntent = new Intent(this, HomeActivity.class);
        // If a HomeActivity is already on the stack, CLEAR_TOP removes the activities above it.
        // finish() closes this screen either way.
        returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(returnIntent);
        finish();
    }
}

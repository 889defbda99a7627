/*
 * Loads the user's balance mutations from the server in one POST request and lists them. The
 * request is built as a field when the activity is constructed. onCreate shows a progress wheel
 * and adds the request to a new Volley queue. The listeners hide the wheel and then either fill
 * the list from the decrypted JSON reply or show a network-error toast. Only page "1" is
 * requested, with the user's credentials merged into the form parameters.
 */
package com.quameto.forcustomers;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quameto.forcustomers.adapter.MutationListViewAdapter;
import com.quameto.forcustomers.model.Mutation;
import com.quameto.forcustomers.utils.Constants;
import com.quameto.forcustomers.utils.UserPreferences;
import com.quameto.forcustomers.utils.Util;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MutationActivity extends AppCompatActivity {
    public static final boolean MESSAGE_LEFT = true;
    public static final boolean MESSAGE_RIGHT = false;

    private String orderId, phone;

    private ListView mutationListView;
    private MutationListViewAdapter adapter;
    private EditText inputTextView;
    private ImageView sendImageView;
    private ArrayList<Mutation> mutations;
    private int page = 1;

    private int currentPos;

    private Toolbar toolbar;
    private ProgressWheel mutationProgressWheel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mutation);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        toolbar.setTitle("Mutasi");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The adapter holds this same list, so rows added in the response listener appear after
        // notifyDataSetChanged.
        mutations = new ArrayList<>();
        adapter = new MutationListViewAdapter(this, mutations);
        mutationListView = (ListView) findViewById(R.id.mutation_listView);
        mutationListView.setAdapter(adapter);
        mutationProgressWheel = findViewById(R.id.mutation_progress_wheel);
        mutationProgressWheel.setVisibility(View.VISIBLE);
        Log.d("getjek", url);
        RequestQueue requestQueue = Volley.newRequestQueue(MutationActivity.this);
        requestQueue.add(getMutationRequest);
    }

    /**
     * Field initialisers run in declaration order, so url must stay above getMutationRequest or
     * the request would be built with a null URL.
     */
    String url = Constants.baseUrl + "c-getmutation";
    StringRequest getMutationRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Log.d("getservicejek", "original response : " + response);
            // The body is decrypted before parsing. The expected shape is {"response": ...,
            // "message": {"data": [ ... ]}}.
            String reply = Util.decrypt(response);
            Log.d("getservicejek", "c-mutation decoded response : " + reply);
            mutationProgressWheel.setVisibility(View.GONE);

            try {
                JSONObject object = new JSONObject(reply);
                // A "failed" response adds no rows but still notifies the adapter, leaving the
                // list empty.
                if (!object.getString("response").equals("failed")) {
                    object = object.getJSONObject("message");
                    JSONArray array = object.getJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        // Each entry must have all five keys. A missing one throws JSONException,
                        // which skips the notify below even though earlier rows were already added
                        // to the list.
                        Mutation mutation = new Mutation(jsonObject.getString("date_update"),
                                jsonObject.getString("amount"),
                                jsonObject.getString("balance"),
                                jsonObject.getString("type"),
                                jsonObject.getString("note"));
                        mutations.add(mutation);
                    }
                }
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // The wheel is hidden on failure too, so it stops on either outcome.
            mutationProgressWheel.setVisibility(View.GONE);
            Toast.makeText(MutationActivity.this, "Kegagalan di jaringan, silakan coba lagi", Toast.LENGTH_SHORT).show();
            error.printStackTrace();
        }
    }) {
        @Override
        protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<>();
            params.put("page", "1");
            params.putAll(UserPreferences.getPostCredentials(MutationActivity.this));
            return params;
        }
    };
}

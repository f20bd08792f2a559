/*
 * Lets the user edit a name, bio and phone number kept in a private shared preference file, and
 * sends the edits to a web server. onCreate fills the three fields from the stored values, or
 * shows a toast when name or bio is missing. onClickUpdate reads the field text and the stored
 * username, then hands them to a background thread. That thread sends them as a query string and
 * reads the reply line by line. It posts toasts and preference writes back to the UI thread, and
 * stores the new values only when a reply line contains "Updated".
 */
package com.velsalio.proxymeet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class UpdateProfile extends AppCompatActivity{

     SharedPreferences sharedPreferences ;
     EditText name;
     EditText bio;
     EditText phone;
    private Toolbar mTopToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_profile);
        mTopToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(mTopToolbar);
         sharedPreferences = getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        name = findViewById(R.id.name);
        bio = findViewById(R.id.bio);
        phone = findViewById(R.id.etphone);
        // Phone is not checked here, so a missing phone entry just leaves that field empty,
        // because getString falls back to "".
        if(sharedPreferences .contains("name") && sharedPreferences.contains("bio")){
            name.setText(sharedPreferences.getString("name",""));
            bio.setText(sharedPreferences.getString("bio",""));
            phone.setText(sharedPreferences.getString("phone",""));
        }
        else {
            Toast.makeText(this,"Data Loss Occured",Toast.LENGTH_SHORT).show();
        }
    }

    public void onClickUpdate(View v) {
        // These values are read on the calling thread and kept final so the worker's anonymous
        // class can capture them; a missing username becomes "".
        final String username = sharedPreferences .getString("username","");
        final String nameText = name.getText().toString();
        final String bioText = bio.getText().toString();
        final String phoneText = phone.getText().toString();
        System.out.println("!!!!!!!!!!!!!!!!!!!" + nameText);
        System.out.println("!!!!!!!!!!!!!!!!!!!" + username);
        Thread thread = new Thread(new Runnable() {
            private String url;
            private URLConnection connection;
            @Override
            public void run() {
                try {
                    // Each value is URL-encoded as UTF-8, so characters such as "&" in a bio
                    // cannot split the query into extra parameters.
                    url = "http://server.example/updatedata.php?username=" + URLEncoder.encode(username, "UTF-8") + "&name=" + URLEncoder.encode(nameText, "UTF-8") + "&bio=" + URLEncoder.encode(bioText, "UTF-8")+ "&phone="+URLEncoder.encode(phoneText, "UTF-8");
                    URL serverUrl = new URL(url.replace(" ", "+"));
                    connection = serverUrl.openConnection();
                    connection.connect();
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String str;
                    // Each reply line is judged on its own. A two-line reply of "Updated" then an
                    // empty line shows the success toast and then "Update Failed".
                    while ((str = in.readLine()) != null)
                        if (str.contains("Updated")) {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(UpdateProfile.this, "Will be Updated in few minutes", Toast.LENGTH_SHORT).show();
                                    // This runs on the UI thread, and apply updates the in-memory
                                    // preferences at once while writing to disk later.
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("name", nameText);
                                    editor.putString("bio", bioText);
                                    editor.putString("phone",phoneText);
                                    editor.apply();
                                }
                            };
                            runOnUiThread(runnable);
                        }
                        else {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(UpdateProfile.this, "Update Failed", Toast.LENGTH_SHORT).show();
                                }
                            };
                            runOnUiThread(runnable);
                        }
                }catch (Exception e){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(UpdateProfile.this, "Update Failed", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        // start returns at once, so the click handler never blocks on the network, which Android
        // forbids on the main thread.
        thread.start();
    }
}

/*
 * Shows another user's profile. onCreate starts a thread that reads the "username" extra, fetches
 * that user's JSON profile, then posts the name, "@username", bio and a contact line onto the UI
 * thread. onClickblocked sends a block request pairing the logged-in username from preferences
 * with the viewed user, and closes the screen once a reply line contains "Blocked". Exceptions in
 * either thread are caught and ignored, leaving the views as the layout set them.
 */
package com.velsalio.proxymeet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class Profile extends AppCompatActivity {
    TextView name,username,bio,phone;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        name=findViewById(R.id.name);
        username=findViewById(R.id.username);
        bio=findViewById(R.id.bio);
        phone=findViewById(R.id.phone);
        Runnable runnable=new Runnable() {
            @Override
            public void run() {
                try {
                    // If the intent carries no extras, getExtras returns null and the call throws
                    // inside the try, so the views stay empty.
                    final String scannedUser=getIntent().getExtras().getString("username");
                    final String url = "http://api.proxymeet.example/getuserprofile.php?username=" + URLEncoder.encode(scannedUser, "UTF-8");
                    URL url1 = new URL(url);
                    URLConnection urlcn = url1.openConnection();
                    urlcn.connect();
                    JsonParser jsonParser = new JsonParser();
                    // The cast assumes getContent yields a stream; any other type is swallowed by
                    // the empty catch below.
                    JsonElement jsonelement = jsonParser.parse(new InputStreamReader((InputStream) urlcn.getContent()));
                    final JsonObject rootobj = jsonelement.getAsJsonObject();
                    final String nameString=rootobj.get("name").getAsString();
                    final String bioString=rootobj.get("bio").getAsString();
                    // The name and bio must both be present here; a missing key throws before
                    // anything is posted to the UI.
                    System.out.println(nameString+"---------------------");
                    System.out.println(bioString+"---------------------");
                    Runnable runnable1=new Runnable() {
                        @Override
                        public void run() {
                            name.setText(nameString);
                            username.setText("@"+scannedUser);
                            bio.setText(bioString);
                            // "phone" is read here on the UI thread, outside the worker's try
                            // block. An empty value shows "Contact: Not Available", while "555"
                            // shows "Contact:555" with no space.
                            String t=rootobj.get("phone").getAsString();
                            if(t.isEmpty()){
                                t="Contact: Not Available";
                            }else{
                                t="Contact:"+t;
                            }
                            phone.setText(t);
                        }
                    };
                    runOnUiThread(runnable1);
                }catch (Exception e){

                }

            }
        };
        Thread thread=new Thread(runnable);
        thread.start();
    }

    public void onClickblocked(View view){
        Runnable r=new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing stored username defaults to "", which is sent as an empty username
                    // parameter.
                    sharedPreferences=getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
                    final String st = "http://api.proxymeet.example/blockuser.php?username=" + URLEncoder.encode(sharedPreferences.getString("username",""), "UTF-8") +"&scanneduser="+URLEncoder.encode(getIntent().getExtras().getString("username"), "UTF-8");
                    // The encoded parts already have "+" for spaces, so this replace leaves them
                    // unchanged.
                    String urlString = st.replace(" ", "+");
                    URL url = new URL(urlString);
                    URLConnection c = url.openConnection();
                    c.connect();
                    String line;
                    BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream()));

                    // Every line of the reply is scanned, and each line containing "Blocked" posts
                    // a toast and calls finish; any other reply leaves the screen open with no
                    // message.
                    while ((line=reader.readLine())!=null) {
                        if(line.contains("Blocked")){
                            Runnable runnable=new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Profile.this, "Blocked", Toast.LENGTH_SHORT).show();
                                }
                            };
                            runOnUiThread(runnable);
                            finish();
                        }
                    }
                } catch(Exception e){

                }
            }
        };
        Thread t=new Thread(r);
        t.start();
    }


}

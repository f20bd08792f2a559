/*
 * Login screen for the app. It asks for fine location permission, and if the shared preferences
 * already mark the user as logged in, it jumps straight to ScanList. A login tap sends the typed
 * credentials to the server on a background thread. A reply containing "Logged In" then triggers a
 * profile fetch that fills the preferences, and only when that fetch succeeds does the screen
 * toast and move on. All UI work from the worker thread is posted back through runOnUiThread, and
 * getString depends on the static client that onCreate creates.
 */
package com.velsalio.proxymeet;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity {
    /**
     * Static and replaced on every onCreate; getString reads it without a null check, so it needs
     * an instance to have been created first.
     */
    private static OkHttpClient client;
    private static final String []PERMISSIONS={Manifest.permission.ACCESS_FINE_LOCATION};
    SharedPreferences sharedPreferences;
    EditText username,password;
    private Toolbar mTopToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mTopToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(mTopToolbar);
        // The permission request is asynchronous, so onCreate carries on without the user's
        // answer; ScanList's getLocation checks the grant again before each location read.
        verifyPermission();
        client=new OkHttpClient();
        username=findViewById(R.id.et1);
        password=findViewById(R.id.et2);
        sharedPreferences=getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        // "Logged" is set true by fillSharedPref and by SignUp, and is removed by ScanList's
        // logout clear; when it is set, the login form is skipped.
        if(sharedPreferences.getBoolean("Logged",false)){
            goPostLogin();
        }
    }

    private void verifyPermission() {
        System.out.println("verifyPermission: Checking permission");
        int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, PERMISSIONS,200);

        }
    }

    public void onClickLogin(View view){
        // The field text is read here, on the UI thread, and captured as finals so the worker
        // Runnable below never touches the views.
        final String usernameString=username.getText().toString();
        final String passwordString=password.getText().toString();
            final Runnable run=new Runnable() {
                @Override
                public void run() {
                    try {
                        // URLEncoder already turns spaces into "+", so the replace on the next
                        // line leaves the encoded values unchanged.
                        final String url="http://api.proxymeet.example/readapi.php?username="+URLEncoder.encode(usernameString,"UTF-8")+"&password="+URLEncoder.encode(passwordString,"UTF-8");
                        final String line=getString(url.replace(" ","+"));
                        // Success is a substring test on the body, and any other body is shown to
                        // the user verbatim as the toast text.
                        if(line.contains("Logged In")) {
                            // fillSharedPref does blocking network I/O, which is why it runs here
                            // on the worker thread. A false result (network error or missing JSON
                            // key) keeps the user on this screen even though the server accepted
                            // the credentials.
                            if (fillSharedPref(usernameString, passwordString, true)) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(MainActivity.this, "Successfully Logged In", Toast.LENGTH_SHORT).show();
                                        goPostLogin();
                                    }
                                };
                                runOnUiThread(runnable);
                            } else {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(MainActivity.this, "Login Failed Due To Unexpected Reasons", Toast.LENGTH_SHORT).show();
                                    }
                                };
                                runOnUiThread(runnable);
                            }
                        }else{
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MainActivity.this, line, Toast.LENGTH_SHORT).show();
                                }
                            };
                            runOnUiThread(runnable);
                        }

                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, "Login Failed Due To Unexpected Reasons", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            };
            Thread thread=new Thread(run);
            thread.start();
        }


    /**
     * Performs a blocking GET with OkHttp's synchronous execute, so it must run off the main
     * thread. A non-2xx status is not thrown; its body is returned like any other.
     */
    public static String getString(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();


        Call call = client.newCall(request);
        Response response = call.execute();
        return response.body().string();
    }

    public void onClickGoSignUp(View view){
        Intent i=new Intent(this,SignUp.class);
        startActivity(i);
        // finish drops the login screen from the back stack, so back from sign-up does not return
        // here.
        finish();
    }

    /**
     * Requires "name", "bio" and "phone" as string members. A missing key makes get return null
     * and the getAsString call throw, which the catch turns into false. The editor is only filled
     * after all three reads, so preferences are never left half-written. The password parameter
     * shadows the EditText field of the same name.
     */
    public boolean fillSharedPref(String usernameString,String password,boolean logged){
        try {

            String url = "http://api.proxymeet.example/getuserprofile.php?username=" + URLEncoder.encode(usernameString, "UTF-8");
            URL url1 = new URL(url);
            URLConnection urlcn = url1.openConnection();
            urlcn.connect();
            JsonParser jsonParser = new JsonParser();
            // The cast assumes getContent yields a stream; any other type throws
            // ClassCastException, which the catch reports as false.
            JsonElement jsonelement = jsonParser.parse(new InputStreamReader((InputStream) urlcn.getContent()));
            JsonObject rootobj = jsonelement.getAsJsonObject();
            String name = rootobj.get("name").getAsString();
            String bio = rootobj.get("bio").getAsString();
            String phone = rootobj.get("phone").getAsString();
            SharedPreferences.Editor editor=sharedPreferences.edit();
            editor.putString("name",name);
            editor.putString("bio",bio);
            editor.putBoolean("Logged",logged);
            editor.putString("username",usernameString);
            editor.putString("password",password);
            editor.putString("phone",phone);
            // apply commits asynchronously, but the in-memory values are visible at once to later
            // getSharedPreferences reads in this process, such as the one in ScanList.onCreate.
            editor.apply();
            return true;
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Called both from onCreate for a remembered login and from the UI-thread runnable after a
     * fresh login; finish removes this screen from the back stack.
     */
    public void goPostLogin(){
        Intent i=new Intent(this,ScanList.class);
        startActivity(i);
        finish();
    }
}

/*
 * Registration screen. The submit handler reads the form and, on a background thread, sends it as
 * query parameters in a blocking OkHttp GET. A reply containing "Yes" stores the profile and the
 * "Logged" flag in the same preferences that MainActivity and ScanList read, then clears the task
 * and opens ScanList. Any other reply body is toasted verbatim, and exceptions give a generic
 * failure toast.
 */
package com.velsalio.proxymeet;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SignUp extends AppCompatActivity {
    EditText name,bio,username,password,phone;
    /**
     * A separate static client from MainActivity's, created in onCreate and used by this class's
     * getString.
     */
    private static OkHttpClient client;
    SharedPreferences sharedPreferences;
    private Toolbar mTopToolbar;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        mTopToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(mTopToolbar);
        client=new OkHttpClient();
        name=findViewById(R.id.et1);
        bio=findViewById(R.id.et2);
        username=findViewById(R.id.et3);
        password=findViewById(R.id.et4);
        phone=findViewById(R.id.etphone);
        sharedPreferences=getSharedPreferences("MyPreference", Context.MODE_PRIVATE);

    }

    public void onCLickSignUp (View view){

        final String Name=name.getText().toString();
        final String Bio=bio.getText().toString();
        final String Username=username.getText().toString();
        final String Pwd=password.getText().toString();
        Runnable r1=new Runnable() {
            @Override
            public void run() {
                // Phone is read on the worker thread, while the other four fields are captured
                // before the thread starts.
                final String Phone=phone.getText().toString();
                try {
                    // Each value is URL-encoded, so a name of "New User" is sent as "New+User".
                    final String line= getString("http://api.proxymeet.example/writeapi.php?username="+URLEncoder.encode(Username,"UTF-8")+"&name="+URLEncoder.encode(Name,"UTF-8")+"&password="+URLEncoder.encode(Pwd,"UTF-8")+"&bio="+URLEncoder.encode(Bio,"UTF-8")+"&phone="+URLEncoder.encode(Phone,"UTF-8"));
                    // Any body containing "Yes" counts as success.
                    if(line.contains("Yes")) {
                        Runnable r=new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SignUp.this, "Signed Up Successfully", Toast.LENGTH_SHORT).show();
                            }
                        };
                        runOnUiThread(r);
                        SharedPreferences.Editor editor= sharedPreferences.edit();
                        editor.putString("name",Name);
                        editor.putString("password",Pwd);
                        editor.putString("username",Username);
                        editor.putString("bio",Bio);
                        editor.putString("phone",Phone);
                        editor.putBoolean("Logged",true);
                        // These are the same keys fillSharedPref writes, so ScanList's check for
                        // username, name and bio passes on arrival.
                        editor.apply();
                        goPostSignup();
                    }else{
                        Runnable r=new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SignUp.this, line, Toast.LENGTH_SHORT).show();
                            }
                        };
                        runOnUiThread(r);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SignUp.this, "Sign Up Failed", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        };
        Thread thread=new Thread(r1);
        thread.start();
    }


    public void goPostSignup(){
        Intent intent=new Intent(this, ScanList.class);
        // finishAffinity closes this activity and those below it in the task that share its
        // affinity, so back from ScanList does not return to sign-up or login.
        finishAffinity();
        startActivity(intent);
    }

    /**
     * The same blocking GET as MainActivity.getString, but it uses this class's client, so it
     * needs a SignUp to have been created.
     */
    public static String getString(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();


        Call call = client.newCall(request);
        Response response = call.execute();
        return response.body().string();
    }

    public void onClickGoLogin (View view){
        Intent i=new Intent(this,MainActivity.class);
        startActivity(i);
        // finish drops the sign-up screen, so back from the login screen does not return here.
        finish();
    }

}

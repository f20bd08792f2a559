/*
 * Main screen after login. The header shows the stored name, @username and bio; if any of those
 * preference keys is absent, it sends the user back to MainActivity instead. A background loop
 * runs until the activity is destroyed: it refreshes the location, reports it to the server,
 * downloads nearby users, posts a new MyListAdapter, then sleeps ten seconds. The loop,
 * getLocation and onLocationChanged (which runs on the main looper) all share latitude and
 * longitude. The options menu filters the current adapter, logs out or opens UpdateProfile.
 */
package com.velsalio.proxymeet;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

public class ScanList extends AppCompatActivity implements LocationListener {
    SharedPreferences sharedPreferences;
    MyListAdapter adapter;
    ListView listview;
    /**
     * Username is read by the worker loop and is set from preferences before that thread starts.
     */
    String Name,Username=null,Bio;
    TextView name,username,bio;
    ArrayList<ProfileInfo> userList;
    private Toolbar mTopToolbar;
    Location location;
    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    boolean isGPSTrackingEnabled = false;
    /**
     * Keeps its value across calls; getLocation overwrites it only when GPS or network is enabled.
     */
    private String provider_info;
    private LocationManager locationManager;
    /**
     * Both start at 0.0 and hold the last fix, so until a fix arrives the loop reports 0.0, 0.0.
     */
    double latitude,longitude;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_list);
        mTopToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(mTopToolbar);
        listview=findViewById(R.id.lv1);
        userList=new ArrayList<ProfileInfo>();
        name=findViewById(R.id.tv2);
        username=findViewById(R.id.tv3);
        bio=findViewById(R.id.tv4);
        sharedPreferences=getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
        // All three keys are required; SignUp and fillSharedPref write each of them.
        if(sharedPreferences.contains("username") && sharedPreferences.contains("name") && sharedPreferences.contains("bio")){
            Name=sharedPreferences.getString("name","");
            Username=sharedPreferences.getString("username","");
            Bio=sharedPreferences.getString("bio","");
            name.setText(Name);
            username.setText("@"+Username);
            bio.setText(Bio);
        }
        else
        {
            Intent i = new Intent(this,MainActivity.class);
            startActivity(i);
            finish();
            // Returning here keeps the worker loop from starting with a null Username.
            return;
        }
        Runnable r1=new Runnable() {
            @Override
            public void run() {
                // isDestroyed is checked once per pass, so a pass already under way, including its
                // sleep, finishes after the activity is destroyed.
                while (!isDestroyed()) {
                    try {
                        // If getLocation throws, continue skips both requests and the sleep, so
                        // the next pass starts immediately.
                        getLocation();
                    } catch (Exception e) {
                        continue;
                    }
                    try {
                        // Coordinates use Java's double formatting: 12.5 and -3.25 become
                        // "latitude=12.5&longitude=-3.25". The server's reply lines are only
                        // printed.
                        final URL url = new URL("http://api.proxymeet.example/updatelocation.php?username=" + URLEncoder.encode(Username, "UTF-8") + "&latitude=" + latitude + "&longitude=" + longitude);
                        URLConnection c = url.openConnection();
                        c.connect();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream()));
                        String line;

                        while ((line = reader.readLine()) != null) {
                            System.out.println("-------------------------"+line);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try{
                        final URL url = new URL ("http://api.proxymeet.example/getuserlist.php?username="+URLEncoder.encode(Username,"UTF-8")+"&longitude="+longitude+"&latitude="+latitude);
                        BufferedReader reader=new BufferedReader(new InputStreamReader(url.openStream()));
                        String line=reader.readLine();
                        String names[],bios[],bioLine;
                        // An empty body gives a null first line. The toast is posted, the parsing
                        // loop is skipped, and an empty list is still posted, which clears the
                        // ListView.
                        if(line==null){
                            Runnable runnable=new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(ScanList.this, "No Users Found Around You", Toast.LENGTH_SHORT).show();
                                }
                            };
                            runOnUiThread(runnable);
                        }
                        // A fresh list is built every pass; the previous one stays with the old
                        // adapter until the new adapter replaces it.
                        userList=new ArrayList<ProfileInfo>();
                        // A line of comma-separated names is followed by a line of backtick-separated bios
                        while(line!=null){
                            // A line qualifies if it is non-empty and contains a comma or the own
                            // username, and the next line is taken as its bios. For example,
                            // "alice,bob" followed by "Dev`Designer" yields (alice, Dev) and (bob,
                            // Designer).
                            if(!line.isEmpty() && (line.contains(",") || line.contains(Username))){
                                bioLine=reader.readLine();
                                names=line.split(",");
                                // A missing bio line makes bioLine null, so split throws into the
                                // outer catch and this pass posts nothing. If there are three
                                // names but two bios, the third index throws, is printed, and that
                                // name is skipped. split also drops trailing empty strings, so an
                                // empty last bio shortens bios.
                                bios=bioLine.split("`");
                                System.out.println("Whole Array: "+Arrays.toString(names));
                                for(int i=0;i<names.length;i++){
                                    try {
                                        ProfileInfo p = new ProfileInfo(names[i], bios[i]);
                                        userList.add(p);
                                    }catch (Exception e){
                                        System.out.println("--------------------My Exception-----------"+e);
                                    }
                                }}
                            line=reader.readLine();}
                            Runnable runnable=new Runnable() {
                                @Override
                                public void run() {
                                    // A new adapter on every pass discards any active search
                                    // filter until the query text changes or is submitted again.
                                    adapter = new MyListAdapter(ScanList.this, userList);
                                    listview.setAdapter(adapter);
                                }
                            };
                        runOnUiThread(runnable);
                    }catch (Exception e){
                    }
                    try{
                        // Ten seconds between passes, counted after both requests have finished.
                        Thread.sleep(10000);
                    }catch (Exception e){

                    }
                }
            }
        };
        Thread thread=new Thread(r1);
        thread.start();
    }

    /**
     * Called from the worker loop and prefers GPS over network. A last known fix is used directly.
     * Without one, it registers for updates on the main looper (1000 ms minimum interval, 0 m
     * minimum distance), which onLocationChanged cancels after the first fix. Each pass without a
     * last known fix registers again.
     */
    public void getLocation() {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (isGPSEnabled) {
            isGPSTrackingEnabled = true;
            System.out.println("Application use GPS Service");
            provider_info = LocationManager.GPS_PROVIDER;
        } else if (isNetworkEnabled) {
            isGPSTrackingEnabled = true;
            System.out.println("Application use Network State to get GPS coordinates");
            provider_info = LocationManager.NETWORK_PROVIDER;
        }
        if (provider_info != null && !provider_info.isEmpty()) {
            // With neither fine nor coarse location granted, it returns quietly and the previous
            // coordinates are reused.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            System.out.println(provider_info);
            location = locationManager.getLastKnownLocation(provider_info);
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                System.out.println("-----------------------" + latitude + "------------------------------" + longitude);
            }else {
                locationManager.requestLocationUpdates(provider_info, 1000, 0, this, Looper.getMainLooper());
            }

        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Removing the listener first makes each registration deliver a single fix.
        locationManager.removeUpdates(this);
        latitude = loc.getLatitude();
        longitude = loc.getLongitude();
        Toast.makeText(this, "latitude:" + latitude + " longitude:" + longitude, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu,menu);
        MenuItem menuItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView)menuItem.getActionView();
        searchView.setQueryHint("Search by Name/Profession");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // adapter is null until the first list arrives, so queries typed before then are
                // ignored. Returning false leaves the SearchView's default handling in place.
                if (adapter != null) {
                    adapter.getFilter().filter(s);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if (adapter != null) {
                    adapter.getFilter().filter(s);
                }
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==R.id.logout){
            sharedPreferences=getSharedPreferences("MyPreference", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor=sharedPreferences.edit();
             // clear removes every key, including "Logged", so MainActivity shows the login form
             // again.
             editor.clear();
             editor.apply();
            Intent i = new Intent(this,MainActivity.class);
            startActivity(i);
            finish();
            Toast.makeText(this,"Logged Out", Toast.LENGTH_SHORT).show();
        }
        if(item.getItemId()==R.id.updateProfile){
            // Started without finish, so back returns here; the header is only filled in onCreate
            // and keeps its old text.
            Intent i = new Intent(this, UpdateProfile.class);
            startActivity(i);
        }
        return super.onOptionsItemSelected(item);
    }
}

package com.velsalio.proxymeet;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Without the location permission, which Robolectric doesn't grant, the app reports 0,0: the users of these
// tests meet there, unless a test puts them elsewhere.
public class NearbyTest extends AppTest {
    private static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static Location place(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private static void at(double latitude, double longitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, place(latitude, longitude));
    }

    // Signs a user up and opens the ScanList that sign-up leads to, once it has reported and listed
    private static ActivityController<ScanList> joined(String name, String username, String bio, String phone) throws InterruptedException {
        Intent next = waitForStart(signUp(name, bio, username, "pw", phone), ScanList.class);
        ActivityController<ScanList> controller = Robolectric.buildActivity(ScanList.class, next).setup();
        waitFor(() -> controller.get().adapter != null);
        return controller;
    }

    private static ScanList join(String name, String username, String bio, String phone) throws InterruptedException {
        return joined(name, username, bio, phone).get();
    }

    // The usernames that the list shows
    private static List<String> listed(ScanList scan) {
        ListView list = scan.findViewById(R.id.lv1);
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    // The threads that run ScanList's scan loop
    private static Set<Thread> scanThreads() {
        Set<Thread> found = new HashSet<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            if (Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals(ScanList.class.getName() + "$1"))) {
                found.add(thread);
            }
        });
        return found;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitForListed(ScanList scan, List<String> shown, List<String> hidden) throws InterruptedException {
        waitFor(() -> {
            List<String> names = listed(scan);
            return names.containsAll(shown) && hidden.stream().noneMatch(names::contains);
        });
    }

    // Ann, a chef with a phone, and Bo, a pilot without one, sign up here; then a user whose ScanList lists both
    private static ScanList meetAnnAndBo(String ann, String bo) throws InterruptedException {
        join("Ann Lee", ann, "Italian Chef", "5550101");
        join("Bo Ray", bo, "Flies planes", "");
        ScanList scan = join("Me", unique("me"), "Curious", "");
        waitForListed(scan, asList(ann, bo), asList());
        return scan;
    }

    private static Profile openProfile(ScanList scan, String username) throws InterruptedException {
        ListView list = scan.findViewById(R.id.lv1);
        list.getAdapter().getView(listed(scan).indexOf(username), null, list).performClick();
        Intent intent = waitForStart(scan, Profile.class);
        assertEquals(username, intent.getStringExtra("username"));
        return Robolectric.buildActivity(Profile.class, intent).setup().get();
    }

    // Asks the stand-in, as the app does, who is near a point
    private static String near(double latitude, double longitude) {
        String url = "http://api.proxymeet.example/getuserlist.php?username=&latitude=" + latitude + "&longitude=" + longitude;
        try (Scanner in = new Scanner(new URL(url).openStream())) {
            return in.hasNextLine() ? in.nextLine() : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void listsTheOwnProfileAndTheUsersNearbyButNotOneFarAway() throws Exception {
        String far = unique("far"), near = unique("near"), me = unique("me");
        at(45.07, 7.68);
        join("Far Away", far, "Sails", "");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        join("Near By", near, "Cooks", "");
        ScanList scan = join("Me Myself", me, "Reads books", "");
        assertEquals("Me Myself", text(scan, R.id.tv2));
        assertEquals("@" + me, text(scan, R.id.tv3));
        assertEquals("Reads books", text(scan, R.id.tv4));
        waitForListed(scan, asList(near), asList(far));
    }

    @Test
    public void tellsWhenNobodyIsNearAndSendsAUserWithoutPreferencesToLogIn() throws Exception {
        at(-33.92, 18.42);
        ScanList alone = join("Alone", unique("alone"), "Hermit", "");
        waitFor(() -> ShadowToast.showedToast("No Users Found Around You"));
        assertEquals(asList(), listed(alone));

        prefs().edit().clear().commit();
        ScanList stranger = Robolectric.buildActivity(ScanList.class).setup().get();
        waitForStart(stranger, MainActivity.class);
        assertTrue(stranger.isFinishing());
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("it scanned without a user", stranger.adapter);
    }

    @Test
    public void searchFiltersByNameAndByBioCaseBlind() throws Exception {
        String ann = unique("ann"), bo = unique("bo");
        ScanList scan = meetAnnAndBo(ann, bo);
        Toolbar toolbar = scan.findViewById(R.id.my_toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        search.setQuery("iTALIAN chef", false);
        waitForListed(scan, asList(ann), asList(bo));
        search.setQuery(bo.toUpperCase(), false);
        waitForListed(scan, asList(bo), asList(ann));
        search.setQuery("", false);
        waitForListed(scan, asList(ann, bo), asList());
    }

    @Test
    public void aListItemOpensItsProfileWithThePhoneOrWithoutIt() throws Exception {
        String ann = unique("ann & co"), bo = unique("bo");
        ScanList scan = meetAnnAndBo(ann, bo);
        Profile annProfile = openProfile(scan, ann);
        waitFor(() -> text(annProfile, R.id.phone).equals("Contact:5550101"));
        assertEquals("Ann Lee", text(annProfile, R.id.name));
        assertEquals("@" + ann, text(annProfile, R.id.username));
        assertEquals("Italian Chef", text(annProfile, R.id.bio));
        Profile boProfile = openProfile(scan, bo);
        waitFor(() -> text(boProfile, R.id.phone).equals("Contact: Not Available"));
    }

    @Test
    public void aBlockedUserLeavesTheNextList() throws Exception {
        at(51.50, -0.12);
        String pest = unique("pest & co");
        join("Pest", pest, "Annoying", "");
        ScanList scan = join("Me", unique("me & you"), "Curious", "");
        waitForListed(scan, asList(pest), asList());
        MyListAdapter shown = scan.adapter;

        Profile profile = openProfile(scan, pest);
        click(profile, "Block");
        waitFor(() -> ShadowToast.showedToast("Blocked") && profile.isFinishing());
        waitForListed(scan, asList(), asList(pest));
        assertEquals("the list shown stays as it was", pest, shown.getItem(0).getName());
    }

    @Test
    public void updateProfileStartsFromThePreferencesAndSavesOnlyAKnownUser() throws Exception {
        String me = unique("me");
        ScanList scan = join("Old Name", me, "Old bio", "111");
        shadowOf(scan).clickMenuItem(R.id.updateProfile);
        UpdateProfile update = Robolectric.buildActivity(UpdateProfile.class, waitForStart(scan, UpdateProfile.class)).setup().get();
        assertEquals("Old Name", text(update, R.id.name));
        assertEquals("Old bio", text(update, R.id.bio));
        assertEquals("111", text(update, R.id.etphone));

        type(update, R.id.name, "New Name");
        type(update, R.id.bio, "New bio & more");
        type(update, R.id.etphone, "222");
        click(update, "Save");
        waitFor(() -> ShadowToast.showedToast("Will be Updated in few minutes"));
        assertEquals("New Name", prefs().getString("name", null));
        assertEquals("New bio & more", prefs().getString("bio", null));
        assertEquals("222", prefs().getString("phone", null));
        Intent seen = new Intent(RuntimeEnvironment.getApplication(), Profile.class).putExtra("username", me);
        Profile profile = Robolectric.buildActivity(Profile.class, seen).setup().get();
        waitFor(() -> text(profile, R.id.phone).equals("Contact:222"));
        assertEquals("New Name", text(profile, R.id.name));
        assertEquals("New bio & more", text(profile, R.id.bio));

        prefs().edit().putString("username", unique("ghost")).commit();
        click(Robolectric.buildActivity(UpdateProfile.class).setup().get(), "Save");
        waitFor(() -> ShadowToast.showedToast("Update Failed"));
    }

    @Test
    public void logOutClearsThePreferencesAndTheScanEndsWithTheScreen() throws Exception {
        Set<Thread> scans = scanThreads();
        ActivityController<ScanList> controller = joined("Me", unique("me"), "Curious", "");
        ScanList scan = controller.get();
        Set<Thread> started = scanThreads();
        started.removeAll(scans);
        assertEquals(1, started.size());
        shadowOf(scan).clickMenuItem(R.id.logout);
        assertTrue(prefs().getAll().isEmpty());
        waitForStart(scan, MainActivity.class);
        assertTrue(ShadowToast.showedToast("Logged Out"));

        controller.pause().stop().destroy();
        waitFor(() -> started.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void withoutAPositionYetScanListReportsAndTheNextReportCarriesTheNewOne() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String me = unique("me");
        join("Me", me, "Curious", "");
        shadowOf(locations()).simulateLocation(place(40.4168, -3.7038));
        waitFor(() -> ShadowToast.showedToast("latitude:40.4168 longitude:-3.7038"));
        waitFor(() -> near(40.4168, -3.7038).contains(me + ","));
    }
}

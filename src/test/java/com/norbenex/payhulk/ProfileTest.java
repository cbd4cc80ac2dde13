/*
 * Drives the profile and edit-profile screens against the test server and checks both what the
 * screens show and, in most tests, what the server's account record holds afterwards. Each test
 * first logs in the demo account, starts a screen and acts on it through clicks, dialogs or picker
 * results. The server's account is then read back by email, so a change is proved to have reached
 * the server and not only the view. The expected strings come from the demo account's seeded name,
 * email, mobile, city and state, so changing that seed changes these tests.
 */
package com.norbenex.payhulk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Profile, its picture and mobile, logout, and the edit profile screen. */
public class ProfileTest extends AppTest {

    @Test
    public void profileShowsTheServersProfile() throws Exception {
        loginDemo();
        ProfileActivity profile = start(ProfileActivity.class);
        View root = profile.getWindow().getDecorView();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profileView).getVisibility());
        assertEquals("Demo User", text(root, R.id.logged_name));
        assertEquals("demo@payhulk.test", text(root, R.id.logged_email));
        assertEquals("9876543210", text(root, R.id.mobile_number));
        LinearLayout details = (LinearLayout) profile.findViewById(R.id.profileDetails);
        // Four detail rows are expected, with the state third; the index 2 below relies on that
        // row order.
        assertEquals(4, details.getChildCount());
        assertEquals("State", text(details.getChildAt(2), R.id.profileHeader));
        assertEquals("West Bengal", text(details.getChildAt(2), R.id.profileValue));

        // Each click is checked with nextScreen before the next click, so the two started screens
        // are told apart in order.
        click(profile, R.id.edit_profile_btn);
        assertEquals(EditProfileActivity.class, nextScreen(profile));
        click(profile, R.id.change_pass_btn);
        assertEquals(ChangePassActivity.class, nextScreen(profile));
    }

    @Test
    public void profilePictureIsUploadedAndServed() throws Exception {
        loginDemo();
        ProfileActivity profile = start(ProfileActivity.class);
        click(profile, R.id.profilePic);
        // The picture click asks for a result rather than only starting a screen, so the request
        // is taken from the for-result queue and answered by hand.
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picked image is one of the app's own drawables, addressed by an android.resource
        // URI, so the upload has real image bytes to read without a device gallery.
        Uri picture = Uri.parse("android.resource://" + Constants.PACKAGE_NAME + "/" + R.drawable.success);
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        idle();
        assertEquals("Successfully uploaded", toast());

        // The account only holds a file name; fetching that name from the public images path
        // proves the uploaded bytes are actually served.
        String file = server.account("demo@payhulk.test").getString("profile_pic");
        assertFalse(file.isEmpty());
        HttpURLConnection served = (HttpURLConnection) new URL(Constants.PAYHULK_HOST_ADDRESS + "public/images/profile_pic/" + file).openConnection();
        assertEquals(200, served.getResponseCode());
    }

    @Test
    public void profileUpdatesTheMobileAndLogsOut() throws Exception {
        loginDemo();
        ProfileActivity profile = start(ProfileActivity.class);
        click(profile, R.id.edit_mobile_btn);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText number = (EditText) dialog.findViewById(R.id.mobile_numberView);
        assertEquals("9876543210", number.getText().toString());
        // A new ten-digit number is entered and confirmed with the dialog's positive button, as a
        // user would.
        number.setText("9000000003");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Successfully updated", toast());
        assertEquals("9000000003", text(profile.getWindow().getDecorView(), R.id.mobile_number));
        assertEquals("9000000003", server.account("demo@payhulk.test").getString("mobile"));

        click(profile, R.id.logout_btn);
        assertTrue(profile.isFinishing());
        // Logout must empty every shared preference, not only the session keys.
        assertTrue(pref.getAll().isEmpty());
    }

    @Test
    public void editProfileLoadsProfileAndStatesAndSavesThem() throws Exception {
        loginDemo();
        EditProfileActivity edit = start(EditProfileActivity.class);
        assertEquals("Demo User", text(edit.getWindow().getDecorView(), R.id.name));
        assertEquals("Kolkata", text(edit.getWindow().getDecorView(), R.id.city));
        Spinner state = (Spinner) edit.findViewById(R.id.state);
        assertEquals("West Bengal", state.getSelectedItem());

        type(edit, R.id.city, "Bengaluru");
        // Spinner position 2 must be saved as state_id 3; the assertion below pins that mapping
        // between spinner order and state ids.
        state.setSelection(2);
        click(edit, R.id.save_profile_btn);
        assertEquals("Profile saved successfully", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        JSONObject account = server.account("demo@payhulk.test");
        assertEquals("Bengaluru", account.getString("city"));
        assertEquals("3", account.getString("state_id"));

        // An empty name is refused with the toast below.
        type(edit, R.id.name, "");
        click(edit, R.id.save_profile_btn);
        assertEquals("Please enter your name", toast());
    }
}

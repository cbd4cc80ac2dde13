/*
 * Exercises the prepaid, DTH and datacard tabs of the main screen end to end. Most tests open a
 * tab, feed the operator and circle pickers through their real list screens, fill number and
 * amount, press proceed and read the cart the tab wrote to shared preferences. The helpers share
 * the controller and main fields, so openTab must run before fragment, pick, fill or proceed.
 * Contact picking is answered by an in-test content provider, and the plans screen is started from
 * the intent the prepaid tab sent, its chosen amount reaching the tab once the main activity
 * resumes.
 */
package com.norbenex.payhulk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

/** The three recharge tabs, their pickers and the plans screen. */
public class RechargeTest extends AppTest {

    /**
     * Kept so a test can pause and resume the main activity later, which is how a chosen plan
     * shows up in the prepaid tab.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;

    /**
     * Builds and fully sets up a fresh main activity, then moves the pager to the given tab: 0 is
     * prepaid, 1 DTH and 2 datacard, as the tests use it.
     */
    MainActivity openTab(int tab) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(tab);
        // Idling lets the work queued by the page change run before the tab's fragment is looked
        // up.
        idle();
        return main;
    }

    <T extends Fragment> T fragment(Class<T> type) {
        // Returns the first attached fragment of the requested class; the pager also keeps
        // neighbouring tabs attached, so a type check is needed rather than an index.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        // Failing as an assertion makes a missing tab show up as a test failure naming the class.
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Opens the picker behind a selector, taps one of its rows and hands the result back. */
    void pick(Fragment tab, int selector, Class<?> picker, int row) {
        // The selector must start its picker for a result; Robolectric records but does not run
        // started activities, so the request is replayed by hand below.
        tab.getView().findViewById(selector).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(picker, classOf(request.intent));
        // The picker is started with the very intent the tab sent, so it gets the same extras,
        // such as the operator names list, it would get on a device.
        Activity pickerScreen = start(classOf(request.intent).asSubclass(Activity.class), request.intent);
        tapRow((ListView) pickerScreen.findViewById(R.id.select_list), row);
        // Tapping a row must finish the picker; its result code and data are then delivered back
        // to the main activity as the activity result.
        assertTrue(pickerScreen.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(pickerScreen).getResultCode(), shadowOf(pickerScreen).getResultIntent());
        idle();
    }

    /**
     * Writes the number and amount fields directly; nothing is checked until proceed is pressed.
     */
    void fill(Fragment tab, String number, String amount) {
        ((TextView) tab.getView().findViewById(R.id.serv_num)).setText(number);
        ((TextView) tab.getView().findViewById(R.id.rech_amt)).setText(amount);
    }

    void proceed(Fragment tab) {
        tab.getView().findViewById(R.id.proceed).performClick();
        idle();
    }

    /** Answers the contact picker with one phone number. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Any query, whatever its URI or selection, returns one row holding "+91 98765 43210",
         * which the prepaid tab must turn into the ten digits 9876543210.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{"+91 98765 43210"});
            return cursor;
        }
        /**
         * The other provider methods only complete the abstract class and return nothing useful.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void prepaidPicksFillsTheContactAndSavesTheCart() {
        openTab(0);
        PrepaidFragment prepaid = fragment(PrepaidFragment.class);
        assertEquals("Select Operator", text(prepaid.getView(), R.id.select_operator));
        // Operator row 1 is Airtel and circle row 3 is Jammu & Kashmir, as asserted below;
        // operator row 0 is the "Select Operator" placeholder, as the DTH test shows.
        pick(prepaid, R.id.op_select, OperatorActivity.class, 1);
        pick(prepaid, R.id.circle_select, CircleActivity.class, 3);
        assertEquals("Airtel", text(prepaid.getView(), R.id.select_operator));
        assertEquals("Jammu & Kashmir", text(prepaid.getView(), R.id.select_circle));

        // Registering under the contacts authority routes the tab's contact query to the in-test
        // provider.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
        prepaid.getView().findViewById(R.id.contactPicker).performClick();
        ShadowActivity.IntentForResult contactRequest = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, contactRequest.intent.getAction());
        // The returned URI only needs to be a phone content URI; the provider ignores it and
        // answers with its single row.
        shadowOf(main).receiveResult(contactRequest.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
        // The +91 prefix and the spaces are gone, leaving the ten digits.
        assertEquals("9876543210", text(prepaid.getView(), R.id.serv_num));

        ((TextView) prepaid.getView().findViewById(R.id.rech_amt)).setText("150");
        proceed(prepaid);
        assertEquals("1", pref.getString("cart_type", ""));
        assertEquals("9876543210,Airtel,Jammu & Kashmir", pref.getString("cart_details", ""));
        // cart_value holds number, operator code, amount, circle id, operator name and circle
        // name, with the ampersand written as %26, while cart_details keeps it plain.
        assertEquals("9876543210,AT,150,3,Airtel,Jammu %26 Kashmir", pref.getString("cart_value", ""));
        // A recents entry joins cart type, details, value and amount with @ separators.
        assertTrue(pref.getStringSet("recents", null).contains("1@9876543210,Airtel,Jammu & Kashmir@9876543210,AT,150,3,Airtel,Jammu %26 Kashmir@150"));
        assertEquals(OrderActivity.class, nextScreen(main));
    }

    @Test
    public void prepaidProceedChecksFieldsNumberAndCapsTheAmount() {
        openTab(0);
        PrepaidFragment prepaid = fragment(PrepaidFragment.class);
        fill(prepaid, "9876543210", "100");
        // No operator or circle has been chosen yet, so proceed is refused although number and
        // amount are filled.
        proceed(prepaid);
        assertEquals("Please enter all fields", toast());

        pick(prepaid, R.id.op_select, OperatorActivity.class, 2);
        pick(prepaid, R.id.circle_select, CircleActivity.class, 1);
        // Nine digits fail the mobile number check, and no cart is written at all.
        fill(prepaid, "987654321", "100");
        proceed(prepaid);
        assertEquals("Please check mobile number", toast());
        assertFalse(pref.contains("cart_type"));

        // 7500 is saved as 6000 in both cart_amt and cart_value, so the tab caps the amount at
        // 6000.
        fill(prepaid, "9876543210", "7500");
        proceed(prepaid);
        assertEquals("6000", pref.getString("cart_amt", ""));
        assertEquals("9876543210,VF,6000,1,Vodafone,Delhi NCR", pref.getString("cart_value", ""));
    }

    @Test
    public void plansOfTheChosenTypeFillThePrepaidAmount() {
        openTab(0);
        PrepaidFragment prepaid = fragment(PrepaidFragment.class);
        // Without an operator and circle the plans button only shows a toast and starts nothing.
        prepaid.getView().findViewById(R.id.viewplans).performClick();
        assertEquals("Please select the Operator & Circle", toast());
        pick(prepaid, R.id.op_select, OperatorActivity.class, 1);
        pick(prepaid, R.id.circle_select, CircleActivity.class, 2);
        prepaid.getView().findViewById(R.id.viewplans).performClick();
        // Plans are opened with a plain start, not for a result.
        Intent plansIntent = shadowOf(main).getNextStartedActivity();
        assertEquals("AT", plansIntent.getStringExtra("op_code"));
        // In the seeded circle list row n has id n: row 1 was Delhi NCR with id 1, row 3 Jammu &
        // Kashmir with id 3, so row 2 sends circle_code 2.
        assertEquals("2", plansIntent.getStringExtra("circle_code"));

        PlansActivity plans = start(PlansActivity.class, plansIntent);
        ListView topups = (ListView) plans.findViewById(R.id.planListView);
        // The first plan type lists two top-ups; row 1 shows its amount with a Rs. prefix.
        assertEquals(2, topups.getAdapter().getCount());
        assertEquals("Rs. 500", text(row(topups, 1), R.id.value));

        ((Spinner) plans.findViewById(R.id.spinner)).setSelection(1);
        idle();
        ListView twoG = (ListView) plans.findViewById(R.id.planListView);
        assertEquals(1, twoG.getAdapter().getCount());
        assertEquals("1 GB 2G data", text(row(twoG, 0), R.id.details));
        // This data plan has no talktime, so its field holds only the Rs. prefix.
        assertEquals("", text(row(twoG, 0), R.id.talktime).replace("Rs. ", ""));

        // Tapping a plan finishes the plans screen; the chosen amount, 98, is expected in the
        // prepaid tab only after the main activity is paused and resumed, as it would be on
        // returning from the plans screen.
        tapRow(twoG, 0);
        assertTrue(plans.isFinishing());
        controller.pause().resume();
        assertEquals("98", text(prepaid.getView(), R.id.rech_amt));
    }

    @Test
    public void plansLeftBeforeTheirReplyDoNotCrash() throws Exception {
        // loadPlans is answered with an empty body, which the screen must report with the toast
        // below instead of crashing.
        replies.put("loadPlans", "");
        assertFalse(waitsOnTasks(() -> {
            PlansActivity plans = start(PlansActivity.class, new Intent().putExtra("op_code", "AT").putExtra("circle_code", "1"));
            ((Spinner) plans.findViewById(R.id.spinner)).setSelection(1);
            idle();
        }));
        assertEquals("Please try after some time", toast());
    }

    @Test
    public void anOperatorWithoutACodeIsNotOffered() {
        // The second operator has no op_code, so it must be left out of the names handed to the
        // picker.
        replies.put("loadDthOp", "{\"operators\":[{\"op_name\":\"Tata Sky\",\"op_code\":\"TS\"},{\"op_name\":\"No code\"}]}");
        openTab(1);
        fragment(DthFragment.class).getView().findViewById(R.id.op_select).performClick();
        // The picker receives the operator names as a string list extra, with the placeholder
        // first.
        assertEquals(Arrays.asList("Select Operator", "Tata Sky"), shadowOf(main).getNextStartedActivityForResult().intent.getStringArrayListExtra("op_name"));
    }

    @Test
    public void dthSavesACartOfTypeTwo() {
        openTab(1);
        DthFragment dth = fragment(DthFragment.class);
        pick(dth, R.id.op_select, OperatorActivity.class, 1);
        assertEquals("Tata Sky", text(dth.getView(), R.id.select_operator));
        fill(dth, "1234567890", "300");
        proceed(dth);
        // DTH carts have type 2 and no circle: cart_value is number, operator code, amount and
        // operator name.
        assertEquals("2", pref.getString("cart_type", ""));
        assertEquals("1234567890,Tata Sky", pref.getString("cart_details", ""));
        assertEquals("1234567890,TS,300,Tata Sky", pref.getString("cart_value", ""));
        assertEquals(OrderActivity.class, nextScreen(main));
    }

    @Test
    public void datacardSavesACartOfTypeThree() {
        openTab(2);
        DatacardFragment datacard = fragment(DatacardFragment.class);
        pick(datacard, R.id.op_select, OperatorActivity.class, 2);
        fill(datacard, "5550001111", "450");
        proceed(datacard);
        assertEquals("3", pref.getString("cart_type", ""));
        assertEquals("5550001111,VFD,450,Vodafone Datacard", pref.getString("cart_value", ""));
        assertEquals("450", pref.getString("cart_amt", ""));
        assertEquals(OrderActivity.class, nextScreen(main));
        // 99999999999 is beyond the range of an int, yet the saved amount must still be capped at
        // 6000.
        fill(datacard, "5550001111", "99999999999");
        proceed(datacard);
        assertEquals("6000", pref.getString("cart_amt", ""));
    }
}

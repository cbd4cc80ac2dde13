/*
 * Hosts three recharge tabs in a ViewPager and a menu whose Login and Profile entries swap
 * according to the stored isLogged flag. Each menu action and each show method except showHome
 * goes through open(), which starts another activity; showHome only switches the pager back to its
 * first tab. Because login state changes on other screens, onResume invalidates the menu so that
 * onPrepareOptionsMenu rereads the flag every time this screen comes back.
 */
package com.norbenex.payhulk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The start screen: Prepaid, DTH and Datacard tabs, and a menu that opens every other screen.
 */
public class MainActivity extends AppCompatActivity implements InterComm {

    /**
     * Kept as a field so that showHome can jump back to tab 0.
     */
    ViewPager pager;
    /**
     * The flag is read from here on every menu preparation rather than being cached, so changes
     * made elsewhere show up.
     */
    SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle("Payhulk");

        pref = getSharedPreferences("PayhulkPref", MODE_PRIVATE);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Login or logout on another screen changes which of Login and Profile the menu shows.
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Defaults to false, so before any login the menu shows Login and hides Profile.
        boolean isLogged = pref.getBoolean("isLogged", false);
        menu.findItem(R.id.action_login).setVisible(!isLogged);
        menu.findItem(R.id.action_profile).setVisible(isLogged);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids not listed here fall through to the superclass handler.
        switch (item.getItemId()) {
            case R.id.action_login: showLogin(); return true;
            case R.id.action_profile: showProfile(); return true;
            case R.id.action_wallet: open(WalletActivity.class); return true;
            case R.id.action_recents: open(RecentsActivity.class); return true;
            case R.id.action_transactions: open(TransactionsActivity.class); return true;
            case R.id.action_rewards: open(RewardsActivity.class); return true;
            case R.id.action_campaigns: open(CampaignsActivity.class); return true;
            case R.id.action_offers: open(OffersActivity.class); return true;
            case R.id.action_notifications: open(NotificationsActivity.class); return true;
            case R.id.action_refer: open(ReferActivity.class); return true;
            case R.id.action_feedback: open(FeedbackActivity.class); return true;
            case R.id.action_support: open(SupportActivity.class); return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts a new activity with no extras; nothing here finishes MainActivity.
     */
    void open(Class<?> screen) {
        startActivity(new Intent(this, screen));
    }

    public void showHome() {
        // Only switches tabs and starts no activity.
        pager.setCurrentItem(0);
    }

    public void showLogin() {
        open(LoginActivity.class);
    }

    public void showProfile() {
        open(ProfileActivity.class);
    }

    public void showEditProfile() {
        open(EditProfileActivity.class);
    }

    public void showChangePass() {
        open(ChangePassActivity.class);
    }

    public void showBlocked() {
        open(BlockedActivity.class);
    }

    public void showVerify() {
        open(VerifyActivity.class);
    }

    /**
     * Hands each tab its fragment with its section number, 1 to 3.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gives PrepaidFragment.newInstance(1), 1 gives DthFragment.newInstance(2)
            // and 2 gives DatacardFragment.newInstance(3). Any other position would also get
            // Prepaid, but getCount keeps positions within 0 to 2.
            if (position == 1) return DthFragment.newInstance(position + 1);
            if (position == 2) return DatacardFragment.newInstance(position + 1);
            return PrepaidFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Must match the length of the titles array in getPageTitle, which is indexed
            // directly.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A position outside 0 to 2 throws ArrayIndexOutOfBoundsException; the array is
            // rebuilt on each call.
            return new String[]{"Prepaid", "DTH", "Datacard"}[position];
        }
    }
}

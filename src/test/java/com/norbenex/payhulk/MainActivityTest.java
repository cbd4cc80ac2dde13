/*
 * Robolectric tests of the launch screen: its pager tab titles, its first fragment and its toolbar
 * menu. The first test performs each menu item in turn and checks which screen it starts. The
 * second runs loginDemo before starting, so the menu is built in its logged-in state, with profile
 * in place of login.
 */
package com.norbenex.payhulk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void launchShowsTheThreeTabsAndAMenuToEveryScreen() {
        MainActivity main = start(MainActivity.class);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals("Prepaid", pager.getAdapter().getPageTitle(0));
        assertEquals("DTH", pager.getAdapter().getPageTitle(1));
        assertEquals("Datacard", pager.getAdapter().getPageTitle(2));
        // The first fragment the manager holds must be the Prepaid tab.
        assertTrue(main.getSupportFragmentManager().getFragments().get(0) instanceof PrepaidFragment);

        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // Logged out, the login item shows and the profile item is hidden.
        assertTrue(menu.findItem(R.id.action_login).isVisible());
        assertFalse(menu.findItem(R.id.action_profile).isVisible());
        // items and screens are parallel arrays: items[i] must start screens[i], so both need the
        // same length and order.
        int[] items = {R.id.action_login, R.id.action_wallet, R.id.action_recents, R.id.action_transactions, R.id.action_rewards,
                R.id.action_campaigns, R.id.action_offers, R.id.action_notifications, R.id.action_refer, R.id.action_feedback, R.id.action_support};
        Class<?>[] screens = {LoginActivity.class, WalletActivity.class, RecentsActivity.class, TransactionsActivity.class, RewardsActivity.class,
                CampaignsActivity.class, OffersActivity.class, NotificationsActivity.class, ReferActivity.class, FeedbackActivity.class, SupportActivity.class};
        for (int i = 0; i < items.length; i++) {
            menu.performIdentifierAction(items[i], 0);
            assertEquals(screens[i], nextScreen(main));
        }
    }

    @Test
    public void loggedInMenuOffersProfileInsteadOfLogin() throws Exception {
        // Logging in before the start makes the menu build in its logged-in state.
        loginDemo();
        MainActivity main = start(MainActivity.class);
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // Once logged in, login is hidden and profile takes its place.
        assertFalse(menu.findItem(R.id.action_login).isVisible());
        menu.performIdentifierAction(R.id.action_profile, 0);
        assertEquals(ProfileActivity.class, nextScreen(main));
    }
}

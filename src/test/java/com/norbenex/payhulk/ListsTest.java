/*
 * Robolectric tests that start each list screen against the test server from AppTest, then check
 * its rows, its paging and its row buttons. Most tests read the first page, call scrollToEnd to
 * pull the next one and compare adapter counts: a page of 10 followed by a short page of 2 gives
 * 12, and the list then stops growing. Logged-in cases call loginDemo first and edit the demo
 * account through server.account before the screen starts, so the screen reads the seeded data
 * when it loads.
 */
package com.norbenex.payhulk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Transactions, rewards, campaigns, offers and notifications: paged lists from the server. */
public class ListsTest extends AppTest {

    /**
     * Shared by the tests to fetch a screen's ListView by id.
     */
    static ListView list(android.app.Activity screen, int id) {
        return (ListView) screen.findViewById(id);
    }

    @Test
    public void transactionsArePagedTenAtATimeWithTypesAndStatuses() throws Exception {
        // Twelve DTH orders with amounts 10 to 21 are placed through doOrder, so the history holds
        // 12 entries, two more than one page.
        String token = loginDemo();
        for (int i = 0; i < 12; i++) {
            call("doOrder", new JSONObject().put("token", token).put("cart_type", "2").put("cart_value", "1234567890,TS," + (10 + i) + ",Tata Sky")
                    .put("use_wallet", "1").put("promo_code", ""));
        }
        TransactionsActivity transactions = start(TransactionsActivity.class);
        ListView list = list(transactions, R.id.trans_list);
        // Before any scroll, only the first page of 10 is listed.
        assertEquals(10, list.getAdapter().getCount());
        // Row 0 shows the last order placed (10 + 11 = 21), so the list runs newest first.
        View newest = row(list, 0);
        // Only the first six characters are compared because the rest of this field is the
        // transaction date.
        assertEquals("DTH | ", text(newest, R.id.trans_type_date).substring(0, 6));
        assertEquals("Rs. 21", text(newest, R.id.amount));
        assertEquals("Success", text(newest, R.id.status));
        assertTrue(text(newest, R.id.trans_id).startsWith("Trans Id - TXN"));

        // The second page holds the remaining 2 entries, and row 11 is the first order placed,
        // amount 10.
        scrollToEnd(list);
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("Rs. 10", text(row(list, 11), R.id.amount));
        // A further scroll after the short page must not add rows.
        scrollToEnd(list);
        assertEquals(12, list.getAdapter().getCount());
    }

    @Test
    public void transactionsKeepRowsOfUnknownTypeOrStatusAndNullDetails() throws Exception {
        loginDemo();
        // The entries are appended straight to the account's stored list, and the count of 3 below
        // shows they are its only transactions.
        JSONArray trans = server.account("demo@payhulk.test").getJSONArray("trans");
        // r1 has type 7 and a null status.
        trans.put(new JSONObject().put("trans_id", "r1").put("service_amt", "50").put("trans_time", "1 Jan").put("trans_type", "7")
                .put("txn_status", JSONObject.NULL).put("trans_details", "Refund of TXN1"));
        // n1 has type 9 and null details.
        trans.put(new JSONObject().put("trans_id", "n1").put("service_amt", "60").put("trans_time", "2 Jan").put("trans_type", "9")
                .put("txn_status", "1").put("trans_details", JSONObject.NULL));
        // d1 carries both stxn_status "2" and txn_status "1".
        trans.put(new JSONObject().put("trans_id", "d1").put("service_amt", "70").put("trans_time", "3 Jan").put("trans_type", "2")
                .put("stxn_status", "2").put("txn_status", "1").put("trans_details", "DTH"));
        ListView list = list(start(TransactionsActivity.class), R.id.trans_list);
        assertEquals(3, list.getAdapter().getCount());
        // Rows run in reverse of the array, so row 0 is d1. Its stxn_status of 2 shows as Pending
        // even though txn_status is 1.
        assertEquals("Pending", text(row(list, 0), R.id.status));
        // Row 1 is n1: its null details become empty text, and the row is still listed.
        assertEquals("", text(row(list, 1), R.id.trans_details));
        // Row 2 is r1: type 7 is labelled Refunds, and the row stays despite its null status.
        assertEquals("Refunds | 1 Jan", text(row(list, 2), R.id.trans_type_date));
        assertEquals("Rs. 50", text(row(list, 2), R.id.amount));
    }

    @Test
    public void transactionsAskToLoginWhenLoggedOut() {
        // Started without loginDemo, so no session exists.
        TransactionsActivity transactions = start(TransactionsActivity.class);
        assertEquals(View.VISIBLE, transactions.findViewById(R.id.trans_login_msg_layout).getVisibility());
        click(transactions, R.id.login_btn);
        assertEquals(LoginActivity.class, nextScreen(transactions));
    }

    @Test
    public void rewardsShowCoinsRedeemWhenEnoughAndShareTheCachedImage() throws Exception {
        loginDemo();
        RewardsActivity rewards = start(RewardsActivity.class);
        // The demo account starts with 120 coins.
        assertEquals("120", text(rewards.getWindow().getDecorView(), R.id.total_coins));
        ListView list = list(rewards, R.id.rewardsListView);
        assertEquals(10, list.getAdapter().getCount());
        View first = row(list, 0);
        assertEquals("Coins - 20", text(first, R.id.min_coins));

        // The first reward costs 20 coins, so redeeming it takes the account from 120 to 100.
        first.findViewById(R.id.redeem_btn).performClick();
        idle();
        assertEquals("Successfully Redeemed", toast());
        assertEquals(100, server.account("demo@payhulk.test").getInt("coins"));
        // The reward in row 9 costs more than the 100 coins left, so the server balance stays at
        // 100.
        row(list, 9).findViewById(R.id.redeem_btn).performClick();
        idle();
        assertEquals("You don't have enough coins", toast());
        assertEquals(100, server.account("demo@payhulk.test").getInt("coins"));

        first.findViewById(R.id.share_btn).performClick();
        // The started activity is a chooser, and the share intent itself sits in its EXTRA_INTENT
        // extra.
        Intent share = shadowOf(rewards).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Get Rs. 50 off on movie tickets"));
        // The first row's image url ends in reward2.png.
        assertCached(share, Constants.PAYHULK_HOST_ADDRESS + "public/images/rewards/reward2.png");
    }

    /** The shared stream is the file ImageLoader cached for the url, and it holds the image. */
    static void assertCached(Intent share, String url) {
        // The stream extra is a file Uri, and its path is turned back into a File.
        File shared = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // Shared images are expected in a Payhulk folder on external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Payhulk"), shared.getParentFile());
        // A fresh ImageLoader works out the cache file for the url, so a match shows the share
        // points at the cached file.
        assertEquals(new ImageLoader(org.robolectric.RuntimeEnvironment.getApplication()).getImageFile(url), shared);
        // A non-empty file means the image was written, not just named.
        assertTrue(shared.length() > 0);
    }

    @Test
    public void rewardsWhenLoggedOutListWithoutCoinsAndPage() throws Exception {
        // Logged out, the coins area is replaced by the unlogged layout, but the list still loads.
        RewardsActivity rewards = start(RewardsActivity.class);
        assertEquals(View.VISIBLE, rewards.findViewById(R.id.coins_unlogged_layout).getVisibility());
        ListView list = list(rewards, R.id.rewardsListView);
        assertFalse(waitsOnTasks(() -> scrollToEnd(list)));
        // Ten rows from the first page plus a short page of 2.
        assertEquals(12, list.getAdapter().getCount());
    }

    @Test
    public void aPageThatFailedIsAskedForAgainOnTheNextScroll() throws Exception {
        // The same failure check runs on the rewards screen and the offers screen.
        for (String path : new String[]{"getRewards", "getOffers"}) {
            ListView list = path.equals("getRewards") ? list(start(RewardsActivity.class), R.id.rewardsListView)
                    : list(start(OffersActivity.class), R.id.offersListView);
            // An empty reply registered for this path makes the next page request fail.
            replies.put(path, "");
            scrollToEnd(list);
            // The failed page shows the retry toast and adds no rows.
            assertEquals("Please try after some time", toast());
            // With the replies cleared, the server answers normally again.
            replies.clear();
            scrollToEnd(list);
            // The second scroll asks for the same page again, so the count reaches 12. The path in
            // the message names the screen that failed.
            assertEquals(path, 12, list.getAdapter().getCount());
        }
    }

    @Test
    public void campaignsListUnderTheHeaderShareAndExplainHow() throws Exception {
        CampaignsActivity campaigns = start(CampaignsActivity.class);
        ListView list = list(campaigns, R.id.campsListView);
        // 11 is one header row at position 0 plus the first 10 campaigns.
        assertEquals(11, list.getAdapter().getCount());
        // Because of the header, campaigns start at position 1.
        View first = row(list, 1);
        assertEquals("Campaign 1 & friends", text(first, R.id.camp_name));
        assertEquals("Code - CAMP1", text(first, R.id.camp_code));
        idle();
        assertFalse(waitsOnTasks(() -> scrollToEnd(list)));
        // 13 is the header plus 12 campaigns after the short second page, so row 11 is the
        // eleventh campaign.
        assertEquals(13, list.getAdapter().getCount());
        assertEquals("Campaign 11 & friends", text(row(list, 11), R.id.camp_name));

        first.findViewById(R.id.share_btn).performClick();
        Intent share = shadowOf(campaigns).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Join Campaign 1 & friends"));
        // The first campaign's shared image is campaign2.png.
        assertCached(share, Constants.PAYHULK_HOST_ADDRESS + "public/images/campaigns/campaign2.png");

        // The header row carries the how_this button, which opens the explanation screen.
        row(list, 0).findViewById(R.id.how_this).performClick();
        assertEquals(CampaignHowActivity.class, nextScreen(campaigns));
        CampaignHowActivity how = start(CampaignHowActivity.class);
        // The how screen must set a drawable on its image view once started.
        assertTrue(((android.widget.ImageView) how.findViewById(R.id.how_image)).getDrawable() != null);
    }

    @Test
    public void offersListAndATappedOneShowsItsTerms() throws Exception {
        OffersActivity offers = start(OffersActivity.class);
        ListView list = list(offers, R.id.offersListView);
        assertEquals(10, list.getAdapter().getCount());
        // Rows 2 and 3 cover the two offer states, Over and Running.
        assertEquals("Over", text(row(list, 2), R.id.offer_status));
        assertEquals("Running", text(row(list, 3), R.id.offer_status));
        assertFalse(waitsOnTasks(() -> scrollToEnd(list)));
        // 10 rows from the first page plus 2 from the short second page.
        assertEquals(12, list.getAdapter().getCount());

        // Tapping position 3 opens the terms for offer id "4", one past the position.
        tapRow(list, 3);
        Intent terms = shadowOf(offers).getNextStartedActivity();
        assertEquals("4", terms.getStringExtra("offer_id"));
        // The terms screen is started with the tap's intent, so it reads offer_id from it.
        OffertermsActivity offerTerms = start(OffertermsActivity.class, terms);
        assertEquals("Offer 4: Rs. 20 cashback", text(offerTerms.getWindow().getDecorView(), R.id.offer_msg));
        assertEquals("Valid once per user & on recharges above Rs. 200", text(offerTerms.getWindow().getDecorView(), R.id.offer_terms));
    }

    @Test
    public void notificationsListOnOpeningAndPageUntilAShortPage() throws Exception {
        NotificationsActivity notifications = start(NotificationsActivity.class);
        ListView list = list(notifications, R.id.notifListView);
        // The first page loads as soon as the screen opens, with no scroll.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Notification 1: new offers are waiting", text(row(list, 0), R.id.notif_msg));
        assertFalse(waitsOnTasks(() -> scrollToEnd(list)));
        assertEquals(12, list.getAdapter().getCount());
        // After the short page of 2, another scroll adds nothing.
        scrollToEnd(list);
        assertEquals(12, list.getAdapter().getCount());
    }
}

/*
 * Checks how screens that need a login react to what the server reports: an unknown token, an
 * unverified account and a blocked one. Each test sets up the session, starts one screen and
 * expects it to finish at once and start the matching screen.
 */
package com.norbenex.payhulk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

/** What every server screen does with the account flags the server sends back. */
public class SessionTest extends AppTest {

    @Test
    public void anUnknownTokenLeadsToLogin() {
        // isLogged claims a session while the token is not one the server issued.
        pref.edit().putString("token", "expired").putBoolean("isLogged", true).commit();
        Activity wallet = start(WalletActivity.class);
        assertTrue(wallet.isFinishing());
        assertEquals(LoginActivity.class, nextScreen(wallet));
    }

    @Test
    public void anUnverifiedAccountLeadsToVerify() throws Exception {
        signupNew();
        login("new@payhulk.test", "newpass123");
        Activity refer = start(ReferActivity.class);
        assertTrue(refer.isFinishing());
        assertEquals(VerifyActivity.class, nextScreen(refer));
    }

    @Test
    public void aBlockedAccountLosesItsSessionAndSeesTheBlockedScreen() throws Exception {
        login("blocked@payhulk.test", "blocked123");
        Activity profile = start(ProfileActivity.class);
        assertTrue(profile.isFinishing());
        assertEquals(BlockedActivity.class, nextScreen(profile));
        // A blocked account must lose its token, login flag and email from preferences.
        assertFalse(pref.contains("token"));
        assertFalse(pref.contains("isLogged"));
        assertFalse(pref.contains("logged_email"));
    }
}

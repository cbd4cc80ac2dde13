/*
 * Drives the account screens through the AppTest helpers: each test types into fields, clicks,
 * then checks the toast, the next started screen, the stored preferences or the account record on
 * the test server. AppTest runs AsyncTask work inline and click idles the looper, so each round
 * trip has finished when click returns and the assertions can follow at once. Tests that need a
 * session either log in through the screen with loginWith, or call login or loginDemo, which write
 * the same keys LoginActivity does. Failures are forced by putting an empty reply for a path in
 * replies.
 */
package com.norbenex.payhulk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Rect;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Login, signup, forgot password, verify, blocked and change password. */
public class AccountTest extends AppTest {

    /**
     * Returns the activity after the request has completed, so callers can check isFinishing, the
     * toast and the next screen.
     */
    LoginActivity loginWith(String email, String pass) {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.email_field, email);
        type(login, R.id.pass_field, pass);
        click(login, R.id.login_btn);
        return login;
    }

    @Test
    public void loginKeepsTheSessionKeysAndCloses() throws Exception {
        LoginActivity login = loginWith("demo@payhulk.test", "demo12345");
        assertTrue(login.findViewById(R.id.email_field).getGlobalVisibleRect(new Rect()));
        assertTrue(login.isFinishing());
        assertTrue(pref.getBoolean("isLogged", false));
        assertEquals("demo@payhulk.test", pref.getString("logged_email", ""));
        // Shows that the stored token is a working session: the server answers getRefCode for it
        // with the demo account's refcode.
        assertEquals("DEMO10", call("getRefCode", new JSONObject().put("token", pref.getString("token", ""))).optString("refcode"));
    }

    @Test
    public void loginRefusesWhatTheLocalChecksOrTheServerReject() {
        // Each local check fails before any request is sent, and toastAfter also asserts that the
        // screen stayed open.
        assertEquals("Please enter all fields", toastAfter(loginWith("", "demo12345")));
        assertEquals("Invalid email address", toastAfter(loginWith("demo.payhulk.test", "demo12345")));
        assertEquals("Password must be 8 - 15 characters", toastAfter(loginWith("demo@payhulk.test", "demo")));
        LoginActivity wrong = loginWith("demo@payhulk.test", "wrongpass1");
        assertEquals("Invalid email or password", toast());
        assertFalse(wrong.isFinishing());
        // A server rejection must leave no token behind.
        assertFalse(pref.contains("token"));
    }

    String toastAfter(LoginActivity login) {
        assertFalse(login.isFinishing());
        return toast();
    }

    @Test
    public void loginSendsUnverifiedToVerifyAndBlockedToBlockedWithoutSession() throws Exception {
        // Creates an unverified account through the API, without the signup screen.
        signupNew();
        LoginActivity unverified = loginWith("new@payhulk.test", "newpass123");
        assertEquals(VerifyActivity.class, nextScreen(unverified));
        // An unverified login still stores the session, which the verify screen needs.
        assertTrue(pref.getBoolean("isLogged", false));

        pref.edit().clear().commit();
        LoginActivity blocked = loginWith("blocked@payhulk.test", "blocked123");
        assertEquals(BlockedActivity.class, nextScreen(blocked));
        assertFalse(pref.contains("token"));
    }

    @Test
    public void loginLinksToSignupAndForgot() {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.signup_btn);
        // nextScreen removes each started intent as it reads it, so the second check sees only the
        // forgot screen.
        assertEquals(SignupActivity.class, nextScreen(login));
        click(login, R.id.forgot_btn);
        assertEquals(ForgotActivity.class, nextScreen(login));
    }

    SignupActivity signup(String name, String email, String pass, String mobile) {
        SignupActivity signup = start(SignupActivity.class);
        type(signup, R.id.name_field, name);
        type(signup, R.id.email_field, email);
        type(signup, R.id.pass_field, pass);
        type(signup, R.id.mobile_field, mobile);
        click(signup, R.id.signup_btn);
        return signup;
    }

    @Test
    public void signupCreatesTheAccountAndShowsTheSuccessDialog() throws Exception {
        signup("Asha", "asha@payhulk.test", "ashapass1", "9811122233");
        JSONObject account = server.account("asha@payhulk.test");
        assertEquals("Asha", account.getString("name"));
        assertEquals("ashapass1", account.getString("pass"));
        assertEquals("9811122233", account.getString("mobile"));
        // No refby preference is stored beforehand, so the account records an empty one.
        assertEquals("", account.getString("refby"));
        assertEquals("0", account.getString("verified"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Successfully registered\nPlease verify your email", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void signupLocalChecksAndTheServersErrorText() {
        signup("Asha", "", "ashapass1", "9811122233");
        assertEquals("Please enter all fields", toast());
        signup("Asha", "asha@payhulk", "ashapass1", "9811122233");
        assertEquals("Invalid email address", toast());
        signup("Asha", "asha@payhulk.test", "short", "9811122233");
        assertEquals("Password must be 8 - 15 characters", toast());
        signup("Asha", "asha@payhulk.test", "ashapass1", "981112223");
        assertEquals("Check your mobile number", toast());
        // None of the four rejected attempts reached the server; the local checks stopped each
        // one.
        assertNull(server.account("asha@payhulk.test"));
        signup("Demo", "demo@payhulk.test", "ashapass1", "9811122233");
        // A duplicate email is refused by the server, and its error text appears as the toast.
        assertEquals("Email already registered", toast());
    }

    String forgot(String email) {
        ForgotActivity forgot = start(ForgotActivity.class);
        type(forgot, R.id.email_field, email);
        click(forgot, R.id.proceed);
        return toast();
    }

    @Test
    public void forgotAnswersForKnownUnknownAndBadInput() {
        assertEquals("Recovery email sent successfully", forgot("demo@payhulk.test"));
        assertEquals("Email not registered with us", forgot("nobody@payhulk.test"));
        // The messages for an empty and a badly formed email differ from the login screen's
        // wording.
        assertEquals("Please enter your email", forgot(""));
        assertEquals("Please check your email", forgot("nobody@payhulk"));
    }

    @Test
    public void verifyAcceptsTheMailedCodeRefusesAnotherAndResends() throws Exception {
        signupNew();
        // Logs in through the API because the verify screen sends the stored token.
        login("new@payhulk.test", "newpass123");
        JSONObject account = server.account("new@payhulk.test");

        VerifyActivity verify = start(VerifyActivity.class);
        type(verify, R.id.veri_code, "000000");
        click(verify, R.id.verify_btn);
        assertEquals("Invalid verification code", toast());

        String firstCode = account.getString("veri_code");
        click(verify, R.id.resend_btn);
        assertEquals("Verification mail sent", toast());
        // Resending replaces the code stored on the server.
        assertNotEquals(firstCode, account.getString("veri_code"));

        // Reads the code again after the resend, so the new one is typed.
        type(verify, R.id.veri_code, account.getString("veri_code"));
        click(verify, R.id.verify_btn);
        assertTrue(verify.isFinishing());
        assertEquals("1", account.getString("verified"));
    }

    @Test
    public void aServerThatFailsAsksToTryLaterInsteadOfCrashing() throws Exception {
        // An empty body cannot be parsed as JSON, so DataFetcher returns null and each screen
        // shows its retry message; doLogin keeps its normal reply, so loginDemo still works.
        for (String path : new String[]{"doForgot", "doSignup", "doVerify", "doResendMail"}) replies.put(path, "");
        assertEquals("Please try after some time", forgot("demo@payhulk.test"));
        signup("Asha", "asha@payhulk.test", "ashapass1", "9811122233");
        assertEquals("Please try after some time", toast());
        loginDemo();
        VerifyActivity verify = start(VerifyActivity.class);
        type(verify, R.id.veri_code, "123456");
        click(verify, R.id.verify_btn);
        // The verify screen words its retry message differently from the others.
        assertEquals("Please try again later", toast());
        click(verify, R.id.resend_btn);
        assertEquals("Please try again later", toast());
    }

    @Test
    public void verifyLogoutClearsThePrefs() throws Exception {
        loginDemo();
        VerifyActivity verify = start(VerifyActivity.class);
        click(verify, R.id.logout_btn);
        assertTrue(verify.isFinishing());
        // Logout must remove every key, not only the three session keys.
        assertTrue(pref.getAll().isEmpty());
    }

    @Test
    public void blockedScreenTellsTheUser() {
        BlockedActivity blocked = start(BlockedActivity.class);
        assertEquals("Account Blocked", blocked.getTitle());
        assertTrue(text(blocked.getWindow().getDecorView(), R.id.blocked_msg).contains("blocked"));
    }

    ChangePassActivity changePass(String oldpass, String newpass, String repass) {
        ChangePassActivity change = start(ChangePassActivity.class);
        type(change, R.id.oldpass, oldpass);
        type(change, R.id.newpass, newpass);
        type(change, R.id.repass, repass);
        click(change, R.id.change_pass_btn);
        return change;
    }

    @Test
    public void changePasswordChangesItOnTheServer() throws Exception {
        loginDemo();
        changePass("demo12345", "newdemo123", "newdemo123");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Password changed successfully", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The server now holds the new password.
        assertEquals("newdemo123", server.account("demo@payhulk.test").getString("pass"));
    }

    @Test
    public void changePasswordLocalChecksAndAWrongOldPassword() throws Exception {
        loginDemo();
        changePass("", "newdemo123", "newdemo123");
        assertEquals("Please enter all fields", toast());
        changePass("demo12345", "short", "short");
        // This message reads "8-15", unlike the "8 - 15" on the login and signup screens.
        assertEquals("Password must be 8-15 characters", toast());
        changePass("demo12345", "newdemo123", "newdemo456");
        assertEquals("Passwords don't match", toast());
        changePass("wrongpass1", "newdemo123", "newdemo123");
        assertEquals("Invalid old password", toast());
        // After all four refused attempts, the server still holds the original password.
        assertEquals("demo12345", server.account("demo@payhulk.test").getString("pass"));
    }
}

/*
 * Covers referral sharing and the install referrer broadcast, the feedback and support mail
 * intents, and the image loader's download and file cache. The referral test links its parts: the
 * demo account's code appears in the shared link, the same code arrives through the install
 * broadcast after preferences are cleared, and signup must pass it on so the server stores it on
 * the new account.
 */
package com.norbenex.payhulk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

/** Refer and earn with the install referrer, the mail screens and the image cache. */
public class ShareTest extends AppTest {

    @Test
    public void referSharesTheCodeAndAReferredInstallReachesSignup() throws Exception {
        loginDemo();
        ReferActivity refer = start(ReferActivity.class);
        click(refer, R.id.share_btn);
        // The share goes through a chooser, so the actual send intent is the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(refer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.norbenex.payhulk&referrer=DEMO10"));

        // Clearing preferences drops the demo session, so signup runs as on a fresh install.
        pref.edit().clear().commit();
        // The broadcast is restricted to the app's package, so only that package's receivers get
        // it.
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(Constants.PACKAGE_NAME).putExtra("referrer", "DEMO10"));
        idle();
        assertEquals("DEMO10", pref.getString("refby", ""));
        SignupActivity signup = start(SignupActivity.class);
        type(signup, R.id.name_field, "Ravi");
        type(signup, R.id.email_field, "ravi@payhulk.test");
        type(signup, R.id.pass_field, "ravipass1");
        type(signup, R.id.mobile_field, "9811100000");
        click(signup, R.id.signup_btn);
        assertEquals("DEMO10", server.account("ravi@payhulk.test").getString("refby"));
    }

    @Test
    public void feedbackAndSupportOpenAMailChooserWithTheDeviceDetails() {
        for (Class<? extends Activity> screen : new Class[]{FeedbackActivity.class, SupportActivity.class}) {
            Activity mail = start(screen);
            click(mail, R.id.send_mail_btn);
            Intent chooser = shadowOf(mail).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("text/plain", send.getType());
            assertEquals(1, send.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
            // The device details carry the API level, which the test run reports as 35.
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("\nAPI Level - 35\n"));
        }
    }

    @Test
    public void imagesAreDownloadedCachedAndShownFromTheCache() throws Exception {
        ImageLoader loader = new ImageLoader(context);
        String how = Constants.PAYHULK_HOST_ADDRESS + "public/images/app_images/how.png";
        ImageView view = new ImageView(context);
        loader.displayImage(how, view);
        idle();
        assertNotNull(view.getDrawable());
        // The downloaded bytes must also be written to the loader's cache file for that URL.
        assertTrue(Files.readAllBytes(loader.getImageFile(how).toPath()).length > 0);

        String missing = Constants.PAYHULK_HOST_ADDRESS + "public/images/app_images/missing.png";
        ImageView nothing = new ImageView(context);
        loader.displayImage(missing, nothing);
        idle();
        // The server answers 404 for this image, which must leave the view empty and write no
        // cache file.
        assertNull(nothing.getDrawable());
        assertFalse(loader.getImageFile(missing).exists());

        // Copying the good image into the missing URL's cache file shows that the next display
        // reads the cache, since the server would still answer 404 for that URL.
        File cached = loader.getImageFile(missing);
        FileOutputStream out = new FileOutputStream(cached);
        out.write(Files.readAllBytes(loader.getImageFile(how).toPath()));
        out.close();
        loader.displayImage(missing, nothing);
        idle();
        assertNotNull(nothing.getDrawable());
    }
}

/*
 * Finds the launcher through the package manager's launch intent, loads its class by name and runs
 * it through create, start and resume with setup. It asserts nothing, so it passes whenever that
 * screen starts and has the pager and toolbar read below.
 */
package com.norbenex.payhulk;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host, and no more: Robolectric starts the manifest's launcher and this
 * prints what its first screen shows. See README for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(Constants.PACKAGE_NAME);
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("Server: " + Constants.PAYHULK_HOST_ADDRESS);
        System.out.println("Screen: " + launcher.getSimpleName() + ", title \"" + screen.getTitle() + "\"");
        // A launcher without a pager or toolbar of these ids would fail here with a null pointer.
        PagerAdapter tabs = ((ViewPager) screen.findViewById(R.id.pager)).getAdapter();
        for (int i = 0; i < tabs.getCount(); i++) {
            System.out.println("Tab: " + tabs.getPageTitle(i));
        }
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Hidden menu items are skipped, so only what a user would see is printed.
            if (menu.getItem(i).isVisible()) {
                System.out.println("Menu: " + menu.getItem(i).getTitle());
            }
        }
    }
}

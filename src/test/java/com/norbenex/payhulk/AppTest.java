package com.norbenex.payhulk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norbenex.payhulk.backend.PayhulkServer;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the backend stand-in once on 127.0.0.1 and points the app at it through payhulk.host,
 * before Constants is first read. AsyncTasks run their background part at once, so idling the
 * main looper finishes every request a click started.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static PayhulkServer server;
    /** Only tests switch the payment gateway stand-in to paid. */
    static boolean gatewayPaid;
    /** Replies a test sets for the paths the app calls (as "getOffers"); "" answers as a failing server does. */
    static final Map<String, String> replies = new ConcurrentHashMap<>();

    static {
        try {
            server = new PayhulkServer(new File("stubs/backend")) {
                @Override
                protected boolean gatewayPays(JSONObject order) {
                    return gatewayPaid;
                }

                @Override
                public void handle(HttpExchange exchange) {
                    String reply = replies.get(exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/android104/", ""));
                    if (reply == null) {
                        super.handle(exchange);
                        return;
                    }
                    try {
                        byte[] body = reply.getBytes("UTF-8");
                        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                        exchange.getResponseBody().write(body);
                        exchange.close();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            };
            System.setProperty("payhulk.host", server.start(0));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    Context context;
    SharedPreferences pref;

    @Before
    public void startClean() throws Exception {
        server.reset();
        gatewayPaid = false;
        replies.clear();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
        pref = context.getSharedPreferences("PayhulkPref", 0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs action while the AsyncTasks it starts wait on threads of their own until it returns, then
     * lets them finish; true when action itself sat waiting for one of them (a main thread blocked).
     */
    static boolean waitsOnTasks(Runnable action) throws InterruptedException {
        CountDownLatch returned = new CountDownLatch(1);
        AtomicBoolean waited = new AtomicBoolean();
        List<Thread> tasks = new CopyOnWriteArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread thread = new Thread(() -> {
                try {
                    if (!returned.await(2, TimeUnit.SECONDS)) waited.set(true);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                task.run();
            });
            tasks.add(thread);
            thread.start();
        });
        action.run();
        returned.countDown();
        for (Thread thread : tasks) thread.join();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        idle();
        return waited.get();
    }

    /** A call to the stand-in as the app makes it. */
    static JSONObject call(String path, JSONObject json) {
        return new DataFetcher().getJSONFromUrl(Constants.PAYHULK_HOST + path, "POST", json);
    }

    static void signupNew() throws Exception {
        call("doSignup", new JSONObject().put("name", "New").put("email", "new@payhulk.test").put("pass", "newpass123").put("mobile", "9000000001"));
    }

    /** Logs in the way LoginActivity does and keeps the same keys; returns the token. */
    String login(String email, String pass) throws Exception {
        String token = call("doLogin", new JSONObject().put("email", email).put("pass", pass)).getString("token");
        pref.edit().putString("token", token).putBoolean("isLogged", true).putString("logged_email", email).commit();
        return token;
    }

    String loginDemo() throws Exception {
        return login("demo@payhulk.test", "demo12345");
    }

    static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent());
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller.get();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a list row as a user does: the adapter's row view goes to the item click listener. */
    static View tapRow(ListView list, int position) {
        View row = row(list, position);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        idle();
        return row;
    }

    /** Scrolls the list to its last row, which is where the screens ask for the next page. */
    static void scrollToEnd(ListView list) {
        int total = list.getAdapter().getCount();
        shadowOf(list).getOnScrollListener().onScroll(list, Math.max(0, total - 5), Math.min(5, total), total);
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static Class<?> nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : classOf(next);
    }

    static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}

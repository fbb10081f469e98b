package com.draletix.draletix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

/** The app against the news site's stand-in from stubs/, started here on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public class NewsReaderTest {

    static Path posts;
    static int port;
    static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        posts = Files.createTempDirectory("posts");
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/NewsFeedServer.java", Integer.toString(port), posts.toString()).inheritIO().start();
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (IOException e) {
                if (i == 200) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void useServer() throws IOException {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        for (Path file : Files.list(posts).toList()) {
            Files.delete(file);
        }
    }

    @After
    public void resetProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    static void post(String postID, String headers, String content) throws IOException {
        Files.writeString(posts.resolve(postID), headers + "\n\n" + content);
    }

    static void writeSamplePosts() throws IOException {
        post("7", "title: Older story\ndate: 2026-01-05 10:00:00\nauthorName: Ada\n"
                + "thumbnail: http://www.news-portal.example/wp-content/uploads/old.png", "<p>Old</p>");
        post("8", "title: Newer story\ndate: 2026-02-06 11:30:00\nauthorName: Bo", "<p>Newer <b>body</b></p>");
        post("9", "title: No author\ndate: 2026-03-01 09:00:00", "<p>skipped</p>");
    }

    /** Lets the app's background tasks, queued one after another, finish and hand on their answers. */
    static void finishTasks() throws InterruptedException {
        AtomicBoolean reached = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> reached.set(true));
        assertTrue(LaunchApp.runUntil(reached::get, 10));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity launch() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        finishTasks();
        return activity;
    }

    static List<String> rows(MainActivity activity) {
        ListView list = activity.listViewNews;
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(LaunchApp.text(row, R.id.TextViewTitle) + " | " + LaunchApp.text(row, R.id.TextViewDate));
        }
        return rows;
    }

    static List<String> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> shown = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            shown.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return shown;
    }

    @Test
    public void listShowsCompletePostsNewestFirstAndHidesPanel() throws Exception {
        writeSamplePosts();
        MainActivity activity = launch();

        assertEquals(List.of("Newer story | Feb 06,2026", "Older story | Jan 05,2026"), rows(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.loadingPanel).getVisibility());
    }

    @Test
    public void newPostNotifiesAtFirstStartAndAfterFifteenMinutes() throws Exception {
        writeSamplePosts();
        MainActivity activity = launch();
        assertEquals(List.of("Daily News / New Posts!"), notifications());
        assertEquals("9", activity.GetFromSharedPreferences("maxpostid"));

        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        post("10", "title: Breaking\ndate: 2026-04-01 08:00:00\nauthorName: Cy", "<p>New</p>");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertTrue(LaunchApp.runUntil(() -> activity.listViewNews.getCount() == 3, 10));

        assertEquals("Breaking | Apr 01,2026", rows(activity).get(0));
        assertEquals(List.of("Daily News / New Posts!"), notifications());
        assertEquals("10", activity.GetFromSharedPreferences("maxpostid"));
    }

    @Test
    public void leftScreenChecksNoMore() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        finishTasks();
        controller.pause().stop().destroy();
        writeSamplePosts();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        finishTasks();

        assertEquals(List.of(), notifications());
    }

    @Test
    public void restartWithSavedIdsAndNoNewPostPutsNoNotification() throws Exception {
        writeSamplePosts();
        RuntimeEnvironment.getApplication().getSharedPreferences("com.draletix.draletix", Context.MODE_PRIVATE).edit()
                .putString("com.draletix.draletix.latestpostid", "9")
                .putString("com.draletix.draletix.maxpostid", "9").commit();
        MainActivity activity = launch();

        assertEquals(2, activity.listViewNews.getCount());
        assertEquals(List.of(), notifications());
    }

    @Test
    public void tappedPostOpensItsScreenAlsoAfterRecreate() throws Exception {
        writeSamplePosts();
        MainActivity activity = launch();
        activity.listViewNews.performItemClick(null, 0, 0);
        ActivityController<NewsItemActivity> controller =
                Robolectric.buildActivity(NewsItemActivity.class, shadowOf(activity).getNextStartedActivity()).setup();

        String shown = "Newer story | Bo | Feb 06,2026 | <p>Newer <b>body</b></p>";
        assertEquals(shown, screen(controller.get()));
        controller.recreate();
        assertEquals(shown, screen(controller.get()));
    }

    static String screen(NewsItemActivity item) {
        View screen = item.getWindow().getDecorView();
        return LaunchApp.text(screen, R.id.textViewTitle2) + " | " + LaunchApp.text(screen, R.id.textViewAuthor)
                + " | " + LaunchApp.text(screen, R.id.textViewPostDate)
                + " | " + shadowOf(item.webViewNewsItem).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void answerWithoutPostsListsNothingHidesPanelAndNotifiesNot() throws Exception {
        MainActivity activity = launch();

        assertEquals(0, activity.listViewNews.getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.loadingPanel).getVisibility());
        assertEquals(List.of(), notifications());
    }

    @Test
    public void settingsItemIsHandledOnBothScreens() throws Exception {
        MenuItem settings = new RoboMenuItem(R.id.action_settings);
        MainActivity main = launch();
        NewsItemActivity item = Robolectric.buildActivity(NewsItemActivity.class).setup().get();

        assertTrue(main.onCreateOptionsMenu(new RoboMenu()) && main.onOptionsItemSelected(settings));
        assertTrue(item.onCreateOptionsMenu(new RoboMenu()) && item.onOptionsItemSelected(settings));
    }
}

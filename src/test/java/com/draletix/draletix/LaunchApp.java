package com.draletix.draletix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays Android's part, launching MainActivity, and prints what a person would see.
 * mvn test -Dtest=LaunchApp -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT [-Dopen=N] [-Dlater=S]
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    /** Lets real time and the app's clock pass until done holds, or the seconds are over; says whether it holds. */
    static boolean runUntil(BooleanSupplier done, int seconds) throws InterruptedException {
        for (int i = 0; i < 20 * seconds && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return done.getAsBoolean();
    }

    static boolean listShown(MainActivity activity) {
        return activity.findViewById(R.id.loadingPanel).getVisibility() == View.GONE
                || ShadowToast.getLatestToast() != null;
    }

    static boolean imageLoaded(ImageView image) {
        return image.getDrawable() != null && image.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
    }

    static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil(() -> listShown(activity), 10);
        runUntil(() -> false, 2); // time for the thumbnails
        printScreen(activity);

        if (System.getProperty("later") != null) {
            Thread.sleep(1000L * Integer.parseInt(System.getProperty("later")));
            System.out.println("-- 15 minutes later --");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
            runUntil(() -> false, 3);
            printScreen(activity);
        }

        if (System.getProperty("open") != null) {
            int row = Integer.parseInt(System.getProperty("open")) - 1;
            activity.listViewNews.performItemClick(activity.listViewNews.getChildAt(row), row, row);
            NewsItemActivity item = Robolectric.buildActivity(NewsItemActivity.class,
                    shadowOf(activity).getNextStartedActivity()).setup().get();
            ImageView image = (ImageView) item.findViewById(R.id.ImageViewNews);
            runUntil(() -> imageLoaded(image), 5);
            View screen = item.getWindow().getDecorView();
            System.out.println("== " + item.getTitle() + " ==");
            System.out.println("Title:  " + text(screen, R.id.textViewTitle2));
            System.out.println("Author: " + text(screen, R.id.textViewAuthor));
            System.out.println("Date:   " + text(screen, R.id.textViewPostDate));
            System.out.println("Image:  " + (imageLoaded(image) ? "loaded" : "none"));
            System.out.println("HTML:   " + shadowOf(item.webViewNewsItem).getLastLoadDataWithBaseURL().data);
        }
    }

    static void printScreen(MainActivity activity) {
        ListView list = activity.listViewNews;
        System.out.println("== " + activity.getTitle() + " ==");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println((i + 1) + ". " + text(row, R.id.TextViewTitle) + " | " + text(row, R.id.TextViewDate)
                    + " | thumbnail " + (imageLoaded((ImageView) row.findViewById(R.id.ImageViewNews)) ? "loaded" : "none"));
        }
        System.out.println("Loading panel: "
                + (activity.findViewById(R.id.loadingPanel).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " (at " + new SimpleDateFormat("HH:mm").format(notification.when) + ")");
        }
    }
}

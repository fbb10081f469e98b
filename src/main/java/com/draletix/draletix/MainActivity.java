/*
 * Shows a list of news posts fetched from the feed and polls the feed for newer posts. On create
 * it restores the last seen post IDs from SharedPreferences, loads the list and starts
 * runnableAtFirst, which asks for the latest post ID every fifteen minutes through the Handler.
 * When that ID exceeds MaxPostID, it posts a status bar notification, reloads the list and saves
 * both IDs. LoadList fills the shared newsItems list, which backs the adapter and supplies the
 * extras passed to NewsItemActivity on a tap.
 */
package com.draletix.draletix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {

    /**
     * Shared by LoadList's callback, the adapter and the click listener; it is only changed inside
     * download callbacks, which run on the main thread.
     */
    final List<NewsItem> newsItems = new ArrayList<NewsItem>();

    ListView listViewNews;


    /**
     * Newest post ID seen in the last poll, and the highest ever seen; both persist as strings in
     * SharedPreferences.
     */
    int LatestPostID;
    int MaxPostID;
    private Handler handler = new Handler();

    private Runnable runnableAtFirst = new Runnable() {

        @Override
        public void run() {
            final GetRawData theRawData = new GetRawData("");
            theRawData.execute("http://www.news-portal.example/wp-content/plugins/newsfeed/functions.php?q=get_latest_post");
            // Assigning the callback after execute still works, because onPostExecute is delivered
            // on the main thread, which is busy running this method until it returns.
            theRawData.RunInProcessResult = new Runnable(){
                @Override
                public void run() {
                    try {
                        JSONObject jsonObj = new JSONObject(theRawData.getmData().toString());

                        // Only a response whose code field is 1 is acted on; any other code leaves
                        // the IDs and the list untouched.
                        if(Integer.parseInt(jsonObj.getString("code"))==1) {

                            // Getting JSON Array, only the first entry is used
                            JSONArray jsonObjResponseArray = jsonObj.getJSONArray("response");
                            if (jsonObjResponseArray.length() > 0) {
                                // Only the first entry is read; an empty array keeps the previous
                                // LatestPostID.
                                JSONObject tempJsonObject = jsonObjResponseArray.getJSONObject(0);

                                LatestPostID = Integer.parseInt(tempJsonObject.getString("postID"));
                            }

                            // For example, a stored MaxPostID of 120 and a latest of 125 raise one
                            // notification, set MaxPostID to 125 and reload; a latest of 120 or
                            // less does nothing here. On a first run both start at 0, so any post
                            // triggers a notification.
                            if(LatestPostID > MaxPostID){
                                MaxPostID = LatestPostID;

                                RunNotification();

                                LoadList();
                            }
                            // Reloads when the list is still empty, for instance after the first
                            // load failed.
                            if(newsItems.size() == 0 ){
                                LoadList();
                            }

                            SaveInSharedPreferences("latestpostid", Integer.toString(LatestPostID));
                            SaveInSharedPreferences("maxpostid", Integer.toString(MaxPostID));

                        }
                    } catch (Exception e) {
                        // Also reached when the download failed, since getmData() is then null and
                        // toString throws.
                        Toast.makeText(getApplicationContext(), "No internet Connection!", Toast.LENGTH_LONG).show();
                    }
                }
            };


            // Reschedules itself 900000 ms (15 x 60 x 1000) ahead; the direct call in onCreate
            // supplies the first run, and onDestroy removes the pending one.
            handler.postDelayed(runnableAtFirst, 900000L); //every 15 mins
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle("Latest News");




        //Load saved instances
        try {
            // GetFromSharedPreferences yields "0" for an unset key, so a first launch parses to 0;
            // a malformed value drops to the catch and zeroes both IDs.
            LatestPostID = Integer.parseInt(GetFromSharedPreferences("latestpostid"));
            MaxPostID = Integer.parseInt(GetFromSharedPreferences("maxpostid"));
        }catch(Exception e)
        {
            LatestPostID = 0;
            MaxPostID = 0;
        }

        listViewNews = (ListView)findViewById(R.id.listViewNews);


        // Starts the first list download; the poll below may start another one if it finds a newer
        // post.
        LoadList();

        //Refresh every 15 mins
        runnableAtFirst.run();

        // position indexes newsItems directly, which works because the adapter's values were built
        // from newsItems in the same order and the adapter shares the same list.
        listViewNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent I = new Intent(getApplicationContext(), NewsItemActivity.class);
                I.putExtra("Content", newsItems.get(position).strContent);
                I.putExtra("Title", newsItems.get(position).strTitle);
                I.putExtra("PostDate", newsItems.get(position).strPostDate);
                I.putExtra("AuthorName", newsItems.get(position).strAuthorName);
                I.putExtra("ImageUrl", newsItems.get(position).strImageUrl);

                startActivity(I);

            }
        });

    }

    @Override
    protected void onDestroy() {
        // Stops the fifteen-minute loop; without this the Handler would keep re-posting
        // runnableAtFirst after the activity is gone.
        handler.removeCallbacks(runnableAtFirst);
        super.onDestroy();
    }


    /**
     * Posts a status bar notification that opens MainActivity when tapped.
     */
    void RunNotification()
    {
        //Notification Manager to call the Notification to the STATUS BAR
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        //We will use this for the Notification TEXT at the STATUS BAR
        String MyText = "Daily News";

        //Create Notification object
        Notification mNotification = new Notification(
                R.mipmap.ic_launcher,
                MyText, System.currentTimeMillis());

        //Fill the title and message
        String MyNotificationTitle = "Daily News";
        String MyNotificationText = "New Posts!";

        //Intent that migh start our MainActivity
        Intent MyIntent = new Intent(getBaseContext(), MainActivity.class);

        //Prepare for launch of the main activity
        PendingIntent StartIntent = PendingIntent.getActivity(
                getApplicationContext(), 0, MyIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        //Finish building the Notification
        mNotification.setLatestEventInfo(getApplicationContext(),
                MyNotificationTitle, MyNotificationText, StartIntent);

        //This will start the Notification and make it appear at the STATUS BAR
        int NOTIFICATION_ID = 1;
        // The fixed ID makes each new notification replace the previous one instead of stacking.
        notificationManager.notify(NOTIFICATION_ID, mNotification);
    }



    /**
     * Stores the value under the key prefixed with the package name, in a private preferences
     * file; commit writes synchronously on the calling thread.
     */
    void SaveInSharedPreferences(String key, String value)
    {
        SharedPreferences prefs =
                getSharedPreferences("com.draletix.draletix",
                        Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("com.draletix.draletix."+key,value);
        editor.commit();
    }

    String GetFromSharedPreferences(String key)
    {
        SharedPreferences prefs =
                getSharedPreferences("com.draletix.draletix",
                        Context.MODE_PRIVATE);

        // Returns "0" when the key was never saved, so parsing the result gives 0 instead of
        // failing.
        return prefs.getString("com.draletix.draletix."+key, "0");
    }



    /**
     * Downloads up to 40 posts and rebuilds the list view from them once the response arrives.
     */
    void LoadList()
    {

        final GetRawData theRawData = new GetRawData();
        theRawData.execute("http://www.news-portal.example/wp-content/plugins/newsfeed/functions.php?q=get_all_posts&numberposts=40");

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();


        display.getSize(size);
        // Screen width is read now and captured for the adapter, which sizes thumbnails and titles
        // from it.
        final int width = size.x;

        theRawData.RunInProcessResult = new Runnable(){
            @Override
            public void run() {
                try {
                    JSONObject jsonObj = new JSONObject(theRawData.getmData().toString());


                    // newsItems is cleared and refilled only when code is 1; otherwise the adapter
                    // below is rebuilt from the items already held.
                    if(Integer.parseInt(jsonObj.getString("code"))==1) {
                        newsItems.clear();
                        // Getting JSON Array
                        JSONArray jsonObjResponseArray = jsonObj.getJSONArray("response");
                        for (int i = 0; i < jsonObjResponseArray.length(); i++) {
                            JSONObject tempJsonObject = jsonObjResponseArray.getJSONObject(i);
                            try {
                                String StrThumbnail = "";
                                try {
                                    // Thumbnail and image are optional: a missing key or an empty
                                    // array leaves an empty string, which the views treat as no
                                    // image.
                                    StrThumbnail = tempJsonObject.getJSONArray("thumbnail").get(0).toString();
                                } catch (Exception e) {
                                }


                                String StrImageUrl = "";
                                try {
                                    StrImageUrl = tempJsonObject.getJSONArray("image").get(0).toString();
                                } catch (Exception e){
                                }

                                // A post lacking postID, title, content, date or authorName throws
                                // here and is skipped without affecting the others.
                                newsItems.add(
                                        new NewsItem(
                                                tempJsonObject.getString("postID"),
                                                tempJsonObject.getString("title"),
                                                tempJsonObject.getString("content"),
                                                StrImageUrl,
                                                StrThumbnail,
                                                tempJsonObject.getString("date"),
                                                tempJsonObject.getString("authorName"))
                                );
                            }catch (Exception e)
                            {
                                // skip incomplete posts
                            }

                        }
                    }

                    // The PostID array only gives the adapter its row count; the rows themselves
                    // are drawn from newsItems by position.
                    String[] values = new String[newsItems.size()];
                    for (int i = 0; i < newsItems.size(); i++) {
                        values[i] = newsItems.get(i).PostID;
                    }
                    NewsArrayAdapter adapter = new NewsArrayAdapter(getApplicationContext(), values, newsItems);
                    adapter.width = width;
                    listViewNews.setAdapter(adapter);

                    //Hide progress bar
                    View loadingPanel = findViewById(R.id.loadingPanel);
                    // The progress panel is hidden only after a parsed response; a failed download
                    // leaves it showing and raises a toast with the exception message instead.
                    loadingPanel.setVisibility(View.GONE);

                } catch (Exception e) {
                    Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();

                }
            }
        };

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu resource.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


}

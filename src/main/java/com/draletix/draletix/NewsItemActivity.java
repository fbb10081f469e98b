/*
 * Shows one post in full: title, author, formatted date, an optional header image and the HTML
 * content in a WebView. Every value goes through getExtraValue, which reads the launching Intent's
 * extras on first creation and the saved state after recreation. onSaveInstanceState copies the
 * Intent extras into that state, so both paths yield the same strings.
 */
package com.draletix.draletix;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NewsItemActivity extends ActionBarActivity {

    WebView webViewNewsItem;
    TextView textViewPostDate;
    TextView textViewAuthor;
    TextView textViewTitle2;
    ImageView ImageViewNews;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_item);

        textViewTitle2 = (TextView)findViewById(R.id.textViewTitle2);
        textViewTitle2.setText(getExtraValue("Title", savedInstanceState));

        textViewAuthor = (TextView)findViewById(R.id.textViewAuthor);
        textViewAuthor.setText(getExtraValue("AuthorName", savedInstanceState));

        textViewPostDate = (TextView)findViewById(R.id.textViewPostDate);
        // Reformats yyyy-MM-dd HH:mm:ss into MMM dd,yyyy, keeping the raw string if it does not
        // parse.
        String strDate = getExtraValue("PostDate", savedInstanceState);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try{
            Date convertedDate = dateFormat.parse(strDate);

            SimpleDateFormat dateFormat1 = new SimpleDateFormat("MMM dd,yyyy");
            strDate = dateFormat1.format(convertedDate);
        } catch (Exception e){
        }

        textViewPostDate.setText(strDate);

        ImageViewNews = (ImageView) findViewById(R.id.ImageViewNews);

        final String strImageUrl = getExtraValue("ImageUrl", savedInstanceState);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();


        display.getSize(size);
        final int width = size.x;
        final int height = size.y;

        // Sizes the image to the full screen width and a third of its height before loading, so on
        // a 1080x1920 screen the box is 1080x633; no image is requested for a null or empty URL.
        if(strImageUrl != null && !strImageUrl.equals("")){
            int imgHeight = (int)(0.33*height);
            ImageViewNews.getLayoutParams().width=width;
            ImageViewNews.getLayoutParams().height=imgHeight;
            Picasso.with(getBaseContext()).load(strImageUrl)
                    .fit().centerInside()
                    .error(R.drawable.icon).placeholder(R.drawable.icon)
                    .into(ImageViewNews);
        }
        String strContent = getExtraValue("Content", savedInstanceState);

        webViewNewsItem = (WebView)findViewById(R.id.webViewNewsItem);
        String mime = "text/html";
        String encoding = "utf-8";

        // JavaScript is enabled, and the HTML is loaded with a null base URL, which WebView treats
        // as about:blank.
        webViewNewsItem.getSettings().setJavaScriptEnabled(true);
        webViewNewsItem.loadDataWithBaseURL(null, strContent, mime, encoding, null);
    }

    /**
     * Returns null when there is no saved state and the Intent carries no extras, or when the key
     * is absent.
     */
    String getExtraValue(String name, Bundle savedInstanceState){
        String Str = null;
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                Str = null;
            } else {
                Str= extras.getString(name);
            }
        } else {
            Str= (String) savedInstanceState.getSerializable(name);
        }
        return Str;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (String name : new String[]{"Title", "AuthorName", "PostDate", "ImageUrl", "Content"}) {
            // Always reads from the Intent by passing null, so the values survive any number of
            // recreations.
            outState.putSerializable(name, getExtraValue(name, null));
        }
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

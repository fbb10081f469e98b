/*
 * Draws each news row with its title, a reformatted post date and a square thumbnail loaded
 * through Picasso. The String values passed to ArrayAdapter set the row count, while the data for
 * row n comes from newsItems at index n, so both must have the same length and order. width must
 * be set by the caller before rows are drawn, since the image and title sizes derive from it.
 */
package com.draletix.draletix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewsArrayAdapter extends ArrayAdapter<String> {

    /**
     * Screen width in pixels, assigned by MainActivity after construction; zero until then.
     */
    public int width;
    public int height;

    private List<NewsItem> newsItems = new ArrayList<NewsItem>();

    private final Context context;
    private final String[] values;

    public NewsArrayAdapter(Context context, String[] values, List<NewsItem> newsItems) {
        super(context, -1, values);
        this.context = context;
        this.values = values;
        this.newsItems = newsItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.news_item, parent, false);

        try {
            TextView TextViewDate = (TextView) rowView.findViewById(R.id.TextViewDate);
            TextView TextViewTitle = (TextView) rowView.findViewById(R.id.TextViewTitle);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.ImageViewNews);


            NewsItem NewsItemObj = newsItems.get(position);

            TextViewTitle.setText(NewsItemObj.strTitle);

            String strDate = NewsItemObj.strPostDate;
            // Converts the yyyy-MM-dd HH:mm:ss form to MMM dd,yyyy; an unparseable date stays as
            // the raw string.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date convertedDate = dateFormat.parse(strDate);

                SimpleDateFormat dateFormat1 = new SimpleDateFormat("MMM dd,yyyy");
                strDate = dateFormat1.format(convertedDate);
            } catch (Exception e) {
            }


            TextViewDate.setText(strDate);

            // The thumbnail side is a fifth of the width, so 1080 px gives a 216 px square.
            int imgdim = (int) (0.2 * width);
            if (!NewsItemObj.strThumbnailUrl.equals("")) {


                Picasso.with(context).load(NewsItemObj.strThumbnailUrl)
                        .resize(imgdim, imgdim)
                        .centerCrop()
                        .error(R.drawable.icon).placeholder(R.drawable.icon)
                        .into(imageView);
            }

            //calculate widths for controls
            TextViewTitle.getLayoutParams().width = width - 200;

        } catch (Exception e) {
        }


        // Any failure above still returns the row, possibly with fields left blank.
        return rowView;
    }
}

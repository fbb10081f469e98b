/*
 * Downloads the response body of one HTTP POST on a background thread and hands it back on the
 * main thread. execute marks the object PROCESSING and starts a fresh DownloadRawData task.
 * doInBackground builds a form body from the name/value params and reads the reply. onPostExecute
 * then stores it in mData, runs the RunInProcessResult callback and sets the final DownloadStatus.
 * The caller must assign RunInProcessResult before the task finishes, and reads the body through
 * getmData inside that callback.
 */
package com.draletix.draletix;

import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GetRawData {

    private String LOG_TAG = GetRawData.class.getSimpleName();

    private String mRawUrl;
    private String mData;
    private DownloadStatus mDownloadStatus;
    public static WebView WebViewMain;
    public static TextView textView2;
    public static View viewMain;

    /**
     * Invoked by processResult on the main thread once a download ends, so it must be assigned
     * before then.
     */
    public Runnable RunInProcessResult;

    public GetRawData(){
        mDownloadStatus = DownloadStatus.IDLE;
    }

    public GetRawData(String mRawUrl) {
        this.mRawUrl = mRawUrl;
        mDownloadStatus = DownloadStatus.IDLE;
    }

    /**
     * Returns the object to the no-arg constructor's state, so a later download that yields
     * nothing reports NOT_INITIALISED.
     */
    public void reset(){
        this.mDownloadStatus = DownloadStatus.IDLE;
        this.mRawUrl = null;
        this.mData = null;
    }

    public String getmData() {
        return mData;
    }
    public DownloadStatus getmDownloadStatus() {
        return mDownloadStatus;
    }


    /**
     * Each call creates a new AsyncTask, since one task instance runs only once; params[0] is the
     * URL and the rest are name/value pairs.
     */
    public void execute(String... params){
        mDownloadStatus = DownloadStatus.PROCESSING;
        DownloadRawData downloadRawData = new DownloadRawData();
        downloadRawData.execute(params);
    }

    public void processResult(){
        RunInProcessResult.run();
    }

    public class DownloadRawData extends AsyncTask<String,Void,String> {

        @Override
        protected void onPostExecute(String webData) {
            // The callback runs while mDownloadStatus still reads PROCESSING, so it should inspect
            // mData rather than the status.
            mData = webData;
            processResult();
            if (mData == null) {
                // This choice depends only on the URL given to the constructor, not on params[0]:
                // the no-arg constructor gives NOT_INITIALISED, and any constructor URL, even an
                // empty one, gives FAILED_OR_EMPTY.
                if (mRawUrl == null){
                    mDownloadStatus = DownloadStatus.NOT_INITIALISED;
                } else {
                    mDownloadStatus = DownloadStatus.FAILED_OR_EMPTY;
                }
            } else {
                //succeeded
                mDownloadStatus = DownloadStatus.OK;
            }
        }

        @Override
        protected String doInBackground(String... params) {
            HttpURLConnection con = null;
            BufferedReader reader = null;

            if (params == null){
                return null;
            }

            try {
                URL urlObj = new URL(params[0]);
                con = (HttpURLConnection) urlObj.openConnection();

                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json");

                // remaining params are name/value pairs
                String StrParams="";
                // Steps two at a time over the params after the URL; with {url, a, 1, b, 2} it
                // builds a=1&b=2&, and a trailing name with no value is dropped.
                for(int i=1;i<params.length -1;i++)
                {

                    StrParams = StrParams + params[i] + "=" + URLEncoder.encode(params[i+1], "UTF-8") + "&";
                    i++;
                }

                if(StrParams != "")
                {
                    // Cuts the final '&', turning a=1&b=2& into a=1&b=2.
                    StrParams = StrParams.substring(0, StrParams.length()-1);
                }

                con.setDoOutput(true);
                con.setRequestMethod("POST");
                // Fixes the body length in bytes before the output stream opens; it must equal
                // what PrintWriter writes, and both use the default charset.
                con.setFixedLengthStreamingMode(StrParams.getBytes().length);

                con.setRequestProperty("Content-Type", "application/json");
                PrintWriter out = new PrintWriter(con.getOutputStream());
                out.print(StrParams);
                out.close();

                InputStream inputStream = con.getInputStream();

                if ( inputStream == null){
                    return null;
                }
                StringBuffer buffer = new StringBuffer();
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                // Each line gets a newline appended; an empty response yields an empty string
                // rather than null, so it ends with status OK.
                while ((line = reader.readLine()) != null){
                    buffer.append(line + "\n");
                }
                return buffer.toString();
            } catch (IOException e){
               return null;
            } finally {
                if (con != null){
                    con.disconnect();
                }
                if (reader != null){
                    try {
                        reader.close();
                    } catch (IOException e){
                    }
                }
            }



        }
    }

}

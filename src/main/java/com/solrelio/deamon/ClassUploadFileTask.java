/*
 * Posts form-encoded name/value pairs in the background to a URL taken from the first pair of the
 * given list, and yields "Success" for an HTTP 200 reply and an empty string otherwise.
 */
package com.solrelio.deamon;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class ClassUploadFileTask extends AsyncTask<List<NameValuePair>, Integer, String> {

    @Override
    protected String doInBackground(List<NameValuePair>... params) {
        String resultstring = "";
        HttpResponse response;
        List<NameValuePair> nameValuePairs = params[0];
        // the first pair holds the target url
        String url = nameValuePairs.get(0).toString();
        url = url.substring(url.indexOf("=")+1);
        nameValuePairs.remove(0);

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(url);

        try {
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpContext localContext = new BasicHttpContext();
            try {
                response = httpclient.execute(httppost, localContext);
                int http_status = response.getStatusLine().getStatusCode();

                // Any other status, including 201, and any caught exception leave the empty
                // string.
                if(http_status == 200){
                    resultstring = "Success";
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (UnsupportedEncodingException e1) {


            e1.printStackTrace();
        } finally {
            // releases the connection that the response holds
            httpclient.getConnectionManager().shutdown();
        }


        return resultstring;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {

    }

    /**
     * The result string is not used here; only a caller that waits on the task or overrides this
     * method sees it.
     */
    @Override
    protected void onPostExecute(String result) {

    }
}

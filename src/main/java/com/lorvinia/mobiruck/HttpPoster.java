/*
 * Sends a URL-encoded form as an HTTP POST and parses a status-200 response body as a JSON object.
 * Each call builds its own DefaultHttpClient and shuts its connection manager down when done. The
 * call blocks on the network, so on Android it has to run off the main thread.
 */
package com.lorvinia.mobiruck;

import com.lorvinia.mobiruck.b.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides functionality for posting data to server.
 */

public class HttpPoster {
    static String responseText = "";
    static JSONObject lastResponse = null;
    int retryCount = 0;
    int maxRetries = 3;
    static InputStream is = null;

    // Posts the form.
    public JSONObject postForm(String url, List<NameValuePair> form) {
        JSONObject lastResponse = null; // this request's answer only, not an earlier one
        DefaultHttpClient httpClient = null;
        try {

            httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);

            // Each name-value pair becomes part of the POST body; an UnsupportedEncodingException
            // from this step is caught below and yields null.
            UrlEncodedFormEntity urlformEntity = new UrlEncodedFormEntity(form);
            httpPost.setEntity(urlformEntity);

            HttpResponse httpResponse = httpClient.execute(httpPost);

            Logger.debug("Response Status : " + httpResponse.getStatusLine().getStatusCode());
            // Only status 200 counts as success; any other status returns null at once, and the
            // finally block still shuts the client down.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                // success; request completed in server
                String strResult = EntityUtils.toString(httpResponse.getEntity());
                Logger.debug("strResult : " + strResult);
                // A body that is not a JSON object throws JSONException, which leaves the result
                // null.
                lastResponse = new JSONObject(strResult);

            } else {
                return null;
            }
        } catch (UnsupportedEncodingException e) {
            Logger.debug("UnsupportedEncodingException : " + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            Logger.debug("ClientProtocolException : " + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Logger.debug("IOException : " + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (JSONException e) {
            Logger.debug("IOException : " + e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return for non-200 status and each caught
            // exception.
            if (httpClient != null)
                httpClient.getConnectionManager().shutdown();
        }
        // Null after any caught exception, otherwise the object parsed from a 200 response.
        return lastResponse;
    }
}

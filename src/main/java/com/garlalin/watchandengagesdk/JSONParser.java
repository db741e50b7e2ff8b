/*
 * Fetches a JSON document with an HTTP GET and returns it parsed, or null when no connection was
 * opened or the body is not a JSON object. Before reading the body, it compares the response's
 * Last-Modified value with the one kept under ModifiedDate in the "ZWE" preferences and stores the
 * outcome as isDateEqual. PreferenceLoader writes its settings to that same file.
 */
package com.garlalin.watchandengagesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    /**
     * Used only as the Accept-Charset request header of the GET request.
     */
    String charSet = "UTF-8";

    /**
     * A method string equal to "GET" is the only case that opens a connection. Any other value
     * leaves conn null, so the call returns null without reading. Body lines are joined without
     * their line breaks, which JSON parsing does not need.
     */
    public JSONObject makeHttpRequest(String url, String method, Context context) {
        HttpURLConnection conn = null;

        URL mURL = null;
        StringBuilder result = new StringBuilder();
        JSONObject jObj = null;

        if (method.equals(RequestMethod.GET.toString())) {
            try {
                mURL = new URL(url);
                conn = (HttpURLConnection) mURL.openConnection();
                conn.setDoOutput(false);
                conn.setRequestMethod(RequestMethod.GET.toString());
                conn.setRequestProperty("Accept-Charset", charSet);
                conn.setConnectTimeout(15000);
                conn.connect();

                // getLastModified gives 0 when the response has no Last-Modified header, so the
                // text here is then "0". A first call stores "0", and the next such call finds it
                // equal and sets isDateEqual to true.
                String lastModifiedDate = String.valueOf(conn.getLastModified());
                SharedPreferences pref = context.getSharedPreferences("ZWE",Context.MODE_PRIVATE);
                String sharedPrefDate = pref.getString("ModifiedDate","");

                // Record whether the server's Last-Modified date matches the stored one
                if(sharedPrefDate.equals(lastModifiedDate)){
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("isDateEqual",true);
                    // commit writes synchronously, so isDateEqual is saved before the body is read
                    // and returned.
                    editor.commit();
                } else {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("isDateEqual",false);
                    editor.putString("ModifiedDate",lastModifiedDate);
                    editor.commit();
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // conn is still null here when the method was not GET, or when the URL or openConnection
        // threw.
        if (conn == null) {
            return null;
        }

        BufferedInputStream in = null;
        InputStreamReader reader = null;
        BufferedReader buffer = null;

        try {
            in = new BufferedInputStream(conn.getInputStream());
            reader = new InputStreamReader(in);
            buffer = new BufferedReader(reader);
            String line;
            while ((line = buffer.readLine()) != null) {
                result.append(line);
            }
            Log.d("ZWE_SDK", "result: " + result.toString());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The connection is released only after all three readers are closed and the whole body is
        // in result.
        conn.disconnect();

        try {
            // An empty body, as after a failed read, makes this throw, and the method then returns
            // null.
            jObj = new JSONObject(result.toString());
        } catch (JSONException e) {
            Log.e("ZWE_SDK", "Error parsing data " + e.toString());
        }

        return jObj;
    }

    public enum RequestMethod {
        GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS, TRACE;

        @Override
        public String toString() {
            switch (this) {
                case GET:
                    return "GET";

                case HEAD:
                    return "HEAD";

                case POST:
                    return "POST";

                case PUT:
                    return "PUT";

                case PATCH:
                    return "PATCH";

                case DELETE:
                    return "DELETE";

                case OPTIONS:
                    return "OPTIONS";

                case TRACE:
                    return "TRACE";
            }

            // No constant reaches this line, since the switch returns for each of the eight.
            return null;
        }
    }

}

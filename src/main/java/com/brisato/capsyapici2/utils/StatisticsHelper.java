/*
 * Reports usage events to a statistics server as form-encoded POST requests, each carrying a
 * statistic_code and the user's id. Each public event method starts its own thread that first runs
 * connectUser, which queries the user with code 4 and, on any non-zero resultCode, registers them
 * with code 3. The thread then sends the event code (0 or 1) and, for auto-saves, code 2. All
 * requests go through getJSONObject, which shares one lazily created HttpClient under the class
 * lock. Network, protocol and JSON errors are printed and swallowed, so a failure never reaches
 * the event callers.
 */
package com.brisato.capsyapici2.utils;

import android.content.Context;

import com.brisato.capsyapici2.activities.ExtrasActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helps collect statistics data and sends to server.
 */
public class StatisticsHelper {

    private static HttpClient httpClient;
    /**
     * Set to true once connectUser gets through either branch without an exception.
     */
    private static boolean userConnected = false;

    /**
     * Connects user data with the server system.
     */
    public static void connectUser(Context context){
        // Does blocking network I/O on the calling thread; in this class it is only called from
        // the event threads, so it stays off the UI thread.
        try {

            ArrayList<NameValuePair> parameters = new ArrayList<>();
            parameters.add(new BasicNameValuePair("statistic_code", "4")); // 4. Kullanıcı istatistik kodu
            parameters.add(new BasicNameValuePair("userId", ExtrasActivity.id(context)));

            JSONObject res = getJSONObject("http://stats.example/capsyapicipremiumsystem/capsYapiciStatistics.php", parameters);
            // A missing resultCode throws JSONException and skips both branches; any non-zero
            // value, not one specific code, triggers the new-user request.
            if(res.getInt("resultCode") == 0){
                userConnected = true;
            }else{

                ArrayList<NameValuePair> parameters2 = new ArrayList<>();
                parameters2.add(new BasicNameValuePair("statistic_code", "3")); // 3. Yeni kullanıcı istatstik kodu
                parameters2.add(new BasicNameValuePair("userId", ExtrasActivity.id(context)));

                // The registration response is not inspected; userConnected is set as soon as the
                // request returns.
                getJSONObject("http://stats.example/capsyapicipremiumsystem/capsYapiciStatistics.php", parameters2);
                userConnected = true;
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * İstatistik verisini oluşturup sunucuya gönderir
     */
    public static void onSingleImageCapsSaved(final Context context, final boolean autoSave) {
        // Returns at once; the thread runs connectUser, the event request and the optional
        // auto-save request in that order, one after another.
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectUser(context);
                try {

                    ArrayList<NameValuePair> parameters = new ArrayList<>();
                    parameters.add(new BasicNameValuePair("statistic_code", "0")); // 0. Tek resim kullanma istatistik kodu
                    parameters.add(new BasicNameValuePair("userId", ExtrasActivity.id(context)));

                    getJSONObject("http://stats.example/capsyapicipremiumsystem/capsYapiciStatistics.php", parameters);

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Sent even if the event request above failed, because that request's exceptions
                // are already caught.
                if(autoSave){
                    usedAutoSave(context);
                }
            }
        }).start();
    }

    /**
     * İstatistik verisini oluşturup sunucuya gönderir
     */
    public static void onMultiImageCapsSaved(final Context context, final boolean autoSave) {
        // Same sequence as the single-image report, with event code 1.
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectUser(context);
                try {

                    ArrayList<NameValuePair> parameters = new ArrayList<>();
                    parameters.add(new BasicNameValuePair("statistic_code", "1")); // 1. Çoklu resim kullanma istatistik kodu
                    parameters.add(new BasicNameValuePair("userId", ExtrasActivity.id(context)));

                    getJSONObject("http://stats.example/capsyapicipremiumsystem/capsYapiciStatistics.php", parameters);

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(autoSave){
                    usedAutoSave(context);
                }
            }
        }).start();
    }
    /**
     * Runs on the caller's thread; it is only invoked from the event threads above.
     */
    private static void usedAutoSave(Context context){
        try {

            ArrayList<NameValuePair> parameters = new ArrayList<>();
            parameters.add(new BasicNameValuePair("statistic_code", "2")); // 2. Otomatik kaydetme özelliğini kullanma istatistik kodu
            parameters.add(new BasicNameValuePair("userId", ExtrasActivity.id(context)));

            getJSONObject("http://stats.example/capsyapicipremiumsystem/capsYapiciStatistics.php", parameters);

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public static void clickedMessage(Context context){
        throw new UnsupportedOperationException("Not implemented Yet.");
    }


    /**
     * httpClient = Server Client, url = URL of the server script.
     * Create new ArrayList<NameValuePair> and fill Strings to be sent.
     * Example:
     * ArrayList<NameValuePair> values = new ArrayList<NameValuePair>();
     * values.add(new BasicNameValuePair("action_code", "0"));
     * One request at a time: the shared client holds a single connection, and a second thread
     * asking for it while it is in use loses its request.
     */
    public static synchronized JSONObject getJSONObject(String url, ArrayList<NameValuePair> values) throws ClientProtocolException, IOException, URISyntaxException, JSONException {
        // Locking on the class makes requests from all threads run one after another, and it
        // ensures the lazy client below is created at most once.
        HttpPost post = new HttpPost(new URL(url).toURI());

        // With null values the POST is sent without a body.
        if (values != null) {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(values);
            post.setEntity(entity);
        }

        // A fresh empty parameter set is built on each call, but it only takes effect the first
        // time, when the client is created.
        HttpParams params = new BasicHttpParams();
        if(httpClient == null)
            httpClient = new DefaultHttpClient(params);

        // Transport failures surface here as ClientProtocolException or IOException and propagate
        // to the caller.
        HttpResponse serverResponse = httpClient.execute(post);

        InputStream content = serverResponse.getEntity().getContent();

        // Decodes with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(content));

        StringBuilder sb = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks, so a multi-line response is joined into one string;
                // for JSON that is harmless, since line breaks there are only whitespace.
                sb.append(line);
            }
        } finally {
            // Closing the content releases the shared client's connection, even after a failed read.
            content.close();
        }

        // A body that is not a JSON object throws JSONException here.
        return new JSONObject(sb.toString());
    }
}

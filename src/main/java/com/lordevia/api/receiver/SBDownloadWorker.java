/*
 * Downloads push-message content in the background through WorkManager and rebroadcasts it inside
 * the app. Static helpers queue one-time work that needs a connected network, tagging the input
 * Data with a work type and that type's fields. doWork reads the type, starts the matching
 * AsyncTask on the main thread and blocks its own thread until the task's background part ends,
 * retrying failed text downloads. Both text downloads parse the server reply, broadcast the title,
 * body and image URL, then queue image work for that URL, which fetches and decodes the bitmap and
 * broadcasts it with the message texts. Every broadcast goes through the static context held by
 * SBAPIReceiverService.
 */
package com.lordevia.api.receiver;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;

import com.google.gson.Gson;
import com.sb.sonicboomlibrary.R;
import com.lordevia.api.SBConstants;
import com.lordevia.api.SBUtils;
import com.lordevia.wrapper.SBDataRequest;
import com.lordevia.wrapper.SBDataResponse;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SBDownloadWorker extends Worker {

    /**
     * Work types stored under KEY_WORK_TYPE: 1 posts to a caller-given URL, 3 posts a JSON request
     * to URL_GET_TEXT, 2 fetches an image. Any other value, including the default 0 when the key
     * is missing, makes doWork succeed without doing anything.
     */
    public static int WORK_TYPE_TEXT_MESSAGE = 1;
    public static int WORK_TYPE_TEXT_MESSAGE2 = 3;
    public static int WORK_TYPE_IMAGE_MESSAGE = 2;

    /**
     * Input Data keys. KEY_URL and KEY_WORK_TYPE are set by every enqueue helper; KEY_SHORT,
     * KEY_LONG and KEY_ACTION_URL only by getImageData; KEY_COMP, KEY_USERID, KEY_MSG_ID and
     * KEY_SENDER_ID only by getTextData2.
     */
    public static final String KEY_URL = "url",
                            KEY_WORK_TYPE = "type",
                            KEY_SHORT = "short",
                            KEY_LONG = "long",
                            KEY_COMP = "comp",
                            KEY_USERID = "uid",
                            KEY_MSG_ID = "mnum",
                            KEY_SENDER_ID = "sid",
                            KEY_ACTION_URL = "action";
    /**
     * Private, so only getTextData2 fills it; doWork reads it for work type 3 and hands it to
     * SBDataRequest.
     */
    private static final String KEY_SECRET = "secret";

    /**
     * What a text download task gives when the download failed; doWork retries the work then.
     */
    private static final String DOWNLOAD_FAILED = "Unable to retrieve data. URL may be invalid.";

    /**
     * downloadContent2 always posts here, whatever KEY_URL holds.
     */
    public static String URL_GET_TEXT = "https://development.messaging.example/API/v1/message/online";
    public static String URL_TEST_TEXT = "http://203.0.113.10/API/v1/partner/message/1/1";

    /**
     * The task that the work started, once it has been started on the main thread.
     */
    private AsyncTask<String, Void, ?> mTask;

    @NonNull
    @Override
    public Worker.Result doWork() {

        int workType = getInputData().getInt(KEY_WORK_TYPE, 0);

        final String url = getInputData().getString(KEY_URL);
        final String shortMessage = getInputData().getString(KEY_SHORT);
        final String longMessage = getInputData().getString(KEY_LONG);
        final String actionUrl = getInputData().getString(KEY_ACTION_URL);

        // doWork runs on a WorkManager background thread, so this handler is how each AsyncTask
        // gets started from the main thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = null;

        if(workType == WORK_TYPE_TEXT_MESSAGE){
            myRunnable =  new Runnable() {
                @Override
                public void run() {
                    // Results in the String from DownloadTask, which doWork reads back through
                    // mTask.get().
                    mTask = new DownloadTask().execute(url);
                }
            };
        }else if(workType == WORK_TYPE_IMAGE_MESSAGE){

            myRunnable =  new Runnable() {
                @Override
                public void run() {
                    DownloadImageTask downloader = new DownloadImageTask(shortMessage,longMessage,actionUrl);
                    mTask = downloader.execute(url);
                }
            };
        }else if(workType == WORK_TYPE_TEXT_MESSAGE2){
            // Read only for type 3, since only getTextData2 sets these keys; getString gives null
            // for any key that is absent.
            final String companyId = getInputData().getString(KEY_COMP);
            final String userId = getInputData().getString(KEY_USERID);
            final String messageId = getInputData().getString(KEY_MSG_ID);
            final String senderId = getInputData().getString(KEY_SENDER_ID);
            final String secret = getInputData().getString(KEY_SECRET);

            myRunnable =  new Runnable() {
                @Override
                public void run() {

                    DownloadTask2 downloadTask2 = new DownloadTask2(companyId,messageId,senderId,userId,secret);
                    // Called with no params, because DownloadTask2 takes everything from its
                    // constructor.
                    mTask = downloadTask2.execute();

                }
            };
        }

        // An unknown work type leaves nothing to run and is reported as success, so it is never
        // retried.
        if (myRunnable == null) {
            return Result.SUCCESS;
        }

        // The AsyncTasks are started from the main thread after a short delay
        FutureTask<Void> started = new FutureTask<>(myRunnable, null);
        // Wrapping the runnable in a FutureTask lets the worker thread wait until, 2000 ms later,
        // the runnable has set mTask.
        mainHandler.postDelayed(started,2000);

        // The work is reported once its download has finished: a text download that failed or
        // read nothing is retried.
        try {
            // Must come before mTask.get(): mTask is assigned only once the posted runnable has
            // run, and this wait also makes that assignment visible to the worker thread.
            started.get();
            // Waits for doInBackground's return value; for the image task it returns once the
            // bitmap is decoded, while the onPostExecute broadcast may still be pending on the
            // main thread.
            Object result = mTask.get();
            // Image work always succeeds, even with a null bitmap. Example: type 3 with an
            // unreadable body gives null and is retried; type 1 gives DOWNLOAD_FAILED only on an
            // IOException and otherwise the empty string, which counts as success.
            boolean failed = workType != WORK_TYPE_IMAGE_MESSAGE
                    && (result == null || DOWNLOAD_FAILED.equals(result));
            return failed ? Result.RETRY : Result.SUCCESS;
        } catch (InterruptedException | ExecutionException e) {
            // Interruption, or an exception thrown by the runnable or by doInBackground, also asks
            // for a retry.
            return Result.RETRY;
        }
    }

    /**
     * Type 3 download: builds an SBDataRequest from the five stored fields and posts it through
     * downloadContent2.
     */
    private class DownloadTask2 extends AsyncTask<String, Void, String> {

        String companyId, messageId, senderId, userId, secret;

        public DownloadTask2(String companyId, String messageId, String senderId, String userId, String secret) {
            this.companyId = companyId;
            this.messageId = messageId;
            this.senderId = senderId;
            this.userId = userId;
            this.secret = secret;

        }
        @Override
        protected String doInBackground(String... params) {

            try {
                // The catches show the SBDataRequest constructor can throw
                // NoSuchAlgorithmException or InvalidKeyException; each of these, like an
                // IOException, becomes DOWNLOAD_FAILED so that doWork retries.
                SBDataRequest sbDataRequest = new SBDataRequest(companyId,messageId,senderId,userId,secret);
                return downloadContent2(sbDataRequest);
            } catch (IOException e) {
                return DOWNLOAD_FAILED;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return DOWNLOAD_FAILED;
            } catch (InvalidKeyException e) {
                e.printStackTrace();
                return DOWNLOAD_FAILED;
            }

        }
    }

    /**
     * Type 1 download: passes the first URL argument to downloadContent and turns an IOException
     * into DOWNLOAD_FAILED.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {
        String returnMessage;

        @Override
        protected String doInBackground(String... url) {
            try {
                return downloadContent(url[0]);
            } catch (IOException e) {
                return DOWNLOAD_FAILED;
            }

        }
    }

    /**
     * POSTs an empty body to myurl, reads the reply as UTF-8 and broadcasts the first message of
     * the JSON array it holds. It returns the empty string unless an IOException escapes; a parse
     * failure is only logged.
     */
    private String downloadContent(String myurl) throws IOException {
        InputStream is = null;

        int length = 10000;

        String contentAsString = "";

        try {
            Log.d("bbbtext url ",myurl+"");


            URL url = new URL( myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Read timeout 1,800,000 ms is 30 minutes; connect timeout 120,000 ms is 2 minutes.
            conn.setReadTimeout(1800000 /* milliseconds */ );
            conn.setConnectTimeout(120000 /* milliseconds */ );
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.connect();

            // Sends the request and reads the status line. The status is not checked here, but for
            // a status of 400 or above getInputStream throws an IOException.
            conn.getResponseCode();
            is = conn.getInputStream();
            // 10000 is the size of the read buffer, not a limit: the whole body is read.
            String thisContentAsString = convertInputStreamToString(is, length);

            try {
                // The response is expected to be a JSON array; only its first object is used, and
                // a missing field or bad JSON drops the message.
                JSONArray jsonArray = new JSONArray(thisContentAsString);
                JSONObject obj = jsonArray.getJSONObject(0);

                String titleMessage = obj.getString("msg_short_message");
                String bodyMessage = obj.getString("msg_full_message");
                String extraData = obj.getString("msg_extra_data");
                String imageUrl = obj.getString("msg_image_url");

                Log.i("worker titleMessage ",titleMessage+"");
                Log.i("worker bodyMessage ",bodyMessage+"");
                Log.i("worker extraData ",extraData+"");
                Log.i("worker imageUrl ",imageUrl+"");

                // Text goes out first, then separate image work is queued with an empty action
                // URL, so the image arrives later in its own broadcast.
                broadcastData(1,"",titleMessage,bodyMessage,imageUrl);
                getImageData(titleMessage,bodyMessage,imageUrl,"");
            }catch (Throwable tx){
                Log.e("Error", "Unreadable message response", tx);
            }

            // Makes sure that the InputStream is closed after the app is
            // finished using it.
        } finally {
            if (is != null) {
                is.close();
            }
        }

        return contentAsString;
    }



    /**
     * Serialises the request with Gson, POSTs it as UTF-8 JSON to URL_GET_TEXT and maps the reply
     * onto SBDataResponse. Returns the raw reply text, or null when the body could not be read;
     * DownloadTask2 hands either back to doWork.
     */
    private String downloadContent2(SBDataRequest sbDataRequest) throws IOException {
        InputStream is = null;

        int length = 10000;

        String contentAsString = "";
        StringBuilder data = new StringBuilder();

        Gson gson = new Gson();
        String postData = gson.toJson(sbDataRequest, SBDataRequest.class);


        try {
            Log.d("bbbtext url ",URL_GET_TEXT+"");


            URL url = new URL( URL_GET_TEXT );
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(1800000 /* milliseconds */ );
            conn.setConnectTimeout(120000 /* milliseconds */ );
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Getting the output stream opens the connection, so the body is written first and the
            // later connect() has nothing left to do.
            OutputStream out = new BufferedOutputStream(conn.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
            writer.write(postData);
            writer.flush();
            writer.close();
            out.close();


            conn.connect();

            // As in downloadContent, an error status makes getInputStream throw, and the catch
            // below turns that into a null result.
            conn.getResponseCode();

            try {


                is = conn.getInputStream();

                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String inputLine = "";
                // readLine drops line terminators, so a body split over several lines is joined
                // without separators; JSON parses the same either way.
                while ((inputLine = br.readLine()) != null)
                    data.append(inputLine);

                contentAsString = data.toString();
            }catch (Exception e){
                Log.i("ERR","Error reading InputStream");
                contentAsString = null;
            }

            try {

                // If reading failed, contentAsString is null; Gson returns null for null input and
                // the getter call throws, so the catch below logs it, nothing is broadcast and the
                // work is retried.
                SBDataResponse sbDataResponse = gson.fromJson(contentAsString,SBDataResponse.class);

                String titleMessage = sbDataResponse.getShortMessage();
                String bodyMessage = sbDataResponse.getFullMessage();
                String imageUrl = sbDataResponse.getImageUrl();

                Log.i("RESP titleMessage ",titleMessage+"");
                Log.i("RESP bodyMessage ",bodyMessage+"");
                Log.i("RESP imageUrl ",imageUrl+"");

                // Same order as downloadContent: the text broadcast first, then image work for
                // imageUrl.
                broadcastData(1,"",titleMessage,bodyMessage,imageUrl);
                getImageData(titleMessage,bodyMessage,imageUrl,"");
            }catch (Throwable tx){
                Log.e("Error", "Unreadable message response", tx);
            }

            // Makes sure that the InputStream is closed after the app is
            // finished using it.
        } finally {
            if (is != null) {
                is.close();
            }
        }

        return contentAsString;
    }


    /**
     * Reads the whole stream, length chars at a time.
     */
    public String convertInputStreamToString(InputStream stream, int length) throws IOException,
            UnsupportedEncodingException {
        Reader reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[length];
        StringBuilder content = new StringBuilder();
        // Each read gives up to the buffer's length in chars, or -1 at the end; a 25000-char body
        // takes at least three reads, for example 10000, 10000 and 5000.
        for (int read; (read = reader.read(buffer)) != -1; ) {
            content.append(buffer, 0, read);
        }
        return content.toString();
    }

    /**
     * Queues type 1 work for URL_TEST_TEXT under the same network constraint as getTextData.
     */
    public static void testWorker(){
        Constraints myConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data mData = new Data.Builder().putString(KEY_URL,URL_TEST_TEXT).putInt(KEY_WORK_TYPE,WORK_TYPE_TEXT_MESSAGE).build();


        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(SBDownloadWorker.class)
                .setInputData(mData)
                .setConstraints(myConstraints)
                .build();
        WorkManager.getInstance().enqueue(oneTimeWorkRequest);
    }

    /**
     * Queues type 1 work for url. The work runs only while a network is connected, and doWork
     * starts the download about 2 s after the work begins.
     */
    public static void getTextData(String url){

        Constraints myConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data mData = new Data.Builder().putString(KEY_URL,url).putInt(KEY_WORK_TYPE,WORK_TYPE_TEXT_MESSAGE).build();


        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(SBDownloadWorker.class)
                .setInputData(mData)
                .setConstraints(myConstraints)
                .build();
        WorkManager.getInstance().enqueue(oneTimeWorkRequest);
    }

    /**
     * Queues type 3 work. KEY_URL is set to URL_GET_TEXT even though downloadContent2 reads that
     * constant directly, and the secret travels in the work's input Data.
     */
    public static void getTextData2(String companyId, String messageId, String senderId, String userId, String secret){

        Constraints myConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        Data mData = new Data.Builder().putString(KEY_URL,URL_GET_TEXT).putString(KEY_COMP,companyId).putString(KEY_USERID,userId).putString(KEY_MSG_ID,messageId).putString(KEY_SENDER_ID,senderId).putInt(KEY_WORK_TYPE,WORK_TYPE_TEXT_MESSAGE2).putString(KEY_SECRET,secret).build();


        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(SBDownloadWorker.class)
                .setInputData(mData)
                .setConstraints(myConstraints)
                .build();
        WorkManager.getInstance().enqueue(oneTimeWorkRequest);
    }


    /**
     * Queues type 2 image work; both text downloads call this right after broadcasting and pass an
     * empty actionUrl.
     */
    public static void getImageData(String shortMessage, String longMessage, String imageUrl, String actionUrl){

        Constraints myConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data mData = new Data.Builder().putString(KEY_URL,imageUrl).putInt(KEY_WORK_TYPE,WORK_TYPE_IMAGE_MESSAGE).putString(KEY_SHORT,shortMessage).putString(KEY_LONG,longMessage).putString(KEY_ACTION_URL,actionUrl).build();


        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(SBDownloadWorker.class)
                .setInputData(mData)
                .setConstraints(myConstraints)
                .build();
        WorkManager.getInstance().enqueue(oneTimeWorkRequest);
    }

    /**
     * Sends the text message to ACTION_TEXT_MESSAGE receivers in this app's package. Null strings
     * become empty ones, so receivers never read null extras; both callers pass flag 1 and an
     * empty rcvMessage.
     */
    public void broadcastData(int flagMessage, String rcvMessage, String shortMessage, String longMessage, String imageUrl) {
        rcvMessage = rcvMessage == null ? "" : rcvMessage;
        shortMessage = shortMessage == null ? "" : shortMessage;
        longMessage = longMessage == null ? "" : longMessage;
        imageUrl = imageUrl == null ? "" : imageUrl;

        Intent intent = new Intent(SBConstants.ACTION_TEXT_MESSAGE);
        intent.putExtra(SBConstants.EXTRA_FLAG_MSG, flagMessage);
        intent.putExtra(SBConstants.EXTRA_RCV_MSG, rcvMessage);
        intent.putExtra(SBConstants.EXTRA_SHORT_MSG, shortMessage);
        intent.putExtra(SBConstants.EXTRA_LONG_MSG, longMessage);
        intent.putExtra(SBConstants.EXTRA_IMG_URL, imageUrl);
        try {
            // setPackage limits delivery to this app. If SBAPIReceiverService.mContext is null,
            // the resulting NullPointerException is caught and logged and the message is not
            // delivered.
            intent.setPackage(SBAPIReceiverService.mContext.getPackageName());
            SBAPIReceiverService.mContext.sendBroadcast(intent);
        } catch (Exception e) {
            Log.e("Failed Broadcast", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Type 2 work: fetches the image in the background, then on the main thread broadcasts it with
     * the texts given to the constructor.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        String shortMessage,longMessage,action;

        public DownloadImageTask(String shortMessage, String longMessage, String action) {
            this.shortMessage = shortMessage;
            this.longMessage = longMessage;
            this.action = action;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            // Stays null if opening, reading or decoding fails, since any exception is caught, or
            // if BitmapFactory cannot decode the data; the null is still passed on to
            // onPostExecute.
            Bitmap bmp= null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                bmp = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread after doInBackground, so the broadcast can come after doWork
            // has already reported success.
            Intent intent = new Intent(SBConstants.ACTION_IMAGE_MESSAGE);
            intent.putExtra(SBConstants.EXTRA_IMG_PARCEL,SBUtils.bitmapToBase64(result));
            intent.putExtra(SBConstants.EXTRA_SHORT_MSG, shortMessage);
            intent.putExtra(SBConstants.EXTRA_LONG_MSG, longMessage);
            intent.putExtra(SBConstants.EXTRA_ACTION_URL, action);

            try {
                intent.setPackage(SBAPIReceiverService.mContext.getPackageName());
                SBAPIReceiverService.mContext.sendBroadcast(intent);
            } catch (Exception e) {
                Log.e("Failed Broadcast", e.getMessage());
                e.printStackTrace();
            }

        }

    }

    private static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
        if (image != null && maxHeight > 0 && maxWidth > 0) {
            int width = image.getWidth();
            int height = image.getHeight();
            float ratioBitmap = (float) width / (float) height;
            float ratioMax = (float) maxWidth / (float) maxHeight;

            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            if (ratioMax > ratioBitmap) {
                finalWidth = (int) ((float)maxHeight * ratioBitmap);
            } else {
                finalHeight = (int) ((float)maxWidth / ratioBitmap);
            }
            image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
            return image;
        }else{
            return BitmapFactory.decodeResource(SBAPIReceiverService.mContext.getResources(), R.drawable.notfound);
        }
    }
}

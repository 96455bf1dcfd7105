/*
 * Runs one GET request on a background thread and hands the status code, body, error code and
 * headers to a Listener on the main thread. The caller sets the listener, then calls execute with
 * the URL; doInBackground builds an AdApiResponse, and onPostExecute passes its parts on and
 * clears the listener. Only 200 and 202 replies are read through readStream, while other statuses
 * read the error stream just for logging. Failures to open, resolve or read become a response
 * carrying an ErrorCode rather than an exception.
 */
package com.velneza.sdk.rest;

import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.view.VelneZa;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

public class AdApiAsyncTask extends AsyncTask<String, Void, AdApiResponse> {

    /**
     * Header that carries VelneZa.getSdkVersion() on every request.
     */
    private static final String HTTP_HEADER_SOFTWARE_VERSION = "sdk-version";

    /**
     * Interface definition for a callback to be invoked when the response from the ad server has been received.
     */
    public interface Listener {
        /**
         * Called when a response is received from the ad server.
         */
        void onResponseReceived(int statusCode, byte[] responseBody, ErrorCode errorCode, Map<String, List<String>> headers);
    }

    /**
     * Kept in a field so the catch and finally blocks can reach the connection for its URL and for
     * disconnecting.
     */
    HttpURLConnection mConn;

    private Listener mListener;

    /**
     * Only strings[0] is used. Each path that returns yields a non-null AdApiResponse, built from
     * the status and headers on a reply or from an ErrorCode alone on failure.
     */
    @Override
    protected @Nullable AdApiResponse doInBackground(String... strings) {
        AgLog.i("URL request: " + strings[0]);
        long startTime = System.currentTimeMillis();
        AdApiResponse resp;
        if (mListener == null) {
            throw new NullPointerException("Cannot start with null listener. AdApiAsyncTask instances are one use. Are you trying to re-use an instance?");
        }

        // Opening is kept apart from the request so a bad or unopenable URL reports
        // INVALID_REQUEST, while later failures report RESPONSE_READ_ERROR.
        try {
            mConn = (HttpURLConnection) (new URL(strings[0])).openConnection();
        } catch (MalformedURLException e) {
            AgLog.e("URL request: invalid URL " + strings[0]);
            resp = new AdApiResponse(ErrorCode.INVALID_REQUEST);
            return resp;
        } catch (IOException e) {
            AgLog.e("URL request: could not open connection to " + strings[0] + ". "
                    + e.getMessage(), e);
            resp = new AdApiResponse(ErrorCode.INVALID_REQUEST);
            return resp;
        }
        try {
            mConn.setRequestMethod("GET");
            mConn.setRequestProperty(HTTP_HEADER_SOFTWARE_VERSION, VelneZa.getSdkVersion());
            mConn.setDoOutput(false);
            mConn.connect();

            resp = new AdApiResponse(mConn.getResponseCode(), mConn.getHeaderFields());

            // Only 200 and 202 read a body; a read that fails partway is a read error. Every other
            // status leaves the data unset.
            if (mConn.getResponseCode() == HttpURLConnection.HTTP_OK || mConn.getResponseCode() == HttpURLConnection.HTTP_ACCEPTED) {
                AgLog.d("URL request: completed with status " + Integer.toString(mConn.getResponseCode())
                        + ", " + mConn.getURL().toString());
                resp.setData(readStream(mConn.getInputStream()));
                if (resp.getData() == null) {
                    resp.setErrorCode(ErrorCode.RESPONSE_READ_ERROR);
                }
            } else {
                AgLog.w("Got error code " + Integer.toString(mConn.getResponseCode())
                        + " | " + getErrorMsg(mConn));

                // A 404 maps to RESPONSE_READ_ERROR and any other status to
                // RESPONSE_NO_MATCH_ERROR; the raw status still reaches the listener, so callers
                // can tell them apart.
                if (mConn.getResponseCode() != HttpURLConnection.HTTP_NOT_FOUND) {
                    resp.setErrorCode(ErrorCode.RESPONSE_NO_MATCH_ERROR);
                } else {
                    resp.setErrorCode(ErrorCode.RESPONSE_READ_ERROR);
                }
           }
            AgLog.d("URL request: request time: " + (System.currentTimeMillis() - startTime) + "ms");
        } catch (UnknownHostException e) {
            AgLog.w("URL request: Failed to resolve ad server URL");
            resp = new AdApiResponse(ErrorCode.RESPONSE_READ_ERROR);
        } catch (IOException e) {
            String msg = "URL request: could not read data "  + e.getMessage() + ", " + mConn.getURL().toString();
            AgLog.w(msg, e);
            resp = new AdApiResponse(ErrorCode.RESPONSE_READ_ERROR);
        } finally {
            // Exceptions from disconnect are swallowed so they cannot replace the response already
            // built.
            try {
                mConn.disconnect();
            } catch(Exception e) {

            }
        }
        return resp;
    }

    /**
     * Decodes each 1024-byte chunk on its own with the default charset, so a multi-byte character
     * split across chunks can come out garbled. Returns "" when there is no error stream and null
     * if reading fails.
     */
    private String getErrorMsg(HttpURLConnection conn) {

        String error = "";
        try {

            if(conn.getErrorStream() != null) {
                BufferedInputStream in = new BufferedInputStream(conn.getErrorStream());
                byte[] contents = new byte[1024];
                int bytesRead = 0;
                while((bytesRead = in.read(contents)) != -1) {
                    error += new String(contents, 0, bytesRead);
                }
            }
        } catch (IOException e) {
            return null;
        }
        return error;
    }

    /**
     * data is set only when read reports no more bytes, so an IOException partway returns null,
     * which doInBackground turns into a read error. Both streams are closed afterwards, and a
     * close failure is only logged.
     */
    private byte[] readStream(InputStream inputStream) {
        byte[] buff = new byte[1024];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedInputStream bis = new BufferedInputStream(inputStream);
        byte[] data = null;

        try {
            while(true) {
                // continue reading stream, up to byte length of the buff array
                int readSize = bis.read(buff);

                if (readSize <= 0) {
                    data = baos.toByteArray();
                    break;
                }

                baos.write(buff, 0, readSize);
            }
        } catch (IOException e) {
            AgLog.w("URL request: failed to read HTTP data: " + e.getMessage(), e);
        } finally {
            try {
                bis.close();
                inputStream.close();
            } catch (IOException e) {
                AgLog.w("URL request. Failed to close stream", e);
            }
        }
        return data;
    }

    /**
     * Runs on the main thread, so listener callbacks run there too; clearing mListener afterwards
     * drops the task's reference to the callback.
     */
    @Override
    protected void onPostExecute(AdApiResponse resp) {
        super.onPostExecute(resp);

        mListener.onResponseReceived(resp.getHttpStatusCode(), resp.getData(), resp.getErrorCode(), resp.getHeaders());

        mListener = null;
    }

    public void destroy() {
        mListener = null;
    }

    /**
     * Must be called before execute, or doInBackground throws NullPointerException.
     */
    public void setListener(AdApiAsyncTask.Listener listener) {
        mListener = listener;
    }
}

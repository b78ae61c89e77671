/*
 * Carries the shared library's HTTP calls over HttpURLConnection. Both public methods open a
 * connection through openConnection, which sets the timeouts, turns off caching and applies the
 * method and headers. They then stream an optional body and hand over to readResponse, which
 * collects the status, body and headers into an AndroidHTTPResponse. Any IOException comes out as
 * an HTTPException naming the request. The finally block always disconnects, and it runs only
 * after readResponse has read the whole body.
 */
package com.midafen.midafen;

import com.midafen.shotvibelib.HTTPException;
import com.midafen.shotvibelib.HTTPLib;
import com.midafen.shotvibelib.HTTPResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * HTTPLib over HttpURLConnection. All calls block, so they must be made off the UI thread.
 */
public class AndroidHTTPLib implements HTTPLib {
    /**
     * A connect taking over 15 s, or a read stalling over 60 s, raises an IOException, which is
     * then wrapped in an HTTPException.
     */
    private static final int CONNECT_TIMEOUT = 15000; // Milliseconds
    private static final int READ_TIMEOUT = 60000; // Milliseconds

    /**
     * Chunk size for both the upload loop and readStream.
     */
    private static final int BUFFER_SIZE = 8192;

    public AndroidHTTPLib() {
    }

    @Override
    public HTTPResponse sendRequest(String method, String url, Map<String, String> requestHeaders, String body) throws HTTPException {
        // Taken before connecting, so the reported requestTime covers connect, upload and body
        // read.
        long startTime = System.currentTimeMillis();

        HttpURLConnection conn = null;
        try {
            conn = openConnection(method, url, requestHeaders);

            // A null body sends no body at all; otherwise the UTF-8 byte count, not the char
            // count, becomes the fixed Content-Length.
            if (body != null) {
                byte[] bodyBytes = body.getBytes("UTF-8");
                conn.setDoOutput(true);
                // Fixed-length mode streams without buffering the whole body, so exactly
                // bodyBytes.length bytes must be written.
                conn.setFixedLengthStreamingMode(bodyBytes.length);

                OutputStream out = conn.getOutputStream();
                try {
                    out.write(bodyBytes);
                } finally {
                    out.close();
                }
            }

            // Must run before the finally block disconnects, because the body is read from the
            // still-open connection.
            return readResponse(conn, method, url, startTime);
        } catch (IOException e) {
            throw new HTTPException("Error sending " + method + " " + url + ": " + e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    public HTTPResponse putFile(String url, Map<String, String> requestHeaders, String filePath, String contentType, ProgressListener listener) throws HTTPException {
        long startTime = System.currentTimeMillis();

        HttpURLConnection conn = null;
        try {
            conn = openConnection("PUT", url, requestHeaders);
            // Set after the caller's headers, so it replaces any Content-Type given in
            // requestHeaders.
            conn.setRequestProperty("Content-Type", contentType);

            File file = new File(filePath);
            long totalBytes = file.length();

            conn.setDoOutput(true);
            // The declared length is the file size taken before reading, so the loop below must
            // write exactly that many bytes.
            conn.setFixedLengthStreamingMode((int) totalBytes);

            InputStream in = new FileInputStream(file);
            try {
                OutputStream out = conn.getOutputStream();
                try {
                    byte[] buf = new byte[BUFFER_SIZE];
                    long uploaded = 0;
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                        uploaded += len;
                        if (listener != null) {
                            // Reports cumulative bytes after each chunk; a 20000-byte file gives
                            // 8192, 16384 and 20000, each out of 20000.
                            listener.onProgress(uploaded, totalBytes);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            return readResponse(conn, "PUT", url, startTime);
        } catch (IOException e) {
            throw new HTTPException("Error uploading " + filePath + " to " + url + ": " + e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Only prepares the connection; the network is touched on the first getOutputStream or
     * getResponseCode.
     */
    private static HttpURLConnection openConnection(String method, String url, Map<String, String> requestHeaders) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setUseCaches(false);

        conn.setRequestMethod(method);

        // Null headers are allowed and add nothing.
        if (requestHeaders != null) {
            for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }

        return conn;
    }

    private static HTTPResponse readResponse(HttpURLConnection conn, String method, String url, long startTime) throws IOException {
        // Sends the request if it has not gone out yet, then blocks on the status line.
        int statusCode = conn.getResponseCode();

        // Error statuses have their body in the error stream, which is null when there is none
        InputStream in = statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();

        String body = "";
        if (in != null) {
            try {
                body = readStream(in);
            } finally {
                in.close();
            }
        }

        // Case-insensitive, so header lookups need not know the server's capitalization. The
        // status line has a null key and is left out.
        TreeMap<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
            if (header.getKey() != null) {
                headers.put(header.getKey(), header.getValue());
            }
        }

        long requestTime = System.currentTimeMillis() - startTime;

        return new AndroidHTTPResponse(method, url, requestTime, statusCode, body, headers);
    }

    private static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[BUFFER_SIZE];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        // Decoded as UTF-8 whatever charset the response headers declare.
        return out.toString("UTF-8");
    }
}

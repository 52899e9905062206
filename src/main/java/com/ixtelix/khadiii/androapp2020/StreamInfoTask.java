/*
 * doInBackground derives the statistics URL from the stream URL and fetches it with short timeouts
 * and a browser User-Agent. It reads the body until end or cancellation and hands it to parse.
 * TrackInfoTask.onPostExecute then passes the result to the listener. parse is static and needs no
 * connection, so it works on any string.
 */
package com.ixtelix.khadiii.androapp2020;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast v1 server's statistics page (/7.html at the stream's scheme, host and port).
 * Its body is "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song
 * title", where the title may itself contain commas. Any failure gives StreamMetadata.empty().
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    private static final int TIMEOUT_MILLIS = 5000;
    // SHOUTcast answers 7.html only to a browser-like User-Agent.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0 Mobile Safari/537.36";

    public StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null) {
            return StreamMetadata.empty();
        }
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(urls[0]);
            URL statsUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statsUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // Any status other than 200 returns here, and the finally block still disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamMetadata.empty();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            try {
                // Cancellation is checked before each chunk, so a cancelled task stops after at
                // most one more 4 KB read.
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // A cancel that arrives mid-read leaves a partial body, which is discarded unparsed.
            return isCancelled() ? StreamMetadata.empty() : parse(out.toString("UTF-8"));
        } catch (Exception e) {
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static StreamMetadata parse(String html) {
        String body = html;
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // The tags are found case-insensitively through the lowercased copy and then cut from the
        // original. Without both tags in order, the whole response is parsed as it is.
        if (start >= 0 && end > start) {
            body = html.substring(start + "<body>".length(), end);
        }
        // A limit of 7 keeps every comma after the sixth in the title. Example:
        // "3,1,10,100,8,128,Artist, Song" gives "Artist, Song". Fewer than seven fields returns
        // the empty result.
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            return StreamMetadata.empty();
        }
        try {
            StreamMetadata metadata = new StreamMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            // listenerLimit gets the same value as maxListeners, because the page has only one
            // such field.
            metadata.listenerLimit = metadata.maxListeners;
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return StreamMetadata.empty();
        }
    }
}

/*
 * Fetches a stream server's status page on the background thread of TrackInfoTask and turns it
 * into TrackMetadata. doInBackground builds the page url from the stream url, reads at most about
 * MAX_PAGE_CHARS of the reply and hands the text to parse; every failure on the way, network or
 * format, gives null instead of an exception.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream server's status for the track info dialog. execute takes the stream's url;
 * the status page is "/7.html" on the same scheme, host and port, read over HTTP. That page holds
 * one comma list in its body:
 * <pre>
 * &lt;html&gt;&lt;body&gt;current,status,peak,max,unique,bitrate,songtitle&lt;/body&gt;&lt;/html&gt;
 * </pre>
 * current, peak, max and unique are listener counts (max also gives listenerCapacity), status is 1
 * while the stream is up and 0 when not, bitrate is in kbps and songtitle (the extra text) runs to
 * the end of the body, commas included. The result is null when the page can't be read, or has no
 * body, fewer than seven fields or a count that is not a number.
 */
public class HtmlLoadTask extends TrackInfoTask<String> {

    /**
     * Receives a status page load's outcome: the metadata, or the page and a negative reason code
     * when it could not be used. The screens' TrackPageListener classes implement it.
     */
    public interface Listener {

        void onMetadata(TrackMetadata metadata);

        void onLoadFailed(String html, int reason);
    }

    private static final String STATUS_PAGE = "/7.html";

    /**
     * Only this much of the page is read, so a server that answers with audio ends the read.
     */
    private static final int MAX_PAGE_CHARS = 16 * 1024;

    /**
     * Matches the first body element lazily across lines, in any case and with any attributes;
     * only its inner text is parsed.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public HtmlLoadTask(TrackInfoTaskCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            // The stream's path and query are dropped while scheme, host and port are kept; a url
            // without a port passes -1, which leaves the scheme's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), STATUS_PAGE);
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Such servers send their pages, rather than the stream, to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any other code gives null, so an error page is not parsed.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            StringBuilder html = new StringBuilder();
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                char[] buffer = new char[1024];
                int count;
                // The limit is checked before each read, so the text can pass it by less than one
                // 1024-char buffer.
                while (html.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1) {
                    html.append(buffer, 0, count);
                }
            } finally {
                // Closing the reader also closes the connection's input stream before the
                // disconnect below.
                reader.close();
            }
            return parse(html.toString());
        } catch (IOException | RuntimeException e) {
            // Malformed urls, timeouts and read errors all end as null.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Parses a status page as described in the class comment; null when it does not fit.
     */
    static TrackMetadata parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return null;
        }
        // The limit of 7 keeps the title's commas. Example: "5,1,9,100,7,128,Song, Part 2" gives
        // title "Song, Part 2", 5 current listeners, status 1 and 128 kbps.
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // Only the six counts must be integers; an empty or decimal count such as "1.5" gives
            // null.
            TrackMetadata metadata = new TrackMetadata(fields[6].trim());
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            // The page's max serves both as the maximum and as the capacity.
            metadata.listenerCapacity = metadata.maxListeners;
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

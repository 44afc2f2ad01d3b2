package com.gallebex.gallebex.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Scanner;

/**
 * Builds the server's URLs and reads its replies.
 */
public class NetworkUtils {

    /** Returns null for a malformed address. */
    public static URL generateURL(String address) {
        try {
            return new URL(address);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The body of a GET of url. */
    public static String getResonseFromURL(URL url) throws IOException {
        // For an error status such as 404, getInputStream throws an IOException, so the caller
        // gets that exception instead of a body.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try (InputStream in = connection.getInputStream()) {
            // The "\A" delimiter matches only at the very start, so one next() reads the whole
            // body. An empty body has no token and gives "".
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            connection.disconnect();
        }
    }
}

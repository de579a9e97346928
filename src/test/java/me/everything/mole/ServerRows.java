package me.everything.mole;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Reads what the Parse server stand-in holds, with its master key, to see what the app sent.
 */
public final class ServerRows {

    private ServerRows() {
    }

    /** The rows of a class matching a where clause given as JSON, e.g. {"guid":"abc"}. */
    public static JSONArray find(String className, String where) throws Exception {
        // Only the where clause is URL-encoded, so its quotes and braces survive the query string;
        // the class name goes in as given.
        URL url = new URL("http://127.0.0.1:1337/parse/classes/" + className + "?where=" + URLEncoder.encode(where, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("X-Parse-Application-Id", "mole");
        connection.setRequestProperty("X-Parse-Master-Key", "mole-master-key");
        // The "\A" delimiter makes next() return the whole body as one token; an error status
        // makes getInputStream throw, so a failed query surfaces as an exception, not an empty
        // array.
        try (InputStream in = connection.getInputStream(); Scanner body = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(body.next()).getJSONArray("results");
        }
    }
}

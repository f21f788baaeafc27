package org.welvovan.mangawatchman;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The desktop harness's saved Dropbox sign-in (Program.testDropbox): the app key pair and the
 * access token pair, kept in a JSON file such as state.json.
 */
class State {
    /**
     * Key names in the file; load and save must use the same ones.
     */
    private static final String APP_KEY = "app_key";
    private static final String APP_SECRET = "app_secret";
    private static final String ACCESS_KEY = "access_key";
    private static final String ACCESS_SECRET = "access_secret";

    final AppKeyPair appKey;
    final AccessTokenPair accessToken;

    State(AppKeyPair appKey, AccessTokenPair accessToken) {
        this.appKey = appKey;
        this.accessToken = accessToken;
    }

    /**
     * Reads a state file written by save. Returns null (after reporting why on stderr) when the
     * file cannot be read or lacks the access token, so the caller signs in again.
     */
    static State load(String fileName) {
        Reader in = null;
        try {
            in = new InputStreamReader(new FileInputStream(fileName), "UTF-8");
            // json-simple may return an object, an array or a plain value; only an object is
            // accepted.
            Object parsed = new JSONParser().parse(in);
            if (!(parsed instanceof JSONObject)) {
                System.err.println("State: " + fileName + " does not hold a JSON object");
                return null;
            }
            JSONObject obj = (JSONObject) parsed;
            // A value that is not a string throws ClassCastException, which is reported below.
            String accessKey = (String) obj.get(ACCESS_KEY);
            String accessSecret = (String) obj.get(ACCESS_SECRET);
            // Both halves of the access token are required.
            if (accessKey == null || accessSecret == null) {
                System.err.println("State: " + fileName + " has no access token");
                return null;
            }
            String appKey = (String) obj.get(APP_KEY);
            String appSecret = (String) obj.get(APP_SECRET);
            // The app key is optional: without app_key the state has a null appKey, and a missing
            // app_secret still gives a pair with a null secret.
            AppKeyPair app = appKey == null ? null : new AppKeyPair(appKey, appSecret);
            return new State(app, new AccessTokenPair(accessKey, accessSecret));
        } catch (IOException e) {
            System.err.println("State: cannot read " + fileName + ": " + e);
            return null;
        } catch (ParseException e) {
            System.err.println("State: " + fileName + " is not valid JSON: " + e);
            return null;
        } catch (ClassCastException e) {
            System.err.println("State: unexpected value in " + fileName + ": " + e);
            return null;
        } finally {
            // Closes the reader on every path, the early returns included.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Writes the key pairs as a JSON object. A failure is reported on stderr; the caller keeps
     * its in-memory state.
     */
    @SuppressWarnings("unchecked")
    void save(String fileName) {
        JSONObject obj = new JSONObject();
        // Null pairs are left out, so loading a file saved without an access token returns null.
        if (appKey != null) {
            obj.put(APP_KEY, appKey.key);
            obj.put(APP_SECRET, appKey.secret);
        }
        if (accessToken != null) {
            obj.put(ACCESS_KEY, accessToken.key);
            obj.put(ACCESS_SECRET, accessToken.secret);
        }
        File file = new File(fileName);
        Writer out = null;
        try {
            // FileOutputStream replaces any earlier content of the file.
            out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            obj.writeJSONString(out);
            // Ends the file with a newline, as a text file.
            out.write('\n');
        } catch (IOException e) {
            System.err.println("State: cannot write " + file.getAbsolutePath() + ": " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}

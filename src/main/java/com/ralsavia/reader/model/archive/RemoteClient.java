/*
 * Stateless helper for the remote archive. execute turns a configured command URL into a request
 * URL that carries the device id and the entry's identity, and supports checks the configuration
 * for a command URL. parse turns a server response into archive entries, optionally merged with
 * what IssueDatabase holds.
 */
package com.ralsavia.reader.model.archive;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.ralsavia.reader.ReaderApp;
import com.ralsavia.reader.model.AppConfig;
import com.ralsavia.reader.model.ArchiveEntry;
import com.ralsavia.reader.util.ServerResponse;
import com.ralsavia.reader.util.StringUtils;

import java.util.ArrayList;

/**
 * Talks the remote archive's protocol: builds the complete URL of a command and parses the
 * archive list the server answers.
 */
public class RemoteClient {

    /**
     * Appends the device id and, when the entry has them, the issue's name, date and scale as
     * query parameters to the command URL, e.g.
     * "http://host/archive/put?deviceId=d1&name=news&date=2015-01-01&scale=1.4". A null or empty
     * command URL gives null.
     */
    public String execute(String commandUrl, ArchiveEntry entry) {
        if (TextUtils.isEmpty(commandUrl)) {
            return null;
        }
        StringBuilder url = new StringBuilder(commandUrl);
        char separator = commandUrl.indexOf('?') < 0 ? '?' : '&';
        // appendParam returns the separator to use next, which is '&' once anything has been
        // written.
        separator = appendParam(url, separator, "deviceId", StringUtils.getDeviceId(ReaderApp.getInstance()));
        if (entry != null) {
            separator = appendParam(url, separator, "name", entry.getName());
            separator = appendParam(url, separator, "date", entry.getDate());
            if (entry.getScale() != -1) {
                appendParam(url, separator, "scale", String.valueOf(entry.getScale()));
            }
        }
        return url.toString();
    }

    /**
     * A command is supported when the configuration has a URL for it; args are not needed for that.
     */
    public boolean supports(String command, Object... args) {
        return !TextUtils.isEmpty(AppConfig.getInstance().getCommandUrl(command));
    }

    /**
     * Parses the archive list, a JSON array of entries or an object holding it as "issues". With
     * complete, an entry the local database knows is replaced by the stored one, which takes the
     * server's scale. A failed request or a body that is no such list gives an empty list.
     */
    public ArrayList<ArchiveEntry> parse(ServerResponse response, IssueDatabase database, boolean complete) {
        ArrayList<ArchiveEntry> entries = new ArrayList<ArchiveEntry>();
        if (response == null || response.statusCode < 200 || response.statusCode >= 300
                || TextUtils.isEmpty(response.body)) {
            return entries;
        }
        try {
            JsonElement root = JsonParser.parseString(response.body);
            // A root that is neither an array nor an object makes getAsJsonObject throw
            // IllegalStateException, which the catch below turns into an empty list; an object
            // without "issues" gives null.
            JsonArray list = root.isJsonArray() ? root.getAsJsonArray() : root.getAsJsonObject().getAsJsonArray("issues");
            if (list == null) {
                return entries;
            }
            Gson gson = new Gson();
            for (JsonElement element : list) {
                ArchiveEntry entry = gson.fromJson(element, ArchiveEntry.class);
                if (complete && database != null) {
                    // The lookup is by name and date, so a server entry missing either finds
                    // nothing and is kept as the server sent it.
                    ArchiveEntry stored = database.find(entry.getName(), entry.getDate());
                    if (stored != null) {
                        stored.setScale(entry.getScale());
                        entry = stored;
                    }
                }
                entries.add(entry);
            }
        } catch (JsonParseException | IllegalStateException e) {
            Log.e("Ralsavia", "RemoteClient.parse - invalid archive list: " + e.getMessage());
        }
        return entries;
    }

    private static char appendParam(StringBuilder url, char separator, String key, String value) {
        // A null value adds nothing and keeps the current separator, so a missing name does not
        // use up the '?'.
        if (value == null) {
            return separator;
        }
        // Uri.encode percent-escapes reserved characters, so a name "a b" is sent as "a%20b".
        url.append(separator).append(key).append('=').append(Uri.encode(value));
        return '&';
    }
}

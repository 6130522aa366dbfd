/*
 * Keeps a remote archive of issues in step with a copy of it stored on the device. Commands are
 * named by keys such as "remote-archive-url-put", "-del" and "-get". sendCommand turns a key into
 * a URL through AppConfig and the injected RemoteClient, sends it over HTTP when a network is up,
 * can queue a failed command in the persisted pending list, and then edits the local JSON copy.
 * fetchIssues runs on an AsyncTask: it first replays the pending queue through syncPending,
 * fetches the server list only once that queue is empty, and otherwise delivers the local copy.
 * fetchSorted, checkListed and checkArchived are built on fetchIssues, while name and date lookups
 * of downloaded issues go to IssueDatabase.
 */
package com.ralsavia.reader.model.archive;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.ralsavia.reader.fragment.archive.ArchiveEntryMatcher;
import com.ralsavia.reader.model.AppConfig;
import com.ralsavia.reader.model.ArchiveEntry;
import com.ralsavia.reader.model.ResultCallback;
import com.ralsavia.reader.model.ValueCallback;
import com.ralsavia.reader.model.issue.PPIssue;
import com.ralsavia.reader.util.ActivityTheme;
import com.ralsavia.reader.util.CompletionCallback;
import com.ralsavia.reader.util.HttpConnector;
import com.ralsavia.reader.util.IssueListener;
import com.ralsavia.reader.util.PersistedList;
import com.ralsavia.reader.util.ServerResponse;
import com.ralsavia.reader.util.StringUtils;
import com.ralsavia.reader.util.debug.ReaderChecks;
import com.ralsavia.reader.util.net.ConnectionFactory;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * This class encompasses local and remote apis to deal with issues archive.
 */
public class RemoteIssuesArchive implements ArchiveStatusChecker {

    /**
     * Used for the connectivity service and for opening both persisted lists.
     */
    private Context context;
    /**
     * Database of issues stored on the device; it answers findIssue and hasIssueLocal, and it is
     * handed to requester.parse.
     */
    private IssueDatabase localArchive;

    /**
     * Set by ActivityTheme.inject in the constructor. It builds complete command URLs, reports
     * which commands it supports and parses responses.
     */
    @javax.inject.Inject RemoteClient requester;

    /**
     * Injection runs first, so requester is set before any method of this object can use it.
     */
    public RemoteIssuesArchive(Context context) {
        ActivityTheme.inject(this);
        this.context = context;
        this.localArchive = new IssueDatabase(context);
        AppConfig appCfg = AppConfig.getInstance();
        ReaderChecks.check(appCfg);
    }

    /**
     * Returns null when requester gives an empty URL, when there is no network, or when the
     * request throws IOException. Only the IOException path, which includes the no-network case,
     * can queue the command.
     */
    private ServerResponse sendCommand(String command, ArchiveEntry item, boolean storeFailedCommand) {
        ServerResponse result = null;
        String commandUrl = AppConfig.getInstance().getCommandUrl(command);
        ReaderChecks.checkNotNull(commandUrl, "Command url null in PPRemoteIssuesArchive. Command: " + command);

        // -1 marks an entry without a scale, and the reciprocal is taken only for other values;
        // for example 2.0 gives 0.5.
        float scale = item.getScale();
        float inverse = (scale != -1 ? reciprocal(scale) : -1);
        if (inverse != -1) {
            roundToFive(inverse);
        }
        // Builds the full URL from the command URL and the entry. An empty result means nothing is
        // sent and the local copy is left alone.
        String completeUrl = requester.execute(commandUrl, item);

        if (!TextUtils.isEmpty(completeUrl)) {
            try {
                if (isNetworkAvailable()) {
                    // Passes no header map and a factory that opens each connection through
                    // HttpConnector.
                    result = StringUtils.request(completeUrl, (HashMap) null, new ConnectionFactory() {

                        @Override
                        public HttpURLConnection openConnection(String url) throws IOException {
                            return new HttpConnector().openConnection(url);
                        }
                    });

                    Log.d("Ralsavia", "PPRemoteIssuesArchive, command: " + completeUrl);
                    Log.d("Ralsavia", "PPRemoteIssuesArchive, response: " + result.body);
                } else {
                    Log.d("Ralsavia", "PPRemoteIssuesArchive, response problem");
                    // Throwing here sends the offline case into the same catch as transport
                    // errors, so it can be queued like one.
                    throw new IOException("Error trying to get response content from server, connection not ready");
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // fetchRemote and syncPending pass false, so a fetch or a replayed command is
                // never queued again.
                if (storeFailedCommand) {
                    storePendingCommand(command, item);
                }
            }

            //update local copy
            if (!command.equals("remote-archive-url-get") || !command.equals("remote-archive-url-getissue")) {
                // The local copy is updated after the attempt whether or not it succeeded, and
                // only for entries that have both a name and a date. The empty entry that
                // fetchIssues sends has neither, so it never changes the copy.
                if (item.getName() != null && item.getDate() != null) {
                    updateLocalCopy(command, item);
                }
            }
        }


        return result;
    }

    /**
     * Building the BigDecimal from Float.toString uses the short decimal form rather than the
     * float's exact binary value. HALF_UP to five places turns 0.123456 into 0.12346.
     */
    private static float roundToFive(float toRound) {
        BigDecimal tmp = new BigDecimal(Float.toString(toRound));
        return tmp.setScale(5, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * Plain float division, so 0 gives Infinity.
     */
    public static float reciprocal(float n) {
        return 1f / n;
    }

    //store pending commands if network fails or error with response occurs
    private void storePendingCommand(String command, ArchiveEntry item) {
        // The same persisted list is replayed and pruned by syncPending.
        PersistedList pendingCmds = new PersistedList("remote_archive_pending_commands", context);
        //remove duplicates
        if (!pendingCmds.isEmpty()) {
            if (pendingCmds.size() > 0) {
                PendingCommand cmd;
                Gson gson = new Gson();
                for (String f : pendingCmds) {
                    cmd = gson.fromJson(f, PendingCommand.class);
                    // Any earlier command for the same issue (name and date, ignoring case) is
                    // dropped, so only the newest is kept. A queued put followed by a failed del
                    // leaves just the del.
                    if (cmd.issueDate.equalsIgnoreCase(item.getDate()) && cmd.issueName.equalsIgnoreCase(item.getName())) {
                        pendingCmds.remove(f);
                    }
                }
            }

        }

        //store pending command
        pendingCmds.add(new PendingCommand(command, item).toJson());
    }

    //update local copy with the given command
    private void updateLocalCopy(String command, ArchiveEntry item) {
        // loadLocalCopy returns null, not an empty list, when nothing is stored.
        ArrayList<ArchiveEntry> local = loadLocalCopy();
        // The index of the first stored entry the matcher considers equal; it stays -1 when none
        // matches.
        ArchiveEntryMatcher matcher = new ArchiveEntryMatcher(item);
        int index = -1;
        if (local != null && local.size() > 0) {
            for (int i = 0; i < local.size(); i++) {
                if (matcher.equals(local.get(i))) {
                    index = i;
                    break;
                }
            }
        }

        // put adds only when no match exists and del removes only when one does. Any other command
        // leaves the contents as they are, but the copy is still written back.
        if (command.equals("remote-archive-url-put") && index == -1) {
            local.add(matcher.toEntry());
        } else if (command.equals("remote-archive-url-del") && index > -1) {
            local.remove(matcher);
        }

        // Replaces the whole persisted copy with this list.
        saveLocalCopy(local);
    }


    /**
     * Sends the del command. downloadIssue and deleteAllRemote both call it with queueing on.
     */
    private ServerResponse deleteRemote(ArchiveEntry entry, boolean storeOnFail) {
        return sendCommand("remote-archive-url-del", entry, storeOnFail);
    }

    /**
     * Checks the network before sending, so offline it returns null without trying. A get is never
     * queued.
     */
    private ServerResponse fetchRemote(ArchiveEntry model) {
        ServerResponse fetched = null;
        if (isNetworkAvailable()) {
            fetched = sendCommand("remote-archive-url-get", model, false);
        }
        return fetched;
    }

    @Override
    public ArchiveEntry findIssue(String name, String date) {
        return localArchive.find(name, date);
    }

    /**
     * True only when an active network exists and reports itself both connected and available.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable());
    }


    @Override
    public void onIssuesChanged(ArrayList<ArchiveEntry> list) {

    }

    /**
     * On a background thread, sends a del command for an entry made from the name, the date and
     * the scale found in the local copy, and queues it if it fails. The listener gets a new
     * PPIssue only for HTTP 202 Accepted. Any other status, or no response, leaves the listener
     * uncalled. The listener runs on the background thread.
     */
    @Override
    public void downloadIssue(final String name, final String date, final Boolean forcePdf,
            final IssueListener listener, final boolean storeOnFail) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Falls back to 1.4 when the local copy has no matching entry.
                float savedScale = findScale(name, date);
                ArchiveEntry model = new ArchiveEntry(name, date, null, null, savedScale, null, null, null, null,
                    null, null, -1, null, -1, null);

                ServerResponse response = deleteRemote(model, true);
                if (response != null) {
                    if (listener != null) {
                        if (response.statusCode == HttpURLConnection.HTTP_ACCEPTED) {
                            PPIssue result = new PPIssue(name, date);
                            listener.onIssue(result);
                        }
                    }
                }

                return null;
            }

        }.execute();
    }


    @Override
    public void storeLocalIssue(PPIssue model) {
        localArchive.store(model);
    }

    @Override
    public void storeLocalPair(String name, String date) {
        localArchive.store(name, date);
    }

    /**
     * If requester does not support get, the callback gets null at once on the calling thread.
     * Otherwise the callback runs on the AsyncTask's background thread. Queued changes are
     * replayed before the fetch, so the server list already includes them.
     */
    @Override
    public void fetchIssues(final ResultCallback<ArrayList<ArchiveEntry>> callback, final ArrayList<String> toList) {
        if (requester.supports("remote-archive-url-get", (Object[]) null)) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    int result = syncPending();

                    if (result == 0) {
                        // With no name or date, sendCommand leaves the local copy alone, and the
                        // scale of -1 skips the reciprocal.
                        ArchiveEntry emptyObj = new ArchiveEntry(null, null, null, null, -1, null, null, null, null,
                            null, null, -1, null, -1, null);
                        ServerResponse response = fetchRemote(emptyObj);

                        // A null response means no network or a failed request, and the stored
                        // copy is used instead.
                        if (response != null) {
                            parseAndDeliver(response, toList, callback);
                        } else { //deliver local list
                            deliverLocal(toList, callback);
                        }
                    } else {
                        deliverLocal(toList, callback);
                    }
                    return null;
                }
            }.execute();

        } else {
            if (callback != null) {
                callback.onResult(null);
            }
        }
    }

    /**
     * The parsed list is saved before any filtering, so the stored copy holds the full server list
     * even when callback is null. The filtering that follows edits that same list object after it
     * has been saved.
     */
    private void parseAndDeliver(ServerResponse response, ArrayList<String> toList,
            ResultCallback<ArrayList<ArchiveEntry>> callback) {
        ArrayList<ArchiveEntry> list = requester.parse(response, localArchive, true);
        saveLocalCopy(list);
        if (callback != null) {
            removeDuplicates(list);
            removeUnlisted(list, toList);
            callback.onResult(list);
        }
    }

    /**
     * Duplicates are not removed on this path. If nothing is stored, the callback receives null.
     */
    private void deliverLocal(ArrayList<String> internalIssueNames, ResultCallback<ArrayList<ArchiveEntry>> callback) {
        if (callback != null) {
            //deliver local copy
            ArrayList<ArchiveEntry> entries = loadLocalCopy();
            removeUnlisted(entries, internalIssueNames);
            callback.onResult(entries);
        }
    }

    /**
     * Equality is ArchiveEntry.equals. The first occurrence is kept and later copies are removed
     * from the end. For example, [A,B,A,A] at i=0 has first 0 and last 3; removing index 3 and
     * then index 2 leaves [A,B].
     */
    private void removeDuplicates(ArrayList<ArchiveEntry> list) {
        if (list != null) {
            int first, last;
            for (int i = 0; i < list.size(); i++) {
                ArchiveEntry obj = list.get(i);
                first = list.indexOf(obj);
                last = list.lastIndexOf(obj);
                while (first != last) {
                    list.remove(last);
                    last = list.lastIndexOf(obj);
                }
            }
        }
    }

    /**
     * A null or empty toList means no filtering. Otherwise only entries whose name is exactly
     * (case-sensitively) in toList remain; names [x,y,z] with toList [y] leave [y].
     */
    private void removeUnlisted(ArrayList<ArchiveEntry> list, ArrayList<String> toList) {
        if (list != null && list.size() > 0) {
            if (toList != null && toList.size() > 0) {
                ArchiveEntry whiteEntry;
                for (int j = 0; j < list.size(); j++) {
                    whiteEntry = list.get(j);
                    boolean notListed = true;
                    for (String test : toList) {
                        if (whiteEntry.getName().equals(test)) {
                            notListed = false;
                            break;
                        }
                    }

                    if (notListed) {
                        list.remove(j);
                        // the next entry has moved to this index
                        j--;
                    }
                }

            }
        }

    }

    /**
     * Sorts ascending by String.compareTo on the name, so the order is case-sensitive with
     * uppercase first. A null or empty result is passed on unsorted.
     */
    @Override
    public void fetchSorted(final ResultCallback<ArrayList<ArchiveEntry>> callback, ArrayList<String> internalNamesList) {
        fetchIssues(new ResultCallback<ArrayList<ArchiveEntry>>() {
            @Override
            public void onResult(ArrayList<ArchiveEntry> entries) {
                if (callback != null) {
                    if (entries != null && entries.size() > 0) {
                        Collections.sort(entries, new Comparator<ArchiveEntry>() {
                            public int compare(ArchiveEntry object1, ArchiveEntry object2) {
                                return compareByName(object1, object2);
                            }

                            public int compareByName(ArchiveEntry object1, ArchiveEntry object2) {
                                return object1.getName().compareTo(object2.getName());
                            }
                        });
                    }

                    callback.onResult(entries);
                }
            }
        }, internalNamesList);
    }

    /**
     * Passes null as the filter, so every entry is checked. Name and date are compared ignoring
     * case. If the fetch yields null, the callback is not called at all.
     */
    @Override
    public void checkListed(final String name, final String date,
            final ValueCallback<Boolean> callback) {
        fetchIssues(new ResultCallback<ArrayList<ArchiveEntry>>() {
            @Override
            public void onResult(ArrayList<ArchiveEntry> entries) {
                if (callback != null && entries != null) {
                    boolean isListed = false;
                    for (ArchiveEntry listEntry : entries) {
                        if (listEntry.getName().equalsIgnoreCase(name) && listEntry.getDate().equalsIgnoreCase(date)) {
                            isListed = true;
                            break;
                        }
                    }
                    callback.onResult(isListed);
                }
            }
        }, null);
    }

    /**
     * Passes null as the filter so every entry is checked. Publication and issue ids match
     * exactly. A null list answers false.
     */
    @Override
    public void checkArchived(final String publicationId, final String issueId,
            final ResultCallback<Boolean> callback) {
        fetchIssues(new ResultCallback<ArrayList<ArchiveEntry>>() {
            @Override
            public void onResult(ArrayList<ArchiveEntry> entries) {
                if (callback != null) {
                    boolean isArchived = false;
                    if (entries != null) {
                        for (ArchiveEntry listEntry : entries) {
                            // A null publicationId or issueId never matches, so the answer is then
                            // false.
                            if (publicationId != null && publicationId.equals(listEntry.getPublicationId())
                                    && issueId != null && issueId.equals(listEntry.getIssueId())) {
                                isArchived = true;
                                break;
                            }
                        }
                    }
                    callback.onResult(isArchived);
                }
            }
        }, null);
    }

    /**
     * Each stored string is the Gson JSON of one ArchiveEntry, and the list keeps their stored
     * order.
     */
    private ArrayList<ArchiveEntry> loadLocalCopy() {
        ArrayList<ArchiveEntry> list = null;
        PersistedList persisted = new PersistedList("remote_archive_local_copy", context);
        if (!persisted.isEmpty()) {
            list = new ArrayList<ArchiveEntry>();
            Gson gson;
            int i = 0;
            while (i < persisted.size()) {
                String entry = persisted.get(i);
                gson = new Gson();
                list.add(gson.fromJson(entry, ArchiveEntry.class));
                i++;
            }
        }

        return list;
    }

    /**
     * A null list is saved as an empty one. Either way the previous copy is overwritten.
     */
    private void saveLocalCopy(ArrayList<ArchiveEntry> entries) {
        Gson gson;
        ArrayList<String> jsonList = new ArrayList<String>();
        if (entries != null) {
            for (ArchiveEntry entry : entries) {
                gson = new Gson();
                jsonList.add(gson.toJson(entry));
            }
        }

        PersistedList.save(context, "remote_archive_local_copy", jsonList);
    }

    @Override
    public boolean hasIssueLocal(String name, String date) {
        return localArchive.contains(name, date);
    }


    /**
     * Gives the same answer as hasIssueLocal whatever pdf is.
     */
    @Override
    public boolean isIssueDownloaded(String name, String date, Boolean pdf) {
        return hasIssueLocal(name, date);
    }


    /**
     * The loop does not break, so the last case-insensitive match in the local copy wins.
     */
    private float findScale(String name, String date) {
        float toReturn = 1.4f;
        ArrayList<ArchiveEntry> list = loadLocalCopy();
        if (list != null) {
            for (ArchiveEntry local : list) {
                if (local.getName().equalsIgnoreCase(name) && local.getDate().equalsIgnoreCase(date)) {
                    toReturn = local.getScale();
                }
            }
        }

        return toReturn;
    }


    /**
     * Sends del for each entry one after another on a background thread, queueing each one that
     * fails. onComplete runs on the main thread through onPostExecute after all of them have been
     * tried.
     */
    @Override
    public void deleteAllRemote(final ArrayList<ArchiveEntry> list, final CompletionCallback callback) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                for (ArchiveEntry item : list) {
                    deleteRemote(item, true);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                finish(aVoid);
            }

            protected void finish(Void v) {
                if (callback != null) {
                    callback.onComplete();
                }
            }
        }.execute();

    }

    /**
     * Replays each queued command without queueing it again. Only an HTTP 200 response removes a
     * command from the queue. Returns how many commands are still queued, or 0 when the queue was
     * empty; with 3 queued and 2 answered 200, it returns 1 and fetchIssues delivers the local
     * copy.
     */
    private int syncPending() {
        int result = 0;

        PersistedList pendingCmds = new PersistedList("remote_archive_pending_commands", context);
        if (!pendingCmds.isEmpty()) {
            PendingCommand deserialized;
            for (String json : pendingCmds) {
                deserialized = PendingCommand.fromJson(json);
                ServerResponse response = sendCommand(deserialized.command, deserialized.getEntry(), false);
                if (response != null && response.statusCode == HttpURLConnection.HTTP_OK) {
                    pendingCmds.remove(json); //delete only successful pending commands
                }
            }

            result = pendingCmds.size(); //number of pending commands still left
        }

        return result;
    }
}

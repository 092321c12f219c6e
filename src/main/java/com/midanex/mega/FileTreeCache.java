/*
 * Keeps one process-wide file tree in memory, backed by a SQLite "filetree" table that counts as
 * fresh for one day. getTree queues a listener, then serves the in-memory tree, reads the table on
 * a background task, or fetches from MegaApi and parses the JSON in the background. Each path ends
 * in handleListeners, which notifies and then clears every queued listener. After a parse or a
 * build, the tree's documents are written back to the table and the cache time is stored.
 */
package com.midanex.mega;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileTreeCache {
    /**
     * Null until a load or parse finishes, and again after clearCache with clearTree set; isLoaded
     * tests only this.
     */
    private static FileTree tree;
    /**
     * A second getTree while a request is pending adds its listener and starts another load; the
     * first to finish notifies both and clears the list.
     */
    private static List<GetTreeListener> listeners = new ArrayList<GetTreeListener>();

    public static boolean isLoaded() {
        return tree != null;
    }

    public static boolean isSaved(Context context) {
        // Seconds, to match the value SaveTask stores.
        long currentTime = System.currentTimeMillis() / 1000;
        long lastCacheTime = Preferences.getFileTreeCacheTime(context);
        // E.g. saved at 1000 and checked at 87399 gives 86399, still fresh; at 87400 the cache is
        // stale.
        return currentTime - lastCacheTime < 86400; // one day
    }

    public static boolean isCached(Context context) {
        return isLoaded() || isSaved(context);
    }

    public static FileTree getLoaded() {
        return isLoaded() ? tree : null;
    }

    /**
     * forced skips both the in-memory tree and the table and always fetches.
     */
    public static void getTree(final Context context, boolean forced, final GetTreeListener listener) {
        listeners.add(listener);
        if (isLoaded() && !forced) {
            // reloaded is false because the tree was not rebuilt from the server.
            handleListeners(false, null);
        } else if (isSaved(context) && !forced) {
            new LoadTask().execute(context);
        } else {
            fetchFiles(context);
        }
    }

    /**
     * An error goes to every listener in place of a result, and the list is emptied so the next
     * request starts clean.
     */
    private static void handleListeners(boolean reloaded, MegaError error) {
        for (GetTreeListener listener : listeners) {
            if (error != null) {
                listener.onError(error);
            } else {
                listener.onResult(tree, reloaded);
            }
        }
        listeners.clear();
    }

    private static void fetchFiles(final Context context) {
        MegaApi.FetchFileTreeListener listener = new MegaApi.FetchFileTreeListener() {
            @Override
            public void onFetch(JSONObject data, MegaError megaError) {
                if (megaError == null) {
                    ParseFileTreeTask parseTask = new ParseFileTreeTask();
                    parseTask.context = context;
                    parseTask.execute(data);
                } else {
                    // NOENT also wipes the stored credentials before the error is reported.
                    if (megaError == MegaError.NOENT) {
                        Preferences.clearCredentials(context);
                    }
                    handleListeners(false, megaError);
                }
            }
        };
        MegaApi.fetchFileTree(listener);
    }

    /**
     * SaveTask passes false so the in-memory tree survives while the table is rewritten.
     */
    public static void clearCache(Context context, boolean clearTree) {
        log("clearCache!");
        SQLiteDatabase db = DbHelper.getDb(context);
        db.execSQL("DELETE FROM filetree");
        if (clearTree) {
            tree = null;
        }
    }

    public static void log(String msg) {
        Util.log("FileTreeCache", msg);
    }

    /**
     * Does nothing when no tree is loaded.
     */
    public static void build(Context context) {
        if (tree != null) {
            tree.build();
            save(context);
        }
    }

    private static void save(Context context) {
        SaveTask saveTask = new SaveTask();
        // Copies the document values into a new list here, so the background task walks that list
        // rather than the tree's map.
        saveTask.documents = Collections.list(Collections.enumeration(tree.documents.values()));
        saveTask.execute(context);
    }

    private static class SaveTask extends AsyncTask<Context, Void, Void> {
        public List<MegaDocument> documents;

        protected Void doInBackground(Context... contexts) {
            Context context = contexts[0];
            log("saveTree");
            // Empties the table first so rows from earlier saves do not linger.
            clearCache(context, false);
            log("inserting");
            SQLiteDatabase db = DbHelper.getDb(context);
            // Inserts are grouped in one transaction, committed when endTransaction follows
            // setTransactionSuccessful.
            db.beginTransaction();
            for (MegaDocument document : documents) {
                ContentValues values = document.toContentValues();
                db.insert("filetree", null, values);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            // Stamped only after the inserts, so isSaved turns true once the table is filled.
            Preferences.setFileTreeCacheTime(context, System.currentTimeMillis() / 1000);
            log("done!");
            return null;
        }
    }

    private static class ParseFileTreeTask extends AsyncTask<JSONObject, Void, FileTree> {
        private Context context;

        protected FileTree doInBackground(JSONObject... jsons) {
            JSONObject json = jsons[0];
            FileTree fileTree = new FileTree();
            try {
                // A missing "f" or any malformed entry throws; the tree parsed so far is still
                // built and returned.
                JSONArray files = json.getJSONArray("f");
                for (int fileIndex = 0, size = files.length(); fileIndex < size; fileIndex++) {
                    JSONObject fileObject = files.getJSONObject(fileIndex);
                    MegaDocument document = MegaApi.processFile(fileObject);
                    // processFile may return null; such entries are skipped.
                    if (document != null) {
                        fileTree.addDocument(document);
                    }
                }

                // "u" is optional; only users whose "c" is 1 become contact documents, and a
                // missing "c" defaults to -1 and is skipped.
                if (json.has("u")) {
                    JSONArray users = json.getJSONArray("u");
                    for (int userIndex = 0, size = users.length(); userIndex < size; userIndex++) {
                        JSONObject userObject = users.getJSONObject(userIndex);
                        int c = userObject.optInt("c", -1);
                        if (c == 1) {
                            String hash = userObject.getString("u");
                            String email = userObject.getString("m");

                            MegaDocument document = MegaDocument.getContact(email, hash);
                            fileTree.addDocument(document);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            fileTree.build();
            return fileTree;
        }

        @Override
        protected void onPostExecute(FileTree fileTree) {
            // A fresh parse is saved, starts ThumbnailService, and reports reloaded as true.
            tree = fileTree;
            save(context);
            Intent service = new Intent(context, ThumbnailService.class);
            context.startService(service);
            handleListeners(true, null);
        }
    }

    private static class LoadTask extends AsyncTask<Context, Void, FileTree> {
        protected FileTree doInBackground(Context... contexts) {
            log("loading data...");
            SQLiteDatabase db = DbHelper.getDb(contexts[0]);
            // Reads every row with the columns in SELECT_COLUMNS.
            Cursor cursor = db.query("filetree", MegaDocument.SELECT_COLUMNS, null, null, null, null, null);
            FileTree fileTree = new FileTree();
            while (cursor.moveToNext()) {
                MegaDocument document = MegaDocument.documentFromCursor(cursor);
                fileTree.addDocument(document);
            }
            cursor.close();
            fileTree.build();
            log("loaded...!!!");
            return fileTree;
        }

        @Override
        protected void onPostExecute(FileTree fileTree) {
            // A load from the table is not saved again and reports reloaded as false.
            tree = fileTree;
            handleListeners(false, null);
        }
    }

    /**
     * Per request, a listener receives either onResult or onError, never both.
     */
    public interface GetTreeListener {
        public void onResult(FileTree tree, boolean reloaded);
        public void onError(MegaError megaError);
    }
}

/*
 * Lists the door server's snapshots for this installation, shows the tapped one's image, and
 * offers mark-unread or delete on a long press. Each server call runs on an AsyncTask thread and
 * ends by calling loadList again. loadList parses the JSON off the UI thread and then swaps
 * snapshotIds and the adapter's rows together on the UI thread. That swap keeps a list position
 * pointing at the same snapshot in both lists.
 */
package com.landero.videodoorbellandroid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The door server's snapshots: a tap shows one and marks it read, a long press marks it unread or
 * deletes it. Server calls run off the UI thread.
 */
public class SnapshotListActivity extends Activity implements AdapterView.OnItemClickListener {
    private static final String TAG = "SnapshotListActivity";
    private static final int MENU_MARK_UNREAD = 1;
    private static final int MENU_DELETE = 2;

    private VisiTorClient visiTorClient;
    private String userId;
    private final ArrayList<String> snapshotIds = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ImageView snapshotImage;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_snapshot_list);

        // The client comes from a static getter on SipServiceV2, and loadList treats a null client
        // like an empty list.
        visiTorClient = SipServiceV2.getVisitorClient();
        // userId identifies this installation in every server call below.
        userId = Installation.id(this);

        snapshotImage = (ImageView) findViewById(R.id.snapshot_image);
        message = (TextView) findViewById(R.id.snapshot_message);
        ListView list = (ListView) findViewById(R.id.snapshot_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        // Registering the list for a context menu is what turns a long press into the menu built
        // in onCreateContextMenu.
        registerForContextMenu(list);

        loadList();
    }

    /**
     * Fetches the list and shows it in the server's order; the message shows when it is empty.
     */
    private void loadList() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final ArrayList<String> ids = new ArrayList<>();
                final ArrayList<String> rows = new ArrayList<>();
                // A null response or a null client leaves both lists empty, which shows the empty
                // message.
                String json = visiTorClient == null ? null : visiTorClient.getSnapshotList(userId);
                if (json != null) {
                    try {
                        // Each element needs string fields ID and Date, and New is optional,
                        // counting as false when missing. For example, an element with Date D and
                        // New true gives the row "D (" plus the snapshot_new text plus ")".
                        JSONArray snapshots = new JSONArray(json);
                        for (int i = 0; i < snapshots.length(); i++) {
                            JSONObject snapshot = snapshots.getJSONObject(i);
                            ids.add(snapshot.getString("ID"));
                            String row = snapshot.getString("Date");
                            if (snapshot.optBoolean("New")) {
                                row += " (" + getText(R.string.snapshot_new) + ")";
                            }
                            rows.add(row);
                        }
                    } catch (JSONException e) {
                        Log.w(TAG, "Illegal snapshot list: " + json);
                        ids.clear();
                        rows.clear();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both lists change only here, on the UI thread and in the same pass, so a
                        // clicked position indexes snapshotIds for the row it shows.
                        snapshotIds.clear();
                        snapshotIds.addAll(ids);
                        adapter.clear();
                        adapter.addAll(rows);
                        message.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is read on the UI thread before the worker starts, so a reload arriving
        // meanwhile cannot shift which id is used.
        final String snapshotId = snapshotIds.get(position);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // The image is fetched before the snapshot is marked read, and the reload
                // afterwards removes its new mark from the row.
                final Bitmap image = visiTorClient.getSnapshotImage(userId, snapshotId);
                visiTorClient.setSnapshotRead(userId, snapshotId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        snapshotImage.setImageBitmap(image);
                        snapshotImage.setVisibility(View.VISIBLE);
                    }
                });
                // loadList only schedules another background task, so calling it from this worker
                // thread is fine.
                loadList();
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(Menu.NONE, MENU_MARK_UNREAD, Menu.NONE, R.string.snapshot_mark_unread);
        menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.snapshot_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info's position comes from the long-pressed list row and indexes snapshotIds
        // like a click does.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final String snapshotId = snapshotIds.get(info.position);
        final int action = item.getItemId();
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (action == MENU_MARK_UNREAD) {
                    visiTorClient.setSnapshotUnread(userId, snapshotId);
                } else {
                    visiTorClient.deleteSnapshot(userId, snapshotId);
                }
                loadList();
            }
        });
        return true;
    }
}

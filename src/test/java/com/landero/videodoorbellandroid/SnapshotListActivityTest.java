/*
 * Tests SnapshotListActivity against the three snapshots of the stub door server: listing them,
 * opening one to mark it read, the long-press menu for marking unread and deleting, and the
 * message shown when the server gives no answer. Each request to the server is checked by a line
 * in the server's log, and each change in the list by polling the adapter's row text.
 */
package com.landero.videodoorbellandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SnapshotListActivityTest {
    private final Host host = new Host();
    private SnapshotListActivity list;
    private ListView rows;

    @Before
    public void setUp() throws Exception {
        Stubs.startDoorServer();
        Stubs.enterDoor(host.app);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void openFromSnapshotButton() {
        MainActivity main = host.startApp();
        // The snapshot button becomes visible only after loading, so the click waits for it.
        assertTrue(host.until(() -> main.findViewById(R.id.button_snapshot).getVisibility() == View.VISIBLE, 10000));
        main.findViewById(R.id.button_snapshot).performClick();
        host.step();
        list = host.activity(SnapshotListActivity.class);
        rows = list.findViewById(R.id.snapshot_list);
    }

    private String row(int i) {
        // A row's text is its adapter item's toString.
        return rows.getAdapter().getItem(i).toString();
    }

    private static boolean logged(String text) {
        return Stubs.doorServerLog().stream().anyMatch(l -> l.contains(text));
    }

    private void longPressMenu(final int position, int item) {
        // A real long press would give the menu item an AdapterContextMenuInfo; the override
        // supplies one for the list with position and id both set to the position.
        list.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(rows, position, position);
            }
        });
    }

    @Test
    public void listsShowsMarksUnreadAndDeletes() {
        openFromSnapshotButton();
        assertTrue(host.until(() -> rows.getCount() == 3, 10000));
        // Rows run newest first, and an unread snapshot ends in " (new)".
        assertEquals("2026-12-16 12:45:51 (new)", row(0));
        assertEquals("2026-12-14 09:12:40", row(2));

        // Trace: with newest first, row 0 is snapshot 3 and row 2 is snapshot 1, matching the log
        // lines checked below.
        rows.performItemClick(rows, 0, 0);
        assertTrue(host.until(() -> list.findViewById(R.id.snapshot_image).getVisibility() == View.VISIBLE, 10000));
        assertTrue(logged("snapshot 3 read"));
        assertTrue(host.until(() -> row(0).equals("2026-12-16 12:45:51"), 10000));

        // Menu item 1 marks the pressed row unread again.
        longPressMenu(2, 1);
        assertTrue(host.until(() -> row(2).equals("2026-12-14 09:12:40 (new)"), 10000));
        assertTrue(logged("snapshot 1 unread"));

        // Menu item 2 deletes the pressed row, leaving two rows while the empty-list message stays
        // hidden.
        longPressMenu(1, 2);
        assertTrue(host.until(() -> rows.getCount() == 2, 10000));
        assertTrue(logged("snapshot 2 deleted"));
        assertEquals(View.GONE, list.findViewById(R.id.snapshot_message).getVisibility());
    }

    @Test
    public void withoutAnAnswerShowsTheMessage() {
        host.startApp();
        // The server stops after the app has started, so the list's request gets no answer.
        Stubs.stopDoorServer();
        SnapshotListActivity again = host.launch(SnapshotListActivity.class, new Intent());

        assertTrue(host.until(() -> again.findViewById(R.id.snapshot_message).getVisibility() == View.VISIBLE, 10000));
        assertEquals(0, ((ListView) again.findViewById(R.id.snapshot_list)).getCount());
    }
}

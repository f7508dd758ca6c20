/*
 * Tests the debug menu window by saving a menu JSON file to the app's external files directory,
 * having the window read and show it, working its row views as a user would, and reading back the
 * JSON file the window writes. Rows are built with row() and menu(), saved with save(), and the
 * result is read with written(). The window reads one file and writes another, so a test can
 * compare what was read with what was written. Each window test calls readJSON before open and
 * idles the main looper after open before it checks views. The last test checks the data class on
 * its own, in a locale with a decimal comma.
 */
package jp.co.dravoza.ccenturions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

public class DebugWindowTest extends Started {
    /**
     * Every row gets a minimum of "0.0"; a test that needs another minimum overwrites it with put
     * on the returned object.
     */
    static JSONObject row(long id, int type, String value, String max, String name, String text) throws Exception {
        return new JSONObject().put("info_arrays_id", id).put("info_arrays_type", type)
                .put("info_arrays_value", value).put("info_arrays_min_value", "0.0")
                .put("info_arrays_max_value", max).put("info_arrays_name", name)
                .put("info_arrays_value_text", text);
    }

    /**
     * info_number is set to the number of rows passed, so a menu with no rows has info_number 0
     * and an empty info_arrays.
     */
    static JSONObject menu(JSONObject... rows) throws Exception {
        return new JSONObject().put("version", 20170101).put("info_number", rows.length)
                .put("info_arrays", new JSONArray(List.of(rows)));
    }

    void save(JSONObject menu) throws Exception {
        // The file the window's readJSON loads; it differs from the one written() reads, so a
        // written result never overwrites the saved menu.
        File file = new File(activity.getExternalFilesDir(null), "InfoDebugWindows.JSON");
        Files.write(file.toPath(), menu.toString().getBytes(StandardCharsets.UTF_8));
    }

    JSONObject written() throws Exception {
        // The file the window's writeJSON produces.
        File file = new File(activity.getExternalFilesDir(null), "InfoDebugAction.JSON");
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    View shownRow(int position) {
        // getChildAt counts only the views the list has laid out, so a position here is relative
        // to the first visible row, not an index into the data.
        return activity.mDebugWindow._viewList.getChildAt(position);
    }

    /** A touch's drag of the row's seek bar to the given position: start, progress, stop. */
    static void drag(View row, int progress) {
        SeekBar bar = row.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // The three calls follow a touch's order, with fromUser true, so the listener takes the
        // change as a user's drag.
        listener.onStartTrackingTouch(bar);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
    }

    @Test
    public void menuShowsEditsTapsAndWritesTheRows() throws Exception {
        save(menu(row(10, 0, "0.0", "0.0", "Reset", ""),
                row(11, 1, "0.0", "0.0", "Player", "hero"),
                row(12, 2, "0.0", "1.0", "God mode", ""),
                row(13, 3, "10.0", "60.0", "Level", "").put("info_arrays_min_value", "10.0"),
                row(14, 4, "0.5", "2.5", "Speed", "").put("info_arrays_min_value", "0.5"),
                row(15, 5, "0.0", "0.0", "Stage", "")));
        RustDebugWindow window = activity.mDebugWindow;
        window.readJSON();
        window.open();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(window._popUp.isShowing());
        assertEquals(6, window._viewList.getChildCount());
        assertEquals("Player", ((TextView) shownRow(1).findViewById(R.id.txtName)).getText().toString());
        // Type 3 shows its value 10.0 as the whole number "10".
        assertEquals("10", ((TextView) shownRow(3).findViewById(R.id.txtValue)).getText().toString());
        // A value at its row's minimum sits at the bar's start.
        assertEquals(0, ((SeekBar) shownRow(3).findViewById(R.id.seekBar)).getProgress());
        assertEquals(0, ((SeekBar) shownRow(4).findViewById(R.id.seekBar)).getProgress());

        ((EditText) shownRow(1).findViewById(R.id.editText)).setText("villain");
        shownRow(2).findViewById(R.id.checkBox).performClick();
        assertTrue(((CheckBox) shownRow(2).findViewById(R.id.checkBox)).isChecked());
        drag(shownRow(3), 50);
        drag(shownRow(4), 50);

        // Tapping the name of row 0, a type 0 row, is what reaches the engine as a button click.
        shownRow(0).findViewById(R.id.txtName).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received("onDebugButtonClick").size());
        // The argument is the row's index 0, not its id 10.
        assertEquals(0, received("onDebugButtonClick").get(0)[0]);

        window.writeJSON();
        JSONArray rows = written().getJSONArray("info_arrays");
        // info_number in the written file keeps the count of six rows.
        assertEquals(6, written().getInt("info_number"));
        assertEquals("villain", rows.getJSONObject(1).getString("info_arrays_value_text"));
        // Checking the type 2 box writes its value as "1.0".
        assertEquals("1.0", rows.getJSONObject(2).getString("info_arrays_value"));
        // The expected values put progress 50 halfway between each row's minimum and maximum: 10 +
        // (60 − 10) / 2 = 35.0 here, and 0.5 + (2.5 − 0.5) / 2 = 1.5 on the next line.
        assertEquals("35.0", rows.getJSONObject(3).getString("info_arrays_value"));
        assertEquals("1.5", rows.getJSONObject(4).getString("info_arrays_value"));
        // Edits go to infoDataAction only; infoData keeps the text as it was read.
        assertEquals("hero", window.infoData.listInfo.get(1).valueText);
    }

    @Test
    public void scrolledTextRowsKeepTheirOwnEntries() throws Exception {
        JSONObject[] rows = new JSONObject[40];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = row(i, 1, "0.0", "0.0", "Name " + i, "text " + i);
        }
        save(menu(rows));
        RustDebugWindow window = activity.mDebugWindow;
        window.readJSON();
        window.open();
        shadowOf(Looper.getMainLooper()).idle();
        // A page's scroll: the rows that leave are bound again to the entries that come in.
        window._viewList.scrollListBy(480);
        shadowOf(Looper.getMainLooper()).idle();
        int first = window._viewList.getFirstVisiblePosition();
        // Child 0 is the first visible row, so it must show the name of entry first, not that of
        // the entry it showed before the scroll.
        assertEquals("Name " + first, ((TextView) shownRow(0).findViewById(R.id.txtName)).getText().toString());
        ((EditText) shownRow(0).findViewById(R.id.editText)).setText("edited");
        for (int i = 0; i < rows.length; i++) {
            // Only entry first may change; if a reused view still wrote into the entry it showed
            // before, a second entry would read "edited".
            assertEquals(i == first ? "edited" : "text " + i, window.infoDataAction.listInfo.get(i).valueText);
        }
    }

    @Test
    public void reloadFocusCloseAndRelease() throws Exception {
        RustDebugWindow window = activity.mDebugWindow;
        window.readJSON();
        window.open();
        shadowOf(Looper.getMainLooper()).idle();
        // No menu file has been saved yet in this test, so the opened list has no rows.
        assertEquals(0, window._viewList.getAdapter().getCount());

        save(menu(row(1, 0, "0.0", "0.0", "A", ""), row(2, 0, "0.0", "0.0", "B", "")));
        // updateMenuList reads the file again, so the two rows saved after open appear without
        // closing the window.
        window.updateMenuList();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, window._viewList.getChildCount());
        // Opening the shown menu again shows it anew.
        window.open();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(window._popUp.isShowing());
        assertEquals(2, window._viewList.getChildCount());

        window.disableFocus();
        assertFalse(window._popUp.isFocusable());
        window.enableFocus();
        assertTrue(window._popUp.isFocusable());

        window.close();
        // close drops the popup and takes the window's view off its parent, so the view can be
        // shown again later.
        assertNull(window._popUp);
        assertNull(window._viewDebugWindow.getParent());
        window.release();
        // release drops the action list, so the window needs readJSON again before it can be used.
        assertNull(window.infoDataAction.listInfo);
    }

    @Test
    @Config(qualifiers = "de")
    public void infoDataReadsAndWritesItsFields() throws Exception {
        RustDebugInfoData data = new RustDebugInfoData();
        data.readJSON(menu(row(7, 4, "1.25", "2.0", "Speed", "fast"), row(8, 2, "1.0", "1.0", "Flag", "")));
        assertEquals(20170101, data.version);
        RustDebugInfoData.Info speed = data.listInfo.get(0);
        assertEquals(7, speed.id);
        assertEquals(4, speed.type);
        assertEquals(1.25f, speed.value, 0);
        assertEquals(2.0f, speed.maxValue, 0);
        assertEquals("fast", speed.valueText);

        // numInfo, not the list's size, decides how many rows writeJSON writes: two were read, one
        // is written.
        data.numInfo = 1;
        JSONObject out = new JSONObject();
        data.writeJSON(out);
        JSONArray rows = out.getJSONArray("info_arrays");
        assertEquals(1, rows.length());
        // The numbers are written the same way in a locale with a decimal comma.
        assertEquals("1.3", rows.getJSONObject(0).getString("info_arrays_value"));
        assertEquals("Speed", rows.getJSONObject(0).getString("info_arrays_name"));

        // A row with a missing field ends the read: the rows before it stay.
        JSONObject broken = menu(row(1, 0, "0.0", "0.0", "A", ""), row(2, 0, "0.0", "0.0", "B", ""));
        broken.getJSONArray("info_arrays").getJSONObject(1).remove("info_arrays_name");
        data.readJSON(broken);
        // One row remains, not three, so readJSON starts a new list instead of adding to the rows
        // of the earlier read.
        assertEquals(1, data.listInfo.size());

        data.clear();
        // clear sets version back to CurrentVersion, not to the 20170101 that was read.
        assertEquals(RustDebugInfoData.CurrentVersion, data.version);
        assertEquals(0, data.listInfo.size());
    }
}

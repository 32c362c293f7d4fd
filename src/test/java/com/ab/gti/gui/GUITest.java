/*
 * Opens the tag window with -gui, finds its JTable and checks the rows, the columns, value updates
 * and cell edits. Every table access goes through onEventThread, so it runs on the Swing event
 * thread, where the model's updates also run. Values reach the table asynchronously, so the value
 * cells are polled with awaitCell.
 */
package com.ab.gti.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import com.ab.gti.GenericTagInterface;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.concurrent.Callable;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The tag window (-gui), under a display (xvfb-run in .ci/run).
 */
public class GUITest {

    /**
     * Searches the component tree depth first and returns the first JTable it finds, or null.
     */
    private static JTable findTable(Component component) {
        if (component instanceof JTable) {
            return (JTable)component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container)component).getComponents()) {
                JTable table = findTable(child);
                if (table != null) {
                    return table;
                }
            }
        }
        return null;
    }

    private static Object onEventThread(final Callable<Object> call) throws Exception {
        // A one-element array carries the result out of the anonymous Runnable; checked exceptions
        // are rethrown wrapped, because run cannot throw them.
        final Object[] result = new Object[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    result[0] = call.call();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return result[0];
    }

    /** Waits up to 5 s for the table cell to show the expected text. */
    private static void awaitCell(final JTable table, final int row, String expected) throws Exception {
        Callable<Object> cell = () -> table.getValueAt(row, 2);
        // Same 5 s bound as in the tag tests: up to 100 polls, 50 ms apart, of column 2, the value
        // column.
        for (int i = 0; i < 100 && !expected.equals(onEventThread(cell)); i++) {
            Thread.sleep(50);
        }
        assertEquals(expected, onEventThread(cell));
    }

    @Test
    public void windowListsTagsFollowsValuesAndWritesEdits() throws Exception {
        // Skipped rather than failed when there is no display.
        assumeFalse("no display", GraphicsEnvironment.isHeadless());
        GenericTagInterface gti = GenericTagInterface.createInstance(new String[] {"-file", "config/tags.xml", "-gui"});
        JTable table = null;
        for (Frame frame : Frame.getFrames()) {
            if (frame.isVisible() && frame.getTitle().equals("Generic Tag Interface")) {
                table = findTable(frame);
            }
        }
        final JTable shown = table;
        // Values are filled in after the window opens, so row 0 is awaited before any other check.
        awaitCell(shown, 0, "false");
        assertEquals(10, onEventThread(() -> shown.getRowCount()));
        // Rows are sorted by name: bitTag comes first and intTag seventh (index 6), and the type
        // column shows the class name of the data type.
        assertEquals("bitTag", onEventThread(() -> shown.getValueAt(0, 0)));
        assertEquals("java.lang.Integer", onEventThread(() -> shown.getValueAt(6, 1)));
        assertEquals("intTag", onEventThread(() -> shown.getValueAt(6, 0)));

        gti.writeInt("intTag", 17);
        awaitCell(shown, 6, "17");
        onEventThread(() -> {
            // The edit goes in the way the table makes one, on the event thread: the model writes
            // "23" through the GTI, and the cell then shows the new value.
            shown.setValueAt("23", 6, 2);
            return null;
        });
        assertEquals(23, gti.readInt("intTag"));
        assertEquals("23", onEventThread(() -> shown.getValueAt(6, 2)));
    }
}

package com.ab.gti.gui;

import com.ab.gti.GenericTagInterface;
import com.ab.gti.TagChangeListener;
import com.ab.gti.TagDescriptor;
import com.ab.gti.TagList;
import com.ab.gti.TagNameComparator;
import com.ab.gti.TagValueChangeListener;

import java.util.Collections;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * The tag window: one row per tag, sorted by name, with its data type and its last value. It
 * follows the set of tags and their values. Editing a value writes it as a string; a refused
 * write shows its message. Closing the window ends the program.
 */
public class GUI extends AbstractTableModel implements TagChangeListener, TagValueChangeListener {

    private static final String[] COLUMN_NAMES = {"Name", "Data type", "Value"};

    private GenericTagInterface gti;
    private TagList rows = new TagList();
    private JFrame frame;

    private GUI(GenericTagInterface gti) {
        this.gti = gti;
    }

    /**
     * Opens the tag window on the given GTI.
     */
    public static void open(GenericTagInterface gti) throws Exception {
        final GUI gui = new GUI(gti);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                gui.frame = new JFrame("Generic Tag Interface");
                gui.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                gui.frame.add(new JScrollPane(new JTable(gui)));
                gui.frame.pack();
                gui.frame.setVisible(true);
            }
        });
        gti.registerTagChangeListener(gui);
        gui.tagChange();
    }

    /**
     * The set of tags changed: list them again and listen to the values of the new ones.
     */
    public void tagChange() {
        final TagList tags = gti.getTagDescriptors();
        Collections.sort(tags, new TagNameComparator());
        gti.registerChangeListener(this);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                rows = tags;
                fireTableDataChanged();
            }
        });
    }

    public void tagValueChanged(String tagName, Object oldValue, Object newValue) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                fireTableDataChanged();
            }
        });
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    public String getColumnName(int column) {
        return COLUMN_NAMES[column];
    }

    public Object getValueAt(int row, int column) {
        TagDescriptor tag = rows.get(row);
        if (column == 0) {
            return tag.getName();
        } else if (column == 1) {
            return tag.getDataType();
        }
        Object value = gti.getLastTagValue(tag.getName());
        return value == null ? "" : GenericTagInterface.convertObjectToString(value);
    }

    public boolean isCellEditable(int row, int column) {
        return column == 2;
    }

    /**
     * Writes the edited value; the row then shows the tag's value, whether the write took or not.
     */
    public void setValueAt(Object value, int row, int column) {
        String tagName = rows.get(row).getName();
        try {
            gti.write(tagName, (String)value);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(frame, "Writing " + tagName + " failed: " + e.getMessage());
        }
        fireTableRowsUpdated(row, row);
    }
}

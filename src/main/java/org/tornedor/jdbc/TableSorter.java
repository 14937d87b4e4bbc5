/*
 * Shows another table model's rows in sorted order without moving them: indexes maps each view row
 * to a model row, and every read or write goes through that map. The sorter listens to the model,
 * rebuilds an identity map when the row count or the structure changes, and forwards each event as
 * its own. The header click handler sorts by the clicked column.
 */
package org.tornedor.jdbc;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

// a sorted view of a table model; a click on a header sorts by that column, SHIFT+click descending
public class TableSorter extends AbstractTableModel implements TableModelListener
{
  TableModel model;
  Integer[] indexes = {};

  public TableSorter(TableModel model) {
    this.model = model;
    model.addTableModelListener(this);
    reallocateIndexes();
  }

  private void reallocateIndexes() {
    // This is the identity order, where view row i is model row i, so any earlier sort is lost
    // after a rebuild.
    indexes = new Integer[model.getRowCount()];
    for (int i = 0; i < indexes.length; i++) indexes[i] = i;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void sortByColumn(final int column, boolean ascending) {
    Comparator<Integer> byValue = (a, b) -> {
      Object x = model.getValueAt(a, column), y = model.getValueAt(b, column);
      // Nulls sort first. A null against a value gives -1, a value against a null gives 1, and two
      // nulls give 0.
      if (x == null || y == null) return (x == null ? 0 : 1) - (y == null ? 0 : 1);
      // Comparables of the same class use their own order. Mixed classes fall back to comparing
      // toString texts, so the Integer 10 and the String "9" compare as "10" before "9".
      if (x instanceof Comparable && x.getClass() == y.getClass()) return ((Comparable) x).compareTo(y);
      return x.toString().compareTo(y.toString());
    };
    // Arrays.sort on objects is stable, so rows with equal values keep their previous relative
    // order.
    Arrays.sort(indexes, ascending ? byValue : byValue.reversed());
    fireTableDataChanged();
  }

  public void addMouseListenerToHeaderInTable(final JTable table) {
    table.setColumnSelectionAllowed(false);
    table.getTableHeader().addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        int column = table.convertColumnIndexToModel(table.getColumnModel().getColumnIndexAtX(e.getX()));
        if (e.getClickCount() == 1 && column != -1)
          sortByColumn(column, (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) == 0);
      }
    });
  }

  public void tableChanged(TableModelEvent e) {
    // A HEADER_ROW event signals a new structure, so the map is rebuilt even when the row count
    // has not changed.
    if (indexes.length != model.getRowCount() || e.getFirstRow() == TableModelEvent.HEADER_ROW) reallocateIndexes();
    fireTableChanged(new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType()));
  }

  public String getColumnName(int column) {
    return model.getColumnName(column);
  }

  public Class<?> getColumnClass(int column) {
    return model.getColumnClass(column);
  }

  public int getColumnCount() {
    return model.getColumnCount();
  }

  public int getRowCount() {
    return indexes.length;
  }

  public Object getValueAt(int row, int column) {
    return model.getValueAt(indexes[row], column);
  }

  public boolean isCellEditable(int row, int column) {
    return model.isCellEditable(indexes[row], column);
  }

  public void setValueAt(Object value, int row, int column) {
    model.setValueAt(value, indexes[row], column);
  }
}

/*
 * Holds the whole result of one SQL query in memory as a Swing table model. The constructor opens
 * a connection and one Statement that every later query reuses. executeQuery reads all rows into a
 * new list and only then swaps in the new column names and rows, so a failed query leaves the
 * previous table on show. Edits change only the in-memory rows; setValueAt does not write to the
 * database.
 */
package org.tornedor.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.tornedor.util.PTTUtils;

// a table model over the rows of one query, kept in memory
public class JDBCAdapter extends AbstractTableModel
{
  Connection connection;
  Statement statement;
  String[] columnNames = {};
  List<Object[]> rows = new ArrayList<>();

  public JDBCAdapter(String url, String driverName, String user, String passwd) throws ClassNotFoundException, SQLException {
    Class.forName(driverName);
    connection = DriverManager.getConnection(url, user, passwd);
    statement = connection.createStatement();
  }

  public void executeQuery(String query) {
    try (ResultSet resultSet = statement.executeQuery(query)) {
      ResultSetMetaData metaData = resultSet.getMetaData();
      String[] names = new String[metaData.getColumnCount()];
      // Labels are lower-cased so that callers can look columns up in a single case; JDBC columns
      // count from 1, hence the i + 1.
      for (int i = 0; i < names.length; i++) names[i] = metaData.getColumnLabel(i + 1).toLowerCase();
      List<Object[]> data = new ArrayList<>();
      while (resultSet.next()) {
        Object[] row = new Object[names.length];
        for (int i = 0; i < names.length; i++) row[i] = resultSet.getObject(i + 1);
        data.add(row);
      }
      columnNames = names;
      rows = data;
      // The structure event is fired, not just a data change, because the column set can differ
      // from the previous query.
      fireTableStructureChanged();
    } catch (SQLException error) {
      PTTUtils.notify_error("executeQuery: " + query, error);
    }
  }

  public Statement getStatement() {
    return statement;
  }

  public void close() throws SQLException {
    statement.close();
    connection.close();
  }

  public String getColumnName(int column) {
    return columnNames[column];
  }

  public int getColumnCount() {
    return columnNames.length;
  }

  public int getRowCount() {
    return rows.size();
  }

  public Object getValueAt(int row, int column) {
    return rows.get(row)[column];
  }

  public boolean isCellEditable(int row, int column) {
    return true;
  }

  public void setValueAt(Object value, int row, int column) {
    rows.get(row)[column] = value;
    fireTableCellUpdated(row, column);
  }
}

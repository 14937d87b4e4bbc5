/*
 * Checks the filters of the Fattes invoice list on three FATTES rows of clients 900001 and 900002.
 * The search is run by its button, and by F5 and Enter through the root pane's key bindings.
 */
package org.tornedor.bolfat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;
import java.sql.Statement;

import javax.swing.KeyStroke;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.tornedor.util.PTTDBUtils;
import org.tornedor.util.PTTUtils;

class FattesTest
{
  Statement db = PTTDBUtils.createStatement(Fattes.CONFIG_FILE);

  @AfterEach
  void cleanUp() throws Exception {
    db.executeUpdate("Delete from FATTES where faclfa like '9000%'");
    db.executeUpdate("Delete from ANACLI where aaclfo like '9000%'");
  }

  @Test
  void listsTheInvoicesOfTheFilter() throws Exception {
    // Called first as well, so rows left by an interrupted run do not change the counts.
    cleanUp();
    db.executeUpdate("Insert into ANACLI (aaclfo, aanoco) values ('900001', 'Uno'), ('900002', 'Due')");
    db.executeUpdate("Insert into FATTES (faclfa, faprfa, fanufa, fadafa, fatcft) values ('900001', 1, 5, '2026-12-01', 'VEN'),"
        + " ('900002', 1, 7, '2026-12-10', 'VEN'), ('900002', 2, 3, '2026-11-01', 'LAV')");
    Fattes fattes = new Fattes();
    assertEquals("LAV", fattes.Ctcft.getItemAt(0).toString().substring(0, 3));

    fattes.clfa.setText("900001");
    fattes.dafa.setText("");
    fattes.res_button.doClick();
    // The client code acts as a starting point here: 900001 lists all three invoices, while 900002
    // lists only that client's two.
    assertEquals(3, fattes.table.getRowCount());

    fattes.clfa.setText("900002");
    fattes.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0)).actionPerformed(null);
    assertEquals(2, fattes.table.getRowCount());

    fattes.dafa.setText("2026-11-15");
    fattes.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)).actionPerformed(null);
    // From 2026-11-15 only the invoice of 2026-12-10 is left, with progressive 1.
    assertEquals(1, fattes.table.getRowCount());
    assertEquals(1, fattes.table.getValueAt(0, PTTUtils.getColIndex(fattes.table, "faprfa")));

    fattes.clfa.setText("900001");
    fattes.nufa.setText("5");
    // Number 5 with client 900001 and the date still set leaves that client's one invoice.
    fattes.res_button.doClick();
    assertEquals("900001", fattes.table.getValueAt(0, PTTUtils.getColIndex(fattes.table, "faclfa")));
    assertEquals(1, fattes.table.getRowCount());
  }
}

/*
 * Drives the Boltes delivery-note editor through its own buttons against the database. Customers
 * 600001 to 600099 are deleted after each test, and also at the start of the first two tests.
 * Modal windows block the click that opens them, so each test first registers through Desk what to
 * do with the next Bolfat2 row window or customer finder, and only then clicks. Results are read
 * back from BOLTES and BOLFAT.
 */
package org.tornedor.bolfat;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.tornedor.Desk;
import org.tornedor.sqcliw.Sqcliw;
import org.tornedor.util.PTTDBUtils;

class BoltesTest
{
  Statement db = PTTDBUtils.createStatement(Bolfat.CONFIG_FILE);

  @AfterEach
  void cleanUp() throws Exception {
    db.executeUpdate("Delete from BOLFAT where bfclfo between '600001' and '600099'");
    db.executeUpdate("Delete from BOLTES where btclfo between '600001' and '600099'");
    db.executeUpdate("Delete from ANACLI where aaclfo between '600001' and '600099'");
  }

  // the row window that Aggiungi / Modifica Riga opens (modal): fill it, save, close
  static void onRowWindow(Consumer<Bolfat2> fill) {
    // Desk.on disposes the row window afterwards, whether or not a save closed it.
    Desk.on(Bolfat2.class, row -> {
      fill.accept(row);
      row.ins_button.doClick();
      if (row.isVisible()) row.ins_button.doClick();
    });
  }

  ResultSet read(String query) throws Exception {
    ResultSet rs = db.executeQuery(query);
    rs.next();
    return rs;
  }

  @Test
  void editsADeliveryNoteAsBoltesOpensIt() throws Exception {
    cleanUp();
    db.executeUpdate("Insert into ANACLI (aaclfo, aarsoc) values ('600011', 'Bolle Prova')");

    // A single argument opens the editor in insert mode for that customer, and the customer's name
    // fills declfo.
    Bolfat bolla = Boltes.open(new String[] {"600011"}, db);
    assertEquals("Bolle Prova", bolla.declfo.getText());
    // Gross 110 and tare 5 give a net of 105.00, as the saved BOLTES row then shows.
    bolla.kglo.setText("110");
    bolla.kgta.setText("5");
    bolla.flgx_V.setSelected(true);
    bolla.note.setText("Consegna dell'ordine");
    // Each onRowWindow is registered before the click that opens the modal row window.
    onRowWindow(row -> { row.tcfr.setText("100"); row.qtne.setText("120"); });
    bolla.ins_button.doClick();
    onRowWindow(row -> { row.tcfr.setText("100"); row.qtne.setText("80"); });
    bolla.ins_button.doClick();
    // With row 0 selected, Modifica edits the first row, so its quantity becomes 150.00.
    bolla.table.setRowSelectionInterval(0, 0);
    onRowWindow(row -> row.qtne.setText("150"));
    bolla.upd_button.doClick();
    // Leaving the editor saves the header and disposes the frame.
    bolla.out_button.doClick();
    assertFalse(bolla.isDisplayable());

    ResultSet rs = read("Select btprbo, btkglo, btkgne, btkgta, btflgx from BOLTES where btclfo = '600011'");
    assertEquals(1, rs.getInt("btprbo"));
    assertEquals("110.00 105.00 5.00 V", rs.getString("btkglo") + " " + rs.getString("btkgne") + " " + rs.getString("btkgta") + " " + rs.getString("btflgx"));
    assertEquals("150.00", read("Select bfqtne from BOLFAT where bfclfo = '600011' and bfprbo = 1 and bfpbri = 1").getString(1));

    // A second argument opens note 1 in update mode, which reloads the header fields and both
    // rows.
    bolla = Boltes.open(new String[] {"600011", "1"}, db);
    assertEquals("105.00", bolla.kgne.getText());
    assertEquals("Consegna dell'ordine", bolla.note.getText());
    assertEquals(2, bolla.table.getRowCount());
    bolla.note.setText("Cambiata all'arrivo");
    bolla.out_button.doClick();
    assertEquals("Cambiata all'arrivo", read("Select btnote from BOLTES where btclfo = '600011' and btprbo = 1").getString(1));
  }

  @Test
  void aRowWithAOneLetterCausaleIsDerivedAndARowNotSavedIsKept() throws Exception {
    cleanUp();
    db.executeUpdate("Insert into ANACLI (aaclfo, aarsoc) values ('600012', 'Bolle Prova')");
    Bolfat bolla = Boltes.open(new String[] {"600012"}, db);
    // Causale 5 is one character; the saved row gets unit "N." and a gross quantity equal to the
    // net 120 typed.
    onRowWindow(row -> { row.tcfr.setText("5"); row.qtne.setText("120"); });
    bolla.ins_button.doClick();
    onRowWindow(row -> {
      row.qtne.setText("80");
      // A read lock on BOLFAT makes this save fail while the window is open, so the window stays
      // open for the second click in onRowWindow, which runs after the unlock.
      assertDoesNotThrow(() -> db.execute("Lock tables BOLFAT read"));  // the insert fails
      row.ins_button.doClick();
      assertDoesNotThrow(() -> db.execute("Unlock tables"));
    });
    bolla.ins_button.doClick();
    // Row 2 has an empty causale and is still saved at 80.00 by that retry.
    assertEquals("1 5 N. 120.00,2  N. 80.00", read("Select group_concat(concat_ws(' ', bfpbri, bftcfr, bftunm, bfqtlo) order by bfpbri)"
        + " from BOLFAT where bfclfo = '600012'").getString(1));
  }

  @Test
  void addsNoRowWithoutACustomer() throws Exception {
    // Registered first, because without a customer Boltes.open brings up the finder before it
    // returns.
    Desk.on(Sqcliw.class, finder -> {});  // the customer finder closed without a choice
    Bolfat bolla = Boltes.open(new String[0], db);
    // The click runs on a separate thread because a modal row window would block it. A thread
    // still alive after 3 seconds means that window opened.
    Thread add = Desk.later(bolla.ins_button::doClick);
    add.join(3000);
    assertFalse(add.isAlive(), "the row window opened");
  }
}

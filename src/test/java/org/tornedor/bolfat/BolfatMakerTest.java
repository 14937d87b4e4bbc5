/*
 * Tests BolfatMaker and PrintBol against the database named by BolfatMaker's settings file. Each
 * test writes its own customers, price-list rows and piece movements, and cleanUp deletes them, so
 * runs do not see each other's rows. Movements are imported with write_bolfat or by the
 * BolfatMaker constructor, and prices are checked with check_tlis. Printing runs PrintBol on a
 * Desk.Paper that records the drawn text and the pages used, and each print is joined before its
 * results are asserted.
 */
package org.tornedor.bolfat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DebugGraphics;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.tornedor.Desk;
import org.tornedor.util.PTTDBUtils;

// runs against the iSeries stand-in (stubs/iseries.sql) with customer 500001 and movements 'T05'
// (src/test/resources/etc/bolfat/bolfatmaker_it_IT.properties)
class BolfatMakerTest
{
  /**
   * The piece-movement table name is read from the bundle rather than fixed here, so the tests
   * follow the configured table.
   */
  static final String PEZMOV = ResourceBundle.getBundle("etc.bolfat.bolfatmaker").getString("pezmov.lf");
  Statement db = PTTDBUtils.createStatement(BolfatMaker.CONFIG_FILE);

  /**
   * Running both before and after each test removes leftovers from an aborted run and leaves
   * nothing behind. Only the test customer range and movement code T05 are touched.
   */
  @BeforeEach
  @AfterEach
  void cleanUp() throws Exception {
    db.executeUpdate("Delete from " + PEZMOV + " where pmterp = 'T05'");
    // Each entry is a table plus its key column, completed by the between clause, for example
    // "Delete from BOLTES where btclfo between ...".
    for (String t : new String[] { "BOLTES where btclfo", "BOLFAT where bfclfo", "FATTES where faclfa", "ORDLIS where olclie", "ANACLI where aaclfo" })
      db.executeUpdate("Delete from " + t + " between '500001' and '500099'");
  }

  // price list LAV of 500001: metres bands 100, 200; fili bands 10, 20 and fil345; column olprNN costs base + NN
  void list(String family, String fil345, int base) throws Exception {
    String cols = "", vals = "";
    // With base 0 a price equals its column number, so check_tlis results such as 7 or 22 read
    // directly as the column chosen. The FAM row's base 100 gives 102 for column 2.
    for (int i = 1; i <= 25; i++) { cols += String.format(", olpr%02d", i); vals += ", " + (base + i); }
    // The metres limits olmtc3 to olmtc5 are left out of the insert; the band test relies on that
    // and fills them later.
    db.executeUpdate("Insert into ORDLIS (olclie, oltlis, dzfl20, olmtc1, olmtc2, olfil1, olfil2, olfil3, olfil4, olfil5" + cols
        + ") values ('500001', 'LAV', '" + family + "', 100, 200, 10, 20, " + fil345 + vals + ")");
  }

  void movement(int ncat, int npez, int fili, int metri) throws Exception {
    // The values are positional, so their order must match the table's columns: T05, ZZZ, D1, V1,
    // ncat, npez, the three fixed values 50, 50 and 20, then fili and metri.
    db.executeUpdate("Insert into " + PEZMOV + " values ('T05', 'ZZZ', 'D1', 'V1', " + ncat + ", " + npez + ", 50, 50, 20, " + fili + ", " + metri + ")");
  }

  /**
   * Returns the first column of the first row. If the query returns no row, getString is called
   * past the end and throws SQLException, which fails the test.
   */
  String one(String sql) throws Exception {
    ResultSet rs = db.executeQuery(sql);
    rs.next();
    return rs.getString(1);
  }

  @Test
  void importsThePricedMovementsAndPrintsTheDeliveryNote() throws Exception {
    // A price row with no family and fili limits 10, 20, 30, 40 and 50. The two movements, 10 fili
    // at 100 m and 25 fili at 150 m, fall into different bands.
    list("", "30, 40, 50", 0);
    db.executeUpdate("Insert into ANACLI (aaclfo, aarsoc) values ('500001', 'Cliente prova')");
    movement(9500001, 1, 10, 100);
    movement(9500001, 2, 25, 150);
    // closes the print-type dialog whenever it shows (until interrupted): no print
    Thread answer = new Thread(() -> {
      try {
        while (true) {
          for (Window w : Window.getWindows())
            if (w.isShowing() && w instanceof JDialog d && d.getContentPane().getComponent(0) instanceof JOptionPane p) p.setValue(JOptionPane.CLOSED_OPTION);
          Thread.sleep(100);
        }
      } catch (InterruptedException e) { }
    });
    answer.start();
    BolfatMaker bm = new BolfatMaker();
    // Interrupted as soon as the constructor returns, so the thread answers only the dialogs that
    // the constructor opens.
    answer.interrupt();
    // Each imported row appears as note, row, article, price and amount, sorted by row. Both
    // pieces go on note 1, and the amounts equal price times fili here: 1 × 10 and 8 × 25.
    assertEquals("1 1 ZZZ/D1 1.0000 10.00,1 2 ZZZ/D1 8.0000 200.00", one("Select group_concat(concat_ws(' ', bfprbo, bfpbri, bfardi, bfprez, bfimpo)"
        + " order by bfpbri) from BOLFAT where bfclfo = '500001'"));

    // The delivery-note number stored before printing; the print is expected to assign the next
    // number, nubo + 1.
    int nubo = Integer.parseInt(one("Select tbdati from TABELLE where tb3 = 'N££' and tb6 = 'NUBO'").trim());
    // A page provider whose pages are discarded images and whose end does nothing, so only the
    // database effects of the print are checked.
    new PrintBol("C", "500001", 1, bm.defState, new PrintJob() {
      public Graphics getGraphics() { return new BufferedImage(600, 850, BufferedImage.TYPE_INT_RGB).getGraphics(); }
      public Dimension getPageDimension() { return new Dimension(600, 850); }
      public int getPageResolution() { return 72; }
      public boolean lastPageFirst() { return false; }
      public void end() { }
    }, 1).join();
    // After printing, the header and both rows carry note number nubo + 1, and both rows join an
    // invoice header in FATTES.
    assertEquals((nubo + 1) + " 2", one("Select concat_ws(' ', btnubo, count(*)) from BOLTES join BOLFAT on bfclfo = btclfo and bfprbo = btprbo"
        + " join FATTES on faclfa = bfclfo and faprfa = bfprfa where btclfo = '500001' and bfnubo = btnubo"));

    // Constructing again must not add a second header for movements that were already imported.
    new BolfatMaker();
    assertEquals("1", one("Select count(*) from BOLTES where btclfo = '500001'"));
  }

  @Test
  void skipsAPieceAlreadyDelivered() throws Exception {
    BolfatMaker bm = new BolfatMaker();
    // Piece 1 of catalogue 9500011 is already on a note of another customer, 500002, so only piece
    // 2 may be imported.
    db.executeUpdate("Insert into BOLFAT (bfclfo, bfprbo, bfpbri, bfncat, bfnpez) values ('500002', 1, 1, '9500011', '1')");
    movement(9500011, 1, 10, 100);
    movement(9500011, 2, 10, 100);
    bm.write_bolfat("C", "500001", "LAV", "");
    // Row 1 holds piece 2: the delivered piece is skipped, and row numbering still starts at 1.
    assertEquals("1 2", one("Select group_concat(concat_ws(' ', bfpbri, bfnpez)) from BOLFAT where bfclfo = '500001'"));
  }

  @Test
  void writesNoRowWhenTheHeaderIsNotWritten() throws Exception {
    BolfatMaker bm = new BolfatMaker();
    movement(9500021, 1, 10, 100);
    // BOLTES is read-only while BOLFAT stays writable, so any row written despite the failed
    // header would show up in the count below.
    bm.defState.execute("Lock tables BOLTES read, BOLFAT write, ORDLIS read");  // the header insert fails
    try {
      bm.write_bolfat("C", "500001", "LAV", "");
    } finally {
      // Unlocking in finally keeps the tables usable for cleanUp even if write_bolfat throws.
      bm.defState.execute("Unlock tables");
    }
    assertEquals("0", one("Select count(*) from BOLFAT where bfclfo = '500001'"));
    assertTrue(bm.prbo <= 0, "a delivery note to print");
  }

  @Test
  void pricesByTheBandsOfThePriceList() throws Exception {
    // Two price rows for 500001 LAV: the default row with no family and fili limits 10 to 50, and
    // family FAM with base 100 and only the fili limits 10 and 20 filled.
    list("", "30, 40, 50", 0);
    list("FAM", "0, 0, 0", 100);
    BolfatMaker bm = new BolfatMaker();
    // Article "ZZZ 1" with 10 fili and 100 m sits on the first limit of both bands and gets price
    // 1, that is column olpr01.
    assertEquals(1, bm.check_tlis("500001", "LAV", "1", "ZZZ 1", 10, 100));
    assertEquals(10, bm.check_tlis("500001", "LAV", "1", "ZZZ", 45, 150));  // fifth fili band
    assertEquals(7, bm.check_tlis("500001", "LAV", "1", "ZZZ", 15, 900));   // last filled metres band open upward
    assertEquals(10, bm.check_tlis("500001", "LAV", "1", "ZZZ", 60, 150));  // above the fifth fili limit, the fifth band
    // Filling metres limits 3 to 5 moves the 900 m case from 7 to 22.
    db.executeUpdate("Update ORDLIS set olmtc3 = 300, olmtc4 = 400, olmtc5 = 500 where olclie = '500001' and dzfl20 = ''");
    assertEquals(22, bm.check_tlis("500001", "LAV", "1", "ZZZ", 15, 900));  // above the fifth metres limit, the fifth band
    assertEquals(102, bm.check_tlis("500001", "LAV", "1", "FAM-9", 35, 50)); // family row, last filled fili band open upward
    // 999 is the result both for zero fili and for a customer with no price row.
    assertEquals(999, bm.check_tlis("500001", "LAV", "1", "ZZZ", 0, 100));
    assertEquals(999, bm.check_tlis("500002", "LAV", "1", "ZZZ", 10, 100));
  }

  // a paper that also keeps the pages not handed back
  static class Sheets extends Desk.Paper
  {
    /**
     * A Vector is used because pages may be taken and disposed on another thread while the test
     * reads the list.
     */
    final List<Graphics> open = new Vector<>();

    public Graphics getGraphics() {
      // Each page is wrapped so that its dispose removes it from open, which means a page that is
      // never disposed stays in the list.
      Graphics g = new DebugGraphics(super.getGraphics()) { public void dispose() { open.remove(this); super.dispose(); } };
      open.add(g);
      return g;
    }
  }

  /**
   * Prints delivery note 1 of the customer on a new Sheets and waits at most 30 seconds; real is
   * passed through unchanged.
   */
  Sheets print(String clfo, int real) throws Exception {
    Sheets paper = new Sheets();
    new PrintBol("C", clfo, 1, db, paper, real).join(30000);
    return paper;
  }

  // delivery note 1 of the customer (LAV) with carrier, packaging and a row for each article
  void note(String clfo, String spe1, String aspe, String... articles) throws Exception {
    db.executeUpdate("Insert into BOLTES (btclfo, btprbo, bttxab, btspe1, btaspe) values ('" + clfo + "', 1, 'LAV', '" + spe1 + "', '" + aspe + "')");
    // Catalogue numbers from 9500030 upward give each row a piece of its own, and every row is
    // piece 1.
    for (int i = 0; i < articles.length; i++)
      db.executeUpdate("Insert into BOLFAT (bfclfo, bfprbo, bfpbri, bfardi, bfncat, bfnpez) values ('" + clfo + "', 1, " + (i + 1) + ", '" + articles[i] + "', '" + (9500030 + i) + "', '1')");
  }

  @Test
  void printsEachDeliveryNoteWithItsOwnData() throws Exception {
    // 500019 is the carrier named in btspe1, 500012 has an empty mail address, and 500013 has no
    // customer row at all.
    db.executeUpdate("Insert into ANACLI (aaclfo, aarsoc, aaloca, aamail) values ('500011', 'Primo', 'Biella', 'primo@esempio.it'),"
        + " ('500012', 'Secondo', 'Prato', ''), ('500019', 'Vettore', 'Torino', '')");
    note("500011", "500019", "PAC", "AAA/D1/V1", "BBB/D2");
    note("500013", "", "", "CCC/D3");  // a customer not in ANACLI
    note("500012", "500019", "", "DDD/D4");
    // The print also writes target/pcssca.txt, which is read back on the next line.
    print("500011", 2);
    // PCSSCA record of the second row: article, design, variant
    assertEquals("     BBB    D2    ", Files.readAllLines(Path.of("target/pcssca.txt")).get(1).substring(48, 66));
    // PrintBol.mailTo is static and reflects only the last print, so it is checked right after the
    // print of 500013.
    List<String> text = print("500013", 2).text;
    assertEquals("", PrintBol.mailTo);
    assertFalse(text.contains("SCHEDA DI TRASPORTO"));
    // text holds the drawn strings in drawing order, so the value printed after a label is the
    // next element.
    text = print("500012", 2).text;
    assertEquals("Prato", text.get(text.indexOf("Luogo di scarico:") + 1));
    // This note has no packaging, so no Pacchi line is drawn.
    assertTrue(text.contains("Firma:") && !text.contains("Pacchi"));
  }

  @Test
  void endsThePrintAndHandsBackEveryPage() throws Exception {
    // Twenty rows fill enough of the page to push the footer onto a second page.
    note("500021", "", "", Collections.nCopies(20, "AAA/D1").toArray(new String[0]));
    Sheets paper = print("500021", 1);  // the footer goes on a second page
    assertEquals(2, paper.pages);
    // An empty open list means every Graphics taken for the two pages was disposed.
    assertTrue(paper.open.isEmpty());

    // Deleting only the header leaves the BOLFAT rows for the print to find.
    db.executeUpdate("Delete from BOLTES where btclfo = '500021'");
    PrintBol.txab = null;  // rows without their header, first print of the program
    assertTrue(print("500021", 0).ended);

    // A printer that hands out no page, as a cancelled job does, must still be ended.
    Desk.Paper cancelled = new Desk.Paper() { public Graphics getGraphics() { return null; } };
    new PrintBol("C", "500021", 1, db, cancelled, 0).join(30000);
    assertTrue(cancelled.ended);
  }
}

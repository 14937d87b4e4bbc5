/*
 * Drives the invoice screens on customer 300010: the Fattes list, the Bolfat header window, the
 * Bolfat2 row dialog, and PrintFat's printout and XML file. setUp seeds the customer with list L01
 * and payment B30, two ORDLIS price rows (a general one and family FAM5) and warp 7001. cleanUp
 * clears codes 300001 to 300099 in all five tables. A window that a click opens is reached through
 * a callback registered with Desk.on before that click, and confirmations are prepared with
 * Desk.yes beforehand.
 */
package org.tornedor.bolfat;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.tornedor.Desk.on;
import static org.tornedor.Desk.yes;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.tornedor.Desk;
import org.tornedor.util.PTTDBUtils;
import org.w3c.dom.Document;

class FatturaTest
{
  Statement db = PTTDBUtils.createStatement(Fattes.CONFIG_FILE);

  @BeforeEach
  void setUp() throws Exception {
    // Clears first so rows left by an interrupted run do not clash with these inserts.
    cleanUp();
    db.executeUpdate("Insert into ANACLI (aaclfo, aanoco, aarsoc, aaindi, aatcap, aaloca, aaprov, aanazi, aapiva, aatlis, aatpag, aacpag, aampag)"
        + " values ('300010', 'Prova', 'Lanificio Prova Srl', 'Via Bologna 12', '59100', 'Prato', 'PO', 'ITALIA', 'IT01234560977', 'L01', 'B30', 'TP02', 'MP05')");
    // The general row has limits 100 to 400 with prices 1.1 to 1.4 and a fifth limit of 0; the
    // FAM5 row adds a fifth limit of 500 at 1.55.
    db.executeUpdate("Insert into ORDLIS (olclie, oltlis, dzfl20, olmtc1, olfil1, olfil2, olfil3, olfil4, olfil5, olpr01, olpr02, olpr03, olpr04, olpr05)"
        + " values ('300010', 'L01', '', 1000, 100, 200, 300, 400, 0, 1.1, 1.2, 1.3, 1.4, 1.5), ('300010', 'L01', 'FAM5', 1000, 100, 200, 300, 400, 500, 1.1, 1.2, 1.3, 1.4, 1.55)");
    db.executeUpdate("Insert into DISPOS (dpclie, dpsubb, dpdisp, dpardi, dpmtsb) values ('300010', 7001, 1, 'ORDITO A', 500)");
  }

  @AfterEach
  void cleanUp() throws Exception {
    for (String t : new String[] {"ANACLI where aaclfo", "ORDLIS where olclie", "DISPOS where dpclie", "FATTES where faclfa", "BOLFAT where bfclfo"})
      db.executeUpdate("Delete from " + t + " between '300001' and '300099'");
  }

  String one(String sql) throws Exception {
    ResultSet rs = db.executeQuery(sql);
    return rs.next() ? rs.getString(1) : null;
  }

  void invoice() throws Exception {
    // Header 1 has VAT 22, list L01, fatsta P26 and fascfa 5; its rows are 200 at 1.2 and one
    // expense of 25, 265.00 in all.
    db.executeUpdate("Insert into FATTES (faclfa, faprfa, fatcft, fadcft, fatlis, fativa, fatsta, fatpag, fascfa) values ('300010', 1, 'VEN', 'Vendita', 'L01', 22, 'P26', 'B30', 5)");
    db.executeUpdate("Insert into BOLFAT (bfclfo, bfprfa, bfpfri, bfardi, bftunm, bftlis, bfprez, bfqtlo, bfqtne)"
        + " values ('300010', 1, 1, 'Orditura 7001', 'N.', 'L01', 1.2, 200, 200), ('300010', 1, 2, 'Spese', 'N.', 'L01', 25, 1, 1)");
  }

  Fattes list() {
    Fattes fattes = new Fattes();
    fattes.clfa.setText("300010");
    fattes.dafa.setText("");
    fattes.res_button.doClick();
    return fattes;
  }

  /**
   * The tests pass 'I' with header 0 to make a new header, and 'U' with header 1 to change the
   * existing one.
   */
  static BFParms parms(char mode, int header) {
    BFParms bfp = new BFParms();
    bfp.setMode(mode); bfp.setCodeType('C'); bfp.setCode("300010"); bfp.setCausal("VEN"); bfp.setDocType('F'); bfp.setHeader(header);
    return bfp;
  }

  @Test
  void inserisciMakesAnInvoiceWithCustomerDefaultsRowsAndPlafond() throws Exception {
    // The quote in the text is doubled for SQL; aaplaf 1000 is the plafond the window reports
    // against below.
    db.executeUpdate("Update ANACLI set aanprt = 'Prot. dell''anno 10/P', aaplaf = 1000 where aaclfo = '300010'");
    String[] plaf = new String[1];
    Fattes fattes = list();
    fattes.Ctcft.setSelectedItem("VEN Vendita");
    // Registered before fattes.ins_button is clicked, so the callback receives the Bolfat window
    // that click opens.
    on(Bolfat.class, b -> {
      b.note.setText("Consegna dell'ordine");
      // No price is typed: 150 falls in the band up to 200, so the row is priced 1.2 and amounts
      // to 180.00.
      on(Bolfat2.class, r -> { r.tcfr.setText("100"); r.ncat.setText("7001"); r.qtne.setText("150"); r.ins_button.doClick(); });
      b.ins_button.doClick();
      on(Bolfat2.class, r -> { r.ardi.setText("Spese"); r.qtne.setText("1"); r.prez.setText("25"); r.ins_button.doClick(); });
      b.ins_button.doClick();
      // Read before out_button closes the window: 1000 less 180 and 25 leaves 795.
      plaf[0] = b.plaf.getText();
      b.out_button.doClick();
    });
    fattes.ins_button.doClick();
    assertEquals("VEN 22 L01 B30 Consegna dell'ordine", one("Select concat_ws(' ', fatcft, fativa, fatlis, fatpag, fanote) from FATTES where faclfa = '300010' and faprfa = 1"));
    assertEquals("Orditura 7001 1.2000 180.00,Spese 25.0000 25.00", one("Select group_concat(bfardi, ' ', bfprez, ' ', bfimpo order by bfpfri) from BOLFAT where bfclfo = '300010' and bfprfa = 1"));
    assertEquals("795", plaf[0]);
  }

  @Test
  void modificaChangesHeaderNumberAndRowsAndKeepsTheSeason() throws Exception {
    invoice();
    Fattes fattes = list();
    fattes.table.setRowSelectionInterval(0, 0);
    on(Bolfat.class, b -> {
      b.note.setText("Cambiata dell'ordine");
      // The Shift+F12 action runs before nubo and dabo are typed; fatsta P26 must come through
      // unchanged, as the assertion below checks.
      b.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F12, InputEvent.SHIFT_DOWN_MASK)).actionPerformed(null);
      b.nubo.setText("77");
      b.dabo.setText("2026-12-16");
      b.table.setRowSelectionInterval(0, 0);
      // Row 1 raised to 300 keeps its 1.2 price, giving 360.00.
      on(Bolfat2.class, r -> { r.qtne.setText("300"); r.qtlo.setText("300"); r.ins_button.doClick(); });
      b.upd_button.doClick();
      b.table.setRowSelectionInterval(1, 1);
      // The confirmation is prepared before the delete click that asks for it.
      yes(1);
      b.del_button.doClick();
      b.out_button.doClick();
    });
    fattes.upd_button.doClick();
    assertEquals("Cambiata dell'ordine P26 77 2026-12-16", one("Select concat_ws(' ', fanote, fatsta, fanufa, fadafa) from FATTES where faclfa = '300010'"));
    // Only row 1 is left.
    assertEquals("1 300.00 360.00", one("Select group_concat(bfpfri, ' ', bfqtne, ' ', bfimpo) from BOLFAT where bfclfo = '300010'"));
  }

  @Test
  void cancellaRefusesAnInvoiceWithRowsAndDeletesOneWithout() throws Exception {
    invoice();
    db.executeUpdate("Insert into FATTES (faclfa, faprfa, fatcft) values ('300010', 2, 'VEN')");
    Fattes fattes = list();
    fattes.table.setRowSelectionInterval(0, 0);
    yes(2);
    // Header 1 still has rows, so both headers must be there afterwards.
    fattes.del_button.doClick();
    assertEquals("1,2", one("Select group_concat(faprfa order by faprfa) from FATTES where faclfa = '300010'"));
    fattes.table.setRowSelectionInterval(1, 1);
    yes(1);
    fattes.del_button.doClick();
    assertEquals("1", one("Select group_concat(faprfa) from FATTES where faclfa = '300010'"));
  }

  @Test
  void stampaProvaTakesNoNumberRealeTakesTheNextAndWritesTheXml() throws Exception {
    invoice();
    // The next real number should be this counter plus one; only the first five characters of
    // tbdati are parsed.
    int nufa = Integer.parseInt(one("Select tbdati from TABELLE where tb3 = 'N££' and tb6 = 'NUFA'").substring(0, 5));
    // Mode 0 leaves fanufa at 0 but stores the total: 265.00 less 5% (13.25) is 251.75, and with
    // 22% VAT that is 307.135, kept as 307.13.
    PrintFat.printOut("C", "300010", 1, db, new Desk.Paper(), 0, null);
    assertEquals("0 307.13", one("Select concat_ws(' ', fanufa, fatoft) from FATTES where faclfa = '300010'"));
    // Mode 1 with a date takes the next number and that date, and writes the XML file named from
    // faxprg.
    PrintFat.printOut("C", "300010", 1, db, new Desk.Paper(), 1, "2026-12-15");
    assertEquals((nufa + 1) + " 2026-12-15", one("Select concat_ws(' ', fanufa, fadafa) from FATTES where faclfa = '300010'"));
    File xml = new File("IT01234567890_" + one("Select faxprg from FATTES where faclfa = '300010'") + ".xml");
    // The file is deleted in finally, so a failed assertion does not leave it behind.
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
      // 13.25 is the 5% of 265.00.
      assertEquals("13.25", doc.getElementsByTagName("Importo").item(0).getTextContent());
      assertEquals("307.13", doc.getElementsByTagName("ImportoTotaleDocumento").item(0).getTextContent());
    } finally {
      xml.delete();
    }
  }

  @Test
  void stampaTotalsEveryRowWithoutTheOrderKeyAndAReprintOverPagesKeepsOneXmlNumber() throws Exception {
    invoice();
    // The bundle is edited where it is loaded from, so the classpath copy must be a writable file.
    Path settings = Path.of(PrintFat.class.getResource("/etc/bolfat/printfat.properties").toURI());
    String shipped = Files.readString(settings, ISO_8859_1);
    try {
      // Prefixing '#' comments out each rows.printCFRgt entry; the total must still be 307.13.
      Files.writeString(settings, shipped.replace("rows.printCFRgt", "#rows.printCFRgt"), ISO_8859_1);
      // Without clearing the cache, ResourceBundle would keep serving the copy it loaded before.
      ResourceBundle.clearCache(PrintFat.class.getClassLoader());
      PrintFat.printOut("C", "300010", 1, db, new Desk.Paper(), 0, null);
    } finally {
      // Restored, with the cache cleared again, even when printing fails.
      Files.writeString(settings, shipped, ISO_8859_1);
      ResourceBundle.clearCache(PrintFat.class.getClassLoader());
    }
    assertEquals("307.13", one("Select fatoft from FATTES where faclfa = '300010' and faprfa = 1"));

    // numbered in a past year at a month end, no transmission number yet; row 2 is a description only
    db.executeUpdate("Insert into FATTES (faclfa, faprfa, fatcft, fativa, fatpag, fanufa, fadafa) values ('300010', 2, 'VEN', 22, 'B30', 5, '2019-01-31')");
    // seq_1_to_30 yields 30 rows, which are expected to fill two pages; row 2 gets code '0' and
    // price 0, and every other row gets 100 at 1.5.
    db.executeUpdate("Insert into BOLFAT (bfclfo, bfprfa, bfpfri, bftcfr, bfdcfr, bfprez, bfqtne)"
        + " select '300010', 2, seq, if(seq = 2, '0', '100'), 'Riga', if(seq = 2, 0, 1.5), 100 from seq_1_to_30");
    // The XML counter before printing; the reprint must take exactly one number from it, so 41
    // would give 00042 across both pages.
    int xmlprg = Integer.parseInt(one("Select tbdati from TABELLE where tb3 = 'N££' and tb6 = 'XMLFAT'"));
    Desk.Paper paper = new Desk.Paper();
    PrintFat.printOut("C", "300010", 2, db, paper, 5, null);
    String faxprg = one("Select faxprg from FATTES where faclfa = '300010' and faprfa = 2");
    assertEquals(String.format("%05d", xmlprg + 1) + " on 2 pages", faxprg + " on " + paper.pages + " pages");
    File xml = new File("IT01234567890_" + faxprg + ".xml");
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
      assertEquals(faxprg, doc.getElementsByTagName("ProgressivoInvio").item(0).getTextContent());
      // The second PrezzoTotale belongs to row 2, the description-only row.
      assertEquals("0.00", doc.getElementsByTagName("PrezzoTotale").item(1).getTextContent());
      // The invoice of 2019-01-31 with payment B30 falls due on 2019-02-28, the last day of the
      // next month in a non-leap year.
      assertEquals("2019-02-28", doc.getElementsByTagName("DataScadenzaPagamento").item(0).getTextContent());
    } finally {
      xml.delete();
    }
  }

  @Test
  void refreshOnANewInvoiceKeepsTheCustomerDefaultsAndInTheRowDialogTheList() throws Exception {
    Bolfat b = new Bolfat(parms('I', 0), db);
    // Refresh runs on the empty new header before the customer is typed, yet VAT 22 and list L01
    // must still be saved.
    b.res_button.doClick();
    b.clfo.setText("300010");
    b.out_button.doClick();
    assertEquals("22 L01", one("Select concat_ws(' ', fativa, fatlis) from FATTES where faclfa = '300010' and faprfa = 1"));

    db.executeUpdate("Insert into BOLFAT (bfclfo, bfprfa, bfpfri, bfardi) values ('300010', 1, 1, 'Riga')");
    b = new Bolfat(parms('U', 1), db);
    b.table.setRowSelectionInterval(0, 0);
    String[] tlis = new String[1];
    // Refresh inside the row dialog must leave list L01 in tlis.
    on(Bolfat2.class, r -> { r.res_button.doClick(); tlis[0] = r.tlis.getText(); });
    b.upd_button.doClick();
    assertEquals("L01", tlis[0]);
  }

  @Test
  void aQuantityAboveTheFourthOrTheTopFiliLimitFindsItsBand() throws Exception {
    Bolfat b = new Bolfat(parms('I', 0), db);
    for (String ardi : new String[] {"ALTRO 450", "FAM5 450", "FAM5 550"}) {
      // The quantity is the last three characters of the article text: 450, 450 and 550.
      on(Bolfat2.class, r -> { r.ardi.setText(ardi); r.ncat.setText("7001"); r.qtne.setText(ardi.substring(ardi.length() - 3)); r.ins_button.doClick(); });
      b.ins_button.doClick();
    }
    // ALTRO 450 is above the fourth limit of 400 and the general row has no fifth limit, so it
    // gets 1.4. For FAM5, 450 lies within the fifth limit of 500 and 550 lies above it, and both
    // get 1.55.
    assertEquals("1.4000,1.5500,1.5500", one("Select group_concat(bfprez order by bfpfri) from BOLFAT where bfclfo = '300010'"));
  }

  @Test
  void eachRowOfTheRowWindowIsPricedWithItsOwnWarp() throws Exception {
    // Adds a second set to the general row: olmtc2 2000 with price olpr09 2.4.
    db.executeUpdate("Update ORDLIS set olmtc2 = 2000, olpr09 = 2.4 where olclie = '300010' and dzfl20 = ''");
    db.executeUpdate("Insert into DISPOS (dpclie, dpsubb, dpdisp, dpardi, dpmtsb) values ('300010', 7002, 1, 'ORDITO B', 1500)");
    Bolfat b = new Bolfat(parms('I', 0), db);
    on(Bolfat2.class, r -> {
      for (String ncat : new String[] {"7001", "7002"}) {
        r.ncat.setText(ncat);
        r.qtne.setText("350");
        r.ins_button.doClick();  // saved and shown
        r.ins_button.doClick();  // confirmed: the window waits for the next row
      }
    });
    b.ins_button.doClick();
    // With warp 7001 (500 in dpmtsb), a quantity of 350 gets the 1.4 of the 400 band; warp 7002
    // (1500) is expected at olpr09 2.4.
    assertEquals("1.4000,2.4000", one("Select group_concat(bfprez order by bfpfri) from BOLFAT where bfclfo = '300010'"));
  }
}

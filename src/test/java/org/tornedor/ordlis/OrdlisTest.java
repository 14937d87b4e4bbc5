package org.tornedor.ordlis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.tornedor.Desk.*;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class OrdlisTest
{
  static final String LIST = "select olclie, oltlis, olfil1, olmtc1, olpr01, olpr02 from ORDLIS where olclie = '400020'";

  @BeforeEach @AfterEach
  void clean() throws Exception {
    sql("delete from ORDLIS where olclie between '400001' and '400099'",
        "delete from ORDCOM where occlie between '400001' and '400099'",
        "delete from ANACLI where aaclfo between '400001' and '400099'");
  }

  static void press(Ordlis ol, int key) {
    ol.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke(key, 0)).actionPerformed(null);
  }

  // the key of a list typed, then Enter
  static void open(Ordlis ol, String tlis) {
    ol.tlis.setText(tlis);
    press(ol, KeyEvent.VK_ENTER);
  }

  @Test
  void insertsLoadsChangesNotesAndPrintsAPriceList() throws Exception {
    sql("insert into ANACLI (aaclfo, aarsoc) values ('400020', 'ORDITURA BIANCHI')");
    Ordlis ol = new Ordlis(new JFrame(), "400020");   // as Fattes' Listini opens it for the client typed there
    assertEquals("ORDITURA BIANCHI", ol.declie.getText());
    assertTrue(ol.declie.getWidth() > 0);

    ol.fil1.setText("100");
    ol.mtc1.setText("500");
    ol.pr01.setText("1.5");
    ol.pr02.setText("2");
    open(ol, "A01");
    assertEquals(List.of("400020|A01|100|500|1.5000|2.0000"), rows(LIST));

    // F5 clears the client name, then the same keys load the list, with its client's name, to change it
    press(ol, KeyEvent.VK_F5);
    assertEquals("", ol.declie.getText());
    open(ol, "A01");
    assertEquals("1.5000 ORDITURA BIANCHI", ol.pr01.getText() + " " + ol.declie.getText());
    ol.pr01.setText("1.75");
    press(ol, KeyEvent.VK_ENTER);
    assertEquals(List.of("400020|A01|100|500|1.7500|2.0000"), rows(LIST));
    assertEquals("", ol.pr01.getText());

    // a list loaded, F5, loaded again: shown again, not written back
    open(ol, "A01");
    press(ol, KeyEvent.VK_F5);
    open(ol, "A01");
    assertEquals("1.7500", ol.pr01.getText());

    // the first note of the list
    Thread t = later(() -> ol.noteButton.doClick());
    JDialog notes = dialog("Note Listino");
    ol.ta.setText("Consegna entro 30 giorni");
    click(notes.getContentPane(), "OK");
    notes.dispose();
    t.join(5000);
    assertEquals(List.of("400020|A01|Consegna entro 30 giorni"), rows("select * from ORDCOM where occlie = '400020'"));

    // Stampa hands its print job to PrintLis
    Paper paper = new Paper();
    new PrintLis(ol.clie.getText(), ol.tlis.getText(), ol.tpag.getText(), ol.defState, paper, 1);
    String page = String.join("\n", paper.text);
    assertTrue(page.contains("\nORDITURA BIANCHI\n") && page.contains(" 1,75\n") && page.contains("\nConsegna entro 30 giorni\n"), page);
    assertTrue(paper.ended);
  }

  @Test
  void theFirstEnterOnAnExistingListShowsItsPrices() throws Exception {
    sql("insert into ORDLIS (olclie, oltlis, olpr01) values ('400021', 'B01', 3.25)");
    Ordlis ol = new Ordlis(new JFrame(), "400021");
    open(ol, "B01");
    assertEquals("3.2500", ol.pr01.getText());
    assertEquals(List.of("3.2500|null"), rows("select olpr01, oldaup from ORDLIS where olclie = '400021'"));
  }

  @Test
  void printsWithoutOwnerOrLogoAndTellsAFailedSave() throws Exception {
    // opened without owner, Stampa asks for the printer (or says there is none)
    Ordlis ol = new Ordlis();
    ol.tlis.setText("C01");
    List<String> asked = new ArrayList<>();
    on(JDialog.class, d -> asked.add(d.getTitle()));
    ol.printButton.doClick();
    assertEquals(1, asked.size());

    // a logo that cannot be loaded is left out of the page
    PrintLis.initialize();
    PrintLis.prtlogo = Toolkit.getDefaultToolkit().getImage("images/none.gif");
    Paper paper = new Paper();
    assertTimeoutPreemptively(Duration.ofSeconds(10), () -> PrintLis.print_head(paper.getGraphics()));
    assertTrue(paper.text.contains("pag.1"));

    // a save the database refuses is not told as saved and stays to be saved again
    ol.clie.setText("400022");
    ol.defState.getConnection().close();
    press(ol, KeyEvent.VK_ENTER);
    assertEquals("I Errore: listino C01 non salvato!!!", ol.inMode + " " + ol.status.getText());
  }
}

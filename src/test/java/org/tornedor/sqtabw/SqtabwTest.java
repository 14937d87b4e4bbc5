/*
 * Tests Sqtabw, the TABELLE finder, and Tables, its editing form, on codes of types starting with
 * Z4, removed before and after each test. The finder is built without being shown. listed reads
 * its first two columns as tb6|tbdati, and the test compares them with direct queries.
 */
package org.tornedor.sqtabw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.tornedor.Desk.*;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SqtabwTest
{
  @BeforeEach @AfterEach
  void clean() throws Exception { sql("delete from TABELLE where tb3 like 'Z4%'"); }

  // the finder as Fattes' Tabelle opens it, built without showing
  static Sqtabw finder(String tb3) {
    Sqtabw w = new Sqtabw(new JFrame(), "/etc/db/bolfat.properties") { public void setVisible(boolean b) {} };
    w.run(tb3);
    return w;
  }

  static List<String> listed(Sqtabw w) {
    List<String> l = new ArrayList<>();
    for (int i = 0; i < w.table.getRowCount(); i++) l.add(w.table.getValueAt(i, 0) + "|" + w.table.getValueAt(i, 1));
    return l;
  }

  @Test
  void listsExpandsInsertsChoosesAndDeletesCodes() throws Exception {
    Sqtabw w = finder(null);
    // With null, the finder lists the types (rows of tb3 '...'), sorted by tb6.
    assertEquals(rows("select tb6, tbdati from TABELLE where tb3 = '...' order by tb6"), listed(w));
    w.table.setRowSelectionInterval(0, 0);
    String type = w.table.getValueAt(0, 0).toString();
    // Espandi lists the codes whose tb3 is the selected type's tb6, and Indietro returns to the
    // types.
    click(w.panel, "Espandi");
    assertEquals(rows("select tb6, tbdati from TABELLE where tb3 = '" + type + "' order by tb6"), listed(w));
    click(w.panel, "Indietro");
    assertEquals(rows("select tb6, tbdati from TABELLE where tb3 = '...' order by tb6"), listed(w));

    // Nuova opens Tables on the listed type, as here
    Tables t = new Tables(w.CONFIG_FILE, "Z4A");
    t.tb6.setText("X1");
    t.tbdati.setText("PROVA");
    t.ins_button.doClick();
    Sqtabw z = finder("Z4A");
    assertEquals(List.of("X1|PROVA"), listed(z));
    z.table.setRowSelectionInterval(0, 0);
    click(z.panel, "Scegli");
    // Scegli leaves the chosen code in KEY6.
    assertEquals("X1", z.KEY6);
    // the same code again is refused with a message, and what was typed stays
    t.tb6.setText("X1");
    t.tbdati.setText("ALTRO");
    // Run on another thread because the refusal is a message, which this thread answers with OK.
    Thread i = later(t.ins_button::doClick);
    answer(JOptionPane.OK_OPTION);
    i.join(5000);
    assertEquals("X1|ALTRO", t.tb6.getText() + "|" + t.tbdati.getText());

    t.tb6.setText("X1");
    // Only tb6 is set before the delete.
    t.del_button.doClick();
    assertEquals(List.of(), rows("select tb6 from TABELLE where tb3 = 'Z4A'"));

    // without its settings file the dialog is still built, not left blank
    Tables none = new Tables("/etc/db/none.properties", "Z4A");
    // panel1 must be the content pane even when the settings file is missing.
    assertSame(none.panel1, none.getContentPane());
  }
}

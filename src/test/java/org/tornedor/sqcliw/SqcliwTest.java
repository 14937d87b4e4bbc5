package org.tornedor.sqcliw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.tornedor.Desk.*;

import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.tornedor.util.PTTDBUtils;

class SqcliwTest
{
  static final String MINE = " from ANACLI where aaclfo between '400001' and '400099'";

  @BeforeEach @AfterEach
  void clean() throws Exception { sql("delete" + MINE); }

  // the finder as Fattes' Clienti opens it, built without showing
  static Sqcliw finder() {
    Sqcliw w = new Sqcliw(new JFrame(), null) { public void setVisible(boolean b) {} };
    w.run("C");
    return w;
  }

  @Test
  void insertsFindsChoosesAndDeletesACustomer() throws Exception {
    // Nuovo on a free code opens Customers with it; Refresh clears the form but the kind of code
    Customers cst = new Customers(PTTDBUtils.createDefConn(), "400001");
    field(cst, "rsoc").setText("PROVA");
    click(cst.getContentPane(), "Refresh");
    assertEquals("||C", field(cst, "clfo").getText() + "|" + field(cst, "rsoc").getText() + "|" + field(cst, "ancf").getText());
    field(cst, "clfo").setText("400001");
    field(cst, "rsoc").setText("TESSITURA ROSSI");
    field(cst, "clfa").setText("12");
    click(cst.getContentPane(), "OK");
    assertEquals(List.of("C|400001|000012|000000|TESSITURA ROSSI"), rows("select aaancf, aaclfo, aaclfa, aaspe1, aarsoc" + MINE));
    // the same code again: a message, and the form stays open
    Customers dup = new Customers(PTTDBUtils.createDefConn(), "400001");
    dup.pack();
    Thread d1 = later(() -> button(dup.getContentPane(), "OK").doClick());
    answer(JOptionPane.OK_OPTION);
    d1.join(5000);
    assertTrue(dup.isDisplayable());
    dup.dispose();

    // Cerca from the typed code, Scegli gives the caller the code
    Sqcliw w = finder();
    w.clfo.setText("400001");
    click(w.panel, "Cerca");
    assertEquals("400001 TESSITURA ROSSI", w.table.getValueAt(0, 1) + " " + w.table.getValueAt(0, 5));
    w.table.setRowSelectionInterval(0, 0);
    click(w.panel, "Scegli");
    assertEquals("400001", w.CLIE);
    // the same finder again, closed with Chiudi: no client
    w.run("C");
    click(w.panel, "Chiudi");
    assertEquals("", w.CLIE);

    // Cancella asks first
    Sqcliw d = finder();
    d.clfo.setText("400001");
    click(d.panel, "Cerca");
    d.table.setRowSelectionInterval(0, 0);
    Thread t = later(() -> button(d.panel, "Cancella").doClick());
    answer(JOptionPane.YES_OPTION);
    t.join(5000);
    assertEquals(List.of(), rows("select aaclfo" + MINE));
  }
}

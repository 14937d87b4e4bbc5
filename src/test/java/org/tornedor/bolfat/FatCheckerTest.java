/*
 * Exercises FatChecker on BOLFAT rows of test clients 400001 to 400099, which clean removes before
 * and after each test. The first test starts the checker in a background thread and answers its
 * prompts. It then types invoice progressives into the listed rows on the event thread and checks
 * what reached the table. The second test hands the checker a print job whose getGraphics throws,
 * then checks that the job is ended and the cursor restored.
 */
package org.tornedor.bolfat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.tornedor.Desk.*;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.JobAttributes;
import java.awt.PageAttributes;
import java.awt.PrintJob;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FatCheckerTest
{
  @BeforeEach @AfterEach
  void clean() throws Exception { sql("delete from BOLFAT where bfclfo between '400001' and '400099'"); }

  // table rows of client 400040
  static List<Integer> mine(FatChecker fc) {
    List<Integer> l = new ArrayList<>();
    // Column 1 holds the client code; calling equals on the literal also copes with a null cell.
    for (int i = 0; i < fc.table.getRowCount(); i++) if ("400040".equals(fc.table.getValueAt(i, 1))) l.add(i);
    return l;
  }

  @Test
  void writesTheTypedInvoiceProgressives() throws Exception {
    // rows 1 and 2 priced, 3 of the list invoiced without price, 4 neither
    String into = "insert into BOLFAT (bfclfo, bfprbo, bfpbri, bfnubo, bfdabo, bfprez, bftlis) values ('400040', 3, ";
    // Of these four rows, three are expected in the checker's list; the fourth, with neither price
    // nor list, is left out.
    sql(into + "1, 5, '2026-02-01', 1.5, '')", into + "2, 5, '2026-02-01', 2, '')",
        into + "3, 5, '2026-02-01', 0, 'CAL')", into + "4, 5, '2026-02-01', 0, '')");
    FatChecker fc = new FatChecker();
    Thread t = later(() -> fc.run(new JFrame()));   // as Fattes' Check Fatture
    answer("A Video");
    JDialog view = dialog("Controllo Fatture");
    List<Integer> rows = mine(fc);
    assertEquals(3, rows.size());
    SwingUtilities.invokeAndWait(() -> {
      fc.table.setValueAt("41", rows.get(0), 0);
      // 3000000000 exceeds Integer.MAX_VALUE (2147483647), so row 2 is expected to keep a null
      // bfprfa.
      fc.table.setValueAt("3000000000", rows.get(1), 0);   // too big for the column: not saved, and said so
      fc.table.setValueAt("41", rows.get(2), 0);
    });
    SwingUtilities.invokeLater(button(view.getContentPane(), "OK")::doClick);
    answer(JOptionPane.OK_OPTION);
    // Waiting for an empty task makes every event queued before it finish before the query, the OK
    // click included.
    SwingUtilities.invokeAndWait(() -> {});
    // Rows 1 and 3 take invoice 41 with row progressives 900 and 901 in bfpbri order; the refused
    // row and the unlisted one keep null and 0.
    assertEquals(List.of("1|41|900", "2|null|0", "3|41|901", "4|null|0"), rows("select bfpbri, bfprfa, bfpfri from BOLFAT where bfclfo = '400040' order by bfpbri"));
    assertEquals(1, mine(fc).size());
    click(view.getContentPane(), "Chiudi");
    t.join(5000);
  }

  @Test
  void endsAFailedPrintAndSaysSo() throws Exception {
    Paper jammed = new Paper() { public Graphics getGraphics() { throw new IllegalStateException("carta inceppata"); } };
    FatChecker fc = new FatChecker() { PrintJob getPrintJob(JFrame parent, JobAttributes ja, PageAttributes pa) { return jammed; } };
    JFrame parent = new JFrame();
    Thread t = later(() -> fc.run(parent));
    answer("Stampa");
    answer(JOptionPane.OK_OPTION);
    t.join(5000);
    assertTrue(jammed.ended);
    assertEquals(Cursor.DEFAULT_CURSOR, parent.getCursor().getType());
  }
}

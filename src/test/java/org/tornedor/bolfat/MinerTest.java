/*
 * Tests Miner, the delivery analysis, on five BOLFAT rows of client 400030 and one FATSBF row,
 * inserted before each test and removed around it. miner builds the window without showing it and
 * swaps its print job for the shared Paper. netQuantities runs one mode through Elabora and reads
 * the bfqtne column. The print tests read the text and end positions that Paper recorded.
 */
package org.tornedor.bolfat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.tornedor.Desk.*;

import java.awt.JobAttributes;
import java.awt.PageAttributes;
import java.awt.PrintJob;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.tornedor.util.PTTUtils;

class MinerTest
{
  final Paper paper = new Paper();

  @BeforeEach @AfterEach
  void clean() throws Exception {
    sql("delete from BOLFAT where bfclfo between '400001' and '400099'", "delete from FATSBF where bfclfo between '400001' and '400099'");
  }

  // delivered rows of client 400030: article, date, unit, price, net quantity (gross one more), invoice
  @BeforeEach
  void deliveries() throws Exception {
    String into = "insert into BOLFAT (bfclfo, bfprbo, bfpbri, bfnubo, bfardi, bfdabo, bftunm, bfprez, bfqtne, bfqtlo, bfprfa, bfnufa) values ('400030', ";
    // The first two rows share delivery 1, ART-A, MT and price 1.5; only the KG row belongs to
    // invoice 8; the FATSBF row is seen only with history on.
    sql(into + "1, 1, 1, 'ART-A', '2026-01-10', 'MT', 1.5, 10, 11, 1, 7)",
        into + "1, 2, 1, 'ART-A', '2026-01-10', 'MT', 1.5, 4, 5, 1, 7)",
        into + "2, 1, 2, 'ART-B', '2026-01-20', 'MT', 1.5, 2, 3, 1, 7)",
        into + "2, 2, 2, 'ART-A', '2026-01-20', 'KG', 2.0, 6, 7, 2, 8)",
        into + "3, 1, 3, 'ART-A', '2026-01-15', 'MT', 1.5, 1, 2, 1, 7)",
        into.replace("BOLFAT", "FATSBF") + "9, 1, 9, 'ART-C', '2025-06-01', 'MT', 1, 9, 9, 5, 3)");
  }

  // the analysis as Fattes' Analisi opens it, built without showing, printing on paper
  Miner miner() {
    Miner m = new Miner(new JFrame(), null) {
      // A no-op, so the window is never shown while the test drives it.
      public void setVisible(boolean b) {}
      PrintJob getPrintJob(JobAttributes ja, PageAttributes pa) { return paper; }
    };
    m.run();
    m.clie.setText("400030");
    return m;
  }

  static List<String> netQuantities(Miner m, String mode) throws Exception {
    m.Csequ.setSelectedItem(mode);
    click(m.panel, "Elabora");
    List<String> l = new ArrayList<>();
    for (int i = 0; i < m.table.getRowCount(); i++) l.add(m.table.getValueAt(i, PTTUtils.getColIndex(m.table, "bfqtne")).toString());
    return l;
  }

  @Test
  void listsEachModeWithItsTotals() throws Exception {
    Miner m = miner();
    Map<String, List<String>> got = new LinkedHashMap<>();
    for (String mode : List.of("Dettaglio", "Metri", "Articolo", "Prezzo+Tot", "Totale", "Fatture")) got.put(mode, netQuantities(m, mode));
    // Worked from the rows: Metri drops the KG row, Articolo sums ART-A in MT to 15, Totale gives
    // 6 for KG and 17 for MT, and Fatture gives 17 for invoice 7 and 6 for invoice 8.
    assertEquals("{Dettaglio=[6.00, 14.00, 1.00, 2.00], Metri=[14.00, 1.00, 2.00], Articolo=[6.00, 15.00, 2.00], "
               + "Prezzo+Tot=[15.00, 2.00, 6.00], Totale=[6.00, 17.00], Fatture=[17.00, 6.00]}", got.toString());
    // Two invoices; 23 = 17 + 6, and 37.5 = 17 × 1.5 + 6 × 2.0.
    assertEquals("2 Totali Netto: 23.00  Imp.Fatt.: 37.500000", m.totnfatt.getText() + " " + m.totqtnel.getText() + " " + m.totimpol.getText());

    m.history.setSelected(true);
    // With history selected, only the FATSBF row (9) is listed.
    assertEquals(List.of("9.00"), netQuantities(m, "Dettaglio"));
  }

  @Test
  void printsPriceSubtotalsWhereThePriceChanges() throws Exception {
    Miner m = miner();
    m.Csequ.setSelectedItem("Prezzo+Tot");
    click(m.panel, "Stampa");
    // a subtotal for price 1.5 and one for 2.0, then the Totale listing with the grand total
    assertEquals(2, paper.text.stream().filter(s -> s.startsWith("-----")).count());
    // The print uses comma decimals, and 23,00 is printed twice.
    assertEquals(List.of("17,00", "6,00", "23,00", "23,00"), paper.text.stream().filter(List.of("17,00", "6,00", "23,00")::contains).toList());
  }

  @Test
  void printsOnlyTheColumnsShownAndAllOfThemOnThePage() throws Exception {
    Miner m = miner();
    m.Csequ.setSelectedItem("Dettaglio");
    click(m.panel, "Stampa");
    assertEquals(List.of(), paper.text.stream().filter(s -> s.startsWith("Kg ")).toList());

    m.Csequ.setSelectedItem("Metri");
    click(m.panel, "Stampa");
    assertTrue(paper.text.contains("Imp.Fatt."));
    // every heading, value and total ends on the page (a rule is no column)
    for (int i = 0; i < paper.text.size(); i++)
      assertTrue(paper.text.get(i).startsWith("=") || paper.ends.get(i) <= paper.getPageDimension().width, paper.text.get(i) + " " + paper.ends.get(i));
  }
}

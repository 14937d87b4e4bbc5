/*
 * Modal dialog that groups customer delivery and invoice rows into a listing, shows overall totals
 * under it and prints it. run must come first: initialize builds the JDBCAdapter ct and then the
 * panel, whose sorted JTable wraps ct, so select and print have a model to fill. select reads the
 * filter fields and the list choice, writes the results of a separate totals query into the
 * labels, then reloads ct with the grouped query and lets fireUpTable relabel and size the columns
 * it returned. print calls select again and draws the visible columns onto an AWT print job,
 * adding per-price subtotals and grand totals.
 */
package org.tornedor.bolfat;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.JobAttributes;
import java.awt.PageAttributes;
import java.awt.PrintJob;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.table.TableColumn;

import org.tornedor.jdbc.JDBCAdapter;
import org.tornedor.jdbc.TableSorter;
import org.tornedor.util.DateField;
import org.tornedor.util.FixedTextField;
import org.tornedor.util.PTTDBUtils;
import org.tornedor.util.PTTUtils;

/**
 * 
 * Mining module dialog
 * 
 */
@SuppressWarnings("serial")
public class Miner extends JDialog {
	JLabel cliel = new JLabel("Cliente");
	JLabel dabodl = new JLabel(" Data: da");
	JLabel daboal = new JLabel("a");
	JLabel sequl = new JLabel(" Lista");
	/**
	 * Totals labels, rewritten on every select; totqtnel starts with the usage hint and also
	 * carries the no-data or error text.
	 */
	JLabel totnfatt = new JLabel("");
	JLabel totqtnel = new JLabel("Imposta parametri e poi Elabora o Stampa");
	JLabel totimpol = new JLabel("");
	JLabel totqtggl = new JLabel("");
	JLabel totkgl = new JLabel("");
	/**
	 * When selected, select reads table FATSBF instead of BOLFAT, for both the totals and the
	 * listing.
	 */
	JRadioButton history = new JRadioButton(" da storico");
	/**
	 * Only the first letter of the chosen item drives select, fireUpTable and print: Dettaglio D,
	 * Metri M, Articolo A, Prezzo+Tot P, Fatture F, Totale T.
	 */
	JComboBox Csequ = new JComboBox();
	JTextField clie = new FixedTextField(6);
	JTextField dabod = new DateField();
	JTextField daboa = new DateField();

	/**
	 * Properties path handed to PTTDBUtils for the adapter and for each totals statement; a
	 * non-null constructor argument replaces it.
	 */
	String CONFIG_FILE = "/etc/db/bolfat.properties";
	JTable table = null;
	JPanel panel = null;
	/**
	 * Shared table model: created in initialize, refilled by select through executeQuery, closed
	 * by the Chiudi button or cleanUp.
	 */
	JDBCAdapter ct = null;
	PTTDBUtils pttdb = null;
	/**
	 * Hold the latest totals result; its connection is closed as soon as the labels are set.
	 */
	ResultSet defRes;
	ResultSetMetaData defMeta;

	public Miner(JFrame owner, String configFile) {
		super(owner);

		if (configFile != null)
			this.CONFIG_FILE = configFile;
	}
	public Miner(JDialog owner, String configFile) {
		super(owner);

		if (configFile != null)
			this.CONFIG_FILE = configFile;
	}

	/**
	 * Display the dialog centered.
	 */
	public void run() {
		// The dialog is made modal in initialize, so setVisible blocks here until it is closed.
		initialize();
		setTitle("Analisi Fatturato");
		setVisible(true);
	}

	/**
	 * Escapes a value to be placed inside a quoted SQL string literal.
	 */
	private static String sqlQuote(String value) {
		// Example: O'Brien becomes O''Brien and a\b becomes a\\b, so the value cannot end the
		// surrounding quotes early.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Refine the table graphical configuration.
	 * 
	 * @param table
	 *            Table containing query data to be displayed
	 */
	private void fireUpTable(JTable table)
	{
		// Must see the same list letter as the last select, because the columns present in the
		// model depend on it.
		String tsequ = Csequ.getSelectedItem().toString().substring(0,1);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.getTableHeader().setReorderingAllowed(false);
		
		TableColumn clfo_col =table.getColumn("bfclfo");
		clfo_col.setHeaderValue("Cliente");
		clfo_col.setPreferredWidth(60);
		TableColumn tunm_col =table.getColumn("bftunm");
		tunm_col.setHeaderValue("un.m");
		tunm_col.setPreferredWidth(35);
		TableColumn prez_col =table.getColumn("bfprez");
		prez_col.setHeaderValue("Prezzo");
		prez_col.setPreferredWidth(50);
		TableColumn qtlo_col =table.getColumn("bfqtlo");
		qtlo_col.setHeaderValue("Q.tà lorda");
		qtlo_col.setPreferredWidth(60);
		TableColumn qtne_col =table.getColumn("bfqtne");
		qtne_col.setHeaderValue("Q.tà netta");
		qtne_col.setPreferredWidth(60);
		TableColumn kglo_col =table.getColumn("bfkglo");
		kglo_col.setHeaderValue("Kg lordi");
		kglo_col.setPreferredWidth(47);
		TableColumn kgne_col =table.getColumn("bfkgne");
		kgne_col.setHeaderValue("Kg netti");
		kgne_col.setPreferredWidth(47);
		// JTable.getColumn throws IllegalArgumentException for an identifier the model lacks, so
		// bfdabo and bfardi are looked up only for the letters whose query selects them.
		if ( tsequ.equals("D") || tsequ.equals("M") ) {
			TableColumn dabo_col =table.getColumn("bfdabo");
			dabo_col.setHeaderValue("Data Bolla");
			dabo_col.setPreferredWidth(85);
		}
		TableColumn qtgg_col =table.getColumn("bfqtgg");
		qtgg_col.setHeaderValue("Mt.Greggi");
		qtgg_col.setPreferredWidth(60);
		if ( !tsequ.equals("F") && !tsequ.equals("T") ) {
			TableColumn arti_col =table.getColumn("bfardi");
			arti_col.setHeaderValue("Articolo");
			arti_col.setPreferredWidth(150);
		}
		TableColumn impo_col =table.getColumn("bfimpo");
		impo_col.setHeaderValue("Imp.Fatt.");
		impo_col.setPreferredWidth(60);
		
		// Width 0 also keeps these columns off the printout, since print skips every zero-width
		// column.
		if ( tsequ.equals("D") || tsequ.equals("F") ) {
			/* hide kglo - kgne columns */
			kglo_col.setMinWidth(0); kglo_col.setMaxWidth(0);
			kgne_col.setMinWidth(0); kgne_col.setMaxWidth(0);
		}
	}


	/**
	 * "Select" from database and prepare Miner screen statistics.
	 */
	public void select() {
		String tableFrom = "BOLFAT";
		String query = "";
		String where = "";
		String tsequ = Csequ.getSelectedItem().toString().substring(0,1);
		
		// F and T leave out the article column; D and M are the only lists that add the delivery
		// date.
		if ( ! tsequ.equals("F") && ! tsequ.equals("T") )
			query = "Select bfclfo, bfardi, ";
		else query = "Select bfclfo, ";
		if ( tsequ.equals("D") || tsequ.equals("M") )
			query +="bfdabo, ";
		// bfimpo sums price times net quantity per group; rows of 10 and 4 at price 2.5 give 35.
		// bfprez is in every GROUP BY below, so one price is shown per row.
		query +=  "bftunm, sum(bfqtlo) as bfqtlo, sum(bfqtne) as bfqtne, sum(bfqtgg) as bfqtgg, sum(bfkglo) as bfkglo, sum(bfkgne) as bfkgne, bfprez, sum(bfprez*bfqtne) as bfimpo";
		if ( history.isSelected() )
			tableFrom = "FATSBF";
		query += " from " + tableFrom;
		where = " where bfancf = 'C' and bftunm > ''" + " and bfqtne > 0";
		// Fatture keeps only rows with an invoice number; the other lists need a delivery date
		// instead.
		if ( tsequ.equals("F") )
			where += " and bfnufa > 0";
		else
			where += " and bfdabo is not null";
		if ( tsequ.equals("M") )
			where += " and bftunm like 'MT%'";
		if ( tsequ.equals("P") )
			where += " and bfprez > 0";
		// The normalized code is written back to the field before the check; a blank entry or
		// 000000 adds no customer filter.
		clie.setText(PTTUtils.alignRightZeros(clie.getText(), 6));
		if (  ! clie.getText().trim().equals("") &&
				! clie.getText().equals("000000") ) {
			where +="   and bfclfo  = '"+sqlQuote(clie.getText())+"'";
		}
		// Fatture filters the range on bfdafa, the others on bfdabo; a blank bound leaves that
		// side open, and the date text is inserted as typed through sqlQuote.
		if (tsequ.equals("F")) {
			if (dabod.getText()!=null && !dabod.getText().trim().equals(""))
				where +="   and bfdafa >= '"+sqlQuote(dabod.getText())+"'";
			if (daboa.getText()!=null && !daboa.getText().trim().equals(""))
				where +="   and bfdafa <= '"+sqlQuote(daboa.getText())+"'";
		}
		else {
			if (dabod.getText()!=null && !dabod.getText().trim().equals(""))
				where +="   and bfdabo >= '"+sqlQuote(dabod.getText())+"'";
			if (daboa.getText()!=null && !daboa.getText().trim().equals(""))
				where +="   and bfdabo <= '"+sqlQuote(daboa.getText())+"'";
		}
		query += where;
		// Each list letter has its own grouping; for P the order by customer then price keeps
		// equal prices adjacent, which print relies on for its subtotals.
		if ( tsequ.equals("D") || tsequ.equals("M") )
			query += " group by bfclfo, bfardi, bfdabo, bftunm, bfprez order by bfclfo, bftunm, bfprez, bfdabo";
		else	if ( tsequ.equals("A") )
			query += " group by bfclfo, bfardi, bftunm, bfprez order by bfclfo, bfardi, bftunm, bfprez";
		else	if ( tsequ.equals("P") )
			query += " group by bfclfo, bfprez, bftunm, bfardi order by bfclfo, bfprez, bftunm, bfardi";
		else if ( tsequ.equals("F") )
			query += " group by bfclfo, bfprfa, bftunm, bfprez order by bfclfo, bfprfa, bftunm, bfprez";
		else if ( tsequ.equals("T") )
			query += " group by bfclfo, bftunm, bfprez order by bfclfo, bftunm, bfprez";
		
		
		try {
			// The totals use their own statement over the same table and where clause, without
			// grouping, so they cover every matching row rather than the listed groups.
			defRes = PTTDBUtils.createStatement(CONFIG_FILE).executeQuery (
					"Select count(distinct bfclfo, bfprfa), sum(bfqtne), sum(bfprez*bfqtne), sum(bfqtgg), sum(bfkglo), sum(bfkgne)  from " + tableFrom + where);
			defMeta = defRes.getMetaData();
			// SUM over no rows yields SQL NULL, so a null second column means nothing matched. The
			// first column counts distinct bfclfo and bfprfa pairs and is shown only for Fatture.
			if (defRes.next() && defRes.getString(2) != null) {
				if ( tsequ.equals("F") )
					totnfatt.setText(defRes.getString(1));
				else
					totnfatt.setText("");
				totqtnel.setText("Totali Netto: " + defRes.getString(2));
				totimpol.setText(" Imp.Fatt.: " + defRes.getString(3));
				totqtggl.setText(" Mt.gg: " + defRes.getString(4));
				totkgl.setText(" Kg. Lordi: " + defRes.getString(5) + " Netti: " + defRes.getString(6));
			}
			else {
				totnfatt.setText("");
				totqtnel.setText("Nessun dato corrispondente");
				totimpol.setText("");
				totqtggl.setText("");
				totkgl.setText("");
			}
			// The statement has a connection of its own: closing it releases both.
			defRes.getStatement().getConnection().close();
		}
		catch (Throwable error) {
			// A failure in the totals query clears the totals; the table query below still runs.
			System.out.println(error);
			totnfatt.setText("");
			totqtnel.setText("Totali non disponibili: " + error.getMessage());
			totimpol.setText("");
			totqtggl.setText("");
			totkgl.setText("");
		}
		
		// The adapter is reloaded even when the totals failed; fireUpTable must follow because the
		// column set changes with the list letter.
		ct.executeQuery (query);
		fireUpTable(table);
	}

	/**
	 * Basic printing of displayed data
	 * 
	 */
	private void print() {
		// Declared outside the try so the catch can end a job that was already started.
		PrintJob prtjob = null;
		try {
			/* Setup temp flags */
			String tsequ = Csequ.getSelectedItem().toString().substring(0,1);
			/* Rebuild table to be printed */
			select();
			/* Printing preparation */
			Graphics graph = null;
			// select was just rerun, so the printout reflects the current filter fields even if
			// Elabora was not pressed.
			JobAttributes ja = new JobAttributes();
			PageAttributes pa = new PageAttributes();
			pa.setOrientationRequested(PageAttributes.OrientationRequestedType.LANDSCAPE);
			
			// On cancel nothing is drawn, but for P the Totale pass at the end still runs and
			// opens the print dialog again.
			if ((prtjob = getPrintJob(ja, pa)) != null) {
				int x = 20, y = 40, page = 1, i, j;
				// Columns hidden on screen (width 0) are not printed. When the others are wider
				// than the page, k shrinks the column steps and the font to fit it.
				for (j=0; j < table.getColumnCount(); ++j)
					if (table.getColumnModel().getColumn(j).getWidth() > 0) x += table.getColumnModel().getColumn(j).getWidth() + 20;
				// Example: visible columns giving x-20 = 1000 on an 800-wide page yield k = 0.78
				// and font size round(7.02) = 7; tables that fit keep k = 1 and size 9.
				float k = Math.min(1f, (float) (prtjob.getPageDimension().width - 20) / (x - 20));
				int fs = Math.round(9 * k);
				x = 20;
				graph = prtjob.getGraphics();
				graph.setFont(new Font("Courier", Font.PLAIN, fs));
				
				/* Print COLUMN headings */
				for (j=0; j < table.getColumnCount(); ++j) {
					if (table.getColumnModel().getColumn(j).getWidth() == 0) continue;
					graph.drawString(table.getColumnModel().getColumn(j).getHeaderValue().toString(), x, y);
					// Each column advances by its width plus 10, a bar, then 10 more, times k; a
					// 60-wide column at x=20 puts the next at 100 when k is 1.
					x += (int) ((table.getColumnModel().getColumn(j).getWidth() + 10) * k);
					graph.drawString("|", x, y);
					x += (int) (10 * k);
				}
				// Rows advance 15 units; rules and subtotal blocks add 10 or 20.
				y += 15;
				x = 20;
				graph.drawString("==============================================================================================================================================", x, y);
				y += 15;
				/* Display table rows */
				float totqtne = 0, totqtlo = 0, totqtgg = 0, totimpo = 0, olprez = 0, bfprez = 0;
				float stotqtne = 0, stotqtlo = 0, stotqtgg = 0, stotimpo = 0;
				int colqtne = -1, colqtlo = -1, colqtgg = -1, colimpo = -1;
				
				for (i = 0; i < table.getRowCount(); ++i) {
					// Past y 540 a new page begins; the page number is drawn 50 left of x, which
					// still holds the end of the previous row.
					if (y >= 540) {
						/* Restart printing page */
						graph.dispose();
						graph = prtjob.getGraphics();
						graph.setFont(new Font("Courier", Font.PLAIN, fs));
						++page;
						y = 30;
						/* Print page number */
						graph.drawString("Pag. " + page, x - 50, y);
						y = 40;
					}
					// For Prezzo+Tot, a price that differs from the previous row's closes the
					// group: its subtotals are printed under the quantity and amount columns and
					// reset. Prices 1.5, 1.5, 2.0 print a subtotal of the first two rows before
					// the third. Rows come through the sorter, so grouping follows the on-screen
					// order.
					if (tsequ.equals("P") && olprez > 0 && olprez != Float.parseFloat(table.getValueAt(i, PTTUtils.getColIndex(table, "bfprez")).toString())) {
						/* Print Totals */
						x = 20;
						graph.drawString("----------------------------------------------------------------------------------------------------------------------------------------------", x, y);
						y += 10;
						graph.setFont(new Font("Courier", Font.BOLD, fs));
						for (j=0; j < table.getColumnCount(); ++j) {
							if (table.getColumnModel().getColumn(j).getWidth() == 0) continue;
							if (colqtne == j)
								graph.drawString(String.format("%.2f", stotqtne), x, y);
							else if (colqtlo == j)
								graph.drawString(String.format("%.2f", stotqtlo), x, y);
							else if (colqtgg == j)
								graph.drawString(String.format("%.2f", stotqtgg), x, y);
							else if (colimpo == j)
								graph.drawString(String.format("%.2f", stotimpo), x, y);
							x += (int) ((table.getColumnModel().getColumn(j).getWidth() + 10) * k);
							graph.drawString("|", x, y);
							x += (int) (10 * k);
						}
						y += 20;
						graph.setFont(new Font("Courier", Font.PLAIN, fs));
						/* Zero subtotals */
						stotqtne = stotqtlo = stotqtgg = stotimpo = 0;
					}
					x = 20;
					for (j=0; j < table.getColumnCount(); ++j) {
						if (table.getColumnModel().getColumn(j).getWidth() == 0) continue;
						graph.drawString(table.getValueAt(i, j).toString(), x, y);
						x += (int) ((table.getColumnModel().getColumn(j).getWidth() + 10) * k);
						graph.drawString("|", x, y);
						x += (int) (10 * k);
						// Sums are matched by column name, so they hold whatever the column order;
						// one parsed value feeds both the group and the grand total.
						if (table.getColumnName(j).equals("bfqtne")) {
							colqtne = j;
							stotqtne += Float.parseFloat(table.getValueAt(i, j).toString());
							totqtne += Float.parseFloat(table.getValueAt(i, j).toString());
						}
						else if (table.getColumnName(j).equals("bfqtlo")) {
							colqtlo = j;
							stotqtlo += Float.parseFloat(table.getValueAt(i, j).toString());
							totqtlo += Float.parseFloat(table.getValueAt(i, j).toString());
						}
						else if (table.getColumnName(j).equals("bfqtgg")) {
							colqtgg = j;
							stotqtgg += Float.parseFloat(table.getValueAt(i, j).toString());
							totqtgg += Float.parseFloat(table.getValueAt(i, j).toString());
						}
						else if (table.getColumnName(j).equals("bfimpo")) {
							colimpo = j;
							stotimpo += Float.parseFloat(table.getValueAt(i, j).toString());
							totimpo += Float.parseFloat(table.getValueAt(i, j).toString());
						}
						else if (table.getColumnName(j).equals("bfprez")) {
							// Updated only after the price check at the top of the next row, so
							// that check compares with the previous row.
							olprez = Float.parseFloat(table.getValueAt(i, j).toString());
						}
					}
					y += 15;
				}
				/* Print last subtotals when 'Prezzo+Tot' option was selected */
				if (tsequ.equals("P") && olprez > 0) {
					// The last price group has no following row to trigger its subtotal, so it is
					// printed here.
					x = 20;
					graph.drawString("----------------------------------------------------------------------------------------------------------------------------------------------", x, y);
					y += 10;
					graph.setFont(new Font("Courier", Font.BOLD, fs));
					for (j=0; j < table.getColumnCount(); ++j) {
						if (table.getColumnModel().getColumn(j).getWidth() == 0) continue;
						if (colqtne == j)
							graph.drawString(String.format("%.2f", stotqtne), x, y);
						else if (colqtlo == j)
							graph.drawString(String.format("%.2f", stotqtlo), x, y);
						else if (colqtgg == j)
							graph.drawString(String.format("%.2f", stotqtgg), x, y);
						else if (colimpo == j)
							graph.drawString(String.format("%.2f", stotimpo), x, y);
						x += (int) ((table.getColumnModel().getColumn(j).getWidth() + 10) * k);
						graph.drawString("|", x, y);
						x += (int) (10 * k);
					}
					y += 20;
					graph.setFont(new Font("Courier", Font.PLAIN, fs));
				}
				/* Need a new page */
				if (y >= 540) {
					/* Restart printing page */
					graph.dispose();
					// The grand total needs two more lines, so a full page is ended first; here
					// the page number sits at y 20.
					graph = prtjob.getGraphics();
					graph.setFont(new Font("Courier", Font.PLAIN, fs));
					++page;
					y = 20;
					/* Print page number */
					graph.drawString("Pag. " + page, x - 50, y);
					y = 40;
				}
				x = 20;
				graph.drawString("==============================================================================================================================================", x, y);
				y += 15;
				graph.setFont(new Font("Courier", Font.BOLD, fs));
				/* Print Grand Total */
				for (j=0; j < table.getColumnCount(); ++j) {
					if (table.getColumnModel().getColumn(j).getWidth() == 0) continue;
					// Only the four summed columns get a figure; the others stay blank but keep
					// their separators aligned with the rows.
					if (colqtne == j)
						graph.drawString(String.format("%.2f", totqtne), x, y);
					else if (colqtlo == j)
						graph.drawString(String.format("%.2f", totqtlo), x, y);
					else if (colqtgg == j)
						graph.drawString(String.format("%.2f", totqtgg), x, y);
					else if (colimpo == j)
						graph.drawString(String.format("%.2f", totimpo), x, y);
					x += (int) ((table.getColumnModel().getColumn(j).getWidth() + 10) * k);
					graph.drawString("|", x, y);
					x += (int) (10 * k);
				}
					
				/* Now really print table */
				graph.dispose();
				// end sends the job to the printer; until then the pages exist only in the
				// Graphics objects handed out by the job.
				prtjob.end();
				prtjob = null;
				pa = null;
				ja = null;
			}
			/* Also print the 'Totale' listing when 'Prezzo+Tot' option was selected */
			if (tsequ.equals("P")) {
				// Prezzo+Tot is followed by a second listing: the list switches to Totale, a
				// nested print prints it, then the list switches back and is reselected so the
				// screen shows the original rows. The nested call does not recurse because T takes
				// no branch here.
				Csequ.setSelectedItem("Totale");
				select();
				print();
				Csequ.setSelectedItem("Prezzo+Tot");
				select();
			}
		}
		catch (Throwable error) {
			// Any failure, including a cell Float.parseFloat cannot read, ends a started job and
			// is reported in a dialog.
			error.printStackTrace();
			System.out.println(error);
			if (prtjob != null)
				prtjob.end();
			JOptionPane.showMessageDialog(this, "Errore durante la stampa:\n" + error, "Stampa Fatturato", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Asks the user for the print job: null when the print dialog is cancelled.
	 */
	PrintJob getPrintJob(JobAttributes ja, PageAttributes pa) {
		// The dialog's parent serves as the owner frame of the native print dialog.
		return getToolkit().getPrintJob((JFrame)this.getParent(), "Stampa Fatturato", ja, pa);
	}

	/**
	 * Selects frame contents and sets button listeners.
	 * 
	 * @return contents of current frame.
	 */
	private JPanel getFrameContentPane() {
		// Needs ct from initialize, since the tables built here wrap it.
		panel = new JPanel();
		panel.setLayout(new BorderLayout());
		table = new JTable(ct);
		JButton loader = new JButton("Elabora");
		JButton printer = new JButton("Stampa");
		JButton closer = new JButton("Chiudi");
		JPanel ctlpane = new JPanel();
		JPanel totpane = new JPanel();
		JPanel btnpane = new JPanel();
		JPanel endpane = new JPanel();

		loader.setMnemonic('E');
		printer.setMnemonic('p');
		closer.setMnemonic('C');
		loader.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				select();
			}
		});
		printer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				print();
			}
		});
		closer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				try {
					// Close errors are ignored so the dialog is disposed in every case.
					ct.close();
				} catch (Throwable e) {
				}
				dispose();
			}
		});
		// Item names matter: the list logic reads only their first letter, and print selects
		// Totale and Prezzo+Tot by full name.
		Csequ.removeAllItems();
		Csequ.addItem("Dettaglio");
		Csequ.addItem("Metri");
		Csequ.addItem("Articolo");
		Csequ.addItem("Prezzo+Tot");
		Csequ.addItem("Fatture");
		Csequ.addItem("Totale");
		clie.setBorder(new BevelBorder(BevelBorder.RAISED));
		dabod.setBorder(new BevelBorder(BevelBorder.RAISED));
		daboa.setBorder(new BevelBorder(BevelBorder.RAISED));
		history.setSelected(false);
		
		// TableSorter sits between ct and the displayed table; header clicks reorder the view, and
		// print reads rows through the table, so the printout follows that order.
		TableSorter sorter = new TableSorter(ct);
		table = new JTable(sorter);
		sorter.addMouseListenerToHeaderInTable(table);
		JScrollPane scrollpane = new JScrollPane(table);
		scrollpane.setBorder(new BevelBorder(BevelBorder.RAISED));
		/* Filter controls */
		ctlpane.add(cliel);
		ctlpane.add(clie);
		ctlpane.add(dabodl);
		ctlpane.add(dabod);
		ctlpane.add(daboal);
		ctlpane.add(daboa);
		ctlpane.add(history);
		ctlpane.add(sequl);
		ctlpane.add(Csequ);
		panel.add("North", ctlpane);
		/* Data section */
		panel.add("Center", scrollpane);
		/* Buttons */
		btnpane.setPreferredSize(new Dimension(730, 70));
		// These panels keep JPanel's default FlowLayout, so the position names are not layout
		// constraints and components appear in the order added.
		btnpane.add("West", loader);
		btnpane.add("Center", printer);
		btnpane.add("East", closer);
		/* Totals section */
		totpane.add("West", totnfatt);
		totpane.add("West", totqtnel);
		totpane.add("Center", totimpol);
		totpane.add("East", totqtggl);
		totpane.add("East", totkgl);
		endpane.add("North", totpane);
		endpane.add("South", btnpane);
		panel.add("South", endpane);

		return panel;
	}

	/**
	 * Miner graphical configuration.
	 */
	private void initialize() {
		this.pttdb = new PTTDBUtils();
		// Created before the content pane because both tables are built on it.
		ct = PTTDBUtils.createAdapter(CONFIG_FILE);
		setModal(true);
		setSize(new Dimension(730, 520));
		setLocationRelativeTo(this.getParent());
		setContentPane(getFrameContentPane());
		// Closing from the title bar goes through cleanUp; the Chiudi button closes ct and
		// disposes directly.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cleanUp();
			}
		});
	}

	/**
	 * Closes database connection.
	 */
	private void cleanUp() {
		try {
			// Close errors are swallowed so dispose still runs.
			ct.close();
		} catch (SQLException e) {
		}
		dispose();
		System.gc();
	}
}

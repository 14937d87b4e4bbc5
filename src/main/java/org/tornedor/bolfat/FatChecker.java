/*
 * Lists BOLFAT delivery-note rows that still have no invoice progressive (bfprfa null or zero),
 * have bfnubo above zero and either a positive price or the list code read from the
 * "etc.bolfat.printbol" bundle. run asks the user whether to print or view. print draws the rows
 * on a landscape print job, page by page. view shows the same rows in a modal table where the user
 * can type progressives and save them with OK, which updates BOLFAT and reloads the list. Each
 * path opens its connection through PTTDBUtils.createDefConn; errors are printed to standard
 * output and shown in a message dialog.
 */
package org.tornedor.bolfat;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableColumn;

import org.tornedor.jdbc.JDBCAdapter;
import org.tornedor.util.PTTDBUtils;

/**
 * Extends Component so it can act as the owner of option dialogs and supply getToolkit() for the
 * print job.
 */
public class FatChecker extends Component {
	/**
	 * Passed to PTTDBUtils.createAdapter in view to build the table model.
	 */
	String                                        CONFIG_FILE                		= "/etc/db/bolfat.properties";
	PTTDBUtils                                    pttdb                      = null;
	/**
	 * Set by view and read by the OK listener, which sees the table of the open dialog.
	 */
	JTable                            		  table                    = null;
	public FatChecker() {
	}
	public void run(JFrame parent) {
		try {
			int choice = 0;
			// MAIN CODE BODY
			Object[] opts = { "Stampa", "A Video" };
			// The result is the index of the chosen option, so "Stampa" gives 0, equal to
			// YES_OPTION; "A Video" gives 1 and closing the dialog gives -1, and both go to view.
			choice = JOptionPane.showOptionDialog(this, "Come vuoi eseguire il controllo?", "Controllo Fatture", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, opts, opts[0]);
			if (choice == JOptionPane.YES_OPTION) {
				print(parent);
			} else {
				view(parent);
			}
		} catch (Throwable error) {
			// Any failure, including a missing bundle, is only printed here.
			System.out.println(error);
		}
	}

	public void print(JFrame parent) {
		PrintJob prtjob = null;
		Statement rowsState = null;
		try {
			ResourceBundle bundle = null;
			// Printing variables
			Graphics graph = null;
			JobAttributes ja = new JobAttributes();
			PageAttributes pa = new PageAttributes();
			pa.setOrientationRequested(PageAttributes.OrientationRequestedType.LANDSCAPE);
			// MAIN CODE BODY
			if ((prtjob = getPrintJob(parent, ja, pa)) != null) {
				System.out.println("Checking invoices' consistency...");
				parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				// The bundle supplies the bftlis value that lets rows with no price still be
				// listed.
				bundle = ResourceBundle.getBundle("etc.bolfat.printbol");
				// PRINT THE PAGE TITLES NOW
				graph = prtjob.getGraphics();
				graph.setFont(new Font("Courier", Font.PLAIN, 9));
				// Baselines start at 30 and step by 15: the header takes 30, so the first page
				// holds rows at 45 to 525 (33 rows), and later pages, which have no header, hold
				// rows at 30 to 525 (34 rows).
				int y = 30;
				graph.drawString("|", 20, y);
				graph.drawString("Cliente", 50, y);
				graph.drawString("Articolo", 110, y);
				graph.drawString("catena", 300, y);
				graph.drawString("prezzo", 400, y);
				graph.drawString("un.mis.", 480, y);
				graph.drawString("quantita'", 530, y);
				graph.drawString("bolla/riga", 650, y);
				graph.drawString("data", 720, y);
				graph.drawString("|", 810, y);
				y += 15;
				// Creo connessione
				pttdb = new PTTDBUtils();
				rowsState = PTTDBUtils.createDefConn();
				// The list code is joined into the SQL text; the ordering by client, date, note
				// and row matches the view query.
				ResultSet rowsRes = rowsState.executeQuery("Select * from BOLFAT where  (bfprez > 0  or bftlis = '" + bundle.getString("rows.invoiceNoPriceLis")		+ "') and (bfprfa IS NULL or bfprfa = 0) and bfnubo > 0  order by bfclfo, bfdabo, bfprbo, bfpbri");
				ResultSetMetaData rowsMeta = rowsRes.getMetaData();
				String str = null;
				while (rowsRes.next()) {
					// Disposing the Graphics ends the current page and getGraphics starts the
					// next, so the font must be set again.
					if (y >= 540) {
						graph.dispose();
						graph = prtjob.getGraphics();
						graph.setFont(new Font("Courier", Font.PLAIN, 9));
						y = 30;
					}
					graph.drawString("|", 20, y);
					// These two columns are drawn as read, while the ones below are drawn only
					// when not null, leaving a blank at their position.
					graph.drawString(rowsRes.getString("bfancf"), 30, y);
					graph.drawString(rowsRes.getString("bfclfo"), 50, y);
					if ((str = rowsRes.getString("bfardi")) != null) {
						graph.drawString(str, 110, y);
					}
					if ((str = rowsRes.getString("bfncat")) != null) {
						graph.drawString(str, 300, y);
					}
					if ((str = rowsRes.getString("bfprez")) != null) {
						graph.drawString(str, 400, y);
					}
					if ((str = rowsRes.getString("bftunm")) != null) {
						graph.drawString(str, 480, y);
					}
					if ((str = rowsRes.getString("bfqtne")) != null) {
						graph.drawString(str, 530, y);
					}
					if ((str = rowsRes.getString("bfnubo")) != null) {
						graph.drawString(str, 650, y);
					}
					if ((str = rowsRes.getString("bfpbri")) != null) {
						// The row number sits at 695, just right of the note number at 650, under
						// the shared "bolla/riga" header.
						graph.drawString(str, 695, y);
					}
					if ((str = rowsRes.getString("bfdabo")) != null) {
						graph.drawString(str, 720, y);
					}
					graph.drawString("|", 810, y);
					y = y + 15;
				}
				rowsMeta = null;
				rowsRes = null;
				// The last page is disposed before end() so it is sent with the job.
				graph.dispose();
				prtjob.end();
				prtjob = null;
				pa = null;
				ja = null;
				parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				System.out.println("done.");
			}
		} catch (Throwable error) {
			System.out.println(error);
			parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			// Ending the job releases it even when only part of the pages were drawn.
			if (prtjob != null) {
				prtjob.end();
			}
			JOptionPane.showMessageDialog(parent, "Errore durante la stampa:\n" + error, "Controllo Fatture", JOptionPane.ERROR_MESSAGE);
		} finally {
			try {
				if (rowsState != null) {
					// The statement's connection is closed whether printing succeeded or not.
					rowsState.getConnection().close();
				}
			} catch (Throwable error) {
				System.out.println(error);
			}
		}
	}

	/**
	 * Asks the user for the print job: null when the print dialog is cancelled.
	 */
	PrintJob getPrintJob(JFrame parent, JobAttributes ja, PageAttributes pa) {
		return getToolkit().getPrintJob(parent, "Controllo Fatture", ja, pa);
	}

	public void view(JFrame parent) {
		try {
			ResourceBundle bundle = ResourceBundle.getBundle("etc.bolfat.printbol");
			// This statement is used only for its connection, which the OK listener uses to run
			// the updates.
			final Statement rowsState = PTTDBUtils.createDefConn();
			// MAIN CODE BODY
			final JDBCAdapter dt = PTTDBUtils.createAdapter(CONFIG_FILE);
			// The column order fixes the indices used by the OK listener: 0 is bfprfa, 1 bfclfo, 9
			// bfprbo and 10 bfpbri.
			dt.executeQuery("Select  bfprfa, bfclfo, bfardi, bfncat, bfprez, bftunm, bfqtne, bfnubo, bfdabo, bfprbo, bfpbri from BOLFAT where  (bfprez > 0  or bftlis = '" + bundle.getString("rows.invoiceNoPriceLis")			+ "') and (bfprfa IS NULL or bfprfa = 0) and bfnubo > 0  order by bfclfo, bfdabo, bfprbo, bfpbri");
			// Modal, so setVisible below blocks until the dialog is disposed and the closing code
			// after it runs only then.
			final JDialog jd = new JDialog(parent, "Controllo Fatture", true);
			jd.setSize(new Dimension(740, 500));
			jd.setLocationRelativeTo(parent);
			JPanel panel = new JPanel();
			panel.setLayout(new BorderLayout());
			table = new JTable(dt);
			// Auto-resize off, so the preferred widths hold and the table scrolls
			// horizontally.
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			TableColumn col0a,col0,col1,col2,col3,col4,col5,col6,col7,col8,col9;
			final JButton okbut = new JButton("OK");
			final JButton exitbut = new JButton("Chiudi");
			final JPanel endpane = new JPanel();
			final JScrollPane scrollpane = new JScrollPane(table);
			// Columns are looked up by their query names before the header is renamed.
			col0a = table.getColumn("bfprfa");
			col0a.setHeaderValue("Progr. Fattura");
			col0a.setPreferredWidth(130);
			col0 = table.getColumn("bfclfo");
			col0.setHeaderValue("Cliente");
			col0.setPreferredWidth(70);
			col1 = table.getColumn("bfardi");
			col1.setHeaderValue("Articolo");
			col1.setPreferredWidth(80);
			col2 = table.getColumn("bfncat");
			col2.setHeaderValue("Catena");
			col2.setPreferredWidth(70);
			col3 = table.getColumn("bfprez");
			col3.setHeaderValue("Prezzo");
			col3.setPreferredWidth(70);
			col4 = table.getColumn("bftunm");
			col4.setHeaderValue("Un.Mis.");
			col4.setPreferredWidth(30);
			col5 = table.getColumn("bfqtne");
			col5.setHeaderValue("Qt.netta");
			col5.setPreferredWidth(60);
			col6 = table.getColumn("bfnubo");
			col6.setHeaderValue("N.Bolla");
			col6.setPreferredWidth(60);
			col7 = table.getColumn("bfdabo");
			col7.setHeaderValue("Data Bolla");
			col7.setPreferredWidth(80);
			col9 = table.getColumn("bfprbo");
			col9.setHeaderValue("Bolla");
			col9.setPreferredWidth(30);
			col8 = table.getColumn("bfpbri");
			col8.setHeaderValue("Riga");
			col8.setPreferredWidth(30);
			okbut.setMnemonic('O');
			exitbut.setMnemonic('C');
			okbut.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					// An empty table closes the dialog; the loop then does nothing, but the query
					// below still runs.
					if (table.getRowCount() <= 0) {
						jd.dispose();
					}
					// Each saved row takes the next bfpfri value: with progressives typed in rows
					// 0, 2 and 3, those rows get 900, 901 and 902, and skipped rows use no number.
					int pfri = 900;
					String failed = "";
					for (int i = 0; i < table.getRowCount(); i++) {
						System.out.println(table.getValueAt(i, 9) + " " + table.getValueAt(i, 10));
						int prfa = 0;
						try {
							// A row is written only when column 0 (bfprfa) holds a non-zero
							// integer. Empty and zero values are skipped; a value that is no
							// integer or a failed update is reported after the loop.
							if (table.getValueAt(i, 0) != null && table.getValueAt(i, 0).toString().length() > 0 && (prfa = Integer.parseInt(table.getValueAt(i, 0).toString())) != 0) {
								// A row is identified by client, note and row number, read from
								// columns 1, 9 and 10.
								PreparedStatement upd = rowsState.getConnection().prepareStatement("Update BOLFAT " + " set bfprfa = ?, bfpfri = ? where bfclfo = ? and bfprbo = ? and bfpbri = ?");
								try {
									upd.setInt(1, prfa);
									upd.setInt(2, pfri);
									upd.setObject(3, table.getValueAt(i, 1));
									upd.setObject(4, table.getValueAt(i, 9));
									upd.setObject(5, table.getValueAt(i, 10));
									upd.executeUpdate();
								} finally {
									upd.close();
								}
								pfri++;
							}
						} catch (Throwable e) {
							// Each failure adds the note/row, the typed value and the exception,
							// and the loop goes on with the next row.
							failed += "\n" + table.getValueAt(i, 9) + "/" + table.getValueAt(i, 10) + " (" + table.getValueAt(i, 0) + "): " + e;
						}
					}
					if (failed.length() > 0) {
						JOptionPane.showMessageDialog(jd, "Progressivi non salvati, bolla/riga:" + failed, "Controllo Fatture", JOptionPane.ERROR_MESSAGE);
					}
					// Reloading drops the rows just saved, since their bfprfa is no longer null or
					// zero.
					dt.executeQuery("Select  bfprfa, bfclfo, bfardi, bfncat, bfprez, bftunm, bfqtne, bfnubo, bfdabo, bfprbo, bfpbri from BOLFAT where  (bfprez > 0  or bftlis = '" + bundle.getString("rows.invoiceNoPriceLis")		+ "') and (bfprfa IS NULL or bfprfa = 0) and bfnubo > 0  order by bfclfo, bfdabo, bfprbo, bfpbri");
					// Headers and widths are set again in the same way as when the dialog was
					// built, so the reloaded table looks the same.
					TableColumn col0a,col0,col1,col2,col3,col4,col5,col6,col7,col8,col9;
					col0a = table.getColumn("bfprfa");
					col0a.setHeaderValue("Progr. Fattura");
					col0a.setPreferredWidth(130);
					col0 = table.getColumn("bfclfo");
					col0.setHeaderValue("Cliente");
					col0.setPreferredWidth(70);
					col1 = table.getColumn("bfardi");
					col1.setHeaderValue("Articolo");
					col1.setPreferredWidth(80);
					col2 = table.getColumn("bfncat");
					col2.setHeaderValue("Catena");
					col2.setPreferredWidth(70);
					col3 = table.getColumn("bfprez");
					col3.setHeaderValue("Prezzo");
					col3.setPreferredWidth(70);
					col4 = table.getColumn("bftunm");
					col4.setHeaderValue("Un.Mis.");
					col4.setPreferredWidth(30);
					col5 = table.getColumn("bfqtne");
					col5.setHeaderValue("Qt.netta");
					col5.setPreferredWidth(60);
					col6 = table.getColumn("bfnubo");
					col6.setHeaderValue("N.Bolla");
					col6.setPreferredWidth(60);
					col7 = table.getColumn("bfdabo");
					col7.setHeaderValue("Data Bolla");
					col7.setPreferredWidth(80);
					col9 = table.getColumn("bfprbo");
					col9.setHeaderValue("Bolla");
					col9.setPreferredWidth(30);
					col8 = table.getColumn("bfpbri");
					col8.setHeaderValue("Riga");
					col8.setPreferredWidth(30);
				}
			});
			exitbut.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					jd.dispose();
				}
			});
			panel.add(scrollpane);
			// The panel keeps its default FlowLayout, which ignores these names and places the
			// buttons side by side.
			endpane.add("West", okbut);
			endpane.add("Center", exitbut);
			// The scroll pane was added with no constraint, so BorderLayout puts it in the center,
			// above the buttons.
			panel.add("South", endpane);
			jd.setContentPane(panel);
			// Closing the window disposes it, which ends the modal wait like the Chiudi button.
			jd.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					jd.dispose();
				}
			});
			jd.setVisible(true);
			// Runs once the dialog is gone, closing the adapter and then the update connection.
			dt.close();
			rowsState.getConnection().close();
		} catch (Throwable error) {
			System.out.println(error);
			JOptionPane.showMessageDialog(parent, "Errore nel controllo:\n" + error, "Controllo Fatture", JOptionPane.ERROR_MESSAGE);
		}
	}
}

/*
 * Shows rows of the FATTES table, joined to customer names from ANACLI, in a sortable read-only
 * grid, and lets the user filter, insert, modify, delete, print and check them. The frame uses
 * null layout, with a filter strip on top, the table in the middle and two rows of buttons plus a
 * status line below. The table's model is a JDBCAdapter wrapped in a TableSorter. fireUpTable
 * rebuilds the SQL from the filter fields and reloads that model, and it runs again after refresh,
 * insert, update, delete and print. A second Statement, defState, runs the side queries and is
 * also handed to the Bolfat editor and to PrintFat. The constructor must create both before
 * initialize, because building the table and the combo box uses them.
 */
package org.tornedor.bolfat;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.JobAttributes;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.tornedor.jdbc.JDBCAdapter;
import org.tornedor.jdbc.TableSorter;
import org.tornedor.ordlis.Ordlis;
import org.tornedor.sqcliw.Sqcliw;
import org.tornedor.sqtabw.Sqtabw;
import org.tornedor.util.DateField;
import org.tornedor.util.FixedTextField;
import org.tornedor.util.FloatField;
import org.tornedor.util.PTTDBUtils;
import org.tornedor.util.PTTUtils;
import org.tornedor.util.Splash;
import org.tornedor.util.UpperCaseField;

/**
 * Main window of the program; main builds one instance while the splash screen is showing.
 */
public class Fattes extends JFrame
{
//Definizioni di classe
	static final String CONFIG_FILE				= "/etc/db/bolfat.properties";

	/**
	 * Read once when the class loads; used to centre the frame, the Bolfat child windows and the
	 * splash.
	 */
	static Dimension screenSize					= Toolkit.getDefaultToolkit().getScreenSize();
	/**
	 * Size of the content area, not of the frame; initialize adds the window insets to these
	 * values.
	 */
	static int WIDTH							= 760;
	static int HEIGHT							= 540;
	/**
	 * Child editor size derived from the frame: with the defaults this is 760 - 40 = 720 by 540 -
	 * 20 = 520.
	 */
	static int CHILD_W							= WIDTH  - 40;
	static int CHILD_H							= HEIGHT - 20;
	/**
	 * The scroll pane starts at y = CTLP_H and is HEIGHT - CTLP_H - ENDP_H tall: 540 - 50 - 120 =
	 * 370 pixels with the defaults.
	 */
	static int CTLP_H  							= 50;
	static int ENDP_H							= 120;
	static int BTN_W	 						= 120;
	static int BTN_H							= 28;
	

	//	Variabili di classe
	PTTDBUtils pttdb							= new PTTDBUtils();
	/**
	 * Model behind the table; each executeQuery call replaces the rows the table shows.
	 */
	JDBCAdapter jdbc;
	/**
	 * Shared statement for the combo box, the delete checks and the child windows; defRes and
	 * defMeta are overwritten by each use.
	 */
	Statement defState;
	ResultSet defRes;
	ResultSetMetaData defMeta;
	String query;
	/**
	 * selec is the first selected view row and selcount the size of the selection, as recorded by
	 * the last update, delete or print.
	 */
	int selec; int selcount; boolean all_selected = false;
	boolean update_flag = false;	//Flag per modifica record

	//  this panel becomes the frame's content pane
	JPanel panel								= null;
	JPanel ctlpane;
	JPanel endpane;
	JScrollPane scroll							= null;
	JTable table								= null;
	JLabel clfal								= new JLabel("Cliente");
	JLabel tcftl								= new JLabel("Causale");
	JLabel nufal								= new JLabel("Numero");
	JLabel dafal								= new JLabel("Data");
	JLabel status								= new JLabel("(c)2002-2026 Copyright Acme Soft");
	JTextField ancf								= new UpperCaseField("C");
	/**
	 * Customer code filter; a "?" anywhere in it opens the customer lookup, and its text is passed
	 * to alignRightZeros with width 6 before use.
	 */
	JTextField clfa								= new FixedTextField(6);
	/**
	 * Invoice number filter; fireUpTable applies it only when the date field is also filled.
	 */
	JTextField nufa								= new FloatField(5);
	JTextField dafa								= new DateField();
	/**
	 * Each entry is "TB6 TBDATI" from TABELLE; insert takes the first three characters of the
	 * chosen entry as the causal code.
	 */
	JComboBox<String> Ctcft						= new JComboBox<>();

	JButton ins_button							= new JButton("Inserisci");
	JButton upd_button							= new JButton("Modifica");
    JButton del_button							= new JButton("Cancella");
	JButton prt_button							= new JButton("Stampa");
	JButton out_button							= new JButton("Chiudi");
	JButton res_button							= new JButton("Aggiorna");
	JButton cli_button							= new JButton("Clienti");
    JButton tab_button							= new JButton("Tabelle");
	JButton lis_button							= new JButton("Listini");
	JButton chk_button							= new JButton("Check Fatture");
	JButton ana_button							= new JButton("Analisi");
	
	/**
	 * Each holds an editor window only while it is open; both are set back to null once it closes.
	 */
	Bolfat BolfatAdder							= null;
	Bolfat BolfatUpdater						= null;
	/**
	 * Created on first use and then reused for later calls.
	 */
	Miner dataminer								= null;
	Sqtabw sqtabw								= null;
	Sqcliw sqcliw								= null;
	
	// subroutines
		
	
	private String tabfinder(String tb3) {
		try {
			if (sqtabw == null) sqtabw = new Sqtabw(this, CONFIG_FILE); 
			sqtabw.run(this, tb3);
		} catch (Throwable error) {
			PTTUtils.notify_error("tab finder: ", error);
		}
		return sqtabw.KEY6;
	}
	
	/**
	 * Same pattern as tabfinder for customers: builds Sqcliw once, runs it for type "C" and
	 * returns its CLIE field.
	 */
	private String clifinder() {
		try {
			if (sqcliw == null) sqcliw = new Sqcliw(this, CONFIG_FILE);
			sqcliw.run("C");
		} catch (Throwable error) {
			PTTUtils.notify_error("cliw finder: ", error);
		}
		return sqcliw.CLIE;
	}
	
	/**
	 * Puts the filter and buttons back into the neutral state used before a refresh: resolves a
	 * "?" lookup, pads the customer code, restores the update button label, enables insert and
	 * clears update_flag.
	 */
	private void reset_fields() {

		if (clfa.getText().indexOf("?")>=0) clfa.setText(clifinder());

		// An empty code is left empty, so the faclfa >= '' test in fireUpTable keeps every
		// customer.
		if (clfa.getText().trim().length() > 0 )
		clfa.setText(PTTUtils.alignRightZeros(clfa.getText(), 6));
		
		upd_button.setText("Modifica");
		ins_button.setEnabled(true);
		update_flag = false;
	}
	
	/**
	 * Doubles backslashes first and then single quotes, so user text placed inside a quoted SQL
	 * literal stays inside it: O'Neil becomes O''Neil.
	 */
	private static String sqlText(String s) {
		return s.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Writes the message both to standard output and to the status line at the bottom of the
	 * window.
	 */
	private void notify_status(String msg)	{
		System.out.println(msg);
		status.setText(msg);
	}
	
	/**
	 * Builds the filter strip with absolute bounds; setUpFields must run first so every component
	 * has its position before it is added.
	 */
	private JPanel getCtlPane()  {

		try {
			ctlpane = new JPanel();
			ctlpane.setLayout(null);
			ctlpane.setBounds(0,0,WIDTH,CTLP_H);

			setUpFields();

			ctlpane.add(clfal);
			ctlpane.add(clfa);

			ctlpane.add(tcftl);
			ctlpane.add(nufal);
			ctlpane.add(nufa);
			ctlpane.add(dafal);
			ctlpane.add(dafa);
			ctlpane.add(Ctcft);
			
		} catch (Throwable error) {
			PTTUtils.notify_error("getCtlPane", error);
		}
		
		return ctlpane;
    }

	/**
	 * The button bar sits at y = HEIGHT - ENDP_H = 420; the status label takes the last 22 pixels
	 * of its 120-pixel height.
	 */
	private JPanel getEndPane()  {

		try {
			endpane = new JPanel();
			endpane.setBounds(0,HEIGHT - ENDP_H,WIDTH,ENDP_H);
			endpane.setLayout(null);

			setUpButtons();

			endpane.add(ins_button);
			endpane.add(upd_button);
			endpane.add(del_button);
			endpane.add(prt_button);
			endpane.add(out_button);
			endpane.add(res_button);
			endpane.add(cli_button);
			endpane.add(tab_button);
			endpane.add(lis_button);
			endpane.add(chk_button);
			endpane.add(ana_button);

	
			status.setBorder(new BevelBorder(BevelBorder.LOWERED));
			status.setBounds(2,ENDP_H - 22,WIDTH - 4,20);
			endpane.add(status);

		} catch (Throwable error) {
			PTTUtils.notify_error("getEndPane", error);
		}

		return endpane;

    }
		
	/**
	 * Built only once. Cells cannot be edited, a double click opens the selected row in the
	 * editor, and header clicks sort through the TableSorter. The program cannot run without the
	 * table, so any failure here closes the connections and exits with status 1.
	 */
	private JScrollPane getScrollPane()  {		

		if (scroll == null) {
		try {
					// Create a model of the data.
					TableSorter sorter		= new TableSorter(jdbc);
					table					= new JTable( sorter ) {
						public boolean isCellEditable(int rowIndex, int vColIndex) {
							return false;
						}
					};

					table.addMouseListener(new MouseAdapter() {
						public void mousePressed(MouseEvent me) {
							if (me.getClickCount()==2) Fattes.this.update();
						}
					});

 					sorter.addMouseListenerToHeaderInTable(table);

					scroll = new JScrollPane(table);
					scroll.setBorder(new BevelBorder(BevelBorder.LOWERED));
					scroll.setBounds(20, CTLP_H, 
						WIDTH - 40, HEIGHT - CTLP_H - ENDP_H);
					// Must come after the table exists, because it looks up the table's columns by
					// the names the query returns.
					fireUpTable();
				} catch (Throwable error) {
					PTTUtils.notify_error("getTable", error);
					cleanUp();
					System.exit(1);
				}
		}

		return scroll;
	}

	private void fireUpTable() {

		try {
			// The customer code is a lower bound, not an exact match, so the grid lists that
			// customer and every later code, ordered by code and then by progressive.
			query =	"Select faclfa, aanoco, faprfa, faxprg, fatcft, fatsta, fanufa, fadafa, fatoft from FATTES, ANACLI where faclfa = aaclfo " +
					"   and faclfa >= '" + sqlText(clfa.getText()) + "'" ;

			// Rows with no date (NULL or 0) are kept along with those on or after the given date;
			// the number filter is nested here, so it is ignored when the date is blank.
			if (dafa.getText() != null && dafa.getText().trim().length() > 0) {
				query += " and (fadafa IS NULL or fadafa = 0 or fadafa >= '" + sqlText(dafa.getText()) + "') ";
				if (nufa.getText() != null && nufa.getText().trim().length()>0){
					// BigDecimal rejects non-numeric text with a NumberFormatException. That
					// exception is caught below, so the query does not run; valid input is
					// rewritten in plain form, so "1E2" becomes 100.
					query += " and (fanufa = " + new BigDecimal(nufa.getText().trim()).toPlainString() + ") ";
				}
			}
			query += " order by faclfa, faprfa";

			// Reloads the model. Everything below is applied after each reload: header labels,
			// widths and right-aligned renderers for the numeric columns.
			jdbc.executeQuery(query);

			TableColumn clfa_col = table.getColumn("faclfa");clfa_col.setHeaderValue("Codice"); clfa_col.setPreferredWidth(50);
			DefaultTableCellRenderer clfa_colRend = new DefaultTableCellRenderer();
			clfa_colRend.setToolTipText("SHIFT + Pulsante su testata: ordine discendente");
			clfa_col.setCellRenderer(clfa_colRend);
			TableColumn noco_col = table.getColumn("aanoco"); noco_col.setHeaderValue("Cliente"); noco_col.setPreferredWidth(80);

			DefaultTableCellRenderer numeric_colRend = new DefaultTableCellRenderer();
			numeric_colRend.setHorizontalAlignment( SwingConstants.RIGHT);

			TableColumn prog_col = table.getColumn("faprfa"); prog_col.setHeaderValue("Prog"); prog_col.setPreferredWidth(50);prog_col.setCellRenderer(numeric_colRend);
			TableColumn xprg_col = table.getColumn("faxprg"); xprg_col.setHeaderValue("Pr.xml"); xprg_col.setPreferredWidth(50);xprg_col.setCellRenderer(numeric_colRend);
			TableColumn tcft_col = table.getColumn("fatcft"); tcft_col.setHeaderValue("Caus."); tcft_col.setPreferredWidth(50);
			TableColumn tsta_col = table.getColumn("fatsta"); tsta_col.setHeaderValue("Stag."); tsta_col.setPreferredWidth(50);
			TableColumn nufa_col = table.getColumn("fanufa"); nufa_col.setHeaderValue("Numero"); nufa_col.setPreferredWidth(50);
			nufa_col.setCellRenderer(numeric_colRend);
			TableColumn dafa_col = table.getColumn("fadafa"); dafa_col.setHeaderValue("Data");
			TableColumn toft_col = table.getColumn("fatoft"); toft_col.setHeaderValue("Totale"); toft_col.setPreferredWidth(140);
			toft_col.setCellRenderer(numeric_colRend);

			// Single-interval selection keeps the selected rows contiguous, which the delete loop
			// relies on when it walks from selec to selec + selcount - 1.
			table.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
			table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
			table.getTableHeader().setReorderingAllowed(false);

		} catch (Throwable error) {
			PTTUtils.notify_error("fireUpTable", error);
		}

    }

	/**
	 * createAdapter is given the config file before the cfg fields of pttdb are read for the
	 * second connection; initialize comes last because it builds the table and the combo from jdbc
	 * and defState.
	 */
	public Fattes() {
		
		jdbc = pttdb.createAdapter(CONFIG_FILE);
		
		defState = pttdb.createDefConn(pttdb.cfgURL, pttdb.cfgDriver, pttdb.cfgUser, pttdb.cfgPassw);
		
		initialize();

	}

	private void setUpFields()  {

		try {
			clfal.setBounds(20,20,70,20);
			clfa.setBorder(new BevelBorder(BevelBorder.LOWERED));clfa.setBounds(80,20,60,20);
			
			tcftl.setBounds(170,20,70,20);
			
			setUpCftCombo();
			Ctcft.setBounds(250,20,165,20);
			
			
			nufal.setBounds(425,20,70,20);
			nufa.setBorder(new BevelBorder(BevelBorder.LOWERED));nufa.setHorizontalAlignment( SwingConstants.RIGHT);nufa.setBounds(500,20,70,20); 
			dafal.setBounds(590,20,70,20);
			// The date field is then preset to now minus 15 * 24 * 3600 * 1000 ms. java.sql.Date
			// prints that as yyyy-mm-dd, the same form the fadafa comparison uses.
			dafa.setBorder(new BevelBorder(BevelBorder.LOWERED));dafa.setHorizontalAlignment( SwingConstants.CENTER);dafa.setBounds(640,20,100,20);

			// default date: 15 days ago
			dafa.setText(new Date(System.currentTimeMillis()-3600*24*15*1000L).toString());
		} catch (Throwable error) {
			PTTUtils.notify_error("setUpFields", error);
		}

	}	
	
	/**
	 * Clears the combo and reloads it from the CFT rows of TABELLE, sorted by TB6; it runs at
	 * startup and on every refresh.
	 */
	private void setUpCftCombo() {
		
		try {
			Ctcft.removeAllItems();
			String query = "Select TB6, TBDATI from TABELLE where TB3 = 'CFT' order by TB6";
			// Runs on the shared statement, so it replaces any earlier defRes.
			defRes = defState.executeQuery(query);
			defMeta = defRes.getMetaData();
			while (defRes.next()){
				Ctcft.addItem(defRes.getObject(1).toString() + " " + defRes.getObject(2).toString());
			}
		} catch (Throwable error) {
			PTTUtils.notify_error("setUpCftCombo", error);
		}
	}

	/**
	 * Buttons sit on a grid with x = 20, 170, 320, 470, 620 and rows at y = 20 and 60. The slot at
	 * (620, 20) is split into two half-height buttons of 14 pixels for check and analysis.
	 */
	private void setUpButtons()  {

		try {
			ins_button.setMnemonic('I');
			ins_button.setBounds(20,20,BTN_W,BTN_H);
            ins_button.addActionListener(new insert());

			upd_button.setMnemonic('M');
			upd_button.setBounds(170,20,BTN_W,BTN_H);
            upd_button.addActionListener(new update());

			// The icon is loaded from the classpath resource /images/skull.gif.
			ImageIcon del_icon = new ImageIcon(getClass().getResource("/images/skull.gif"));
            del_button.setIcon(del_icon);
			del_button.setBackground(Color.red);
			del_button.setBounds(320,20,BTN_W,BTN_H);
            del_button.addActionListener(new delete());

			prt_button.setMnemonic('p');
			prt_button.setBounds(470,20,BTN_W,BTN_H);
            prt_button.addActionListener(new print());

			chk_button.setMnemonic('h');
			chk_button.setBounds(620,20,BTN_W,BTN_H/2);
            chk_button.addActionListener(new check());

			ana_button.setMnemonic('A');
			ana_button.setBounds(620,20+BTN_H/2,BTN_W,BTN_H/2);
            ana_button.addActionListener(new miner());

			res_button.setMnemonic('R');
			res_button.setBounds(20,60,BTN_W,BTN_H);
            res_button.addActionListener(new refresh());

			cli_button.setMnemonic('e');
			cli_button.setBounds(170,60,BTN_W,BTN_H);
			cli_button.addActionListener(new customers());

			tab_button.setMnemonic('T');
			tab_button.setBounds(320,60,BTN_W,BTN_H);
			tab_button.addActionListener(new tables());

			lis_button.setMnemonic('n');
			lis_button.setBounds(470,60,BTN_W,BTN_H);
            lis_button.addActionListener(new ordlis());

			out_button.setMnemonic('C');
			out_button.setBounds(620,60,BTN_W,BTN_H);
            // Closes the adapter and statement before ending the process with status 0.
            out_button.addActionListener(new ActionListener() {
                                                 public void actionPerformed(ActionEvent ae) {
													 cleanUp();
                                                     System.exit(0);
                                                 }
                                             });

		} catch (Throwable error)
		{
			PTTUtils.notify_error("setUpButtons", error);
		}

	}
	
	private void setUpKeyStrokes() {
		
			// Registered on the root pane with WHEN_IN_FOCUSED_WINDOW, so the keys work whichever
			// field has focus: Enter and F5 refresh, F1 inserts, F4 opens the analysis.
			try {
				// FUNCTION KEYS (AKA DATA-ENTRY KEYS)
				getRootPane().registerKeyboardAction(new refresh(),	KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),		JComponent.WHEN_IN_FOCUSED_WINDOW);
				getRootPane().registerKeyboardAction(new insert(),	KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0),   		JComponent.WHEN_IN_FOCUSED_WINDOW);
				getRootPane().registerKeyboardAction(new refresh(),	KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),			JComponent.WHEN_IN_FOCUSED_WINDOW);
				getRootPane().registerKeyboardAction(new miner(),	KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0),			JComponent.WHEN_IN_FOCUSED_WINDOW);
			} catch (Throwable error) {
				PTTUtils.notify_error("setUpKeyStrokes", error);
			}		
	}

	// action listeners (inner classes)

	class tables implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			try {
				// The key returned by the lookup is discarded; the button only opens the table
				// browser.
				tabfinder(null);
			} catch (Throwable error) {
				PTTUtils.notify_error("Fattes.tables", error);
			}
		}
    }

	class customers implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			try {
				// The customer code returned by the lookup is discarded here; only reset_fields
				// and insert copy it into the filter.
				clifinder();
			} catch (Throwable error) {
				PTTUtils.notify_error("Fattes.customers", error);
			}
		}
    }

	class refresh implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			// Reloads the causal list first, then normalises the filter fields, drops the old
			// selection and finally requeries with the new filter values.
			setUpCftCombo();
            reset_fields();
			table.clearSelection();
			all_selected = false;
            fireUpTable();
        }
    }

	class miner implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			data_miner();
        }
    }

	/**
	 * The Miner window is created once and run again on later requests.
	 */
	private void data_miner() {
		try {
			if (dataminer == null) dataminer = new Miner(this, CONFIG_FILE);
			dataminer.run();
		} catch (Throwable error) {
			PTTUtils.notify_error("data_miner", error);
		}
	}

	class insert implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			insert();
		}
	}

	/**
	 * Opens a Bolfat editor for a new record of the filtered customer. The customer code comes
	 * from the filter field, with "?" resolved first, and the causal code comes from the combo
	 * box.
	 */
	private void insert() {

		if (clfa.getText().indexOf("?")>=0) clfa.setText(clifinder());

		try {
			notify_status("Inserimento Fattura...");

			clfa.setText(PTTUtils.alignRightZeros(clfa.getText(), 6));

 			// A new editor is built only when none is currently held.
 			if (BolfatAdder == null) {
				
				BFParms bfp = new BFParms();
				
				bfp.setMode('I');
				bfp.setCodeType('C');
				bfp.setCode(clfa.getText());// customer
				// If the combo box is empty, getSelectedItem returns null; the resulting exception
				// is caught below and reported, and no editor opens.
				bfp.setCausal(Ctcft.getSelectedItem().toString().substring(0,3));// causal
				bfp.setDocType('F');
				// Header 0 is what this method passes for a new record; update passes the selected
				// row's faprfa instead.
				bfp.setHeader(0);
										
				BolfatAdder = new Bolfat(this, bfp, defState);				
				
                BolfatAdder.pack();
				BolfatAdder.setSize(CHILD_W, CHILD_H);
                BolfatAdder.setLocation(screenSize.width/2 - CHILD_W/2, screenSize.height/2 - CHILD_H/2);

                // When the editor's window closes, the grid is reloaded, the editor is disposed
                // and the reference is released.
                BolfatAdder.addWindowListener(new WindowAdapter() {
                                                       public void windowClosing(WindowEvent close) {
														   fireUpTable();//refresh
														   notify_status("Inserimento Fattura OK.");
														   BolfatAdder.dispose();
														   BolfatAdder=null;
                                                       }
                                                   });
                BolfatAdder.setVisible(true);

				// Reloads the grid once setVisible returns and releases the references for the
				// next insert.
				fireUpTable();
				BolfatAdder = null;
				bfp = null;
            }
		} catch (Throwable error)
		{
			PTTUtils.notify_error("insert", error);
		}
	}

	class update implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			update();
		}
	}

	private void update() {

		try {
			// Only the first selected row is opened; its customer, causal and progressive are read
			// from the visible table through column lookups by name.
			if ((selec = table.getSelectedRow()) > -1) {
				notify_status("Aggiornamento Fattura...");
				
				BFParms bfp = new BFParms();
				
				bfp.setMode('U');
				bfp.setCodeType('C');
				bfp.setCode(table.getValueAt(selec, PTTUtils.getColIndex(table, "faclfa")).toString());// customer
				bfp.setCausal(table.getValueAt(selec, PTTUtils.getColIndex(table,  "fatcft")).toString());// causal
				bfp.setDocType('F');
				// The cast needs faprfa to come back from the model as an Integer; any other type
				// throws, and the error is reported by the catch below.
				bfp.setHeader((Integer) table.getValueAt(selec, PTTUtils.getColIndex(table,  "faprfa")));
				
				BolfatUpdater = new Bolfat(this, bfp, defState);
				BolfatUpdater.pack();
				BolfatUpdater.setSize(CHILD_W, CHILD_H);
                BolfatUpdater.setLocation(screenSize.width/2 - CHILD_W/2, screenSize.height/2 - CHILD_H/2);

                BolfatUpdater.addWindowListener(new WindowAdapter() {
                                                       public void windowClosing(WindowEvent close) {
														   fireUpTable();
														   BolfatUpdater.setVisible(false);
														   notify_status("Aggiornamento Fattura OK.");
														   BolfatUpdater.dispose();
														   BolfatUpdater=null;
                                                       }
                                                   });
                BolfatUpdater.setVisible(true);

				fireUpTable();
				BolfatUpdater = null;
				bfp = null;
			} else {
				PTTUtils.dialoger("Seleziona qualcosa da modificare!", panel);
			}
		} catch (Throwable error) {
			PTTUtils.notify_error("update", error);
		}
	}

	class delete implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			try {
				// Deletes every row in the contiguous selection after one confirmation. A row is
				// skipped, with a message, when BOLFAT still has lines for the same customer and
				// progressive.
				if ((selec = table.getSelectedRow()) > -1) {
					selcount = table.getSelectedRowCount();
					notify_status(selcount + " rows selected, from #" + selec + ", " + table.getValueAt(selec, 0) + "...");
					if (PTTUtils.dialoger("Confermi cancellazione?\n" + 
											  "(" + selcount + " righe)", panel) == JOptionPane.YES_OPTION) {
						for (int i=selec; i < selec+selcount ;i++) {
							// Checks for BOLFAT lines that link to this header before deleting it.
							defRes = defState.executeQuery("Select bfprfa from BOLFAT " + 
														   " where bfclfo = '" + table.getValueAt(i,PTTUtils.getColIndex(table, "faclfa")) + "' " + 
														   " and bfprfa =  " + table.getValueAt(i,PTTUtils.getColIndex(table, "faprfa")));
							defMeta = defRes.getMetaData();
							if (defRes.next()) {
								PTTUtils.dialoger("La fattura " + defRes.getInt("bfprfa") + " contiene delle righe:\n" + 
												  "non posso cancellarla.", panel);
							}
							else {
								// Removes only the FATTES header identified by customer code and
								// progressive.
								query = "delete from FATTES ";
								query += " where faclfa = '" + table.getValueAt(i,PTTUtils.getColIndex(table, "faclfa")) + "' " + 
										" and faprfa = " + table.getValueAt(i,PTTUtils.getColIndex(table, "faprfa")) + " ";
								System.out.println(query);
								PTTDBUtils.execQuery(defState, query);
							}
						}
						notify_status(selcount + " rows processed.");
						fireUpTable();
					}
				} else {
					PTTUtils.dialoger("Seleziona qualcosa da cancellare!", panel);
				}
			} catch (Throwable error) {
				PTTUtils.notify_error("delete: ", error);
			}
		}
	}

	class print implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			print();
		}
	}

	private void print() {
		try {
			if ((selec = table.getSelectedRow()) > -1) {
				notify_status("Stampa Fattura...");

				String Cliente			= table.getValueAt(selec,PTTUtils.getColIndex(table, "faclfa")).toString();
				int Progressivo = (Integer) table.getValueAt(selec,PTTUtils.getColIndex(table, "faprfa"));
				
				// A positive fanufa means the record already has a number and is printed directly;
				// null or non-integer text leaves real at 0 and leads to the dialogs below.
				int real = 0;
				try {
					real = Integer.parseInt(table.getValueAt(selec,PTTUtils.getColIndex(table, "fanufa")).toString());
				}
				catch (Throwable e){}
				
				String prtDate = null;

				// showOptionDialog returns 0 for Reale, 1 for Prova and -1 when closed.
				if (real <= 0){
					Object[] opts = {"Reale", "Prova"};
					real = JOptionPane.showOptionDialog(this, 
														"Scegli il tipo di stampa:", 
														"Prova o Reale?",
														JOptionPane.DEFAULT_OPTION,
														JOptionPane.QUESTION_MESSAGE, 
														null,
														opts,
														opts[0]);
					// Swaps the values so that Reale becomes 1 and Prova becomes 0, while -1
					// (dialog closed) falls through to the cancel check.
					if (real == 0) real = 1;
					else
						if (real == 1) real = 0;

					// Cancelling this dialog aborts the print even after a choice was made. Blank
					// input, or input that does not split into three parts on "-" or "/", leaves
					// prtDate null.
					prtDate = JOptionPane.showInputDialog(getParent()
														  ,"Data per Stampa Fatture (gg-mm-aaaa):\n" +
														  "(se non specificata, uso data odierna)"
														  ,"Stampa Reale"
														  ,JOptionPane.QUESTION_MESSAGE
														  );
					
					if (prtDate!=null) {
						if (prtDate.length()>0) {
							StringTokenizer st = new StringTokenizer(prtDate, "-/");
							if (st.countTokens() != 3) prtDate = null;
							else {
								// The three day-month-year tokens are reversed into
								// year-month-day, so a-b-c becomes c-b-a.
								String sqlDate = st.nextToken();
								sqlDate = st.nextToken() + "-" + sqlDate; // sqlDate = mm-gg
								sqlDate = st.nextToken() + "-" + sqlDate; // sqlDate= yyyy-mm-gg
								prtDate = sqlDate;
								sqlDate = null;
							}
						}
						else
							prtDate = null;
					}
					else{
						//Annulla
						real = -1;
					}
				}
					
				// Reached with -1 when either dialog was closed or cancelled; nothing is printed.
				if (real < 0) {
					notify_status("Stampa Annullata.");
					return;
				}
				
				JobAttributes ja = new JobAttributes();
				ja.setMultipleDocumentHandling(JobAttributes.MultipleDocumentHandlingType.SEPARATE_DOCUMENTS_COLLATED_COPIES);

				// The job title is FAT_C_, the customer code, an underscore and the progressive
				// after alignRightZeros with width 5.
				String jobtitle = "FAT_C_" + Cliente + "_" + PTTUtils.alignRightZeros(Progressivo,5);
				PrintJob prtjob;

                // getPrintJob returns null when the user cancels the system print dialog, in which
                // case printing and the reload are skipped.
                if ((prtjob = getToolkit().getPrintJob(new JFrame(), jobtitle, ja, null))!=null) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    // The finally block restores the cursor and ends the job even when printOut
                    // throws.
                    try {
    					PrintFat.printOut("C", Cliente, Progressivo, defState, prtjob, real,prtDate);
                    } finally {
                    	setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						prtjob.end();
                    }
                    fireUpTable();
				}
				prtDate = null;
				notify_status("Stampa Generata.");
			} else {
				PTTUtils.dialoger("Seleziona qualcosa da stampare!", panel);
        	}
		} catch (Throwable error) {
			PTTUtils.notify_error("print", error);
			error.printStackTrace();
		}
    }


	class ordlis implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			ordlis();
        }
    }

	/**
	 * Opens the Ordlis window for whatever customer code is currently in the filter field.
	 */
	private void ordlis() {
		Ordlis ol = new Ordlis(this, clfa.getText());
		ol.setVisible(true);
		ol=null;
    }

	class check implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			check();
        }
    }

	/**
	 * Runs a new FatChecker each time, with this frame as its parent.
	 */
	private void check() {
		FatChecker fc = new FatChecker();
		fc.run(this);
		fc = null;
    }
	
	private JPanel getFrameContentPane() {

		if (panel == null) {
			try {
				//  create a panel to use as a container and
				panel = new JPanel(); // set its layout to null
				panel.setLayout(null);
				
				panel.add(getCtlPane());
				panel.add(getScrollPane());
				panel.add(getEndPane());		
					
			} catch (Throwable error) {
				PTTUtils.notify_error("getFrameContentPane", error);
			}
		}
		return panel;
	}

	private void initialize() {
				
		try {
 			setName("Fatturazione");
			// The window listener added below ends the process on close, so closing this frame
			// stops the program, not only the frame.
			setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            setTitle("Fatturazione v" + Version.FATTES_RELEASE);

            setContentPane(getFrameContentPane());
			setUpKeyStrokes();
			
			setResizable(false);

			// a window listener to quit when the close button is clicked
            addWindowListener(new WindowAdapter() {
                        public void windowClosing(WindowEvent close) {
							cleanUp();
                            System.exit(0);
                        }
                    });

            // pack makes the frame displayable so getInsets returns the real border sizes; the
            // frame is then sized so the content area is exactly WIDTH by HEIGHT.
            pack();

            Insets is	= getInsets();
            int w		= WIDTH + is.left + is.right;
            int h		= HEIGHT + is.top + is.bottom;
            setSize(w, h);

            setLocation(screenSize.width/2 - getWidth()/2, screenSize.height/2 - getHeight()/2);
			
		} catch (Throwable error) {
			PTTUtils.notify_error("initialize", error);
		}
		
	}
	
	/**
	 * Closes the adapter and then the shared statement. An SQLException is ignored so that
	 * shutdown continues; if jdbc.close throws, defState.close is skipped.
	 */
	private void cleanUp() {
		System.out.println("Collecting garbage...");
		try {
			jdbc.close();
			defState.close();
		} catch (SQLException e) {
		}
		System.gc();
	}

	public static void main(String[] args) throws ClassNotFoundException, IOException {

        System.out.println("Gestione Bolle Fatture (c)2002-2026 Copyright Acme Soft");
		// The splash stays visible while the constructor connects to the database and runs the
		// first query.
		Splash theSplash = new Splash();
		theSplash.setLocation((screenSize.width - theSplash.getSize().width) / 2, (screenSize.height - theSplash.getSize().height) / 2);
		theSplash.setVisible(true);

		Fattes FattesTable = new Fattes();

		try {
			// Keeps the splash up another 800 ms after construction before disposing it and
			// showing the main window.
			Thread.sleep(800);
		} catch (InterruptedException e) { }
		theSplash.dispose();
		System.gc();
		
		
		FattesTable.setVisible(true);
	}

}

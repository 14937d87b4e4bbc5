/*
 * Runs a modal Swing dialog that lists customer rows from the ANACLI table and lets the user
 * filter, pick, delete, print or add customers. run calls initialize, which opens a JDBCAdapter
 * from the configuration file and loads every row, then builds the panel whose JTable uses that
 * adapter as its model. Each button goes to select, select_quit, delcli, print or add_new, and
 * every query on the shared adapter ct refills the table, after which fireUpTable reapplies
 * headers and widths. Because the dialog is modal, setVisible in run blocks until dispose, and the
 * chosen code is then left in CLIE.
 */
package org.tornedor.sqcliw;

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
import java.sql.Statement;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.table.TableColumn;

import org.tornedor.jdbc.JDBCAdapter;
import org.tornedor.util.FixedTextField;
import org.tornedor.util.PTTDBUtils;
import org.tornedor.util.PTTUtils;

/*
* Presenta una finestra in cui selezionare clienti presenti
* nella tabella ANACLI.
*/
public class Sqcliw extends JDialog
{
/**
 * Code of the chosen customer, taken from view column 1 of the selected row; initialize resets it
 * to an empty string, and select_quit sets it to empty when no row is selected.
 */
public String CLIE;
/**
 * Used only by initialize to create the adapter; a non-null constructor argument replaces this
 * default.
 */
String CONFIG_FILE = "/etc/db/bolfat.properties";
JTable      table  = null;
JPanel      panel  = null;
JTextField  ancf, clfo;
/**
 * Both the table model and the query runner; cleanUp and the close button close it.
 */
JDBCAdapter ct     = null;
/**
 * Creates the adapter, and fresh statements for printing and for the Customers editor.
 */
PTTDBUtils  pttdb  = null;

/** Creates new Sqcliw */
public Sqcliw(JFrame owner, String configFile)
{
	// Only the owner and the configuration path are recorded here; nothing touches the database
	// until run.
	super(owner);
	if(configFile != null)
	{
	  this.CONFIG_FILE = configFile;
	}
}

public Sqcliw(JDialog owner, String configFile)
{
	super(owner);
	if(configFile != null)
	{
	  this.CONFIG_FILE = configFile;
	}
}

/**
 * Must run before any button can act, because initialize creates ct, the table and both text
 * fields. Ancf prefills the customer-type field, which the user cannot edit since it is disabled.
 */
public void run(String Ancf)
{
	initialize();
	if(Ancf != "")
	{
	 ancf.setText(Ancf);
	}
	/* Seleziono automaticamente se l'annocontabile e' stato fornito */
	if(!ancf.getText().equals("") && !clfo.getText().equals(""))
	{
	 select();
	}
  this.setTitle("Gestione Clienti");
  // The dialog is modal, so this call returns only after cleanUp or the close button disposes it.
  this.setVisible(true);
}

/**
 * Called after each query that refills ct. AUTO_RESIZE_OFF keeps the widths set here, so the
 * scroll pane scrolls sideways instead of squeezing the columns. aaclfa only gets a width and
 * keeps its database name as its header.
 */
private void fireUpTable(JTable table)
{
	table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

	// JTable.getColumn throws IllegalArgumentException when no column matches, so every name below
	// must be in the query result. A column built from the model is matched by its header value,
	// so the lookups work while the headers still carry the model's names.
	TableColumn ancf_col = table.getColumn("aaancf");
	ancf_col.setHeaderValue("C");
	ancf_col.setPreferredWidth(20);
	TableColumn clfo_col = table.getColumn("aaclfo");
	clfo_col.setHeaderValue("Codice");
	clfo_col.setPreferredWidth(60);
	TableColumn clfa_col = table.getColumn("aaclfa");
	clfa_col.setPreferredWidth(60);
	TableColumn clsp_col = table.getColumn("aaclsp");
	clsp_col.setHeaderValue("Sped a");
	clsp_col.setPreferredWidth(60);
	TableColumn noco_col = table.getColumn("aanoco");
	noco_col.setHeaderValue("Nome Com.");
	noco_col.setPreferredWidth(80);
	TableColumn rsoc_col = table.getColumn("aarsoc");
	rsoc_col.setHeaderValue("Rag.Sociale");
	rsoc_col.setPreferredWidth(180);
	TableColumn rso2_col = table.getColumn("aarso2");
	rso2_col.setHeaderValue("Rag.Soc. 2");
	rso2_col.setPreferredWidth(120);
	TableColumn indi_col = table.getColumn("aaindi");
	indi_col.setHeaderValue("Indirizzo");
	indi_col.setPreferredWidth(180);
	TableColumn ind2_col = table.getColumn("aaind2");
	ind2_col.setHeaderValue("Indirizzo 2");
	ind2_col.setPreferredWidth(120);
	TableColumn tcap_col = table.getColumn("aatcap");
	tcap_col.setHeaderValue("CAP");
	tcap_col.setPreferredWidth(50);
	TableColumn loca_col = table.getColumn("aaloca");
	loca_col.setHeaderValue("Localita'");
	loca_col.setPreferredWidth(100);
	TableColumn prov_col = table.getColumn("aaprov");
	prov_col.setHeaderValue("Prov.");
	prov_col.setPreferredWidth(50);
	TableColumn nazi_col = table.getColumn("aanazi");
	nazi_col.setHeaderValue("Nazione");
	nazi_col.setPreferredWidth(80);

	TableColumn tpag_col = table.getColumn("aatpag");
	tpag_col.setHeaderValue("Pag.");
	tpag_col.setPreferredWidth(50);
	TableColumn cpag_col = table.getColumn("aacpag");
	cpag_col.setHeaderValue("C.Pag.");
	cpag_col.setPreferredWidth(60);
	TableColumn mpag_col = table.getColumn("aampag");
	mpag_col.setHeaderValue("M.Pag.");
	mpag_col.setPreferredWidth(60);
	TableColumn tlis_col = table.getColumn("aatlis");
	tlis_col.setHeaderValue("List.");
	tlis_col.setPreferredWidth(50);
	TableColumn spe1_col = table.getColumn("aaspe1");
	spe1_col.setHeaderValue("Sped. 1");
	spe1_col.setPreferredWidth(60);
	TableColumn spe2_col = table.getColumn("aaspe2");
	spe2_col.setHeaderValue("Sped. 2");
	spe2_col.setPreferredWidth(60);
	TableColumn spe3_col = table.getColumn("aaspe3");
	spe3_col.setHeaderValue("Cod.Avanz.");
	spe3_col.setPreferredWidth(60);
	TableColumn piva_col = table.getColumn("aapiva");
	piva_col.setHeaderValue("P.Iva");
	piva_col.setPreferredWidth(100);
	TableColumn cfis_col = table.getColumn("aacfis");
	cfis_col.setHeaderValue("Cod.Fisc.");
	cfis_col.setPreferredWidth(100);
	TableColumn tiva_col = table.getColumn("aativa");
	tiva_col.setHeaderValue("IVA");
	tiva_col.setPreferredWidth(30);
	TableColumn natu_col = table.getColumn("aanatu");
	natu_col.setHeaderValue("Nat.");
	natu_col.setPreferredWidth(40);
	TableColumn nles_col = table.getColumn("aanles");
	// The octal escape is the degree sign, used here as an ordinal marker.
	nles_col.setHeaderValue("N\260.L.Es.");
	nles_col.setPreferredWidth(50);
	TableColumn dles_col = table.getColumn("aadles");
	dles_col.setHeaderValue("Data L.Es.");
	dles_col.setPreferredWidth(80);
	TableColumn nprt_col = table.getColumn("aanprt");
	nprt_col.setHeaderValue("Prot.Es.");
	nprt_col.setPreferredWidth(200);
	TableColumn plaf_col = table.getColumn("aaplaf");
	plaf_col.setHeaderValue("Plafond");
	plaf_col.setPreferredWidth(60);

	TableColumn tele_col = table.getColumn("aatele");
	tele_col.setHeaderValue("Telefono");
	tele_col.setPreferredWidth(80);
	TableColumn nfax_col = table.getColumn("aanfax");
	nfax_col.setHeaderValue("N.Fax");
	nfax_col.setPreferredWidth(80);
	TableColumn mail_col = table.getColumn("aamail");
	mail_col.setHeaderValue("Mail");
	mail_col.setPreferredWidth(120);
	TableColumn mpec_col = table.getColumn("aampec");
	mpec_col.setHeaderValue("Mail PEC");
	mpec_col.setPreferredWidth(120);
	TableColumn cana_col = table.getColumn("aacana");
	cana_col.setHeaderValue("Cod.Anagr.");
	cana_col.setPreferredWidth(80);

	TableColumn iban_col = table.getColumn("aaiban");
	iban_col.setHeaderValue("IBAN");
	iban_col.setPreferredWidth(210);
	TableColumn cabi_col = table.getColumn("aacabi");
	cabi_col.setHeaderValue("ABI");
	cabi_col.setPreferredWidth(50);
	TableColumn ccab_col = table.getColumn("aaccab");
	ccab_col.setHeaderValue("CAB");
	ccab_col.setPreferredWidth(50);

	TableColumn fl20_col = table.getColumn("dzfl20");
	fl20_col.setHeaderValue("Note");
	fl20_col.setPreferredWidth(50);

}

/**
 * The code field is padded to six characters by PTTUtils.alignRightZeros and written back, so the
 * field shows the value used in the query. The >= is a string comparison within one customer type,
 * so the list starts at the typed code rather than matching it exactly. Quotes are doubled so that
 * a ' in a field cannot end the SQL literal.
 */
public void select()
{
	clfo.setText(PTTUtils.alignRightZeros(clfo.getText(), 6));
	ct.executeQuery("Select * from ANACLI " +
	" where aaancf = '" + ancf.getText().replace("'", "''") + "' " +
	"  and aaclfo >= '" + clfo.getText().replace("'", "''") + "'" +
	" order by aaancf, aaclfo");
	fireUpTable(table);
}

/**
 * Closes the dialog with CLIE set, so run returns to its caller. Column 1 is the one delcli also
 * treats as the customer code.
 */
private void select_quit()
{
	int selec = table.getSelectedRow();
	if(selec > -1)
	{
		CLIE = table.getValueAt(selec, 1).toString();
  }
	else
	{
     CLIE = "";
	}
	cleanUp();
}

/**
 * Prints every customer in landscape, ignoring the current filter, through a connection separate
 * from ct. Rows are 15 points apart, starting at y 30, and a new page starts once y reaches 540.
 * That gives rows at 30, 45 … 525, 34 per page. Text is drawn at fixed x positions, so long values
 * run into the next column. Any error is only printed to the console.
 */
private void print()
{
	String str = null;
	Statement rowsState = null;
	try
	{
  int y = 15;
	PrintJob prtjob=null;
	Graphics  graph=null;
	ResultSet rowsRes = null;
	ResultSetMetaData rowsMeta = null;
	JobAttributes ja = new JobAttributes();
	PageAttributes pa = new PageAttributes();
	pa.setOrientationRequested(PageAttributes.OrientationRequestedType.LANDSCAPE);
	// The print dialog belongs to the frame that owns this finder, also when a dialog opened it.
	if((prtjob = this.getToolkit().getPrintJob(JOptionPane.getFrameForComponent(getParent()), "Stampa Clienti", ja, pa)) != null)
  {
    graph = prtjob.getGraphics();
    graph.setFont(new Font("Courier", Font.PLAIN, 9));
		y = 30;
	  // A new statement on its own connection; the finally block closes that connection.
	  rowsState = pttdb.createDefConn();
	  rowsRes = rowsState.executeQuery("Select aaancf, aaclfo, aarsoc, aaindi, aatcap, aaloca, aaprov, aapiva " +
	                                   " from ANACLI " +
	                                   " order by aaancf, aaclfo");
	  rowsMeta = rowsRes.getMetaData();
		str = null;
		while(rowsRes.next())
		{
			// Disposing the page graphics ends the page, and the next getGraphics call on the job
			// starts a fresh one.
			if(y >= 540)
			{
			  graph.dispose();
			  graph = prtjob.getGraphics();
			  graph.setFont(new Font("Courier", Font.PLAIN, 9));
			  y = 30;
			}
			graph.drawString("|", 20, y);
      graph.drawString(rowsRes.getString("aaancf"), 30, y);
			graph.drawString("|", 50, y);
      graph.drawString(rowsRes.getString("aaclfo"), 60, y);
			graph.drawString("|", 110, y);
			if((str = rowsRes.getString("aarsoc")) != null)
      { graph.drawString(str, 120, y); }
			graph.drawString("|", 320, y);
			if((str = rowsRes.getString("aaindi")) != null)
      { graph.drawString(str, 330, y); }
			graph.drawString("|", 520, y);
			if((str = rowsRes.getString("aatcap")) != null)
      { graph.drawString(str, 530, y); }
			if((str = rowsRes.getString("aaloca")) != null)
      { graph.drawString(str, 570, y); }
			if((str = rowsRes.getString("aaprov")) != null)
      { graph.drawString(str, 710, y); }
			graph.drawString("|", 730, y);
			if((str = rowsRes.getString("aapiva")) != null)
      { graph.drawString(str, 740, y); }
			graph.drawString("|", 810, y);
			y += 15;
		}
		rowsMeta = null;
		rowsRes = null;
		graph.dispose();
		prtjob.end();
    prtjob=null;
    pa = null;
    ja = null;
  }
  } catch(Throwable err) { err.printStackTrace();
	                         System.out.println(err);
													} 
	finally
	{
	  // Each print opens its own connection: closing it releases the statement and its rows.
	  try { if(rowsState != null) rowsState.getConnection().close(); } catch(SQLException ex) {}
	}
}

/**
 * Deletes the selected customer after confirmation, using view column 0 as the type and the padded
 * column 1 as the code.
 */
private void delcli()
{ 
  String clfo = null;
	int  selec = 0;
	try
	{
  // With no row selected this is -1, and getValueAt throws. The catch reports it, and the list is
  // still refreshed below.
  selec = table.getSelectedRow();
  clfo = PTTUtils.alignRightZeros(table.getValueAt(selec, 1).toString(), 6);
	if(PTTUtils.dialoger("Confermi cancellazione?\n(cliente " + clfo + ")", (JPanel)getContentPane()) == JOptionPane.YES_OPTION)
	{
  // Echoes the delete statement to the console before it runs.
  System.out.println("Delete from ANACLI " +
	" where aaancf = '" + table.getValueAt(selec, 0).toString() + "' " +
	"  and aaclfo = '" + clfo + "'");
	// Runs on the adapter's own statement, so the row is gone before select below rebuilds the
	// list.
	ct.getStatement().executeUpdate("Delete from ANACLI " +
	" where aaancf = '" + table.getValueAt(selec, 0).toString().replace("'", "''") + "' " +
	"  and aaclfo = '" + clfo.replace("'", "''") + "'");
  }
	} catch (Throwable err) { System.out.println(err);
	                          JOptionPane.showMessageDialog(this, "Cancellazione non riuscita\n" + err); }
	// Refreshes using the filter fields, not the row that was deleted.
	select();
}

/**
 * With both fields filled it checks for an exact match. If there is none, it opens the Customers
 * editor for that padded code. If the customer exists, it only shows it. With an empty field the
 * editor opens with a null code. Errors are only printed to the console.
 */
private void add_new()
{
  Customers cst = null;
  try {
	if((ancf.getText() != null && !ancf.getText().equals("")) && (!clfo.getText().equals("")))
	{
  clfo.setText(PTTUtils.alignRightZeros(clfo.getText(), 6));
	ct.executeQuery("Select * from ANACLI " +
	" where aaancf = '" + ancf.getText().replace("'", "''") + "' " +
	"  and aaclfo = '" + clfo.getText().replace("'", "''") + "'");
	if((ct.getRowCount()) <= 0)
	{
  cst = new Customers(pttdb.createDefConn(), clfo.getText());
	cst.setVisible(true);
	select(); 
	return;
	}
	// The customer already exists: the table now shows only that row, and no editor is opened.
	fireUpTable(table);
	}
	else
	{
	cst = new Customers(pttdb.createDefConn(), null);
	cst.setVisible(true);
  select(); 
  return;
	}
  } catch (Throwable err) { System.out.println(err); }
}

/**
 * Builds the dialog's contents. ct must already hold a query result, because fireUpTable needs the
 * named columns.
 */
private JPanel getFrameContentPane()
{
  panel = new JPanel();

  panel.setLayout(new BorderLayout());
  table = new JTable(ct);
  fireUpTable(table);

  JButton loader = new JButton("Cerca");
  JButton choose = new JButton("Scegli");
  JButton delcli = new JButton("Cancella");
  JButton printer = new JButton("Stampa");
	JButton addnew = new JButton("Nuovo");
	JButton closer = new JButton("Chiudi");
  JPanel ctlpane = new JPanel();
  JPanel endpane = new JPanel();

	// Disabled, so only run can fill the type field; the code field is six wide, matching the
	// padding in select.
	ancf = new FixedTextField(1, true);
	ancf.setEnabled(false);
	clfo = new FixedTextField(6);
	ancf.setBorder(new BevelBorder(BevelBorder.LOWERED));
	clfo.setBorder(new BevelBorder(BevelBorder.LOWERED));

	JScrollPane scrollpane = new JScrollPane(table);
  choose.setMnemonic('C');
  printer.setMnemonic('p');
	addnew.setMnemonic('N');

  loader.addActionListener(new ActionListener()
  {
        public void actionPerformed(ActionEvent ae)
        {
          select();
        }
  });

  choose.addActionListener(new ActionListener()
  {
        public void actionPerformed(ActionEvent ae)
        {
          select_quit();
        }
  });

  delcli.addActionListener(new ActionListener()
  {
        public void actionPerformed(ActionEvent ae)
        {
          delcli();
        }
  });

  printer.addActionListener(new ActionListener()
  {
        public void actionPerformed(ActionEvent ae)
        {
          print();
        }
  });

  addnew.addActionListener(new ActionListener()
  {
        public void actionPerformed(ActionEvent ae)
        {
          add_new();
        }
  });

  // Unlike cleanUp, this leaves CLIE unchanged and skips the garbage-collection hint.
  closer.addActionListener(new ActionListener()
  {
        public void actionPerformed(ActionEvent ae)
        {
          try {  
          ct.close(); 
          }
          catch (Throwable err) {} 
          dispose();
        }
  });
	// The small panels keep JPanel's default FlowLayout, which ignores these position names and
	// lays components out in the order they are added.
	ctlpane.add("West", ancf);
	ctlpane.add("East", clfo);
	panel.add("North", ctlpane);
  panel.add("Center", scrollpane);
  endpane.add("West", loader);
  endpane.add("Center", choose);
  endpane.add("Center", delcli);
  endpane.add("Center", printer);
	endpane.add("Center", addnew);
	endpane.add("East", closer);
  panel.add("South", endpane);

  return panel;
}

/**
 * The order matters: the adapter and the first query come before the content pane, because
 * fireUpTable needs the query's columns. setModal must come before run calls setVisible.
 */
private void initialize()
{
  pttdb = new PTTDBUtils();
  ct = pttdb.createAdapter(CONFIG_FILE);
	ct.executeQuery("Select * from ANACLI " +
	" order by aaancf, aaclfo");
  CLIE = "";
  this.setModal(true);

  this.setSize(new Dimension(700, 500));
  this.setLocationRelativeTo(getParent());
  this.setContentPane(getFrameContentPane());

  // Closing the window goes through cleanUp, so CLIE stays empty.
  this.addWindowListener(new WindowAdapter() {
    public void windowClosing(WindowEvent e) {
      cleanUp();
    }
  });
}

/**
 * Closing ct ends the dialog's query connection, and a close failure is ignored so that dispose
 * still runs. dispose releases the blocked setVisible in run.
 */
private void cleanUp()
{
  try
  {
	  ct.close(); 
  }
  catch (SQLException ex) {}
  this.dispose();
  System.gc();
}

}

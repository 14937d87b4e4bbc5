/*
 * Shows a modal dialog that lists the tb6 and tbdati columns of the TABELLE rows in one tb3 group,
 * and returns the tb6 of the chosen row in KEY6. The constructors only store the owner and the
 * config path. run calls initialize, which builds the adapter, the table backed by it and the
 * buttons, and only then runs the group query. dt, table and outTb3Key are shared by every button
 * handler, and each handler re-queries through dt. cleanUp closes the adapter and disposes the
 * dialog, which ends the modal wait in run.
 */
package org.tornedor.sqtabw;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.JobAttributes;
import java.awt.PrintJob;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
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
import javax.swing.KeyStroke;
import javax.swing.table.TableColumn;

import org.tornedor.jdbc.JDBCAdapter;
import org.tornedor.util.PTTDBUtils;

/**
 * Sqtabw class
 *
 * Displays the records of an SQL table named TABELLE.
 * The file "/etc/db/tables.properties" contains the DB's
 * connection data fields.
 *
 * KEY6 holds the code (tb6) of the selected record;
 * it stays empty if none is selected.
 *
 *    -----------------------------------------------------
 *    | .................|------|..........................|
 *    | .................|------|..........................|
 *    | .................|------|..........................|
 *    | .................|------|..........................|
 *    | .................|------|..........................|
 *    | .................------------------------------- |
 *    |------------------          --------    --------   |
 *    |  _               _           \XXXXX/     \XXXXX/   |
 *    |  \XXXXX/     \XXXXX/                              |
 *    -----------------------------------------------------
 *                     Tipi Tabella
 */
public class Sqtabw extends JDialog {

  // data fields
  public String KEY6; //holds the key returned by exit
  /**
   * Properties path passed to the adapter and to the Tables editor; a constructor replaces it only
   * when given a non-null path.
   */
  String CONFIG_FILE="/etc/db/tables.properties";

  JTable table = null;
  JPanel panel = null;
  JDBCAdapter dt = null;
  Tables TablesDB = null;
  /**
   * Group key of the rows now listed; run, the Espandi toggle and add_new keep it in step with the
   * last query.
   */
  private String outTb3Key = null;
  PTTDBUtils pttdb = null;

  TableColumn col0 = null;
  TableColumn col1 = null;


  public Sqtabw(JFrame frame, String configFile){
    super(frame);
    //configFile are set first to avoid using the default
    if (configFile != null) CONFIG_FILE = configFile;
  }

  public Sqtabw(JFrame frame){
    this(frame, null);
  }

  public Sqtabw(JDialog frame, String configFile){
    super(frame);
    //configFile are set first to avoid using the default
    if (configFile != null) CONFIG_FILE = configFile;
  }

  public Sqtabw(JDialog frame){
    this(frame, null);
  }



  /**
   * initialize first lists the '...' group, then this query lists the rows whose tb3 equals the
   * first three characters of tb3Key, so "ABCD" gives tb3 = 'ABC'. Because the dialog is modal,
   * setVisible returns only after cleanUp disposes it, and the caller then reads KEY6.
   */
  public void run(String tb3Key){
    initialize();
    // A null key falls back to the '...' group, which is also the one initialize lists.
    if (tb3Key == null) tb3Key ="...";
	  setTitle("Tabelle " + tb3Key);

    dt.executeQuery("Select tb6, tbdati from TABELLE  where tb3 = '" +
                    tb3Key.substring(0,3) + "' order by tb6");
    outTb3Key = tb3Key;

    //refine the column labels and width
    setUpColWidth();
    setVisible(true);
  }

	/**
	 * The frame argument is not used; the owner is the one given to the constructor.
	 */
	public void run(JFrame parent_frame, String tb3Key){
		run(tb3Key);
	}


  private void select_quit(){
    int selec = table.getSelectedRow();
    // getSelectedRow gives -1 with no selection, and KEY6 then keeps the empty string set by
    // initialize; otherwise it takes column 0, the tb6 value.
    if (selec > -1) KEY6 = table.getValueAt(selec, 0).toString();
    cleanUp();
  }

  /**
   * Looks the columns up by the names the query returns and relabels their headers; only the code
   * column gets a preferred width of 70, and the description takes the rest.
   */
  private void setUpColWidth(){
    col0 = table.getColumn("tb6");
    col0.setHeaderValue("Codice");
    col0.setPreferredWidth(70);
    col1=table.getColumn("tbdati");
    col1.setHeaderValue("Descrizione");
  }


  private void print(){
	  Statement rowsState = null;
	  try {
		  Graphics graph = null;
		  PrintJob prtjob = null;
		  JobAttributes ja = new JobAttributes();

      // getPrintJob returns null when the print dialog is cancelled, and then nothing is drawn and
      // no connection is opened.
      if ((prtjob=this.getToolkit().getPrintJob(JOptionPane.getFrameForComponent(this.getParent()), "Stampa Tabelle", ja, null)) != null) {
  			graph = prtjob.getGraphics();
  			graph.setFont (new java.awt.Font("Courier", Font.PLAIN, 9));

  			// The rows come from a separate statement over every tb3 group rather than from the
  			// table model, so the printout covers all groups in tb3, tb6 order.
  			rowsState = pttdb.createDefConn();
	  		ResultSet rowsRes = rowsState.executeQuery("Select tb3, tb6, tbdati from TABELLE  order by tb3, tb6");
		  	ResultSetMetaData rowsMeta = rowsRes.getMetaData();

			  int y = 20; //initial gap
  			while (rowsRes.next()){
  				// Rows sit at y = 20, 35 and so on up to 740; after 49 rows y reaches 755, so the
  				// page is ended and the next row starts a new page at 20.
  				if (y >= 750){
  					graph.dispose();
  					graph = prtjob.getGraphics();
  					graph.setFont (new java.awt.Font("Courier", Font.PLAIN, 9));
  					y = 20;
  				}
          // Bars at x 10, 70, 130 and 500 frame the three values drawn at x 20, 80 and 140.
          graph.drawString("|", 10, y);
          graph.drawString(rowsRes.getString("tb3"), 20, y);
          graph.drawString("|", 70, y);
          graph.drawString(rowsRes.getString("tb6"), 80, y);
          graph.drawString("|", 130, y);
          graph.drawString(rowsRes.getString("tbdati"), 140, y);
          graph.drawString("|", 500, y);
  				y += 15; //interligne 15
			  }
			rowsMeta=null;
			rowsRes=null;
			graph.dispose();  // this empties the print buffer
			prtjob.end();     // and this prints the page to the printer
			prtjob=null;
      }
		} catch(Throwable error) {
    // A failure in the print job or in the query is logged and shown in a dialog, and the finally
    // block still closes the connection.
    error.printStackTrace();
    System.out.println(error);
    JOptionPane.showMessageDialog(this, "Stampa non riuscita\n" + error);
		} finally {
		  // each print opens its own connection: closing it releases the statement and its rows
		  try { if (rowsState != null) rowsState.getConnection().close(); } catch (SQLException se) {}
		}

  } // end of print routine
	
  private void add_new(){
    try {
    	if (outTb3Key == null) outTb3Key = "...";
      // Tables is modal, so setVisible blocks until the editor is closed; only then does the list
      // re-query, showing the rows inserted or deleted there.
      TablesDB=new Tables(CONFIG_FILE, outTb3Key);
      TablesDB.setVisible(true);
      dt.executeQuery("Select tb6, tbdati from TABELLE  where tb3 = '" +
                      outTb3Key.substring(0,3) + "' order by tb6");
    } catch(Throwable error) {
      System.out.println(error);
      JOptionPane.showMessageDialog(this, "Operazione non riuscita\n" + error);
    }
  } //end of add_new

  private JPanel getFrameContentPane(){

    panel = new JPanel();
    panel.setLayout (new BorderLayout());
    // The table uses the adapter as its model, so each dt.executeQuery changes what the table
    // shows.
    table = new JTable(dt);
    JButton choose = new JButton("Scegli");
    JButton print = new JButton("Stampa");
    JButton addnew = new JButton("Nuova");
    JButton expand = new JButton("Espandi");
    JPanel pane = new JPanel();
    JPanel endpane = new JPanel();
    JScrollPane scrollpane = new JScrollPane(table);

    //once the viewer is active you may rename or resize the columns
    setUpColWidth();

    choose.setMnemonic('C');
    addnew.setMnemonic('N');
    print.setMnemonic('P');
    expand.setMnemonic('E');

    choose.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent ae){
        select_quit();
      }
    });

    print.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent ae){
        print();
      }
    });

    expand.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent ae){
        // With a row selected, Espandi lists the group whose tb3 equals that row's tb6, so a row
        // coded ABC shows the rows with tb3 = 'ABC', and the button turns into Indietro.
        if (expand.getText() == "Espandi" && table.getSelectedRow() > -1){
          outTb3Key = table.getValueAt(table.getSelectedRow(), 0).toString();
          dt.executeQuery("Select tb6, tbdati from TABELLE  where tb3 = '" +
                          outTb3Key + "' order by tb6");
          expand.setText("Indietro");
        }
        else {
          // Without a selection, or when the button reads Indietro, the list goes back to the
          // '...' group.
          dt.executeQuery("Select tb6, tbdati from TABELLE  where tb3 = '...' order by tb6");
          expand.setText("Espandi");
          outTb3Key = "...";
        }
			  setTitle("Tabelle " + outTb3Key);
      }
    });

    addnew.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent ae){
        add_new();
      }
    });

    getRootPane().registerKeyboardAction(new ActionListener(){
			public void actionPerformed (ActionEvent ae){
				cleanUp();
			} },
      KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),
      javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);

    // With no constraint the scroll pane takes the BorderLayout centre.
    panel.add(scrollpane);
    // endpane keeps JPanel's FlowLayout, which ignores these constraint strings, so the buttons
    // appear in add order: Scegli, Espandi, Stampa, Nuova.
    endpane.add("West", choose);
    endpane.add("Center", expand);
    endpane.add("Center", print);
    endpane.add("East", addnew);
    panel.add("South", endpane);

    return panel;
  }

  /**
   * The adapter must exist and hold a query result before getFrameContentPane, since the table is
   * built on it and setUpColWidth needs its columns.
   */
  private void initialize(){
    pttdb = new PTTDBUtils();
    dt = pttdb.createAdapter(CONFIG_FILE);
    dt.executeQuery("Select tb6, tbdati from TABELLE  where tb3 = '...' order by tb6");
    // Reset so a dialog closed without Scegli returns an empty key.
    KEY6 = "";
    setModal(true);
    setSize(new Dimension(500,300));
    setLocationRelativeTo(getParent());
    setContentPane(getFrameContentPane());
    addWindowListener(new WindowAdapter(){
      public void windowClosing(WindowEvent e){
	      cleanUp();
      }
    });
  }

  /**
   * Escape, the window close box and Scegli all end here; a failing close is ignored so the dialog
   * is still disposed.
   */
  private void cleanUp(){
  	try {
  	  dt.close(); //that's all the connection you need
  	} catch (SQLException se){
	  } //end catch
    dispose();
    System.gc();
  } //end cleanUp

}

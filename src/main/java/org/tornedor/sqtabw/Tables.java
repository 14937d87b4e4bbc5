/*
 * Runs a modal form that inserts and deletes TABELLE rows over its own JDBC connection. The
 * constructor stores the config path and an optional starting Tipo value, then initialize opens
 * the connection from the properties file and builds a fixed-position panel of labels, fields and
 * buttons. Insert, fired by its button or by Enter, and delete each bind the field texts into a
 * prepared statement through execQuery. After either one succeeds, the code and description fields
 * are cleared and Tipo is kept for the next entry. The caller must show the dialog, and Escape or
 * closing the window releases the statement and connection before disposing it.
 */
package org.tornedor.sqtabw;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.BevelBorder;

import org.tornedor.util.FixedTextField;

/**
 * Tables class
 *
 * Inserts and deletes records of the SQL table TABELLE
 *
 * Template table
 * CREATE TABLE "TABELLE" (
 *    "tb3"         char(   3) NOT NULL,
 *    "tb6"         char(   6) NOT NULL,
 *    "tbdati"      char(  60) NOT NULL default '',
 *    PRIMARY KEY ("tb3","tb6")
 * );
 *
 * Tables.
 *    -----------------------------------------
 *    | ...| .......|..................  |-------------------- |
 *    |----|--------|---------------------|                     |
 *    | Tipo : | ....... |                                    |
 *    | Codice  : |...... |                                   |
 *    | Desc.  : |                                              |
 *    |  .../ASP/CFR/CON/COM/LIS/MEZ/PAG/PRT/STA/XAB          |
 *    |                      --------    --------             |
 *    |                      \ INS  /     \ DEL  /            |
 *    -----------------------------------------
 */
public class Tables extends JDialog {

  //constants
  final String Version = "1.0.1";
  /**
   * Sizes for the null layout: a 180-pixel-high window leaves room under the buttons placed at y
   * 90 with height 28.
   */
  static int WDW_W = 410;
  static int WDW_H = 180;
  static int BTN_W = 120;
  static int BTN_H = 28;
  /**
   * Resolved under the working directory, not from the filesystem root; see createConn.
   */
  String CONFIG_FILE="/etc/db/tables.properties";

  // data fields
  String cfgURL, cfgDriver, cfgUser, cfgPassw;
  /**
   * Used by execQuery; stays null when createConn fails.
   */
  Connection conn = null;
  Statement defState = null;


  // Layout
  JPanel panel1 = null;

  // Labels
  JLabel tb3l = new JLabel("Tipo");
  JLabel tb6l = new JLabel("Codice");
  JLabel tbdatil = new JLabel("Descrizione");
  JLabel bolfatl = new JLabel(".../ASP/CFR/CON/COM/LIS/MEZ/PAG/PRT/STA/XAB");
  JLabel crdts = new JLabel("(c)2002-2020 Copyright Jane Roe");

  // textfields
  JTextField tb3 = new FixedTextField(3, true);
  JTextField tb6 = new FixedTextField(6, true);
  JTextField tbdati= new FixedTextField(60);

  /**
   * Starting Tipo value, copied into the tb3 field by setUpTextFields.
   */
  String inTB3 = null;

  // buttons
  JButton del_button = new JButton("Elimina");
  JButton ins_button = new JButton("Inserisci");

  /**
   * Logs only the source name and the message.
   */
  private void notify_error(String generator, Throwable error) {
    System.out.println("------ caught an error ------");
    //print stack trace as needed...
    System.out.println(generator + ": " + error.getMessage());
  } //end of notify_error

  private void createConn(){
    try {
 		  // Use a URL to access a local resource
      Properties props = new Properties();
      FileInputStream in = new FileInputStream(new URL("file://" + System.getProperty("user.dir") + CONFIG_FILE).getFile());
      props.load(in);
      in.close();

 	    // Expected keys are database, driver, db_user and db_pwd.
 	    cfgURL      = props.getProperty("database");
      cfgDriver   = props.getProperty("driver");
      cfgUser     = props.getProperty("db_user");
      cfgPassw    = props.getProperty("db_pwd");

      System.out.println("Opening db connection to '" + cfgURL + "'...");

      // This loads the database driver
      Class.forName(cfgDriver);   //<db>Driver

      // Obtain a Connection
      conn = DriverManager.getConnection(cfgURL, cfgUser, cfgPassw);
      defState = conn.createStatement();

    } catch (FileNotFoundException filerr) {
      // On failure whatever was opened is closed and the dialog disposed, yet initialize still
      // goes on building the form.
      notify_error("createConn", filerr);
      cleanUp();
      dispose();
    } catch (Throwable error) {
      notify_error("createConn", error);
      cleanUp();
      dispose();
  	}

  } //end of createConn
  
  // runs the statement with the given values bound to its placeholders; false when it failed
  private boolean execQuery(String query, String... params){
		try (PreparedStatement state = conn.prepareStatement(query)) {
		  // Placeholders are numbered from 1, so params[0] fills the first ?; try-with-resources
		  // closes the statement whether it succeeds or fails.
		  for (int i = 0; i < params.length; i++) state.setString(i + 1, params[i]);
		  state.execute();
		  return true;
		} catch (SQLException se) {
    notify_error("execQuery", se);
		 	se.printStackTrace();
		  // Returning false lets the caller keep the fields as typed.
		  JOptionPane.showMessageDialog(this, "Operazione non riuscita\n" + se.getMessage());
		  return false;
  	}
  }



  /**
   * Labels sit in a column at x 15, with rows at y 15, 35 and 55.
   */
  private void setUpLabels(){
    try {
      tb3l.setBounds(15,15,50,20);
      tb6l.setBounds(15,35,80,20);
      tbdatil.setBounds(15,55,80,20);
      bolfatl.setBounds(145,15,300,20);
    } catch (Throwable error) {
      notify_error("setUpLabels", error);
    }
  } //end setUpLabels

  private void setUpTextFields(){
    try {
      //tipo
      tb3.setBorder(new BevelBorder(BevelBorder.LOWERED));
      tb3.setBounds(95,15,40,20);
      // Prefills Tipo with the group given to the constructor.
      tb3.setText(inTB3);
      //codice
      tb6.setBorder(new BevelBorder(BevelBorder.LOWERED));
      tb6.setBounds(95,35,70,20);

      tbdati.setBorder(new BevelBorder(BevelBorder.LOWERED));
      tbdati.setBounds(95,55,250,20);

    } catch (Throwable error) {
      notify_error("setUpTextFields", error);
  	}
  } //end of setUpTextFields

  private void setUpButtons(){
		try {
		  ins_button.setMnemonic('I');
			ins_button.setBounds(40,90,BTN_W,BTN_H);
			ins_button.addActionListener(new insert());

		  del_button.setMnemonic('E');
			del_button.setBounds(255,90,BTN_W,BTN_H);
			del_button.addActionListener(new delete());

		} catch (Throwable error) {
		  notify_error("setUpButtons", error);
		}
  } //end setUpButtons

  private void setUpKeyStrokes(){
		try {
		  // Enter anywhere in the window inserts, just like the Inserisci button.
		  getRootPane().registerKeyboardAction(new insert(),
			  KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
				javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);

			getRootPane().registerKeyboardAction(new ActionListener(){
				public void actionPerformed (ActionEvent ae){
          cleanUp();
          dispose();
				} },
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),
				javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);
		} catch (Throwable error) {
		  notify_error("setUpKeyStrokes", error);
		}
  } //end of setUpKeyStrokes

	/**
	 * On success only code and description are cleared, so several codes can be entered under one
	 * Tipo.
	 */
	class insert implements ActionListener {
	  public void actionPerformed(ActionEvent ae) {
    	if (!execQuery("insert into TABELLE (tb3, tb6, tbdati)  values(?, ?, ?)",
  			tb3.getText(),
  			tb6.getText(),
  			tbdati.getText())) return;
      tb6.setText("");
      tbdati.setText("");
  	}
	}

	/**
	 * Matches on tb3 and tb6 alone, so the description field plays no part in a delete.
	 */
	class delete implements ActionListener {
	  public void actionPerformed(ActionEvent ae) {
    	if (!execQuery("delete from TABELLE where tb3=? " +
    		"and tb6=?",
  			tb3.getText(), tb6.getText())) return;
    	tb6.setText("");
      tbdati.setText("");
  	}
	}


  /**
   * Built once; the null layout places each component by the bounds its setUp method gives it, so
   * those must run before the adds.
   */
  private JPanel getFrameContentPane(){

    if (panel1 == null) {
      try {
				panel1 = new JPanel();
				panel1.setLayout(null);

				//labels
				setUpLabels();
				panel1.add(tb3l);
				panel1.add(tb6l);
				panel1.add(tbdatil);
				panel1.add(bolfatl);

				//fields
				setUpTextFields();
				panel1.add(tb3);
				panel1.add(tb6);
				panel1.add(tbdati);

				// buttons
				setUpButtons();
				panel1.add(ins_button);
				panel1.add(del_button);
      } catch (Throwable error) {
        notify_error("getFrameContentPane", error);
      }
    }

    return panel1;
  }

  /**
   * The connection is opened before the form is built, so a failure there is only logged.
   */
  private void initialize(){
    try {
      createConn();
      setModal(true);
      setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      setTitle("Tabelle v" + Version);
      setContentPane(getFrameContentPane());
      setUpKeyStrokes();
      setSize(WDW_W,WDW_H);
      setResizable(false);
      setLocationRelativeTo(this.getParent());
      // The listener closes the database resources before the dialog is disposed.
      addWindowListener(new WindowAdapter(){
		    public void windowClosing(WindowEvent close){
	        cleanUp();
          dispose();
  			}
      });
    } catch (Throwable error) {
      notify_error("initialize", error);
  	}
  }  //end initialize

  /**
   * Closes the statement before its connection; a failure on close is ignored.
   */
  private void cleanUp(){
  	try {
  	  // both stay null when createConn failed
  	  if (defState != null) defState.close();
  	  if (conn != null) conn.close();
  	} catch (SQLException se){}
    System.gc();
  }

  /**
   * Called by the viewer with its config path and current group; initialize runs here, so the
   * connection opens as soon as the dialog is constructed.
   */
  public Tables(String configFile, String tb3Key){
    if (configFile != null) CONFIG_FILE = configFile;
    inTB3 = tb3Key;
    initialize();
  } //end of constructor used from the viewer

  public Tables(String configFile){
    this(configFile, null);
  }

  public Tables(){
    this(null, null);
  }


} //fine Tables

/*
 * Runs a modal Swing dialog that loads, edits and saves one price-list row of the ORDLIS table,
 * keyed by client code, list code and the fl20 text, plus a free-text note kept in ORDCOM.
 * initialize opens the default connection first, then setUpFields pre-fills the client and calls
 * check_fields, which looks the row up through getDBfields and switches to update mode when the
 * row exists. Salva or Enter goes through save_header, which validates the key, builds query and
 * queryParams with insertOrdlis or updateOrdlis and runs them through execPrepared. The inMode and
 * reshow fields carry the insert/update cycle from one press to the next. Reads go through
 * queryPrepared, which shares defRes and closes the previous read's statement. Chiudi, Escape and
 * the title-bar close all call cleanUp, which closes the connections.
 */
package org.tornedor.ordlis;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.JobAttributes;
import java.awt.PrintJob;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.BevelBorder;

import org.tornedor.jdbc.JDBCAdapter;
import org.tornedor.sqcliw.Sqcliw;
import org.tornedor.sqtabw.Sqtabw;
import org.tornedor.util.FixedTextField;
import org.tornedor.util.FloatField;
import org.tornedor.util.PTTDBUtils;
import org.tornedor.util.PTTUtils;

/**
 * One instance holds all form state in its fields; both constructors end in initialize, so the
 * dialog is fully built and sized before the caller shows it.
 */
public class Ordlis extends JDialog { 

/**
 * Path handed to PTTDBUtils.createAdapter and to both finder dialogs when they are first created.
 */
static final String CONFIG_FILE = "/etc/db/ordlis.properties";
static java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();

static final int ORDI = 0;

/**
 * WIDTH and HEIGHT are the client-area size given to setSize and used to place the status bar; the
 * other three are the preferred heights of the control, edit and end panes.
 */
static int  WIDTH  =  700,
            HEIGHT   =  472, 
        CTLP_H   =   70,// Control panel...
        EDITP_H  =  300, // Edit panel...
        ENDP_H   =   60; // End pane...

/**
 * In update mode, a Salva while this is true only clears it and writes nothing, so a loaded or
 * freshly inserted row needs one more Salva before it is updated.
 */
boolean reshow = true;
boolean insert_mode = false;
/**
 * Set by getDBfields when the key lookup returns a row, and read by check_fields right after it.
 */
boolean found = false;
String oldClie = "";

/**
 * Built by insertOrdlis or updateOrdlis and run by save_header through execPrepared; the number
 * and order of entries in queryParams must match the placeholders in query.
 */
String query;
String[] queryParams;

/**
 * Used here only so that cleanUp can close it.
 */
JDBCAdapter jdbc = PTTDBUtils.createAdapter (CONFIG_FILE);
/**
 * Only its connection is used, to prepare every statement in this class; it stays null until
 * initialize sets it.
 */
Statement defState;
/**
 * Latest result set from queryPrepared; its statement stays open until the next queryPrepared call
 * closes it.
 */
ResultSet defRes;
ResultSetMetaData defMeta;
/**
 * Client code from the constructor; when it is non-empty it pre-fills clie in setUpFields and
 * again in each reset_fields.
 */
String inClie;
int inSubb, inDisp;
/**
 * 'I' means the next save inserts, 'U' means it updates the row whose key fields are locked.
 */
char inMode;

JPanel panel           = null,
       ctlpane         = null,
       editpane        = null,
       endpane         = null;

JLabel cliel         = new JLabel ("Cliente"),
       artil         = new JLabel ("Articolo"),
       tpagl         = new JLabel ("Pagam."),
       tlisl         = new JLabel ("Listino"),
       datel         = new JLabel ("Data"),
       declie        = new JLabel (),
       status        = new JLabel ("(c)2002-2010 Copyright Example Soft");

/**
 * On screen fil1..fil5 head the columns and mtc1..mtc5 head the rows of the grid of pr01..pr25;
 * tlis and tpag accept "?" to open the table finder, and clie accepts "?" to open the client
 * finder.
 */
JTextField clie      = new FixedTextField (6),
           tlis      = new FixedTextField (3, true),
           mtc1      = new FloatField (5,4),
           mtc2      = new FloatField (5,4),
           mtc3      = new FloatField (5,4),
           mtc4      = new FloatField (5,4),
           mtc5      = new FloatField (5,4),
           fil1      = new FloatField (5,4),
           fil2      = new FloatField (5,4),
           fil3      = new FloatField (5,4),
           fil4      = new FloatField (5,4),
           fil5      = new FloatField (5,4),
           pr01      = new FloatField (7,4),
           pr02      = new FloatField (7,4),
           pr03      = new FloatField (7,4),
           pr04      = new FloatField (7,4),
           pr05      = new FloatField (7,4),
           pr06      = new FloatField (7,4),
           pr07      = new FloatField (7,4),
           pr08      = new FloatField (7,4),
           pr09      = new FloatField (7,4),
           pr10      = new FloatField (7,4),
           pr11      = new FloatField (7,4),
           pr12      = new FloatField (7,4),
           pr13      = new FloatField (7,4),
           pr14      = new FloatField (7,4),
           pr15      = new FloatField (7,4),
           pr16      = new FloatField (7,4),
           pr17      = new FloatField (7,4),
           pr18      = new FloatField (7,4),
           pr19      = new FloatField (7,4),
           pr20      = new FloatField (7,4),
           pr21      = new FloatField (7,4),
           pr22      = new FloatField (7,4),
           pr23      = new FloatField (7,4),
           pr24      = new FloatField (7,4),
           pr25      = new FloatField (7,4),
           tpag      = new FixedTextField (3, true),
           daup  = new JTextField(""), // oldaup
           fl20      = new FixedTextField (20);

/**
 * Note editor built anew by each call to notes and read by its OK listener.
 */
JTextArea ta = null;

JButton  saveButton = new JButton ("Salva"),
     printButton = new JButton ("Stampa"),
     noteButton  = new JButton ("Note"),
     exitButton  = new JButton ("Chiudi");

/**
 * Both finders are created on first use and reused after that, so a second lookup opens the same
 * dialog object.
 */
Sqtabw sqtabw = null;
Sqcliw sqcliw = null;

/**
 * inClie is stored before initialize because setUpFields, called from initialize, reads it to
 * pre-fill and look up the client.
 */
public Ordlis (JFrame owner, String Cliente)  {
  super (owner);  
  inClie = Cliente;
  initialize ();
}

/**
 * With no owner and no client the form opens blank in insert mode.
 */
public Ordlis () { this (null, null); }

/**
 * Re-enables the key fields, which a lookup disables, clears every value and goes back to insert
 * mode. clie is refilled from inClie when the dialog was opened for a given client.
 */
private void reset_fields()  {
  inMode = 'I';
  reshow = true;
  clie.setEnabled (true);
  tlis.setEnabled (true);
  fl20.setEnabled (true);
  // With no client given, clie is emptied; otherwise the given client is put back so the next
  // entry is for the same client.
  if (inClie != null && inClie.length () > 0) 
    clie.setText (inClie); else clie.setText ("");
  tlis.setText ("");
  declie.setText ("");
  mtc1.setText ("");
  mtc2.setText ("");
  mtc3.setText ("");
  mtc4.setText ("");
  mtc5.setText ("");
  fil1.setText ("");
  fil2.setText ("");
  fil3.setText ("");
  fil4.setText ("");
  fil5.setText ("");
  pr01.setText ("");
  pr02.setText ("");
  pr03.setText ("");
  pr04.setText ("");
  pr05.setText ("");
  pr06.setText ("");
  pr07.setText ("");
  pr08.setText ("");
  pr09.setText ("");
  pr10.setText ("");
  pr11.setText ("");
  pr12.setText ("");
  pr13.setText ("");
  pr14.setText ("");
  pr15.setText ("");
  pr16.setText ("");
  pr17.setText ("");
  pr18.setText ("");
  pr19.setText ("");
  pr20.setText ("");
  pr21.setText ("");
  pr22.setText ("");
  pr23.setText ("");
  pr24.setText ("");
  pr25.setText ("");
  tpag.setText ("");
  daup.setText ("0");
  fl20.setText ("");
}
private void check_clie (JTextField field)  {
  // check_clie: Checks client code field. If there is a "?" aka sqcliw
  // it runs sqcliw and fills the field.
  // Then adds leading zeros to the field.
  if (field.getText ().indexOf ("?") >= 0) field.setText (clifinder ());
  // Padding runs even when the finder failed and returned an empty string; save_header then
  // rejects a blank or "000000" client.
  field.setText (PTTUtils.alignRightZeros (field.getText (), 6));
}

private void check_table (JTextField field, String Tb3) {
  // check_table: like check_clie(), without the leading zeros
  if (field.getText ().indexOf ("?") >= 0) field.setText (tabfinder (Tb3));
}

/**
 * Called from setUpFields and from every save. A lookup runs only when client and list are both
 * filled and the form is not already in update mode; a hit loads the row, locks the key fields and
 * returns at once, leaving the loaded values untouched.
 */
private void check_fields ()  {
  // Loads the record from the database if it exists, otherwise
  // checks client and tables and sets empty numeric fields to "0"
  if (clie.getText ().length () > 0 && tlis.getText ().length () > 0 && inMode != 'U') { 
    // The client is padded before the lookup, so the key queried has the same padded form that
    // check_clie gives the value that insert later stores.
    clie.setText (PTTUtils.alignRightZeros (clie.getText (), 6));
    getDBfields ();
    // Locking clie, tlis and fl20 keeps the key unchanged, so the update's where clause matches
    // the row that was just loaded.
    if (found) {   
     clie.setEnabled (false);
     tlis.setEnabled (false);
     fl20.setEnabled (false);
     inMode = 'U';
     show_declie ();
     return ;
    }
  }
  // Reached in insert mode when nothing was found or a key field is empty, and in update mode on
  // every save.
  oldClie     = clie.getText ();
  check_clie (clie);  
  show_declie ();
  
  // Each "?" in the list or payment field is replaced by the key chosen in the matching finder
  // table, or by an empty string if the finder fails.
  check_table (tlis, "LIS");
  check_table (tpag, "PAG");

  // Every blank or whitespace-only numeric field becomes "0" before it is bound, so the insert and
  // the update receive no empty strings for these columns.
  if (mtc1.getText () == null || mtc1.getText ().trim ().length () <= 0) mtc1.setText("0");
  if (mtc2.getText () == null || mtc2.getText ().trim ().length () <= 0) mtc2.setText("0");
  if (mtc3.getText () == null || mtc3.getText ().trim ().length () <= 0) mtc3.setText("0");
  if (mtc4.getText () == null || mtc4.getText ().trim ().length () <= 0) mtc4.setText("0");
  if (mtc5.getText () == null || mtc5.getText ().trim ().length () <= 0) mtc5.setText("0");

  if (fil1.getText () == null || fil1.getText ().trim ().length () <= 0) fil1.setText("0");
  if (fil2.getText () == null || fil2.getText ().trim ().length () <= 0) fil2.setText("0");
  if (fil3.getText () == null || fil3.getText ().trim ().length () <= 0) fil3.setText("0");
  if (fil4.getText () == null || fil4.getText ().trim ().length () <= 0) fil4.setText("0");
  if (fil5.getText () == null || fil5.getText ().trim ().length () <= 0) fil5.setText("0");

  if (pr01.getText () == null || pr01.getText ().trim ().length () <= 0) pr01.setText("0");
  if (pr02.getText () == null || pr02.getText ().trim ().length () <= 0) pr02.setText("0");
  if (pr03.getText () == null || pr03.getText ().trim ().length () <= 0) pr03.setText("0");
  if (pr04.getText () == null || pr04.getText ().trim ().length () <= 0) pr04.setText("0");
  if (pr05.getText () == null || pr05.getText ().trim ().length () <= 0) pr05.setText("0");

  if (pr06.getText () == null || pr06.getText ().trim ().length () <= 0) pr06.setText("0");
  if (pr07.getText () == null || pr07.getText ().trim ().length () <= 0) pr07.setText("0");
  if (pr08.getText () == null || pr08.getText ().trim ().length () <= 0) pr08.setText("0");
  if (pr09.getText () == null || pr09.getText ().trim ().length () <= 0) pr09.setText("0");
  if (pr10.getText () == null || pr10.getText ().trim ().length () <= 0) pr10.setText("0");

  if (pr11.getText () == null || pr11.getText ().trim ().length () <= 0) pr11.setText("0");
  if (pr12.getText () == null || pr12.getText ().trim ().length () <= 0) pr12.setText("0");
  if (pr13.getText () == null || pr13.getText ().trim ().length () <= 0) pr13.setText("0");
  if (pr14.getText () == null || pr14.getText ().trim ().length () <= 0) pr14.setText("0");
  if (pr15.getText () == null || pr15.getText ().trim ().length () <= 0) pr15.setText("0");

  if (pr16.getText () == null || pr16.getText ().trim ().length () <= 0) pr16.setText("0");
  if (pr17.getText () == null || pr17.getText ().trim ().length () <= 0) pr17.setText("0");
  if (pr18.getText () == null || pr18.getText ().trim ().length () <= 0) pr18.setText("0");
  if (pr19.getText () == null || pr19.getText ().trim ().length () <= 0) pr19.setText("0");
  if (pr20.getText () == null || pr20.getText ().trim ().length () <= 0) pr20.setText("0");

  if (pr21.getText () == null || pr21.getText ().trim ().length () <= 0) pr21.setText("0");
  if (pr22.getText () == null || pr22.getText ().trim ().length () <= 0) pr22.setText("0");
  if (pr23.getText () == null || pr23.getText ().trim ().length () <= 0) pr23.setText("0");
  if (pr24.getText () == null || pr24.getText ().trim ().length () <= 0) pr24.setText("0");
  if (pr25.getText () == null || pr25.getText ().trim ().length () <= 0) pr25.setText("0");
}

private void show_declie () {
  try {
    // Fills the client name label. A missing row or other error is only printed to the console,
    // and declie keeps its previous text (reset_fields clears it) when the name is null.
    defRes = queryPrepared ("Select aarsoc from ANACLI " +
                            "where aaancf = 'C'  and aaclfo = ?", clie.getText ());
    defMeta = defRes.getMetaData ();
    defRes.next ();
    if (defRes.getString ("aarsoc") != null) declie.setText (defRes.getString ("aarsoc"));
  } catch (Throwable error) {
    System.out.println ("do'h! " + error);
  }
}

/**
 * Builds only the statement and its parameters; save_header runs them. The two key values, then
 * mtc, fil and the five price groups fill 37 placeholders, oltpag and dzfl20 take two more, and
 * oldaup is set by the database's now(), which gives 40 columns for 39 parameters.
 */
private void insertOrdlis () {

  query = ("Insert into ORDLIS (olclie, oltlis, olmtc1, " + 
     "olmtc2, olmtc3, olmtc4, olmtc5, olfil1, olfil2, olfil3, olfil4, olfil5, " + 
     "olpr01, olpr02, olpr03, olpr04, olpr05, olpr06, olpr07, olpr08, olpr09, " +
     "olpr10, olpr11, olpr12, olpr13, olpr14, olpr15, olpr16, olpr17, olpr18, olpr19, "  + 
     "olpr20, olpr21, olpr22, olpr23, olpr24, olpr25, oltpag, oldaup, dzfl20) " + 
     "values( ?," +
     " ?," +
     " ?, ?, ?, ?, ?," +
     " ?, ?, ?, ?, ?," +
     " ?, ?, ?, ?, ?," +
     " ?, ?, ?, ?, ?," +
     " ?, ?, ?, ?, ?," +
     " ?, ?, ?, ?, ?," +
     " ?, ?, ?, ?, ?," +
     " ?," +
     " now()," + 
     " ?)");
  // The order follows the column list: clie is parameter 1, mtc1 is 3, fil1 is 8, pr01 is 13, pr25
  // is 37, tpag is 38 and fl20 is 39.
  queryParams = new String[] {
     clie.getText (), tlis.getText (),
     mtc1.getText (), mtc2.getText (), mtc3.getText (), mtc4.getText (), mtc5.getText (),
     fil1.getText (), fil2.getText (), fil3.getText (), fil4.getText (), fil5.getText (),
     pr01.getText (), pr02.getText (), pr03.getText (), pr04.getText (), pr05.getText (),
     pr06.getText (), pr07.getText (), pr08.getText (), pr09.getText (), pr10.getText (),
     pr11.getText (), pr12.getText (), pr13.getText (), pr14.getText (), pr15.getText (),
     pr16.getText (), pr17.getText (), pr18.getText (), pr19.getText (), pr20.getText (),
     pr21.getText (), pr22.getText (), pr23.getText (), pr24.getText (), pr25.getText (),
     tpag.getText (),
     fl20.getText () };
}

/**
 * Every parameter is bound as a string. The statement is left open because closing it would also
 * close the ResultSet returned to the caller; it is closed by the next query, which replaces defRes.
 */
private ResultSet queryPrepared (String sql, String... params) throws SQLException {
  // Closing the previous statement also closes the result set it produced, so any ResultSet from
  // an earlier call must be fully read before the next query.
  if (defRes != null) try { defRes.getStatement ().close (); } catch (SQLException ignored) { }
  // Throws NullPointerException if called before initialize has set defState.
  PreparedStatement ps = defState.getConnection ().prepareStatement (sql);
  for (int i = 0; i < params.length; i++) ps.setString (i + 1, params[i]);
  return ps.executeQuery ();
}

/**
 * Runs one write statement and always closes it; the result is true only when execute raised no
 * SQLException.
 */
private boolean execPrepared (String sql, String... params) {
  PreparedStatement ps = null;
  try {
    ps = defState.getConnection ().prepareStatement (sql);
    for (int i = 0; i < params.length; i++) ps.setString (i + 1, params[i]);
    ps.execute ();
    return true;
  } catch (SQLException error) {
    // Errors are reported and swallowed: callers see a failed write only as a false result.
    notify_error ("execQuery", error);
    return false;
  } finally {
    if (ps != null) try { ps.close (); } catch (SQLException ignored) { }
  }
}

/**
 * Builds a 43-parameter update: 40 for the set list and 3 for the where clause. The key columns
 * are rewritten with the same field values the where clause compares, since update mode locks
 * those fields.
 */
private void updateOrdlis () {

  query = ("update ORDLIS " +
     "   set olclie = ?" +      //  1
     "     , oltlis = ?" +      //  2
     "     , oltpag = ?" +      //  3
     "     , olmtc1 = ?" +         
     "     , olmtc2 = ?" +         
     "     , olmtc3 = ?" +         
     "     , olmtc4 = ?" +         
     "     , olmtc5 = ?" +         
     "     , olfil1 = ?" +         
     "     , olfil2 = ?" +         
     "     , olfil3 = ?" +         
     "     , olfil4 = ?" +         
     "     , olfil5 = ?" +         
     "     , olpr01 = ?" +     
     "     , olpr02 = ?" +     
     "     , olpr03 = ?" +     
     "     , olpr04 = ?" +     
     "     , olpr05 = ?" +     
     "     , olpr06 = ?" +     
     "     , olpr07 = ?" +     
     "     , olpr08 = ?" +     
     "     , olpr09 = ?" +     
     "     , olpr10 = ?" +     
     "     , olpr11 = ?" +
     "     , olpr12 = ?" +
     "     , olpr13 = ?" +
     "     , olpr14 = ?" +
     "     , olpr15 = ?" +
     "     , olpr16 = ?" +
     "     , olpr17 = ?" +
     "     , olpr18 = ?" +
     "     , olpr19 = ?" +
     "     , olpr20 = ?" +
     "     , olpr21 = ?" +
     "     , olpr22 = ?" +
     "     , olpr23 = ?" +
     "     , olpr24 = ?" +
     "     , olpr25 = ?" +
     "     , oltpag = ?" +    //  3
     "     , oldaup = now() " + 
     "     , dzfl20 = ?" + 
     " where olclie = ?" +  //  1
     "   and oltlis = ?" + //  2
     "   and dzfl20 = ?");
  // Positions: clie 1, tlis 2, tpag 3, mtc1 4, fil1 9, pr01 14, pr25 38, tpag again 39, fl20 40,
  // then clie, tlis and fl20 as 41 to 43.
  queryParams = new String[] {
     clie.getText (), tlis.getText (), tpag.getText (),
     mtc1.getText (), mtc2.getText (), mtc3.getText (), mtc4.getText (), mtc5.getText (),
     fil1.getText (), fil2.getText (), fil3.getText (), fil4.getText (), fil5.getText (),
     pr01.getText (), pr02.getText (), pr03.getText (), pr04.getText (), pr05.getText (),
     pr06.getText (), pr07.getText (), pr08.getText (), pr09.getText (), pr10.getText (),
     pr11.getText (), pr12.getText (), pr13.getText (), pr14.getText (), pr15.getText (),
     pr16.getText (), pr17.getText (), pr18.getText (), pr19.getText (), pr20.getText (),
     pr21.getText (), pr22.getText (), pr23.getText (), pr24.getText (), pr25.getText (),
     tpag.getText (),
     fl20.getText (),
     clie.getText (), tlis.getText (), fl20.getText () };


}

/**
 * check_fields runs first, so any "?" lookups, padding and zero-filling are done before the key is
 * validated and the parameters are read.
 */
private void save_header() {
  // save_header: saves/updates the price list record
  check_fields ();
  // A blank client, a client of six zeros, or a missing or blank list stops the save with a status
  // message and leaves the mode unchanged.
  if (clie.getText ().trim ().length() <= 0 || 
      clie.getText().equals("000000")    || 
      tlis.getText() == null             ||
      tlis.getText().trim().length() <= 0) {
    // Cleared so that no stale statement from an earlier save stays in query.
    query = null;
    notify_status ("Inserire Cliente e Listino!!!");
    return;
  }
  // Save cycle: 'I' inserts and moves to 'U'. 'U' with reshow set clears the flag and writes
  // nothing. Otherwise it updates, sets reshow, clears the form and returns to 'I'. A failed write
  // keeps the form and the mode, so that Salva can be tried again.
  if (inMode == 'I') {
    // Insert mode... 
    insertOrdlis ();

  } else {
    if (inMode == 'U' && reshow) {

      reshow = false;
      return;
    }
    // Update mode...
    updateOrdlis ();
  }
  // A false result means execPrepared has already printed the SQL error; only the status bar
  // message is added here.
  if (!execPrepared (query, queryParams)) {
    notify_status ("Errore: listino " + tlis.getText () + " non salvato!!!");
    return;
  }

  // Reads clie and tlis before update mode clears the form.
  notify_status ("Salvato listino " + tlis.getText () + " per cliente " + clie.getText () + "..." );
  // Replaces the previous message on the status label right away, so the saved message reaches
  // only the console.
  notify_status ("Scegli Salva per confermare...");   
  // After an insert the row exists, so the form stays filled and moves to update mode; after an
  // update reshow is set again and the form is cleared for a new entry.
  if (inMode == 'I') inMode = 'U';
  else {
    reshow = true;
    reset_fields ();
    inMode = 'I'; 
  }
}

/**
 * Any failure while building or running the finder gives an empty string, which then replaces the
 * field's text.
 */
private String tabfinder(String tb3) {
  // tabfinder: runs the table finder and returns the chosen key.
  try {
    if (sqtabw == null) sqtabw = new Sqtabw (this, CONFIG_FILE);
    sqtabw.run(tb3);
  } catch (Throwable error) {
    notify_error ("tab finder", error);
    error.printStackTrace();
    return "";
  }
  // KEY6 is read after run returns, which assumes run shows the finder modally and fills KEY6 from
  // the user's choice.
  return sqtabw.KEY6;
}


/**
 * Runs the client finder with "C" and returns its CLIE, or an empty string if the finder fails.
 */
private String clifinder() {
  // clifinder: runs the client finder and returns the chosen client.
  try {
    if (sqcliw == null) sqcliw = new Sqcliw (this, CONFIG_FILE);
    sqcliw.run("C");
  } catch (Throwable error) {
    notify_error ("cliw finder", error);
    return "";
  }
  return sqcliw.CLIE;
}

/**
 * Writes only to the console; the status bar is left unchanged.
 */
private void notify_error (String generator, Throwable error) {
  // notify_error : generic error notification
  System.out.println("------ caught an error ------");
  System.out.println(generator + ": " + error.getMessage());
}

/**
 * Shows the message on the status label and also prints it to the console.
 */
private void notify_status (String message) {
  // notify_status : generic "message" notification   
  System.out.println (message);
  status.setText (message);
}

/**
 * Uses a null layout, so each widget shows only at the bounds setUpFields gave it;
 * getFrameContentPane calls setUpFields before this method.
 */
private JPanel getCtlPane () {
  try {
    ctlpane = new JPanel ();
    ctlpane.setLayout (null);
    ctlpane.setPreferredSize (new java.awt.Dimension (WIDTH, CTLP_H));
        ctlpane.add (cliel);
        ctlpane.add (datel);
        ctlpane.add (declie);
        ctlpane.add (clie);
        ctlpane.add (artil);
        ctlpane.add (fl20);
        ctlpane.add (tlisl);
        ctlpane.add (tlis);
        ctlpane.add (tpagl);
        ctlpane.add (tpag);
      } catch (Throwable error) {
        notify_error ("getCtlPane", error);
      }
      return ctlpane;
}

/**
 * Lays out a 6 by 6 grid: the first row is a header cell followed by fil1..fil5, and each later
 * row is one mtc field followed by its five values.
 */
private JPanel getEditPane () {
  try {
  editpane = new JPanel ();
  // Row r and column c hold pr((r-1)*5+c); for example, row mtc2 and column fil3 give (2-1)*5+3 =
  // 8, which is pr08.
  editpane.setLayout (new GridLayout (6, 6, 20, 20));
  editpane.setPreferredSize (new java.awt.Dimension (WIDTH, EDITP_H));
  JPanel hdr = new JPanel ();
  hdr.setLayout (new BorderLayout ());
  hdr.add (new JLabel ( "a Fili/Colpi"), BorderLayout.EAST);
  hdr.add (new JLabel ("a Metri"), BorderLayout.SOUTH);
  editpane.add (hdr);
  editpane.add (fil1);
  editpane.add (fil2);
  editpane.add (fil3);
  editpane.add (fil4);
  editpane.add (fil5);
  editpane.add (mtc1);
  editpane.add (pr01);
  editpane.add (pr02);
  editpane.add (pr03);
  editpane.add (pr04);
  editpane.add (pr05);
  editpane.add (mtc2);
  editpane.add (pr06);
  editpane.add (pr07);
  editpane.add (pr08);
  editpane.add (pr09);
  editpane.add (pr10);
  editpane.add (mtc3);
  editpane.add (pr11);
  editpane.add (pr12);
  editpane.add (pr13);
  editpane.add (pr14);
  editpane.add (pr15);
  editpane.add (mtc4);
  editpane.add (pr16);
  editpane.add (pr17);
  editpane.add (pr18);
  editpane.add (pr19);
  editpane.add (pr20);
  editpane.add (mtc5);
  editpane.add (pr21);
  editpane.add (pr22);
  editpane.add (pr23);
  editpane.add (pr24);
  editpane.add (pr25);
  
  } catch (Throwable error) {       
    notify_error ("getEditPane", error);
  }
  return editpane;
}

/**
 * Listeners are attached inside setUpButtons, so this must run only once; the panel null check in
 * getFrameContentPane ensures that.
 */
private JPanel getEndPane () {
  try {
  endpane = new JPanel ();
  endpane.setPreferredSize (new java.awt.Dimension (WIDTH, ENDP_H));
  setUpButtons();
  endpane.add (saveButton);
  endpane.add (printButton);
  endpane.add (noteButton);
  endpane.add (exitButton);

  } catch (Throwable error) {
    notify_error ("getEndPane", error);
  }
  return endpane;
}

/**
 * Places the control-pane widgets, pre-fills the client and runs check_fields, so a dialog opened
 * for a client that has a stored row starts in update mode.
 */
private void setUpFields() {
  // setUpFields: set text fields properties
  try {
    // The key widgets sit on y=20, laid out left to right; the client name goes below them.
    cliel.setBounds (20, 20, 100, 20);
    declie.setBounds (120, 45, 500, 20);
    clie.setBounds (120, 20, 60, 20);
    artil.setBounds (190, 20, 100, 20);
    fl20.setBounds (290, 20, 80, 20);
    tlisl.setBounds (380, 20, 80, 20);
    tlis.setBounds (460, 20, 40, 20);
    tpagl.setBounds (510, 20, 70, 20);
    tpag.setBounds (580, 20, 40, 20);  
    // Unlike reset_fields, this checks the trimmed value, so a client made only of spaces is not
    // copied in.
    if (inClie != null && inClie.trim().length() > 0) clie.setText (inClie);  
    check_fields ();
  } catch (Throwable error) {
    notify_error ("setUpFields", error);
  }
}

/**
 * Looks up the row keyed by client, list and fl20 exactly as typed, since this method pads
 * nothing; check_fields pads the client before calling it.
 */
private void getDBfields () {
  // getDBfields : look for key: if found populates the fields
  try {
    // Cleared first, so an exception before a row is read leaves found false and check_fields
    // treats the key as new.
    found = false;
    System.out.println ("Loading data...");
    defRes = queryPrepared
     ("Select * from ORDLIS " +
     " where olclie = ?" +
     "   and oltlis = ?" +
     "   and dzfl20 = ?",
     clie.getText (), tlis.getText (), fl20.getText ());
    defMeta = defRes.getMetaData ();
    defRes.next ();
    // getRow is 0 when next found no row, so this tells a hit from a miss without keeping the
    // boolean result of next.
    if (defRes.getRow () > 0) {
      found = true; 
      clie.setText  ( defRes.getString ("olclie") ); 
      tlis.setText  ( defRes.getString ("oltlis") ); 
      tpag.setText  ( defRes.getString ("oltpag") ); 
      // oldaup is shown in daup but never bound by insert or update; both set it to now() in the
      // database.
      daup.setText (defRes.getString ("oldaup"));
      fil1.setText (defRes.getString ("olfil1"));
      fil2.setText (defRes.getString ("olfil2"));
      fil3.setText (defRes.getString ("olfil3"));
      fil4.setText (defRes.getString ("olfil4"));
      fil5.setText (defRes.getString ("olfil5"));
      mtc1.setText (defRes.getString ("olmtc1"));
      mtc2.setText (defRes.getString ("olmtc2"));
      mtc3.setText (defRes.getString ("olmtc3"));
      mtc4.setText (defRes.getString ("olmtc4"));
      mtc5.setText (defRes.getString ("olmtc5"));
      pr01.setText (defRes.getString ("olpr01"));
      pr02.setText (defRes.getString ("olpr02"));
      pr03.setText (defRes.getString ("olpr03"));
      pr04.setText (defRes.getString ("olpr04"));
      pr05.setText (defRes.getString ("olpr05"));
      pr06.setText (defRes.getString ("olpr06"));
      pr07.setText (defRes.getString ("olpr07"));
      pr08.setText (defRes.getString ("olpr08"));
      pr09.setText (defRes.getString ("olpr09"));
      pr10.setText (defRes.getString ("olpr10"));
      pr11.setText (defRes.getString ("olpr11"));     
      pr12.setText (defRes.getString ("olpr12"));     
      pr13.setText (defRes.getString ("olpr13"));     
      pr14.setText (defRes.getString ("olpr14"));     
      pr15.setText (defRes.getString ("olpr15"));     
      pr16.setText (defRes.getString ("olpr16"));     
      pr17.setText (defRes.getString ("olpr17"));     
      pr18.setText (defRes.getString ("olpr18"));     
      pr19.setText (defRes.getString ("olpr19"));     
      pr20.setText (defRes.getString ("olpr20"));     
      pr21.setText (defRes.getString ("olpr21"));     
      pr22.setText (defRes.getString ("olpr22"));     
      pr23.setText (defRes.getString ("olpr23"));     
      pr24.setText (defRes.getString ("olpr24"));     
      pr25.setText (defRes.getString ("olpr25"));     
    } else {
      // A miss also locks the key fields while inMode stays 'I'; they are released only by
      // reset_fields, through F5 or after a successful update.
      clie.setEnabled (false);
      tlis.setEnabled (false);
      fl20.setEnabled (false);
    }

  } catch (Throwable error) {
    notify_error ("getDBfields", error);
  }
}

/**
 * Salva and Enter share the save listener class, while Chiudi and Escape both run cleanUp and then
 * dispose.
 */
private void setUpButtons () {
  // setUpButtons : sets up the buttons on the bottom of the panel.
  try {
      saveButton.setMnemonic ('S');
      saveButton.addActionListener (new save ());
  
      printButton.setMnemonic ('p');
      printButton.addActionListener (new ActionListener () {
        public void actionPerformed (ActionEvent ae) {
          print();
       }
      });
  
      noteButton.setMnemonic ('N');
      noteButton.addActionListener (new ActionListener() { 
              public void actionPerformed(ActionEvent ae) { 
                notes();
              }
       } );
  
      exitButton.setMnemonic ('C');
      exitButton.addActionListener (new ActionListener () {
        public void actionPerformed (ActionEvent ae) {
          // dispose does not raise windowClosing, so cleanUp runs once here and not again from the
          // window listener set in initialize.
          cleanUp();
          dispose();
        }
     });  
  } catch (Throwable error) {
    notify_error ("setUpButtons", error);
  }
}

/**
 * The bindings use WHEN_IN_FOCUSED_WINDOW, so Enter in any field of the dialog saves, which means
 * pressing Enter drives the insert, confirm and update cycle of save_header.
 */
private void setUpKeyStrokes () {
  // setUpKeyStrokes: sets up the keys to trap for actions.
  try {

      // Enter = Save...
      getRootPane().registerKeyboardAction(new save(), 
        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
      // Escape = "exit"...
      getRootPane().registerKeyboardAction(new ActionListener() {
          public void actionPerformed (ActionEvent ae) {
            cleanUp();
            dispose();
          }
        },
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
      // F5 (Refresh) = Reset Fields...
      getRootPane().registerKeyboardAction(new refresh(), 
        KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
  } catch (Throwable error) {
       notify_error ("setUpKeyStrokes", error);
  }
}
/**
 * F5 clears the form and unlocks the key fields without asking and without saving.
 */
class refresh implements ActionListener {
  // Class refresh: calls reset_fields on keypress
  public void actionPerformed (ActionEvent ae) {
    reset_fields();
  }
}
/**
 * Catches anything save_header throws so a failing save cannot break the key binding or the
 * button.
 */
class save implements ActionListener {
  // Class save: executes save_header() on button or keypress
 public void actionPerformed(ActionEvent ae) {
   try {
      save_header();
    }  catch (Throwable error) {
      notify_error ("save", error);
    } 
 }
}

/**
 * Needs a client and a list, opens the platform print dialog, then hands the current key, the
 * payment terms, defState and the copy count to PrintLis.
 */
private void print() {
  // print: ask to print data from the database....
  try {
    if (clie.getText ().length() <= 0 || tlis.getText ().length() <= 0) {
      notify_status ("Inserire Cliente e Listino!!");
      return;
    }
    notify_status ("Stampa Listino " + tlis.getText () + "...");
    JobAttributes ja = new JobAttributes();
    PrintJob prtjob;
    // getPrintJob returns null when the user cancels the print dialog, and then nothing is
    // printed.
    if ((prtjob = getToolkit().getPrintJob((java.awt.Frame) getParent(), "Stampa Listini", ja, 
                                 null)) != null) {
       // ja now holds the choices made in the print dialog, so getCopies returns the number of
       // copies the user asked for.
       new PrintLis (clie.getText (), tlis.getText (), tpag.getText (), defState, prtjob, 
                     ja.getCopies());
      notify_status ("Stampa Lanciata.");
    };
  } catch (Throwable error) {
    notify_error ("print", error);
  }
}
/**
 * Opens a modal editor for the note of the current client and list; the key is checked the same
 * way as in save_header.
 */
private void notes() {
  // notes: let's put annotations...
  try {
    if (clie.getText ().trim ().length() <= 0 || 
        clie.getText().equals("000000")    || 
        tlis.getText() == null             ||
        tlis.getText().trim().length() <= 0) {
      notify_status ("Inserire Cliente e Listino!!!");
      return;
    }
    JDialog notes = new JDialog (this, "Note Listino");
    ta = new JTextArea ();
    ta.setFont (new java.awt.Font ("Courier", java.awt.Font.PLAIN, 14));
    ta.setPreferredSize (new java.awt.Dimension (700, 400));
    // Replaces defRes, which closes the statement of the last lookup.
    defRes = queryPrepared ("Select * from  ORDCOM " + 
                            "where occlie = ?" +
                            "   and octlis = ?",
                            clie.getText (), tlis.getText ());
    // With no stored row, or a null note, the editor opens empty.
    if (defRes.next () && defRes.getString ("ocnot1") != null) ta.setText (defRes.getString ("ocnot1"));
    notes.getContentPane ().add (ta);
    JButton save = new JButton ("OK");
    save.addActionListener (new ActionListener () {
    public void actionPerformed (ActionEvent ae) {
        try {
          // The note is rewritten as delete then insert; a failed delete returns false without
          // stopping the insert, and each press of OK repeats both steps while the dialog stays
          // open.
          execPrepared ("Delete from ORDCOM " + 
                        "where occlie = ?" +
                        "   and octlis = ?",
                        clie.getText (), tlis.getText ());
        } catch (Throwable error) {
          notify_error ("notes.save", error);
        }
        try {
          // No column list is given, so ORDCOM must have exactly three columns in this order:
          // client, list, note. The text is stored as typed.
          if (ta.getText() != null)
            execPrepared ("Insert into ORDCOM values(?, ?, ?)",
                          clie.getText (), tlis.getText (),
                          ta.getText());
        } catch (Throwable error) {
          notify_error ("notes.save", error);
        }
        
      }
    });
    notes.getContentPane ().add (save, BorderLayout.SOUTH);
    notes.pack();
    // Modal is set before setVisible, so setVisible blocks until the note dialog is closed.
    notes.setModal (true);
    notes.setLocationRelativeTo (this);
    notes.setVisible (true);
  } catch (Throwable error) {
    notify_error ("notes", error);
  }
}


/**
 * Builds the content pane only on the first call; setUpFields runs first so the key widgets have
 * their bounds and the first lookup is done before the panes are added.
 */
private void getFrameContentPane ()  {
  // getFrameContentPane: sets up main panel  
  if (panel == null) {
    try {
      panel = new JPanel();
      setUpFields();
      panel.add (getCtlPane());
      panel.add (getEditPane());
      panel.add (getEndPane());
      status.setBorder  (new BevelBorder (BevelBorder.LOWERED));
      status.setPreferredSize  (new java.awt.Dimension (WIDTH - 4, 20));
      status.setBounds  (2, HEIGHT - 22, WIDTH - 4, 20);
      panel.add (status);
      getContentPane().add(panel);
    } catch (Throwable error) {
      notify_error ("getFrameContentPane", error);
    }
  }
}


  // Size given as client area: the insets are added
  public void setSize(int width, int height) {
      // Adds the window decorations to the requested size: with insets of top 30 and left, right
      // and bottom 5, setSize(700, 472) makes the window 710 by 507.
      Insets is = getInsets();
      super.setSize(width + is.left + is.right,
                    height + is.top + is.bottom);
  }

/**
 * Opens the default connection if there is none, then builds the panes and key bindings, sizes
 * and centres the dialog.
 */
private void initialize () {
  // initialize: sets up the dialog and the default connection
  try {
    insert_mode = true;
    inMode = 'I';
    setName ("Listini");
    setTitle ("Listini - v" + Version.ORDLIS_RELEASE);
    setModal (true);
    setDefaultCloseOperation (DISPOSE_ON_CLOSE);
    // The title-bar close releases the connections as Chiudi and Escape do.
    addWindowListener (new java.awt.event.WindowAdapter () {
      public void windowClosing (java.awt.event.WindowEvent we) {
        cleanUp ();
      }
    });
    // The connection must exist before getFrameContentPane, whose setUpFields does the first
    // lookup through defState.
    if (defState == null) defState = PTTDBUtils.createDefConn ();
    getFrameContentPane ();
    setUpKeyStrokes();
    // pack makes the dialog displayable, so getInsets in the overridden setSize returns the real
    // decoration sizes rather than zeros.
    pack ();
    setSize (WIDTH, HEIGHT);
    setLocationRelativeTo (getParent());
    setResizable (false);
  } catch (Throwable error) {
    notify_error ("initialize", error);
  }
}

/**
 * Closes the adapter and then the default connection, ignoring any error, so a second call or a
 * connection that was never opened does not raise an error; after this no query can run.
 */
private void cleanUp() {
  try {
      jdbc.close();
      defState.getConnection ().close ();
  } catch (SQLException error) {
  } catch (Throwable error) {
  }
  // Only asks the JVM to collect garbage; it does not wait for or force a collection.
  System.gc();
}

}

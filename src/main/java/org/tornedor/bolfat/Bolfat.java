/*
 * Edits the header of one document in a modal dialog and lists the document's rows from BOLFAT
 * below the header fields: a delivery note when the type is 'B' (header table BOLTES) or an
 * invoice when it is 'F' (header table FATTES). A constructor copies the BFParms values into
 * fields and calls initialize. initialize builds three panes in order: the control pane
 * (setUpFields lays out the fields, checks them and, in update mode, loads the stored header), the
 * row table (getScrollPane then fireUpTable) and the button pane. Saving goes through save_header,
 * where check_fields first fills defaults and derived values, then an UPDATE or INSERT is built
 * with v() placeholders and run by prepare on the connection of the caller's Statement. Adding or
 * changing a row saves the header first, opens a Bolfat2 dialog and then reloads the table; the
 * methods share the result set, the open prepared statement and the parameter list through fields.
 */
package org.tornedor.bolfat;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.tornedor.jdbc.JDBCAdapter;
import org.tornedor.jdbc.TableSorter;
import org.tornedor.sqcliw.Sqcliw;
import org.tornedor.sqtabw.Sqtabw;
import org.tornedor.util.DateField;
import org.tornedor.util.FixedTextField;
import org.tornedor.util.FloatField;
import org.tornedor.util.PTTDBUtils;
import org.tornedor.util.PTTUtils;

/**
 * The header key on screen is the client code in clfo plus the progressive in prbo; BOLTES and
 * BOLFAT also key on inAncf, while FATTES keys on client and progressive alone, so getFaprfa,
 * update_fattes and insert_fattes never bind inAncf.
 */
public class Bolfat extends JDialog {

    // configuration
    static final String CONFIG_FILE   = "/etc/db/bolfat.properties";
    
    /**
     * Pixel sizes for the null layouts. The panes stack vertically: the control pane covers 0 to
     * 260, the table starts at CTLP_H with height HEIGHT-CTLP_H-ENDP_H = 520-260-80 = 180, and the
     * end pane starts at HEIGHT-ENDP_H = 440.
     */
    static int    WIDTH   =  720, 
                  HEIGHT  =  520, 
                  CTLP_H  =  260, 
                  ENDP_H  =   80, 
                  BTN_W   =  120, 
                  BTN_H   =   28;

    /**
     * Set to true when a check changed a field by itself: a finder result, a derived weight above
     * zero, or an unknown client being cleared. savexit leaves the dialog open while it is true,
     * so the user sees the new values before closing. check_fields resets it at its start.
     */
    boolean reshow = false;

    // JDBC/query related variables
    String query;
    /**
     * Built from the configuration file when the dialog object is created and before any
     * constructor body runs. It feeds only the row table, through TableSorter and fireUpTable.
     * Header reads and writes go through defState, and cleanUp closes this adapter.
     */
    JDBCAdapter jdbc = PTTDBUtils.createAdapter(CONFIG_FILE);
    /**
     * Statement supplied by the caller. getDBfields, setUpXabCombo and delete run plain queries on
     * it, prepare borrows its connection, and Bolfat2 receives the same object. cleanUp leaves it
     * open.
     */
    Statement defState;
    /**
     * Shared by every query method. Running a new query on defState, or calling prepare (which
     * closes prepState), closes the result set read before, so each method must finish reading
     * defRes before it starts the next query.
     */
    ResultSet defRes;
    ResultSetMetaData defMeta;
    /**
     * The only prepared statement kept open. prepare closes it before creating the next one, and
     * cleanUp closes the last one.
     */
    PreparedStatement prepState;
    /**
     * Parameter values in the order their "?" marks were appended by v(). save_header clears the
     * list, builds the statement and then passes the list as the parameter array.
     */
    List<String> values = new ArrayList<>();
    /**
     * Both lists have eight columns and begin with client type and client code. Only the
     * progressive and row columns differ: bfprbo and bfpbri for delivery notes, bfprfa and bfpfri
     * for invoices. The delete status message reads columns 0 and 1 by position.
     */
    static final String SELECT="bfancf, bfclfo, bfprbo, bfpbri, bfardi, bfncat, bfnpez, bfqtlo", SELECTF="bfancf, bfclfo, bfprfa, bfpfri, bfardi, bfncat, bfnpez, bfqtlo";
    
    /**
     * inMode turns from 'I' to 'U' once save_header has inserted the header, so later saves update
     * that record. inAncf is bound into the ANACLI and BOLTES key and chooses the client label
     * text in setUpFields.
     */
    char    inMode,  // mode: I: insert U: update
            inAncf,  // C: cliente, F: fornitore
            inTipo;  // tipo movimento
    /**
     * inClfo starts as the passed code and is refreshed from clfo each time fireUpTable runs.
     * initialize rewrites "000000" as "00000?", so the first check_fields opens the client finder.
     * inTxab preselects the causal combo only in insert mode.
     */
    String  inClfo,
            inTxab;  //  causale adottato
    /**
     * Progressive passed in. setUpFields copies it into prbo, and getDBfields uses it, not prbo,
     * as the key of the header to load.
     */
    int     inProg;  //  progressivo adottato
    
    /**
     * selec is the first selected view row and selcount the number of selected rows. update and
     * delete set them and insert sets selec; with single-interval selection the selected rows run
     * from selec to selec+selcount-1.
     */
    int selec, selcount;   
    boolean all_selected = false;
    boolean update_flag = false;
    /**
     * Flipped by Shift+F12 together with the enabled state of nubo, dabo and xprg. While it is
     * true, update_boltes and update_fattes also write the document number and date, and for
     * invoices xprg. Inserts never include them.
     */
    boolean update_F24 =  false;
   
    // panel & panes
    JPanel panel = null, ctlpane, endpane;
    /**
     * Both are created once by getScrollPane. fireUpTable, refresh, insert, update and delete all
     * use table and need it to exist.
     */
    JScrollPane scroll = null;
    JTable table = null;
    
    // glabel components
    JLabel
            ancfl = new JLabel(), // cfl
            clfol = new JLabel(   "Cliente"   ),
            prbol = new JLabel(   "Progr."    ),
            nubol = new JLabel(   "Numero"    ),
            dabol = new JLabel(   "Data"      ),
            clspl = new JLabel(   "Sped. a"   ),
            aspel = new JLabel(   "Aspetto"     ),
            tprtl = new JLabel(   "Porto"       ),
            tmezl = new JLabel(   "Mezzo"       ),
            tlisl = new JLabel(   "Listino"     ),
            spe1l = new JLabel(   "Sped 1"      ),
            spe2l = new JLabel(   "Sped 2"      ),
            spe3l = new JLabel(   "Sped 3"      ),
            flgxl = new JLabel(   "A mezzo"     ),
            tstal = new JLabel(   "Stag."       ),
            tpagl = new JLabel(   "Pagam."      ),
            ncoll = new JLabel(   "N.Colli"     ),
            txabl = new JLabel(   "Causale"     ), 
            kglol = new JLabel(   "Lordo"       ),
            kgnel = new JLabel(   "Netto"       ),
            kgtal = new JLabel(   "Tara"        ),
            notel = new JLabel(   "Note"        ),
            nprtl = new JLabel(   "Prot.Esnz."     ),
            dlesl = new JLabel(   "Data Es."     ),
            declfo = new JLabel(),
            status = new JLabel( "(c)2002-2026 Copyright AcmeSoft" );
    /**
     * Labels for the invoice amounts and the credit balance; getCtlPane adds them only for type
     * 'F'.
     */
    JLabel  
        // autoc
            tival = new JLabel(   "Iva %"   ),
            scfal = new JLabel(   "Sconto%" ),
            toiml = new JLabel(   "Imponib."        ),
            toivl = new JLabel(   "Imposta"        ),
            toftl = new JLabel(   "Totale"        ),
            plafl = new JLabel(   "Residuo"      );
    
    // textfield components
    JTextField 
            clfo = new FixedTextField(  6          ),
            prbo = new FloatField(   5  ),
            nubo = new FloatField(   5  ),
            dabo = new DateField(),
            xprg = new FixedTextField( 10      ),
            clsp = new FixedTextField(  6          ),
            spe1 = new FixedTextField(  6          ),
            spe2 = new FixedTextField(  6          ),
            spe3 = new FixedTextField(  6          ),
            ncol = new FloatField(  5  ),
            kglo = new FloatField(),
            kgne = new FloatField(),
            kgta = new FloatField(),
            note = new FixedTextField( 50          ),
            nprt = new FixedTextField( 24      ),
            dles = new DateField(),
            // autoc
            aspe = new FixedTextField(  3 , true   ),
            tprt = new FixedTextField(  3 , true   ),
            tmez = new FixedTextField(  3 , true   ),
            tlis = new FixedTextField(  3 , true   ),
            tsta = new FixedTextField(  3 , true   ),
            tpag = new FixedTextField(  3 , true   ),
            tiva = new JTextField(       ),
            scfa = new FloatField(),
            toim = new FloatField(),
            toiv = new FloatField(),
            toft = new FloatField(),
            plaf = new FloatField();

    /**
     * Each item is the TABELLE code, a space and the trimmed description. getBttxab takes the
     * first three characters and getBtdxab everything from index 4, so both assume a
     * three-character code.
     */
    JComboBox<String>
            Ctxab = new JComboBox<>();
    
    /**
     * The group allows at most one carrier flag. With none selected, getBtflgx returns a blank.
     */
    ButtonGroup flgx_grp = new ButtonGroup();
    JRadioButton    flgx_D = new JRadioButton("Dest."),
                    flgx_M = new JRadioButton("Mitt."),
                    flgx_V = new JRadioButton("Vett.");
    JButton load_button = new JButton("Cerca"),
            ins_button  = new JButton("Aggiungi Riga"),
            upd_button  = new JButton("Modifica Riga"), 
            del_button  = new JButton("Canc. Riga"), 
            out_button  = new JButton("Salva e Chiudi"),
            res_button  = new JButton("Refresh");
    
    /**
     * Non-null only while insert or update is handling a row dialog. Both check that it is null
     * before opening another and reset it afterwards.
     */
    Bolfat2 Bolfat2Mgr = null;
    /**
     * Finder dialogs, created on the first "?" entry and reused for later lookups.
     */
    Sqtabw sqtabw = null;
    Sqcliw sqcliw = null;
    
    // reset fields =======================================================================================  
    private void reset_fields() {
            // Clears the header inputs for a new entry. prbo gets "0" rather than an empty string,
            // because check_fields and fireUpTable pass it to Integer.parseInt. nubo, dabo, nprt
            // and dles keep their text.
            clfo.setText( "" );
            prbo.setText( "0" );
            xprg.setText( "" );
            clsp.setText( "" );
            spe1.setText( "" );
            spe2.setText( "" );
            spe3.setText( "" );
            aspe.setText( "" );
            tprt.setText( "" );
            tmez.setText( "" );
            tlis.setText( "" );
            tsta.setText( "" );
            tpag.setText( "" );
            ncol.setText( "" );
            kglo.setText( "" );
            kgne.setText( "" );
            kgta.setText( "" );
            note.setText( "" );
            tiva.setText( "" );
            scfa.setText( "" );
            toim.setText( "" );
            toiv.setText( "" );
            toft.setText( "" );
            plaf.setText( "" );
        declfo.setText( "" );
        // Re-enables row insertion and clears update_flag alongside the field reset.
        ins_button.setEnabled(true);
        update_flag = false;
    }
    
    // check tab Item ======================================================================
    private void check_table (JTextField field, String Tb3) {
        // A "?" anywhere in the field opens the TABELLE finder for the table code Tb3 and puts the
        // chosen key in the field. If the finder fails, tabfinder returns "" and the field is
        // emptied; either way reshow keeps the dialog open.
        if (field.getText().indexOf("?") >= 0) { 
            field.setText(tabfinder(Tb3)); 
            reshow = true; 
        }
    }
    
    // check clie ==========================================================================
    private void check_clie (JTextField field) {
        // Same lookup for client codes through clifinder. Its result replaces the whole text,
        // including any characters typed around the "?".
        if (field.getText().indexOf("?") >= 0) { 
            field.setText(clifinder()); 
            reshow = true; 
        }
        // Runs on every call, not only after the finder, so a code typed by hand and a code picked
        // in the finder both go through PTTUtils.alignRightZeros with width 6 before the checks
        // that compare it with "000000".
        field.setText(PTTUtils.alignRightZeros(field.getText(), 6));
    }
    
    // check pesi ==================================================================================
    private void check_pesi() {
        // Derives a missing weight from the other two. Blank or zero values first become "0"; then
        // a zero gross, net or tare is computed from the other two, and finally gross is reset to
        // net plus tare. Example: gross blank, net 10, tare 2 gives gross "0" and then 12.0. Gross
        // 15, net 10, tare blank gives tare 15-10 = 5.0 and then gross 15.0.
        if (ncol.getText().length() <= 0) ncol.setText("0");
        // A value that parses as zero, such as "0.00", is rewritten as the literal "0", because
        // the derivation steps below compare text with "0". Text that parseDouble can't read
        // throws NumberFormatException, which leaves check_fields and reaches the catch of the
        // caller of save_header.
        if (kglo.getText().trim().length() <= 0 || Double.parseDouble(kglo.getText()) == 0) kglo.setText("0");
        if (kgne.getText().trim().length() <= 0 || Double.parseDouble(kgne.getText()) == 0) kgne.setText("0");
        if (kgta.getText().trim().length() <= 0 || Double.parseDouble(kgta.getText()) == 0) kgta.setText("0");
        if (kglo.getText().trim().equals("0")) {
           kglo.setText( String.valueOf(
               Double.parseDouble(kgne.getText()) + Double.parseDouble(kgta.getText())
           ));
           // reshow is raised only when the derived value is above zero, so a result of 0.0
           // doesn't hold the dialog open.
           if (Double.parseDouble(kglo.getText()) > 0) reshow = true;
        }
        // Net is gross minus tare. Gross may have been derived just above: gross "0", net "0",
        // tare 3 gives gross 3.0 and then net 0.0.
        if (kgne.getText().trim().equals("0")) {
           kgne.setText( String.valueOf(
               Double.parseDouble(kglo.getText()) - Double.parseDouble(kgta.getText())
           ));
           if (Double.parseDouble(kgne.getText()) > 0) reshow = true;
        }
        if (kgta.getText().trim().equals("0")) {
           kgta.setText( String.valueOf(
               Double.parseDouble(kglo.getText()) - Double.parseDouble(kgne.getText())
           ));
           if (Double.parseDouble(kgta.getText()) > 0) reshow = true;
        }
        // Runs on every call, so gross always ends as net plus tare. A gross of 15 typed with net
        // 10 and tare 2, none of them zero, becomes 12.0 without raising reshow.
        kglo.setText( String.valueOf(
            Double.parseDouble(kgne.getText()) + Double.parseDouble(kgta.getText())
        ));
    }
    
    // check impo ==================================================================================
    private void check_impo() {
        // Blank amounts, discount and VAT rate become "0" so the arithmetic below can parse them.
        // Only the length is tested, so a field holding spaces is kept and fails parseDouble.
        if (tiva.getText().length() <= 0) tiva.setText("0");
        if ( toim.getText().length() <= 0) toim.setText("0");
        if ( toiv.getText().length() <= 0) toiv.setText("0");
        if ( toft.getText().length() <= 0) toft.setText("0");
        if ( scfa.getText().length() <= 0) scfa.setText("0");
        // Recomputes tax and total only when the taxable amount is not "0" and toft is editable.
        // setUpFields makes toft read-only before it calls check_fields. Example: taxable 100,
        // discount 10, rate 22 gives a discounted base of 90.0, tax about 19.8 and total about
        // 109.8.
        if (!toim.getText().trim().equals("0") && toft.isEditable()) {
           toiv.setText( String.valueOf(
               Double.parseDouble(toim.getText()) * (1-(
               Double.parseDouble(scfa.getText())/100))  * Double.parseDouble(tiva.getText()) /100
           ));
           toft.setText( String.valueOf(
               Double.parseDouble(toim.getText()) * (1-(
               Double.parseDouble(scfa.getText())/100))  + Double.parseDouble(toiv.getText())
           ));
        }
    }
    
    // check plafond ===============================================================================
    private void check_plaf() {
        // Computes the residual credit for the protocol in nprt: the client's aaplaf ceiling minus
        // the non-NDC invoiced amounts, plus the NDC amounts, all joined through FATTES headers
        // whose fanprt equals nprt. It does nothing when nprt is blank, and any error is reported
        // through notify_error.
        if (nprt.getText() != null && nprt.getText().trim().length() > 0)
            try { int plafond = 0;
                // Each prepare call closes the statement of the previous query, so every result is
                // read completely before the next prepare.
                defRes   = prepare("Select aaplaf from ANACLI where aaancf = ?  and aaclfo = ?", String.valueOf(inAncf), clfo.getText()).executeQuery();
                defMeta  = defRes.getMetaData();
                defRes.next(); // no check as the field is filled in check_fields()...      
                plafond = defRes.getInt(1);
                
                
                // Rows priced at 5 or less, or on the CAL list, count price times quantity; the
                // next query adds the other rows at their price alone. The two conditions are
                // complementary, so each row counts once per causal group.
                defRes   = prepare("Select cast(sum(bfprez*bfqtne) as signed) "+
                                                   "from BOLFAT join FATTES "+
                                                    "    on bfclfo = faclfa "+
                                                    "   and bfprfa = faprfa "+
                                                    " where fanprt = ? "+
                                                    "  and fatcft <> 'NDC' "+
                                                    " and (bfprez <= 5 "+
                                                    "    or bftlis = 'CAL')", nprt.getText()).executeQuery();
                defMeta  = defRes.getMetaData();
                // An aggregate without GROUP BY returns one row even when nothing matches. Its SQL
                // NULL sum reads as 0 through getInt, so an empty group leaves the balance
                // unchanged.
                if (defRes.next()) plafond -= defRes.getInt(1);          
                
                defRes   = prepare("Select cast(sum(bfprez) as signed) "+
                                                   "from BOLFAT join FATTES "+
                                                    "    on bfclfo = faclfa "+
                                                    "   and bfprfa = faprfa "+
                                                    " where fanprt = ? "+
                                                    "  and fatcft <> 'NDC' "+
                                                    " and (bfprez > 5 "+
                                                    "  and bftlis <> 'CAL')", nprt.getText()).executeQuery();
                defMeta  = defRes.getMetaData();
                if (defRes.next()) plafond -= defRes.getInt(1);  
                
                // The same two sums restricted to the NDC causal are added back instead of
                // subtracted.
                defRes   = prepare("Select cast(sum(bfprez*bfqtne) as signed) "+
                                                   "from BOLFAT join FATTES "+
                                                    "    on bfclfo = faclfa "+
                                                    "   and bfprfa = faprfa "+
                                                    " where fanprt = ? "+
                                                    "  and fatcft = 'NDC' "+
                                                    " and (bfprez <= 5 "+
                                                    "    or bftlis = 'CAL')", nprt.getText()).executeQuery();
                defMeta  = defRes.getMetaData();
                if (defRes.next()) plafond += defRes.getInt(1);          
                
                defRes   = prepare("Select cast(sum(bfprez) as signed) "+
                                                   "from BOLFAT join FATTES "+
                                                    "    on bfclfo = faclfa "+
                                                    "   and bfprfa = faprfa "+
                                                    " where fanprt = ? "+
                                                    "  and fatcft = 'NDC' "+
                                                    " and (bfprez > 5 "+
                                                    "  and bftlis <> 'CAL')", nprt.getText()).executeQuery();
                defMeta  = defRes.getMetaData();
                if (defRes.next()) plafond += defRes.getInt(1);     
                // Example: ceiling 10000, a non-NDC row at price 3 with quantity 100 (300), a
                // non-NDC row at price 500 not on CAL (500), and an NDC row at price 2 with
                // quantity 50 (100) gives 10000-300-500+100 = 9300.
                plaf.setText(Integer.toString(plafond));
            } catch(Throwable e) { PTTUtils.notify_error("check_plaf", e); }
    }

    
    // check fields =====================================================================================
    private void check_fields() {
        // Runs before every save and once in setUpFields. The order matters: the client code is
        // settled first because the ANACLI lookup keys on it, defaults are copied from that
        // record, the other codes are checked, and finally weights or amounts are derived by
        // document type.
        reshow = false;
        check_clie( clfo );
        try { defRes   = prepare("Select aarsoc, aatlis, aativa, aatpag, aanprt, aadles, aaplaf from ANACLI where aaancf = ?  and aaclfo = ?", String.valueOf(inAncf), clfo.getText()).executeQuery();
              defMeta  = defRes.getMetaData();
              // An unknown client is refused only in insert mode, and "000000" is exempt, so a
              // header can be opened before a client is chosen. The dialog shows the message,
              // clears the code and raises reshow.
              if (!defRes.next() && inMode == 'I' && !clfo.getText().equals("000000")) { PTTUtils.dialoger("Cliente "+ clfo.getText() +" inesistente!", panel); clfo.setText(""); reshow = true; }
              if (  defRes.getString("aarsoc") != null)   declfo.setText(   defRes.getString("aarsoc"   ) );
              // The client's price list is copied only while the header has no progressive yet
              // (prbo 0 or less) and no list has been entered.
              if (Integer.parseInt(prbo.getText()) <= 0 && (tlis.getText() == null || tlis.getText().length() <= 0) && defRes.getString("aatlis") != null) tlis.setText( defRes.getString("aatlis") );
              if (inTipo == 'F') {
                  // For invoices an empty VAT rate takes the client's aativa value, or 22 when the
                  // client record has none.
                  if (tiva.getText() == null   || tiva.getText().length() <= 0) {
                      if ( defRes.getString("aativa") != null) 
                            tiva.setText( defRes.getString("aativa") );
                      else  tiva.setText("22");
                  }
                  if ((tpag.getText() == null    || tpag.getText().length() <= 0) && defRes.getString("aatpag") != null) tpag.setText( defRes.getString("aatpag") );
                  // Protocol number, its date and the credit ceiling are copied only on insert,
                  // and only when no protocol was entered; dles and plaf are filled just when they
                  // are empty too.
                  if ((nprt.getText() == null    || nprt.getText().length() <= 0) && defRes.getString("aanprt") != null && inMode == 'I') {
                                                                                     nprt.setText( defRes.getString("aanprt") );
                        if ((dles.getText() == null   || dles.getText().length() <= 0) && defRes.getString("aadles") != null)  dles.setText( defRes.getString("aadles") );
                        if ((plaf.getText() == null   || plaf.getText().length() <= 0) && defRes.getString("aaplaf") != null)  plaf.setText( defRes.getString("aaplaf") );
                  }
              }
            } catch(Throwable error)   { System.out.println("do'h! "+error); }
        
              // Ship-to and the three shipping codes each go through check_clie, so a "?" in any
              // of them opens the client finder and each gets the same six-character alignment.
              check_clie( clsp );
              check_clie( spe1 );
              check_clie( spe2 );
              check_clie( spe3 );
             
        // Each coded field searches its own TABELLE code, passed as Tb3, when it holds a "?".
        check_table ( aspe , "ASP" );
        check_table ( tprt , "PRT" );
        check_table ( tmez , "MEZ" );
        check_table ( tlis , "LIS" );
        check_table ( tpag , "PAG" );
        check_table ( tsta , "STA" );
        check_table ( tiva , "IVA" );
        // Delivery notes derive weights and invoices derive amounts. Any other type skips both.
        switch (inTipo) { 
            case 'B':   check_pesi(); 
                        break;
            case 'F':   check_impo(); 
                        break;
            default:    break;
        }
    }

    
    // getBtflgx =========================================================================================
    private char getBtflgx() { 
        // Reads the radio group as 'D', 'M' or 'V', in that order of precedence; the group allows
        // one at most. With none selected it returns a blank.
        char Btflgx = ' ';
        if (flgx_D.isSelected()) { Btflgx = 'D' ; } else
        if (flgx_M.isSelected()) { Btflgx = 'M' ; } else
        if (flgx_V.isSelected()) { Btflgx = 'V' ; } 
        return Btflgx;
    }
    
    // getBttxab =========================================================================================
    private String getBttxab() { 
        // For an item "K01 Testo" this returns "K01". The next getter returns "Testo", the text
        // after the separating space at index 3.
        return Ctxab.getSelectedItem().toString().substring(0,3); 
    }
    
    // getBtdxab =========================================================================================
    private String getBtdxab() { 
        return  Ctxab.getSelectedItem().toString().substring(4); 
    }

    // getBtprbo =========================================================================================
    private int getBtprbo()    {    
       // Next delivery-note progressive for this client type and client: the highest btprbo plus
       // one. MAX over no rows is SQL NULL, which getInt reads as 0, so the first header gets 1.
       // Existing 41 gives 42. On error the method reports it and returns 1.
       int i = 1;
       try { defRes   = prepare("Select max(btprbo) from BOLTES "+ " where btancf = ?  "+ " and btclfo = ?", String.valueOf(inAncf), clfo.getText()).executeQuery();
             if (defRes != null) { 
                 defMeta  = defRes.getMetaData();
                 defRes.next();
                 i = defRes.getInt(1) + 1;
             }
       } catch(Throwable error) { PTTUtils.notify_error("getBtprbo", error); }
       return i;
    }  

    // getFaprfa =========================================================================================
    private int getFaprfa()    {    
       // Same rule for invoices, keyed on client code only: the highest faprfa for the client plus
       // one, or 1 when none exists.
       int i = 1;
       try { defRes   = prepare("Select max(faprfa) from FATTES  where faclfa = ?", clfo.getText()).executeQuery();
             if (defRes != null) { 
                 defMeta  = defRes.getMetaData();
                 defRes.next();
                 i = defRes.getInt(1) + 1;
             }
       } catch(Throwable error) { PTTUtils.notify_error("getFaprfa", error); }
       return i;
    }  
    
    // update_boltes =====================================================================================
    private void update_boltes() {
         // Builds the UPDATE without running it. Each value goes through v(), and Java evaluates
         // the concatenation left to right, so values receives them in the same order as the "?"
         // marks appear. save_header clears values beforehand and runs the statement afterwards.
         query = "Update BOLTES    set btclsp = "+ v(clsp.getText()) +
             "     , bttxab = "+ v(getBttxab()) +
             "     , btdxab = "+ v(getBtdxab()) +
             "     , btspe1 = "+ v(spe1.getText()) +
             "     , btspe2 = "+ v(spe2.getText()) +
             "     , btspe3 = "+ v(spe3.getText()) +
             "     , btaspe = "+ v(aspe.getText()) +
             "     , bttprt = "+ v(tprt.getText()) +
             "     , bttmez = "+ v(tmez.getText()) +
             "     , bttlis = "+ v(tlis.getText()) +
             "     , btncol =  "+ v(ncol.getText()) + 
             "      , btkglo =  "+ v(kglo.getText()) + 
             "      , btkgne =  "+ v(kgne.getText()) + 
             "      , btkgta =  "+ v(kgta.getText()) + 
             "      , bttsta = "+ v(tsta.getText()) +
             "     , bttpag = "+ v(tpag.getText()) +
             "     , btnote = "+ v(note.getText()) +
             "     , btflgx = "+ v(getBtflgx());
         
         // Number and date are written only while the Shift+F12 toggle is on. A blank date is
         // stored as NULL instead of being bound as an empty string.
         if (update_F24) {
           query += " , btnubo = "+ v(nubo.getText());
           if (dabo.getText().trim().length() > 0)     
                 query += " , btdabo = "+ v(dabo.getText());
           else  query += " , btdabo = null" ;
         }
         
         // The key values are appended after the SET values, matching their placeholder positions
         // at the end of the statement.
         query += " where btancf = "+ v(inAncf) +
             "   and btclfo = "+ v(clfo.getText()) +
             "   and btprbo = "+ v(prbo.getText());
    }

    // insert_boltes =========================================================================================
    private void insert_boltes() {
           // The new progressive is written into prbo before the INSERT is built. The INSERT, the
           // table reload in insert() and the Bolfat2 parameters then all use it. Example:
           // existing maximum 41, new header 42.
           prbo.setText(Integer.toString(getBtprbo()));
           // Weights have ',' turned into '.' before binding. The document number and date are not
           // part of the insert, even when the Shift+F12 toggle is on.
           query = "Insert into BOLTES (btancf, btclfo, btprbo, "+
            "btclsp, bttxab, btdxab, btspe1, btspe2, "+
            " btspe3, btaspe, bttprt, bttmez, bttlis, btncol, "+
            " btkglo, btkgne, btkgta, bttsta, bttpag, btnote, btflgx) "+
            "values(" + v(inAncf)
             + ", "  + v(clfo.getText())
             + ",  "  + v(prbo.getText())
             + " , "  + v(clsp.getText())
             + ", "  + v(getBttxab())
             + ", "  + v(getBtdxab())
             + ", "  + v(spe1.getText())
             + ", "  + v(spe2.getText())
             + ", "  + v(spe3.getText())
             + ", "  + v(aspe.getText())
             + ", "  + v(tprt.getText())
             + ", "  + v(tmez.getText())
             + ", "  + v(tlis.getText())
             + ",  "  + v(ncol.getText()) + " ,  "
                       + v(kglo.getText().replace(',', '.')) + " ,  "
                       + v(kgne.getText().replace(',', '.')) + " ,  "
                       + v(kgta.getText().replace(',', '.'))
             + " , "  + v(tsta.getText())
             + ", "  + v(tpag.getText())
             + ", "  + v(note.getText())
             + ", "  + v(getBtflgx())       + ")";
    }
    
    
    // update_fattes =====================================================================================
    private void update_fattes() {
         // Invoice counterpart of update_boltes. The causal code and description go into fatcft
         // and fadcft, and the amounts are bound as they appear in the fields, without the comma
         // replacement that insert_fattes applies.
         query = "Update FATTES    set fatcft = "+ v(getBttxab()) +
             "     , fadcft = "+ v(getBtdxab()) +
             "     , fativa = "+ v(tiva.getText()) +
             "     , fascfa = "+ v(scfa.getText()) +
             "     , fatoim = "+ v(toim.getText()) +
             "     , fatoiv = "+ v(toiv.getText()) +
             "     , fatoft = "+ v(toft.getText()) +

             "     , fatlis = "+ v(tlis.getText()) +
             "     , fatsta = "+ v(tsta.getText()) +
             "     , fatpag = "+ v(tpag.getText()) +
             "     , fanote = "+ v(note.getText()) +
             
             "     , fanprt = "+ v(nprt.getText()) +
             "     , fadles = "+ v(dles.getText());
         
         // With the toggle on, the invoice number, xprg and the date are added; a blank date
         // becomes NULL.
         if (update_F24) {
           query += " , fanufa = "+ v(nubo.getText()) +
                    " , faxprg = "+ v(xprg.getText());
           if (dabo.getText().trim().length() > 0)     
                 query += " , fadafa = "+ v(dabo.getText());
           else  query += " , fadafa = NULL" ;
         }
         
         // FATTES is keyed by client and progressive only.
         query += " where faclfa = "+ v(clfo.getText()) +
                    "   and faprfa = "+ v(prbo.getText());
    }
   
    // insert_fattes =========================================================================================
    private void insert_fattes() {
           // The progressive comes from getFaprfa and is shown in prbo before the statement is
           // built. The amounts get '.' in place of ','.
           prbo.setText(Integer.toString(getFaprfa()));
           query = "Insert into FATTES (faclfa, faprfa, faclsp, fatcft, fadcft, "+
            " fatlis, fativa, fatsta, fatpag, fanote, " +
            " fatoim, fatoiv, fatoft, fanprt, fadles  ) values("
            + v(clfo.getText())
             + ",  "  + v(prbo.getText())
             + " , "  + v(clsp.getText())
             + ", "  + v(getBttxab())
             + ", "  + v(getBtdxab())
             + ", "  + v(tlis.getText())
             + ", "  + v(tiva.getText())
             + ", "  + v(tsta.getText())
             + ", "  + v(tpag.getText())
             + ", "  + v(note.getText())
             + ",  "  
             + v(toim.getText().replace(',', '.')) + " ,  "
             + v(toiv.getText().replace(',', '.')) + " ,  "
             + v(toft.getText().replace(',', '.'))

             + " , "  + v(nprt.getText())
             + ", "  + v(dles.getText())       + ")";
    }

    // v: a value of the statement being built, passed as its parameter ===================================
    private String v(Object value) {
        // Records the value for the parameter array and returns a placeholder. String.valueOf
        // turns a char such as inAncf into a one-character string, and every parameter is later
        // bound as text.
        values.add(String.valueOf(value));
        return "?";
    }

    // prepare: a statement on the default connection with its parameters ===================================
    private PreparedStatement prepare(String sql, String... params) throws SQLException {
        // Closing the previous statement also closes any result set still open from it, so callers
        // can't keep reading an older defRes after calling this again.
        if (prepState != null) prepState.close();
        prepState = defState.getConnection().prepareStatement(sql);
        // JDBC parameter indexes start at 1. Every parameter is bound with setString, leaving the
        // conversion to numeric or date columns to the database.
        for (int i = 0; i < params.length; i++) prepState.setString(i + 1, params[i]);
        return prepState;
    }

    // save_header ============================================================================================
    private void save_header() {
        // check_fields runs first, so defaults, finder results and derived values are in the
        // fields before any statement is built. values is cleared before the builders start
        // appending to it.
        check_fields();
        values.clear();
        switch (inTipo) {
            // In insert mode nothing is written while the client is empty, six blanks or "000000",
            // and query becomes null. After a successful build, inMode turns to 'U', so the next
            // save updates the header just inserted instead of inserting a second one.
            case 'B': if (inMode == 'U') { update_boltes(); } else
                      if (clfo.getText().length() <= 0 || clfo.getText().equals("      ") || clfo.getText().equals("000000")) { query=null; } else { 
                                                                                 insert_boltes(); inMode='U';
                                                                                } break;
            case 'F': if (inMode == 'U') { update_fattes(); } else
                      if (clfo.getText().length() <= 0 || clfo.getText().equals("      ") || clfo.getText().equals("000000")) { query=null; } else { 
                                                                                 insert_fattes(); inMode='U';
                                                                                } break;
        }
        // Only SQLException is caught here. Errors such as a failed number parse in check_fields
        // reach the caller.
        if (query != null)
            try { prepare(query, values.toArray(new String[0])).executeUpdate();
            } catch(SQLException error) { PTTUtils.notify_error("execQuery: "+ query, error); }
    }
    
    // tabfinder  ===============================================================================================
    private String tabfinder(String tb3) {
        // The finder is created on first use with this dialog as owner and reused later. run
        // receives the table code, and the chosen key is read afterwards from its KEY6 field. On
        // failure the result is an empty string.
        try { if (sqtabw == null) sqtabw = new Sqtabw(this, CONFIG_FILE);
              sqtabw.run(tb3);
        } catch(Throwable error) { PTTUtils.notify_error("tab finder", error); error.printStackTrace(); return ""; }
        return (sqtabw.KEY6);
    }

    // clifinder  ===============================================================================================
    private String clifinder() {
        // Client finder, created once and run with "C". The chosen code is read from its CLIE
        // field, or an empty string is returned on failure.
        try { if (sqcliw == null) sqcliw = new Sqcliw(this, CONFIG_FILE);
              sqcliw.run("C");
        } catch(Throwable error) { PTTUtils.notify_error("cliw finder", error); return ""; }
        return (sqcliw.CLIE);
    }

    
    // notify_status  ==========================================================================================
    private void notify_status(String message){
        // Messages go both to standard output and to the status bar.
        System.out.println(message);
        status.setText(message);
    }
    

    // getCtlPane---------------------------------------------------------------------
    private JPanel getCtlPane () {
       // Builds the header pane with a null layout. setUpFields runs first, so positions, defaults
       // and, in update mode, stored values are set before the components are added. Fields common
       // to both types are added, then only those of the current type.
       try {
           ctlpane = new JPanel();
           ctlpane.setLayout(null);
           ctlpane.setBounds(0,0,WIDTH, CTLP_H);
           setUpFields();
           ctlpane.add(clfol);
           ctlpane.add(clspl);
           ctlpane.add(prbol);
           ctlpane.add(nubol);
           ctlpane.add(dabol);
           ctlpane.add(txabl);
           ctlpane.add(tlisl);
           ctlpane.add(tpagl);
           ctlpane.add(notel);
           ctlpane.add(declfo);
           ctlpane.add(clfo);
           ctlpane.add(clsp);
           ctlpane.add(prbo);
           ctlpane.add(xprg);
           ctlpane.add(nubo);
           ctlpane.add(dabo);
           ctlpane.add(tlis);
           ctlpane.add(tpag);
           ctlpane.add(note);
           ctlpane.add(Ctxab);
           // Delivery notes add carrier, weights and shipping codes; invoices add protocol,
           // credit, VAT, discount and totals. Any other type shows only the common fields.
           switch (inTipo) {
            case 'B':   ctlpane.add(aspel);
                        ctlpane.add(tprtl);
                        ctlpane.add(tmezl);
                        ctlpane.add(spe1l);
                        ctlpane.add(spe2l);
                        ctlpane.add(spe3l);
                        ctlpane.add(ncoll);
                        ctlpane.add(kglol);
                        ctlpane.add(kgnel);
                        ctlpane.add(kgtal);
                        ctlpane.add(flgxl);
                        ctlpane.add(aspe);
                        ctlpane.add(tprt);
                        ctlpane.add(tmez);
                        ctlpane.add(spe1);
                        ctlpane.add(spe2);
                        ctlpane.add(spe3);
                        ctlpane.add(ncol);
                        ctlpane.add(kglo);
                        ctlpane.add(kgne);
                        ctlpane.add(kgta);
                        ctlpane.add(flgx_D);
                        ctlpane.add(flgx_M);
                        ctlpane.add(flgx_V);
                        break;
            case 'F':   ctlpane.add(nprtl);
                        ctlpane.add(plafl);
                        ctlpane.add(tival);
                        ctlpane.add(dlesl);
                        ctlpane.add(scfal);
                        ctlpane.add(toiml);
                        ctlpane.add(toivl);
                        ctlpane.add(toftl);
                        ctlpane.add(tstal);
                        ctlpane.add(nprt);
                        ctlpane.add(plaf);
                        ctlpane.add(tiva);
                        ctlpane.add(dles);
                        ctlpane.add(scfa);
                        ctlpane.add(toim);
                        ctlpane.add(toiv);
                        ctlpane.add(toft);
                        ctlpane.add(tsta);
                        break;
            default:    break;
           }
       } catch(Throwable error) { PTTUtils.notify_error("getCtlPane", error); }
       return ctlpane;
    }
    
    
    // getEndPane ----------------------------------------------------------------------------------
    private JPanel getEndPane () {
        // Button bar at the bottom of the content area (y = 520-80 = 440). setUpButtons places the
        // buttons and attaches their listeners before they are added.
        try {
            endpane = new JPanel();
            endpane.setBounds(0,HEIGHT-ENDP_H, WIDTH, ENDP_H);
            endpane.setLayout(null);
            setUpButtons();
            endpane.add(ins_button);
            endpane.add(upd_button);
            endpane.add(del_button);
            endpane.add(out_button);
            endpane.add(res_button);
            status.setBorder(new BevelBorder(  BevelBorder.LOWERED ));
            // The status bar sits 22 pixels above the pane's bottom edge (y = 58) and spans the
            // width less 2 pixels on each side.
            status.setBounds(2,ENDP_H-22, WIDTH-4, 20);
            endpane.add(status);
        } catch(Throwable error) { PTTUtils.notify_error("getEndPane", error); }
        return(endpane);
    }
    
    // getScrollPane --------------------------------------------------------------------------------------
    private JScrollPane getScrollPane () {
        // Created once. The table reads its rows from jdbc through a TableSorter, and fireUpTable
        // fills it immediately. Any failure here is reported and ends the process with
        // System.exit(1).
        if (scroll == null) { 
            try {   TableSorter sorter = new TableSorter(jdbc);
                    // Cells are read-only; rows change only through the Bolfat2 dialog or the
                    // delete button.
                    table  = new JTable(sorter) {
                        @Override
                        public boolean isCellEditable(int row, int column) { return false; } 
                    }; table.addMouseListener(new MouseAdapter() {
                            @Override
                            public void mousePressed(MouseEvent mouseEvent) {
                                  // A double click opens the selected row for update, like the
                                  // Modifica Riga button.
                                  if (mouseEvent.getClickCount() == 2)  update();
                            }   
                        });
                    // Header clicks sort the rows; the tooltip set in fireUpTable says Shift gives
                    // descending order.
                    sorter.addMouseListenerToHeaderInTable(table);
                    scroll = new JScrollPane(table);
                    scroll.setBorder(new BevelBorder(BevelBorder.LOWERED));
                    // Fills the band between the control pane and the end pane with a 20-pixel
                    // margin on each side: 680 by 180 pixels.
                    scroll.setBounds(20, CTLP_H, WIDTH-40, HEIGHT-CTLP_H-ENDP_H);
                    // prbo has already been set from inProg by setUpFields, which runs earlier in
                    // getFrameContentPane; this covers a null text.
                    if (prbo.getText() == null) prbo.setText(Integer.toString(inProg));
                    fireUpTable();
            } catch(Throwable error) { PTTUtils.notify_error("getTable", error); System.exit(1); }
        } return scroll;
    }
    
    // fireUp jtable ------------------------------------------------------------------------------------------
    private void fireUpTable() {
         // Reloads the rows of the current header and then relabels, sizes and aligns the columns.
         // Row numbers use a right-aligned renderer.
         try { 
             DefaultTableCellRenderer numeric_colRend = new DefaultTableCellRenderer();
             numeric_colRend.setHorizontalAlignment( SwingConstants.RIGHT );
             
             // load data  
             int progr = -1;
             // Empty text throws NumberFormatException, and the catch below reports it without
             // loading. reset_fields sets "0" to avoid this.
             if (prbo.getText() != null) progr = Integer.parseInt(prbo.getText());
             // Keeps inClfo in step with the field, so the query uses the code after any finder
             // lookup or alignment.
             inClfo = clfo.getText();
             switch (inTipo) {
                 // Rows of one delivery note, ordered by row number. The values are inserted into
                 // the SQL text, and progr is numeric, so 0 lists the rows with no header yet.
                 case 'B':    jdbc.executeQuery("Select "+ SELECT +" from BOLFAT"+ 
                                                "  where bfancf = '"+ inAncf +"'"+ 
                                                "    and bfclfo = '"+ inClfo +"'"+ 
                                                "    and bfprbo =  "+ progr + 
                                                " order by bfpbri");
                                      // Columns are found by the names the query returned. A
                                      // missing name throws, and the catch stops the remaining
                                      // column setup.
                                      TableColumn prbo_col = table.getColumn("bfprbo");
                                                  prbo_col.setHeaderValue("Prog");
                                                  prbo_col.setPreferredWidth( 50 );
                                                  prbo_col.setCellRenderer(numeric_colRend);
                                      TableColumn pbri_col = table.getColumn("bfpbri");
                                                  pbri_col.setHeaderValue("Riga");
                                                  pbri_col.setPreferredWidth( 50 );
                                                  pbri_col.setCellRenderer(numeric_colRend);
                              break;
                 
                 // Invoice rows are matched on bfprfa, the invoice progressive, and ordered by
                 // bfpfri.
                 case 'F':    jdbc.executeQuery("Select "+ SELECTF +" from BOLFAT"+ 
                                                "  where bfancf = '"+ inAncf +"'"+ 
                                                "    and bfclfo = '"+ inClfo +"'"+ 
                                                "    and bfprfa =  "+ progr + 
                                                " order by bfpfri");
                                      TableColumn prfa_col = table.getColumn("bfprfa");
                                                  prfa_col.setHeaderValue("Prog");
                                                  prfa_col.setPreferredWidth( 50 );
                                                  prfa_col.setCellRenderer(numeric_colRend);
                                      TableColumn pfri_col = table.getColumn("bfpfri");
                                                  pfri_col.setHeaderValue("Riga");
                                                  pfri_col.setPreferredWidth( 50 );
                                                  pfri_col.setCellRenderer(numeric_colRend);
                    // The credit balance is recalculated on every invoice reload, so it follows
                    // rows added or removed through Bolfat2 and delete.
                    check_plaf();
                              break;
                 default:     break;
             }
             
             // column headers, widths and renderers
             TableColumn ancf_col = table.getColumn("bfancf");
                         ancf_col.setHeaderValue("C/F");
                         ancf_col.setPreferredWidth( 20 );
             TableColumn clfo_col = table.getColumn("bfclfo");
                         clfo_col.setHeaderValue("Cliente");
                         clfo_col.setPreferredWidth( 60 );
                         DefaultTableCellRenderer clfo_colRend = new DefaultTableCellRenderer();
                                                  clfo_colRend.setToolTipText("SHIFT + Pulsante su testata: ordine discendente");
                                                  clfo_col.setCellRenderer(clfo_colRend);
             TableColumn ardi_col = table.getColumn("bfardi");
                         ardi_col.setHeaderValue("Articolo");
                         ardi_col.setPreferredWidth( 170 );
             TableColumn ncat_col = table.getColumn("bfncat");
                         ncat_col.setHeaderValue("Catena");
                         ncat_col.setPreferredWidth(80);
                         ncat_col.setCellRenderer(numeric_colRend);
             TableColumn npez_col = table.getColumn("bfnpez");
                         npez_col.setHeaderValue("Pezza");
                         npez_col.setPreferredWidth(40);
                         npez_col.setCellRenderer(numeric_colRend);
             TableColumn qtlo_col = table.getColumn("bfqtlo");
                         qtlo_col.setHeaderValue("QtaLorda");
                         qtlo_col.setPreferredWidth(70);     
                         qtlo_col.setCellRenderer(numeric_colRend);
             
             // Single-interval selection means the selected rows are contiguous, which the delete
             // loop from selec to selec+selcount-1 relies on.
             table.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
             table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
             table.getTableHeader().setReorderingAllowed(false);
         } catch(Throwable error)   { PTTUtils.notify_error("fireUpTable", error); }
    }
    
    // setUpFields -----------------------------------------------------------------------------------------
    private void setUpFields() { 
        // Positions every field, whether or not getCtlPane adds it, and prepares the values. The
        // combo is loaded before check_fields because saving reads the selected causal.
        // check_fields then runs, and in update mode getDBfields runs last.
        try {   clfol.setBounds ( 20, 20,  70, 20); 
                // The client label reads Cliente when the code type is 'C' and Fornitore for any
                // other type.
                if (inAncf == 'C') clfol.setText( "Cliente"   ); else clfol.setText( "Fornitore" );
                clfo.setBorder(new BevelBorder( BevelBorder.LOWERED ));    //lowered
                clfo.setBounds  (100, 20,  60, 20);
                // Comes from inClfo, which initialize has already turned into "00000?" for
                // "000000", so check_fields opens the client finder.
                clfo.setText(inClfo);
                declfo.setBounds(180, 20, 150, 20);
                
                nubol.setBounds (370, 20,  70, 20);
                nubo.setHorizontalAlignment(SwingConstants.RIGHT);
                nubo.setBounds  (440, 20,  70, 20);
                dabol.setBounds (530, 20,  65, 20);
                dabo.setHorizontalAlignment(SwingConstants.CENTER);
                dabo.setBounds  (600, 20, 100, 20);
                
                clspl.setBounds ( 20, 60,  70, 20);
                clsp.setBorder(new BevelBorder( BevelBorder.LOWERED ));    //lowered
                clsp.setBounds  (100, 60,  60, 20);
                txabl.setBounds (180, 60,  70, 20);  
                // Fills the causal combo now, so the selection from inTxab is in place before any
                // save reads it.
                setUpXabCombo();
                Ctxab.setBounds (260, 60, 160, 20);
                prbol.setBounds (530, 60,  70, 20); 
                prbo.setHorizontalAlignment(SwingConstants.RIGHT);
                prbo.setBounds  (600, 60,  45, 20);
                // The progressive from the parameters; check_fields, save_header and fireUpTable
                // all take the header key from this field.
                prbo.setText(Integer.toString(inProg));
                xprg.setHorizontalAlignment(SwingConstants.RIGHT);
                xprg.setBounds  (655, 60,  45, 20);

                
                aspel.setBounds ( 20,100,  65, 20);
                aspe.setBorder(new BevelBorder( BevelBorder.LOWERED ));    //lowered
                aspe.setBounds  (100,100,  40, 20);
                tprtl.setBounds (180,100,  65, 20);
                tprt.setBorder(new BevelBorder( BevelBorder.LOWERED ));    //lowered
                tprt.setBounds  (260,100,  40, 20);
                tmezl.setBounds (340,100,  65, 20);
                tmez.setBorder(new BevelBorder( BevelBorder.LOWERED ));    //lowered
                tmez.setBounds  (420,100,  40, 20);
                tlisl.setBounds (530,100,  65, 20); 
                tlis.setBorder(new BevelBorder( BevelBorder.LOWERED ));    //lowered
                tlis.setBounds  (600,100,  40, 20);
                
                // Invoice protocol and credit use the same row as the delivery-note carrier
                // fields; getCtlPane adds only one of the two sets.
                nprtl.setBounds (20,100, 75, 20);
                nprt.setBorder(new BevelBorder( BevelBorder.LOWERED ));    //lowered
                nprt.setBounds  (100,100,  230, 20);
                plafl.setBounds (340,100,  65, 20);
                plaf.setHorizontalAlignment(SwingConstants.RIGHT);
                plaf.setBounds  (420,100, 70, 20);
                
                spe1l.setBounds (20,140,  70, 20);
                spe1.setBorder(new BevelBorder( BevelBorder.LOWERED ));    //lowered
                spe1.setBounds  (100,140,  60, 20);
                spe2l.setBounds (180,140,  70, 20);
                spe2.setBorder(new BevelBorder( BevelBorder.LOWERED ));    //lowered
                spe2.setBounds  (260,140,  60, 20);
                spe3l.setBounds (340,140,  70, 20);
                spe3.setBorder(new BevelBorder( BevelBorder.LOWERED ));    //lowered
                spe3.setBounds  (420,140,  60, 20);
                tpagl.setBounds (530,140,  65, 20); 
                tpag.setBorder(new BevelBorder( BevelBorder.LOWERED ));    //lowered
                tpag.setBounds  (600,140,  40, 20);
                

                tival.setBounds ( 20,140, 70, 20); 
                tiva.setBorder(new BevelBorder( BevelBorder.LOWERED ));    //lowered
                tiva.setBounds  (100,140, 40, 20);
                
                dlesl.setBounds (155,140, 70, 20); 
                dles.setBorder(new BevelBorder( BevelBorder.LOWERED ));    //lowered
                dles.setHorizontalAlignment(SwingConstants.RIGHT);
                dles.setBounds  (230,140, 100, 20);
                
                scfal.setBounds (340,140, 70, 20); 
                scfa.setBorder(new BevelBorder( BevelBorder.LOWERED ));    //lowered
                scfa.setHorizontalAlignment(SwingConstants.RIGHT);
                scfa.setBounds  (420,140, 70, 20);
                
                ncoll.setBounds ( 20,180,  50, 20);
                ncol.setBorder(new BevelBorder( BevelBorder.LOWERED ));    //lowered
                ncol.setHorizontalAlignment(SwingConstants.RIGHT);
                ncol.setBounds  (100,180,  70, 20);
                kglol.setBounds (180,180,  50, 20); 
                kglo.setBorder(new BevelBorder( BevelBorder.LOWERED ));    //lowered
                kglo.setHorizontalAlignment(SwingConstants.RIGHT);
                kglo.setBounds  (260,180,  70, 20);
                kgnel.setBounds (340,180,  50, 20); 
                kgne.setBorder(new BevelBorder( BevelBorder.LOWERED ));    //lowered
                kgne.setHorizontalAlignment(SwingConstants.RIGHT);
                kgne.setBounds  (420,180,  70, 20);
                kgtal.setBounds (530,180,  50, 20); 
                kgta.setBorder(new BevelBorder( BevelBorder.LOWERED ));    //lowered
                kgta.setHorizontalAlignment(SwingConstants.RIGHT);
                kgta.setBounds  (600,180,  70, 20);
                
                toiml.setBounds ( 20,180,  70, 20); 
                toim.setBorder(new BevelBorder( BevelBorder.LOWERED ));    //lowered
                toim.setHorizontalAlignment(SwingConstants.RIGHT);
                toim.setBounds  (100,180,  70, 20);
               
                toivl.setBounds (180,180,  70, 20);
                toiv.setBorder(new BevelBorder( BevelBorder.LOWERED ));    //lowered
                toiv.setHorizontalAlignment(SwingConstants.RIGHT);
                toiv.setBounds  (260,180,  70, 20);
                
                toftl.setBounds (340,180,  50, 20);
                toft.setBorder(new BevelBorder( BevelBorder.LOWERED ));    //lowered
                toft.setHorizontalAlignment(SwingConstants.RIGHT);
                toft.setBounds  (420,180,  70, 20);

                tstal.setBounds (530,180,  60, 20); 
                tsta.setBorder(new BevelBorder( BevelBorder.LOWERED ));    //lowered
                tsta.setBounds  (600,180,  40, 20);
                
                notel.setBounds ( 20,220,  50, 20);
                note.setBorder(new BevelBorder( BevelBorder.LOWERED ));    //lowered
                note.setBounds  (100,220, 300, 20);
                
                flgxl.setBounds (430,220, 70, 20);
                setUpFlgxRadio();
                
                // Number, date, progressive and xprg start disabled. Shift+F12 flips number, date
                // and xprg together with update_F24.
                nubo.setEnabled(false);
                dabo.setEnabled(false);
                prbo.setEnabled(false);
                xprg.setEnabled(false);
                // A new header has no number or date yet, so those fields and their labels are
                // hidden in insert mode.
                if (inMode == 'I') {
                    nubo.setVisible(false);
                    nubol.setVisible(false);
                    dabo.setVisible(false);
                    dabol.setVisible(false);
                    xprg.setVisible(false);
                }
                // In update mode the client is part of the stored key and can't be edited; for
                // invoices ship-to is fixed as well.
                if (inMode == 'U') clfo.setEditable(false);                
                if (inTipo == 'F' && inMode == 'U') clsp.setEditable(false);                
                // Totals and credit are computed, not typed. toft being read-only is also the
                // condition check_impo tests.
                toim.setEditable(false);
                toiv.setEditable(false);
                toft.setEditable(false);
                plaf.setEditable(false);
                // check_fields runs before the stored header is loaded. Values that getDBfields
                // reads then replace the defaults check_fields copied from ANACLI.
                check_fields();
                // load header fields from db if inMode = 'U'
                if (inMode == 'U') getDBfields();
        } catch(Throwable error)   { PTTUtils.notify_error("setUpFields", error); }
    }
    
    // getDBfields -----------------------------------------------------------------------------------------
    private void getDBfields() {
        // Loads the stored header of the current type into the fields. The key is inAncf, inClfo
        // and inProg, and the values are inserted into the SQL text. Only the first matching row
        // is read.
        try { System.out.println("Loading header's data...");
              switch (inTipo) {
                  case 'B':    defRes   = defState.executeQuery("Select * from BOLTES"+ 
                                                                "  where btancf = '"+ inAncf +"'"+ 
                                                                "   and btclfo = '"+ inClfo +"'"+ 
                                                                "   and btprbo = '"+ inProg +"'");
                                      defMeta  = defRes.getMetaData();
                                      defRes.next();
                               // Rebuilds the combo text as code, space and trimmed description,
                               // matching the items from setUpXabCombo. If no item is equal, Swing
                               // leaves the current selection unchanged.
                               Ctxab  .setSelectedItem(defRes.getString("bttxab") + " " + defRes.getString("btdxab").trim());
                               clsp   .setText(   defRes.getString("btclsp") );
                               tprt   .setText(   defRes.getString("bttprt") );
                               tmez   .setText(   defRes.getString("bttmez")   );
                               tlis   .setText(   defRes.getString("bttlis")   );
                               spe1   .setText(   defRes.getString("btspe1") );
                               spe2   .setText(   defRes.getString("btspe2") );
                               spe3   .setText(   defRes.getString("btspe3") );
                               aspe   .setText(   defRes.getString("btaspe") );
                               tpag   .setText(   defRes.getString("bttpag") );
                               ncol   .setText(   defRes.getString("btncol") );
                               kglo   .setText(   defRes.getString("btkglo") );
                               kgne   .setText(   defRes.getString("btkgne") );
                               kgta   .setText(   defRes.getString("btkgta") );
                               note   .setText(   defRes.getString("btnote") );
                               nubo   .setText(   defRes.getString("btnubo") );
                               dabo   .setText(   defRes.getString("btdabo") );
                               // The stored flag selects the matching radio button. Any other
                               // value leaves the group as it was.
                               if (defRes.getString("btflgx").equals("D")) flgx_D.setSelected(true); else
                               if (defRes.getString("btflgx").equals("M")) flgx_M.setSelected(true); else
                               if (defRes.getString("btflgx").equals("V")) flgx_V.setSelected(true); 
                               break;
                  // Invoice headers are keyed by client and progressive only. The amounts are
                  // shown as stored, including tax and total.
                  case 'F':    defRes   = defState.executeQuery("Select * from FATTES"+ 
                                                                "  where faclfa = '"+ inClfo +"'"+ 
                                                                "   and faprfa = '"+ inProg +"'");
                               defMeta  = defRes.getMetaData();
                               defRes.next();
                               Ctxab  .setSelectedItem(defRes.getString("fatcft") + " " + defRes.getString("fadcft").trim());
                               clsp   .setText(   defRes.getString("faclsp") );
                               tlis   .setText(   defRes.getString("fatlis")   );
                               tsta   .setText(   defRes.getString("fatsta")   );
                               tpag   .setText(   defRes.getString("fatpag") );
                               note   .setText(   defRes.getString("fanote") );
                               nprt   .setText(   defRes.getString("fanprt")   );
                               dles   .setText(   defRes.getString("fadles") );
                               nubo   .setText(   defRes.getString("fanufa") );
                               dabo   .setText(   defRes.getString("fadafa") );
                               xprg   .setText(   defRes.getString("faxprg") );
                               tiva   .setText(   defRes.getString("fativa")   );
                               scfa   .setText(   defRes.getString("fascfa") );
                               toim   .setText(   defRes.getString("fatoim") );
                               toiv   .setText(   defRes.getString("fatoiv") );
                               toft   .setText(   defRes.getString("fatoft") );
                               break;
                  default:     break;
              }
        } catch(Throwable error) { PTTUtils.notify_error("getDBfields", error); }
    }

    // setUpXabCombo ----------------------------------------------------------------------------------------
    private void setUpXabCombo() {
       // Fills the causal combo from TABELLE, code XAB for delivery notes and CFT for invoices,
       // sorted by code.
       try { switch (inTipo) {
               case 'B':  defRes   = defState.executeQuery("Select TB6, TBDATI from TABELLE where TB3 = 'XAB' order by TB6");
                          break;
               case 'F':  defRes   = defState.executeQuery("Select TB6, TBDATI from TABELLE where TB3 = 'CFT' order by TB6");
                          break;
               default:   break;
           }
           defMeta  = defRes.getMetaData();
           String str = null;
           while (defRes.next()) { 
                  // Each item is TB6, a space and the trimmed TBDATI, the format that getBttxab,
                  // getBtdxab and getDBfields expect.
                  str=defRes.getObject(1).toString() + " " +  defRes.getObject(2).toString().trim();
                  Ctxab.addItem(str);
                  // In insert mode the item whose first three characters equal the passed causal
                  // is selected; with no match, the first item added stays selected.
                  if (inMode=='I' && inTxab!=null && inTxab.equals(str.substring(0,3))) Ctxab.setSelectedItem(str);
           } str=null;
       } catch(Throwable error) { PTTUtils.notify_error("setUpXabCombo", error); }
    }

    // setUpFlgxRadio() -------------------------------------------------------------------------------------
    private void setUpFlgxRadio() {
       // Sets the mnemonic and position of each carrier-flag button and puts all three in the
       // group, so selecting one clears the others.
       try { flgx_D.setMnemonic('D'); flgx_D.setBounds (520,220,  55, 20); 
             flgx_M.setMnemonic('t'); flgx_M.setBounds (580,220,  50, 20); 
             flgx_V.setMnemonic('V'); flgx_V.setBounds (640,220,  50, 20); 
             flgx_grp.add(flgx_D);
             flgx_grp.add(flgx_M);
             flgx_grp.add(flgx_V);
       } catch(Throwable error) { PTTUtils.notify_error("setUpFlgxRadio ", error); }
    }

    // setUpButtons---------------------------------------------------------------------------
    private void setUpButtons() {
       // Insert and update call the methods directly. Delete, save-and-close and refresh use the
       // inner listener classes, which the key bindings also reuse.
       try { ins_button.setMnemonic('I');    
              ins_button.setBounds  (20,20, BTN_W, BTN_H);
              ins_button.addActionListener(new ActionListener() {
                  @Override
                  public void actionPerformed(ActionEvent ae) { insert( ); } });
             upd_button.setMnemonic('M');
             upd_button.setBounds  (160,20, BTN_W, BTN_H);
             upd_button.addActionListener(new ActionListener() {
                 @Override
                 public void actionPerformed(ActionEvent ae) { update( ); } });
             // A relative file path, resolved against the working directory. If the file can't be
             // read, the icon is simply empty.
             ImageIcon del_icon  =  new ImageIcon("images/skull.gif");
             del_button.setIcon(del_icon);
             del_button.setBackground(Color.red);
             del_button.setBounds  (300,20, BTN_W, BTN_H);
            del_button.addActionListener(new delete());
             out_button.setMnemonic('C'); 
             out_button.setBounds  (580,20, BTN_W, BTN_H);
            out_button.addActionListener(new savexit());
             res_button.setMnemonic('R');
             res_button.setBounds  (440,20, BTN_W, BTN_H);
             res_button.addActionListener(new refresh());
       } catch(Throwable error) { PTTUtils.notify_error("setUpButtons", error); }
    }

    // setUpKeyStrokes() ------------------------------------------------------------------------------
    private void setUpKeyStrokes() {
        try { 
            // Enter saves and closes like the Salva e Chiudi button, and F1 and F5 match insert
            // and refresh. These bindings work anywhere in the focused window.
            getRootPane().registerKeyboardAction( new savexit(), 
                    KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ),
                                JComponent.WHEN_IN_FOCUSED_WINDOW);                                                       
            // Escape releases resources and closes without saving.
            getRootPane().registerKeyboardAction( new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) { 
                                 cleanUp();
                                 dispose(); }
                        }, 
                        KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ),
                                JComponent.WHEN_IN_FOCUSED_WINDOW);                                                       
                getRootPane().registerKeyboardAction(new insert(), 
                        KeyStroke.getKeyStroke( KeyEvent.VK_F1, 0 ),
                                JComponent.WHEN_IN_FOCUSED_WINDOW);                                                       
                getRootPane().registerKeyboardAction(new refresh(), 
                        KeyStroke.getKeyStroke( KeyEvent.VK_F5, 0 ),
                            JComponent.WHEN_IN_FOCUSED_WINDOW);                                                       
                // Shift+F12 flips update_F24 and the enabled state of number, date and xprg. They
                // start disabled with the flag off, so every press keeps the two in step.
                getRootPane().registerKeyboardAction( new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ae) { update_F24 = !update_F24;
                                                                        nubo.setEnabled(!nubo.isEnabled());
                                                                        dabo.setEnabled(!dabo.isEnabled());
                                                                        xprg.setEnabled(!xprg.isEnabled());
                                                                  }
                                    }, 
                                    KeyStroke.getKeyStroke( KeyEvent.VK_F12, InputEvent.SHIFT_DOWN_MASK ),
                                    JComponent.WHEN_IN_FOCUSED_WINDOW);  
                                                    
        } catch(Throwable error) { PTTUtils.notify_error("setUpKeyStrokes", error); }       
    }
    
    // button listeners---------------------------------------------------------

    //-------- refresh
    class refresh implements  ActionListener {
        @Override
        public void actionPerformed(ActionEvent ae) { 
            // In update mode the fields are kept, since they describe the stored header; otherwise
            // they are cleared. The table is then reloaded.
            if (inMode != 'U') reset_fields();
            table.clearSelection();
            all_selected = false;
            fireUpTable(); }
    }
    
    //-------- insert
    class insert implements  ActionListener {
        @Override
        public void actionPerformed(ActionEvent ae) {    
            insert();
        }
    }

    
    /**
     * Saves the header first, so a new header gets its progressive in prbo and exists before any
     * row refers to it. The table is reloaded, and then Bolfat2 opens in insert mode with the
     * header data and the selected row number, or 0 when no row is selected.
     */
    private void insert () {
         try {  
                notify_status( "Scrivo testata..." );
                save_header();
                fireUpTable();
                notify_status( "Inserimento Riga... ("+ inTipo +")" );
                clfo.setText(PTTUtils.alignRightZeros(clfo.getText(), 6));
                // Stops without opening the row dialog when there is no real client, the same case
                // in which save_header wrote nothing.
                if (clfo.getText() == null || clfo.getText().length() <= 0 || clfo.getText().equals("000000")) return;
                if (Bolfat2Mgr == null) {
                        BFParms bfp = new BFParms(); 
                                        bfp.setMode('I'); // cioè forza insert
                                        bfp.setCodeType('C');
                                        bfp.setCode(clfo.getText());
                                        bfp.setCausal(Ctxab.getSelectedItem().toString().substring(0,3));
                                        bfp.setListino(tlis.getText());
                                        bfp.setDocType(inTipo);
                                        bfp.setHeader(Integer.parseInt(prbo.getText()));
                                        bfp.setRow(0);
                        // The row number is read from the row column of the selected view row,
                        // chosen by document type.
                        if ((selec = table.getSelectedRow()) > -1)
                                        bfp.setRow(Integer.parseInt(table.getValueAt(selec, PTTUtils.getColIndex(table,(inTipo=='B' ? "bfpbri" : "bfpfri"))).toString()));
                        Bolfat2Mgr = new Bolfat2(this, bfp, defState);
                        Bolfat2Mgr.setVisible(true);
                        Bolfat2Mgr.requestFocus();
                        // The header now exists, so later saves update it. The table reload after
                        // the dialog shows the rows it added.
                        inMode = 'U';
                        fireUpTable();
                        Bolfat2Mgr = null;
                        bfp = null;
                       notify_status( "Inserimento OK. ("+ inTipo +")" );
                } 
       } catch(Throwable error) { PTTUtils.notify_error("insert", error); }
    }
            
  /* update --------------------------------------------------------------------------------------- */
    private void update() {
        // Opens Bolfat2 in update mode for the selected row. Unlike insert, it doesn't save the
        // header first.
        try { selec = table.getSelectedRow();
              if (selec <= -1) { PTTUtils.dialoger("Seleziona qualcosa!", panel); return; }
             notify_status( "Aggiornamento Riga... ("+ inTipo +")" );
             if (Bolfat2Mgr == null) {
                        BFParms bfp = new BFParms(); 
                                        bfp.setMode('U'); // cioè forza update
                                        bfp.setCodeType('C');
                                        bfp.setCode(clfo.getText()); 
                                        bfp.setCausal(Ctxab.getSelectedItem().toString().substring(0,3));
                                        bfp.setListino(tlis.getText());
                                        bfp.setDocType(inTipo);
                                        bfp.setHeader(Integer.parseInt(prbo.getText()));
                        // Stays -1 for a type other than 'B' or 'F'.
                        int Riga = -1;
                        switch (inTipo) {
                            case 'B':  Riga = Integer.parseInt(table.getValueAt(selec, PTTUtils.getColIndex(table,"bfpbri")).toString()); 
                                       break;
                            case 'F':  Riga = Integer.parseInt(table.getValueAt(selec, PTTUtils.getColIndex(table,"bfpfri")).toString()); 
                                       break;
                            default:   break;
                        }
                                        bfp.setRow(Riga);
                        Bolfat2Mgr = new Bolfat2(this, bfp, defState);
                        Bolfat2Mgr.setVisible(true);
                        Bolfat2Mgr.requestFocus();
                        fireUpTable();
                        Bolfat2Mgr = null;
                        bfp = null;
                        notify_status( "Aggiornamento OK. ("+ inTipo +")" );
                } 
        } catch(Throwable error) { PTTUtils.notify_error("update", error); }
    }
    
    //-------- delete
    class delete implements  ActionListener {
        @Override
        public void actionPerformed(ActionEvent ae) {  
            // Works on the contiguous selected interval after a confirmation. For delivery notes
            // each row is deleted by its full key; for invoices each row is either detached from
            // the invoice or deleted, as decided below. The table is reloaded at the end.
            if  ((selec = table.getSelectedRow() ) > -1) {  
                selcount = table.getSelectedRowCount();
                notify_status( selcount+ " rows selected, from #"+ selec+", "+ table.getValueAt(selec, 0)+ " "+ table.getValueAt(selec, 1) + "..." );
                if  (PTTUtils.dialoger("Confermi cancellazione?\n("+ selcount +" righe)", panel) != JOptionPane.YES_OPTION) return;
                for (int i=selec; i < (selec+selcount); i++) {
                    switch (inTipo) { 
                       case 'B':    query = 
                                         "Delete from BOLFAT"+ 
                                            "  where bfancf = '"+ table.getValueAt(i, PTTUtils.getColIndex(table,"bfancf")) +"'"+ 
                                            "    and bfclfo = '"+ table.getValueAt(i, PTTUtils.getColIndex(table,"bfclfo")) +"'"+ 
                                            "    and bfprbo =  "+ table.getValueAt(i, PTTUtils.getColIndex(table,"bfprbo")) +
                                            "     and bfpbri =  "+ table.getValueAt(i, PTTUtils.getColIndex(table,"bfpbri")) +"  ";
                                       break;
                       // By default an invoice row is only detached: its invoice progressive and
                       // invoice row number are set to 0, so the row stays with its delivery note.
                       case 'F':     query = "Update BOLFAT    set bfprfa = 0, bfpfri = 0";
                                     try { defRes   = defState.executeQuery("Select bfprbo, bfpbri, bfnubo, bfdabo"+ 
                                                                            " from BOLFAT"+ 
                                                                            "  where bfancf = '"+ table.getValueAt(i, PTTUtils.getColIndex(table,"bfancf")) +"'"+ 
                                                                            "    and bfclfo = '"+ table.getValueAt(i, PTTUtils.getColIndex(table,"bfclfo")) +"'"+ 
                                                                            "    and bfprfa =  "+ table.getValueAt(i, PTTUtils.getColIndex(table,"bfprfa")) +
                                                                            "     and bfpfri =  "+ table.getValueAt(i, PTTUtils.getColIndex(table,"bfpfri")) +"  ");
                                           defMeta  = defRes.getMetaData();
                                           defRes.next(); // check not necessary...      
                                           // A row with no delivery-note progressive (0 or SQL
                                           // NULL) belongs only to the invoice, so it is deleted
                                           // outright. If this lookup fails, the detaching update
                                           // is kept.
                                           if (defRes.getInt("bfprbo") == 0 || defRes.wasNull()) query = "Delete from BOLFAT ";
                                     } catch(Throwable error) { PTTUtils.notify_error("delete", error); }
                                     
                                     // The key of the row is appended to whichever statement was
                                     // chosen above.
                                     query += " where bfancf = '"+ table.getValueAt(i, PTTUtils.getColIndex(table,"bfancf")) +"'"+ 
                                              "    and bfclfo = '"+ table.getValueAt(i, PTTUtils.getColIndex(table,"bfclfo")) +"'"+ 
                                              "    and bfprfa =  "+ table.getValueAt(i, PTTUtils.getColIndex(table,"bfprfa")) +
                                              "     and bfpfri =  "+ table.getValueAt(i, PTTUtils.getColIndex(table,"bfpfri")) +"  ";
                               break;
                       default: break;
                    }
                    // Each statement runs as soon as it is built, one row per loop pass.
                    PTTDBUtils.execQuery(defState, query);
                }
                notify_status( selcount+ " rows deleted.");
                fireUpTable();
            } else PTTUtils.dialoger("Seleziona qualcosa da cancellare!", panel);
        }
    }
    
    //-------- savexit
    class savexit implements  ActionListener {
        @Override
        public void actionPerformed(ActionEvent ae) {
            // Saves the header and closes only when no check changed a field. Otherwise the dialog
            // stays open showing the adjusted values, and the next Enter saves again.
            try { save_header();
                 if (!reshow) { 
                     reset_fields();
                     cleanUp();
                     dispose(); }
            } catch(Throwable error) { PTTUtils.notify_error("savexit", error); }
        }
    }
    
    // getPanel -------------------------------------------------------------------------
    private JPanel getFrameContentPane () {
       // Built once. The pane order matters: the control pane sets prbo and clfo, which the table
       // query in getScrollPane reads.
       if ( panel == null ) {
          try { panel      = new JPanel();
                panel.setLayout( null );
                panel.add( getCtlPane    ( ) );
                panel.add( getScrollPane ( ) );
                panel.add( getEndPane    ( ) );
          } catch(Throwable error) { PTTUtils.notify_error("getFrameContentPane", error); }
       } return panel;
    }
    
    
    // setSize ---------------------------------------------------------------------------------------
    @Override
    public void setSize(int width, int height) {
       // Treats the given size as the content area and adds the window insets. With insets of 30
       // at the top and 4 on each other side, 720 by 520 becomes 728 by 554.
       Insets is = getInsets();
       super.setSize( width + is.left + is.right,
                   height + is.top + is.bottom);
    }
  
    // constructor --------------------------------------------------------------------------------------
    public Bolfat(JDialog owner, BFParms bfp, Statement inState) {
              // Modal on the owner dialog. The parameters and defState must be set before
              // initialize, because building the panes already queries the database.
              super(owner); setModal(true); 
              inMode = bfp.getMode(); inTipo = bfp.getDocType(); inTxab = bfp.getCausal(); inAncf = bfp.getCodeType();  inClfo = bfp.getCode(); inProg = bfp.getHeader();
              defState = inState;
              initialize(inMode, inTipo);
    }
    /**
     * Same setup with a frame as owner.
     */
    public Bolfat(JFrame owner, BFParms bfp, Statement inState) {
              super(owner); setModal(true); 
              inMode = bfp.getMode(); inTipo = bfp.getDocType(); inTxab = bfp.getCausal(); inAncf = bfp.getCodeType();  inClfo = bfp.getCode(); inProg = bfp.getHeader();
              defState = inState;
              initialize(inMode, inTipo);
    }
    /**
     * Same setup without an owner.
     */
    public Bolfat(BFParms bfp, Statement inState) {
              setModal(true); 
              inMode = bfp.getMode(); inTipo = bfp.getDocType(); inTxab = bfp.getCausal(); inAncf = bfp.getCodeType();  inClfo = bfp.getCode(); inProg = bfp.getHeader();
              defState = inState;
              initialize(inMode, inTipo);
    }

    // initialize -------------------------------------------------------------------------------------
    private void initialize (char Insupd, char Tipo) {
        // Builds the title from mode and type; unknown values show "???". The content pane is
        // created inside this call, so all setup queries run during construction, and each failure
        // is reported here.
        try { String insupd="???", tipo="???";
              switch (Insupd) {
                  case 'I': insupd="Inserimento "; break;
                  case 'U': insupd="Aggiornamento "; break;
                  default:  break;
              }
              switch (Tipo) {
                  case 'B': tipo="Bolla "; break;
                  case 'F': tipo="Fattura "; break;
                  default:  break;
              }
              // "000000" means no client yet. The "?" makes check_clie open the client finder as
              // soon as setUpFields checks the fields.
              if (inClfo != null && inClfo.equals("000000")) inClfo = "00000?";
              setName(tipo);
              setTitle(insupd+tipo+"- v"+Version.BOLFAT_RELEASE); 
              setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
              // Closing the window also runs cleanUp, and dispose-on-close removes the dialog.
              addWindowListener(new WindowAdapter() {
                  @Override
                  public void windowClosing(WindowEvent we) { cleanUp(); } });
              // Builds the three panes and their data now, before the key bindings are registered.
              setContentPane(getFrameContentPane());
              setUpKeyStrokes();
              setResizable(false);
        } catch(Throwable error) { PTTUtils.notify_error("initialize", error); }
    }

    /**
     * Closes the last prepared statement and the table adapter, ignoring SQLException. defState
     * belongs to the caller and stays open.
     */
    private void cleanUp() {
        try { if (prepState != null) prepState.close();
              jdbc.close();
        } catch(SQLException e) { };
        // Only requests a garbage collection; the JVM may ignore it.
        System.gc();
    }
  
} // end Bolfat

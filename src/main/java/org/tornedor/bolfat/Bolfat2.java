/*
 * A modal Swing dialog that edits one row of the BOLFAT table for document type 'B' or 'F'. The
 * row is keyed by the C/F flag, client code, header progressive and row number taken from a
 * BFParms. The constructor calls initialize, which builds the absolutely positioned panel once
 * through getFrameContentPane; that lays out labels and fields, clears them with reset_fields and,
 * when an existing row is wanted, loads it with getDBfields. Pressing the insert button or Enter
 * runs the insert listener: check_fields completes codes, descriptions, metres from DISPOS, price
 * from ORDLIS and the derived weights and quantities, then an INSERT or UPDATE goes through
 * runUpdate. All lookups share one PreparedStatement and the defRes result set through runQuery,
 * so each lookup ends the previous result, and dispose closes the last one. The reshow flag,
 * raised whenever check_fields fills in a value, keeps a just-saved row on screen for a second,
 * confirming press.
 */
package org.tornedor.bolfat;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.BevelBorder;

import org.tornedor.sqtabw.Sqtabw;
import org.tornedor.util.FixedTextField;
import org.tornedor.util.FloatField;
import org.tornedor.util.PTTDBUtils;
import org.tornedor.util.PTTUtils;

public class Bolfat2 extends JDialog
{
    /**
     * Passed to Sqtabw when the table browser is first built in tabfinder.
     */
    final String CONFIG_FILE = "/etc/db/bolfat.properties";
    /**
     * WIDTH and HEIGHT are the size of the content area, because the setSize override adds the
     * window insets on top; the status bar is placed from them.
     */
    static int WIDTH = 620;
    static int HEIGHT = 400;
    static int BTN_W = 120;
    static int BTN_H = 30;
    /**
     * Set by check_fields and its lookups whenever they fill in or change a value. The save reads
     * it to decide whether the row stays on screen for confirmation, and then clears it.
     */
    boolean reshow = false;
    /**
     * Remembers that the dialog was opened for inserting, because inMode itself switches to 'U'
     * while a row waits for confirmation.
     */
    boolean insert_mode = false;
    /**
     * Built by the insert listener just before runUpdate; query and queryParams must match
     * placeholder for placeholder.
     */
    String query;
    Object[] queryParams;
    Connection conn = null;
    /**
     * Only its connection is used, to prepare every lookup and update statement.
     */
    Statement inState = null;
    /**
     * The single statement behind every lookup: runQuery closes it before preparing the next one,
     * and dispose closes the last one.
     */
    PreparedStatement prepState = null;
    /**
     * Result of the latest runQuery. It is only valid until the next runQuery, which closes the
     * statement that produced it.
     */
    ResultSet defRes;
    ResultSetMetaData defMeta;
    /**
     * Copied from BFParms in the constructor. inMode is 'I' or 'U', inTipo is 'B' or 'F', and
     * inRiga is the row number, which getBfpbri or getBfpfri overwrite with the next free number.
     */
    char inMode, inTipo, inAncf;
    String inClfo, inTlis, inTxab;
    int inProg, inRiga;
    JPanel panel1 = null;
    JLabel ancfl 	= new JLabel( "C/F");
    JLabel clfol 	= new JLabel( "Cliente");
    JLabel nubol 	= new JLabel( "Num.");
    JLabel dabol 	= new JLabel( "Data");
    JLabel tcfrl 	= new JLabel( "Causale Riga");
    JLabel dcfrl 	= new JLabel( "Descrizione Causale");
    JLabel tstal 	= new JLabel( "Stag.");
    JLabel ardil	= new JLabel( "Articolo");
    JLabel ncatl 	= new JLabel( "Num.Pezza");
    JLabel ncoll 	= new JLabel( "Colli");
    JLabel tconl 	= new JLabel( "Confez.");
    JLabel tcoml 	= new JLabel( "Compos.");
    JLabel tlisl 	= new JLabel( "Listino");
    JLabel prezl 	= new JLabel( "Prezzo");
    JLabel impol 	= new JLabel( "Importo");
    JLabel sconl 	= new JLabel( "Sconto%");
    JLabel kglol 	= new JLabel( "KG.Lordi");
    JLabel kgnel 	= new JLabel( "KG.Netti");
    JLabel kgtal 	= new JLabel( "Tara");
    JLabel tunml 	= new JLabel( "Un.Mis.");
    JLabel qtlol 	= new JLabel( "Qt.Lorda");
    JLabel qtnel 	= new JLabel( "Qt.Netta");
    JLabel qtbol 	= new JLabel( "Bonifico");
    JLabel qtctl 	= new JLabel( "Mt.Cat.");
    JLabel qtggl 	= new JLabel( "Mt.GG.");
    JLabel subbl 	= new JLabel( "Subbio/Dsp.");
    JLabel status 	= new JLabel( "(c)2002-2026 Copyright Acme Software");
    JTextField ancf = new FixedTextField( 1);
    JTextField clfo = new FixedTextField( 6);
    JTextField nubo = new FloatField( 5);
    JTextField dabo = new JTextField();
    JTextField dcfr = new FixedTextField( 60);
    JTextField ardi = new FixedTextField( 16);
    JTextField ncat = new FixedTextField( 24);
    JTextField npez = new FixedTextField( 15);
    JTextField ncol = new FloatField( 5);
    JTextField prez = new FloatField( 10);
    JTextField impo = new FloatField();
    JTextField scon = new FloatField();
    JTextField kglo = new FloatField();
    JTextField kgne = new FloatField();
    JTextField kgta = new FloatField();
    JTextField qtlo = new FloatField();
    JTextField qtne = new FloatField();
    JTextField qtbo = new FloatField();
    JTextField qtct = new FloatField();
    JTextField qtgg = new FloatField();
    JTextField subb = new FixedTextField( 6);
    JTextField disp = new FixedTextField( 14);
    JTextField tcfr = new FixedTextField( 3, true);
    JTextField tsta = new FixedTextField( 3, true);
    JTextField tcon = new FixedTextField( 3, true);
    JTextField tcom = new FixedTextField( 3, true);
    JTextField tlis = new FixedTextField( 3, true);
    JTextField tunm = new FixedTextField( 3, true);
    JButton ins_button = new JButton( "Inserisci");
    JButton out_button = new JButton( "Chiudi");
    JButton res_button = new JButton( "Refresh");
    Sqtabw sqtabw = null;

    /**
     * Only prepares the dialog; showing it is left to the caller, and because it is modal that
     * call blocks until the dialog is disposed.
     */
    public Bolfat2( JDialog owner, BFParms bfp, Statement inState)
    {
    	super( owner);
    	setModal( true);
		this.inMode 	= bfp.getMode();
		this.inTipo 	= bfp.getDocType();
		this.inTlis 	= bfp.getListino();
		this.inAncf		= bfp.getCodeType();
		this.inClfo 	= bfp.getCode();
		this.inProg     = bfp.getHeader();
		this.inRiga     = bfp.getRow();
		this.inState 	= inState;
		// inRiga is already set at this point, so initialize can put it in the title and
		// getDBfields can use it.
		initialize( inMode, inAncf, inClfo, inProg);
    }

    /**
     * Clears the entry fields for the next row, keeping the C/F flag, the client and the listino
     * from the parameters. tcfr, ardi and tunm are only replaced when their text is null, so a
     * non-null value carries over to the next row.
     */
    private void reset_fields() {
    	try {
			ancf.setText( "" + inAncf);
			clfo.setText( inClfo);
			nubo.setText( "");
			dabo.setText( "");
			if ( tcfr.getText() == null) tcfr.setText( "");
			tsta.setText( "");
			if ( ardi.getText() == null) ardi.setText( "");
			ncat.setText( "");
			npez.setText( "");
			ncol.setText( "");
			tcon.setText( "");
			tcom.setText( "");
			tlis.setText( "" + inTlis);
			// The price is cleared only when the metres were positive, that is when it could have
			// come from the metre bands. Otherwise the typed price is kept for the next row.
			if ( qtct.getText() != null && qtct.getText().length() > 0 && Float.parseFloat( qtct.getText()) > 0) prez.setText( "");
			// Cleared so that the next row's warp is looked up in DISPOS again.
			qtct.setText( "");
			impo.setText( "");
			scon.setText( "");
			kglo.setText( "");
			kgne.setText( "");
			kgta.setText( "");
			if ( tunm.getText() == null) tunm.setText( "");
			qtlo.setText( "");
			qtne.setText( "");
			qtbo.setText( "");
			qtgg.setText( "");
			subb.setText( "");
			disp.setText( "");
    	} catch ( Throwable error) {
    		PTTUtils.notify_error( "setUpLabels", error);
    	}
	}

    /**
     * Completes and derives the row's values before it is saved. The order matters: codes and
     * descriptions come first, then numeric defaults, then the metre and price lookups, then the
     * computed amount, weights and quantities.
     */
    private void check_fields() {
    	try {
    		// Pads the client code to six characters with leading zeros, the form used in the
    		// lookups and in the key of the update for 'B'.
    		clfo.setText( PTTUtils.alignRightZeros( clfo.getText(), 6));
		    // A "?" anywhere in a code field opens the table browser for that table and puts the
		    // chosen key in the field. The description is emptied so that it is looked up again
		    // below.
		    if ( tcfr.getText().indexOf( "?") >= 0) {
		    	tcfr.setText( tabfinder( "CFR"));
		    	dcfr.setText( "");
		    	reshow = true;
		    }
		    // Fills an empty description from TABELLE for the causale code. If no row is found,
		    // getString fails, a message is printed and dcfr stays empty.
		    if ( !tcfr.getText().trim().equals( "") && dcfr.getText().trim().equals( "") ) {
		    	try {
		    		defRes = runQuery( "Select TBDATI from TABELLE where TB3 = 'CFR' " +
							"  and TB6 = ?", new Object[] { tcfr.getText() });
					defMeta = defRes.getMetaData();
					defRes.next();
			    	dcfr.setText( defRes.getString( "tbdati"));
			    	reshow = true;
		    	} catch ( Throwable error) {
		    		System.out.println( "CFR not found!");
				}
		    }
		    // An empty article on a causale beginning with "61" gets a fixed text. Since ardi is
		    // then no longer empty, the description-plus-ncat text below is skipped.
		    if ( tcfr.getText() != null && tcfr.getText().length() > 0 && ardi.getText() != null && ardi.getText().length() <= 0 && tcfr.getText().startsWith("61") ) {
		    	ardi.setText( "Filato pura lana");
		    }
		    if ( !dcfr.getText().trim().equals( "") && ardi.getText().trim().equals( "") ) {
		    	ardi.setText( dcfr.getText().trim() + " " + ncat.getText().trim());
		    	if ( !ardi.getText().trim().equals( "") ) {
		    		reshow = true;
		    	}
		    }
		    if ( tcom.getText().indexOf( "?") >= 0) {
		    	tcom.setText( tabfinder( "COM"));
		    	reshow = true;
		    }
		    if ( tsta.getText().indexOf( "?") >= 0) {
		    	tsta.setText( tabfinder( "STA"));
		    	reshow = true;
		    }
		    if ( tcon.getText().indexOf( "?") >= 0) {
		    	tcon.setText( tabfinder( "CON"));
		    	reshow = true;
		    }
		    if ( tlis.getText().indexOf( "?") >= 0) {
		    	tlis.setText( tabfinder( "LIS"));
		    	reshow = true;
		    }
		    // An empty unit of measure defaults to "N.", and only a "?" opens the browser.
		    if ( tunm.getText().indexOf( "?") >= 0) {
		    	tunm.setText( tabfinder( "UNM"));
		    	reshow = true;
			} else if ( tunm.getText().trim().length() <= 0) {
		    	tunm.setText( "N.");
		    	reshow = true;
		    }
			// Every numeric field gets at least "0", so the parseFloat and parseDouble calls that
			// follow see a number. Weights and quantities that parse to zero are also turned into
			// exactly "0", which the text comparisons below rely on.
			if ( ncol.getText().trim().length() <= 0) ncol.setText( "0");
			if ( kglo.getText().trim().length() <= 0 || Double.parseDouble( kglo.getText()) == 0) kglo.setText( "0");
			if ( kgne.getText().trim().length() <= 0 || Double.parseDouble( kgne.getText()) == 0) kgne.setText( "0");
			if ( kgta.getText().trim().length() <= 0 || Double.parseDouble( kgta.getText()) == 0) kgta.setText( "0");
			if ( qtlo.getText().trim().length() <= 0 || Double.parseDouble( qtlo.getText()) == 0) qtlo.setText( "0");
			if ( qtne.getText().trim().length() <= 0 || Double.parseDouble( qtne.getText()) == 0) qtne.setText( "0");
			if ( qtbo.getText().trim().length() <= 0 || Double.parseDouble( qtbo.getText()) == 0) qtbo.setText( "0");
			if ( subb.getText().trim().length() <= 0) subb.setText( "0");
			if ( disp.getText().trim().length() <= 0) disp.setText( "0");
			if ( qtct.getText().trim().length() <= 0) qtct.setText( "0");
			if ( qtgg.getText().trim().length() <= 0) qtgg.setText( "0");
			if ( scon.getText().trim().length() <= 0) scon.setText( "0");
			if ( prez.getText().trim().length() <= 0) prez.setText( "0");
			if ( impo.getText().trim().length() <= 0) impo.setText( "0");
			// The metres must be settled before check_tlis, which uses qtct to choose the metre
			// band. Both run before the amount is computed, so a price found in the listino is
			// used there.
			check_qtct();
			check_tlis();
			// Without a gross weight, the amount is net quantity times price, for example qtne
			// 12.5 and prez 4 give impo "50.0". reshow is raised only if the text changed.
			if ( kglo.getText().trim().equals( "0") && !qtne.getText().trim().equals( "0") && !prez.getText().trim().equals( "0") ) {
				String impold = impo.getText();
				impo.setText( String.valueOf( Double.parseDouble( qtne.getText()) * Double.parseDouble( prez.getText())));
				if ( !impo.getText().equals( impold)) reshow = true;
				impold = null;
			}
			// Each of the three weights that is still "0" is derived from the other two. For
			// example kglo "0", kgne 10 and kgta 2 give kglo 12.0.
			if ( kglo.getText().trim().equals( "0") ) {
				kglo.setText( String.valueOf( Double.parseDouble( kgne.getText()) + Double.parseDouble( kgta.getText())));
				if ( Double.parseDouble( kglo.getText()) > 0) reshow = true;
			}
			if ( kgne.getText().trim().equals( "0") ) {
				kgne.setText( String.valueOf( Double.parseDouble( kglo.getText()) - Double.parseDouble( kgta.getText())));
				if ( Double.parseDouble( kgne.getText()) > 0) reshow = true;
			}
			if ( kgta.getText().trim().equals( "0") ) {
				kgta.setText( String.valueOf( Double.parseDouble( kglo.getText()) - Double.parseDouble( kgne.getText())));
				if ( Double.parseDouble( kgta.getText()) > 0) reshow = true;
			}
			// The same derivation for the quantities: lorda equals netta plus bonifico.
			if ( qtlo.getText().trim().equals( "0") ) {
				qtlo.setText( String.valueOf( Double.parseDouble( qtne.getText()) + Double.parseDouble( qtbo.getText())));
				if ( Double.parseDouble( qtlo.getText()) > 0) reshow = true;
			}
			if ( qtne.getText().trim().equals( "0") ) {
				qtne.setText( String.valueOf( Double.parseDouble( qtlo.getText()) - Double.parseDouble( qtbo.getText())));
				if ( Double.parseDouble( qtne.getText()) > 0) reshow = true;
			}
			if ( qtbo.getText().trim().equals( "0") ) {
				qtbo.setText( String.valueOf( Double.parseDouble( qtlo.getText()) - Double.parseDouble( qtne.getText())));
				if ( Double.parseDouble( qtbo.getText()) > 0) reshow = true;
			}
			// Gross weight and gross quantity are then recomputed unconditionally from net plus
			// tara and net plus bonifico, so a typed gross value gives way to the sum.
			kglo.setText( String.valueOf( Double.parseDouble( kgne.getText()) + Double.parseDouble( kgta.getText())));
			qtlo.setText( String.valueOf( Double.parseDouble( qtne.getText()) + Double.parseDouble( qtbo.getText())));
	        // When every weight and quantity ends at zero and qtgg is "0", reshow is raised, so
	        // such a row stays on screen instead of being finished.
	        if ( kglo.getText().trim().equals( "0.0") &&
	        	 kgne.getText().trim().equals( "0.0") &&
	        	 kgta.getText().trim().equals( "0.0") &&
	        	 qtlo.getText().trim().equals( "0.0") &&
	        	 qtne.getText().trim().equals( "0.0") &&
	        	 qtbo.getText().trim().equals( "0.0") &&
	        	 qtgg.getText().trim().equals( "0")   ) {
	        	reshow = true;
	    	}
		} catch ( Throwable error) {
    		PTTUtils.notify_error( "check_fields", error);
    	}
	}

    /**
     * Looks up the metres in DISPOS when qtct holds no positive value. The lookup only runs when
     * the check on ncat against the digits passes, and it searches by client and by ncat as the
     * subbio.
     */
    private void check_qtct() {
    	if ( qtct.getText().trim().length() > 0 && Float.parseFloat( qtct.getText()) > 0) return;
    	try {
    		if ( PTTUtils.validate( ncat.getText(), "0123456789") ) {
    			defRes = runQuery( "Select dpardi, dpmtsb " +
						" from DISPOS " +
						" where dpclie = ?" +
						"   and dpsubb =  " + ncat.getText() + "", new Object[] { clfo.getText() });
    			if ( defRes != null ) {
    				defMeta = defRes.getMetaData();
    				if ( defRes.next() ) {
						// The stored metres go into qtct, and the stored article fills ardi only
						// when ardi is empty.
						qtct.setText( String.valueOf( defRes.getFloat( "dpmtsb") ) );
						if ( ardi.getText().trim().equals( "") && defRes.getString( "dpardi") != null) {
							ardi.setText(  defRes.getString( "dpardi") );
						}
	    				reshow = true;
	    				return;
    				}
    			}
    		}
    	} catch ( SQLException se) {
    		System.out.println( "Bolfat2.check_qtct sqlerror: " + se);
    	} catch ( Throwable ee) {
    		System.out.println( "Bolfat2.check_qtct: " + ee);
    	}
    	// Reached when the lookup was skipped, found no row or failed; qtct then holds "0".
    	qtct.setText( "0");
	}

    /**
     * Finds the price in ORDLIS when prez is zero. prez must already hold a number, because the
     * parse at the top is outside the try; check_fields ensures this by defaulting it to "0".
     */
    private void check_tlis() {
    	if ( Float.parseFloat( prez.getText()) != 0) return;
    	try {
    		if ( !ardi.getText().trim().equals( "") ) {
    			// The first token of the article, split on space, dash and slash, is matched
    			// against dzfl20 to find a listino row for that article.
    			StringTokenizer st = new StringTokenizer( ardi.getText(), " -/");
    			defRes = runQuery( "Select * " +
						" from ORDLIS " +
						" where olclie = ?" +
						"   and oltlis = ?" +
						"   and dzfl20 = ?", new Object[] { clfo.getText(), tlis.getText().trim(), st.nextToken() });
    			defMeta = defRes.getMetaData();
    			defRes.next();
    			st = null;
    		}
    		// Falls back to the client's listino row whose dzfl20 is blank when the article is
    		// empty or the first search found no row; getRow gives 0 when next found nothing.
    		if ( ardi.getText().trim().equals( "") || defRes.getRow() <= 0) {
    			defRes = runQuery( "Select * " +
						" from ORDLIS " +
						" where olclie = ?" +
						"   and oltlis = ?" +
						"   and dzfl20 = ''", new Object[] { clfo.getText(), tlis.getText().trim() });
   			    defMeta = defRes.getMetaData();
   			    defRes.next();
    		}
   			if ( defRes.getRow() > 0) {
				// Metres come from qtct when it is positive and otherwise from qtgg, and the net
				// quantity is compared against the olfil limits.
				float mtct = Float.parseFloat( qtct.getText());
				float metri = Float.parseFloat( qtgg.getText());
				float fili = Float.parseFloat( qtne.getText());
				if ( mtct > 0) metri = mtct;
				float prezzo = 0;
				// Above a filled top limit the top band applies: x = 5, y = 4.
				int x = 5, y = 4;
				String prezCol = "";
				if ( fili == 0 || metri == 0) {
					prez.setText( "0");
					return;
				}
				// x: band of olfil1..olfil5 the quantity falls into
				if ( fili <= defRes.getInt( "olfil1") ) {
					x = 1;
				} else {
					for ( int xx = 1; xx < 5; ++xx) {
						if ( defRes.getInt( "olfil" + String.valueOf( xx+1) ) > 0 ) {
							if ( fili > defRes.getInt( "olfil" + String.valueOf( xx) ) && fili <= defRes.getInt( "olfil" + String.valueOf( xx+1) ) ) {
								x = xx + 1;
								break;
							}
						} else if ( fili > defRes.getInt( "olfil" + String.valueOf( xx) ) ) {
							x = xx;
							break;
						}
					}
				}
				// y: band of olmtc1..olmtc5 the metres fall into
				if ( metri <= defRes.getInt( "olmtc1") ) {
					y = 0;
				} else {
					for ( int yy = 1; yy < 5; ++yy) {
						if ( defRes.getInt( "olmtc" + String.valueOf( yy+1) ) > 0 ) {
							if ( metri > defRes.getInt( "olmtc" + String.valueOf( yy) ) && metri <= defRes.getInt( "olmtc" + String.valueOf( yy+1) ) ) {
								y = yy;
								break;
							}
						} else if ( metri > defRes.getInt( "olmtc" + String.valueOf( yy) ) ) {
							y = yy - 1;
							break;
						}
					}
				}
				// price column olprNN, five columns per metre band
				x = x + ( y*5);
				if ( x < 10 ) {
					prezCol = "olpr0" + String.valueOf( x);
				} else {
					prezCol = "olpr" + String.valueOf( x);
				}
				prezzo = defRes.getFloat( prezCol);
				// A zero price in the chosen column counts as not found, and the method falls
				// through to set "0".
				if ( prezzo > 0) {
					prez.setText( String.valueOf( prezzo) );
					reshow = true;
					return;
				}
			}
    	} catch ( SQLException se) {
    		System.out.println( "Bolfat2.check_tlis se: " + se);
    	} catch ( Throwable ee) {
    		System.out.println( "Bolfat2.check_tlis ee: " + ee);
    	}
    	prez.setText( "0");
	}

    /**
     * Returns the next row number of the 'B' document as the highest bfpbri plus one, and stores
     * it in inRiga. When there is no row, MAX returns NULL, parseInt throws, the error is reported
     * and 1 is kept.
     */
    private int getBfpbri() {
    	int i = 1;
    	try {
    		defRes = runQuery( "Select max(bfpbri)" +
					" from BOLFAT " +
					" where bfancf = ?" +
					"   and bfclfo = ?" +
					"   and bfprbo =  " + inProg, new Object[] { String.valueOf( inAncf), inClfo });
			if ( defRes != null) {
				defMeta = defRes.getMetaData();
				defRes.next();
				i = Integer.parseInt( defRes.getString( 1)) + 1;
			}
    	} catch ( Throwable error) {
    		PTTUtils.notify_error( "getBfpbri", error);
    	}
    	// inRiga is updated because the insert listener calls this method while building the
    	// INSERT, and a following update in 'U' mode must hit the row just inserted.
    	inRiga = i;
    	return i;
    }

    /**
     * Same as getBfpbri for the 'F' document, using bfpfri within bfprfa.
     */
    private int getBfpfri() {
    	int i = 1;
    	try {
    		defRes = runQuery( "Select max(bfpfri)" +
					" from BOLFAT " +
					" where bfancf = ?" +
					"   and bfclfo = ?" +
					"   and bfprfa =  " + inProg, new Object[] { String.valueOf( inAncf), inClfo });
			if ( defRes != null) {
				defMeta = defRes.getMetaData();
				defRes.next();
				i = Integer.parseInt( defRes.getString( 1)) + 1;
			}
    	} catch ( Throwable error) {
    		PTTUtils.notify_error( "getBfpfri", error);
    	}
    	inRiga = i;
    	return i;
    }

    /**
     * Parameters are bound by position from params, starting at 1. Closing the previous statement
     * also closes its result set, so callers must read defRes before their next lookup.
     */
    private ResultSet runQuery( String sql, Object[] params) throws SQLException {
    	if ( prepState != null) {
    		try {
    			prepState.close();
    		} catch ( SQLException se) {
    			System.out.println( "Bolfat2.runQuery: " + se);
    		}
    	}
    	prepState = inState.getConnection().prepareStatement( sql);
    	for ( int i = 0; i < params.length; ++i) {
    		prepState.setObject( i + 1, params[i]);
    	}
    	return prepState.executeQuery();
    }

    /**
     * Errors are reported here and not rethrown, and the statement is always closed. It returns
     * false when the statement failed.
     */
    private boolean runUpdate( String sql, Object[] params) {
    	PreparedStatement ps = null;
    	try {
    		ps = inState.getConnection().prepareStatement( sql);
    		for ( int i = 0; i < params.length; ++i) {
    			ps.setObject( i + 1, params[i]);
    		}
    		ps.executeUpdate();
    	} catch ( Throwable error) {
    		PTTUtils.notify_error( "execQuery", error);
    		return false;
    	} finally {
    		if ( ps != null) {
    			try {
    				ps.close();
    			} catch ( SQLException se) {
    				System.out.println( "Bolfat2.runUpdate: " + se);
    			}
    		}
    	}
    	return true;
    }

    /**
     * Sends numeric fields as BigDecimal, so "12.50" becomes 12.50. Text that is not a number, ""
     * included, is passed on as the trimmed string.
     */
    private Object number( JTextField field) {
    	String text = field.getText().trim();
    	try {
    		return new BigDecimal( text);
    	} catch ( NumberFormatException nfe) {
    		return text;
    	}
    }

    /**
     * The browser is built on first use and reused. run opens it on the given table, and KEY6 is
     * the key read back after it returns.
     */
    private String tabfinder( String tb3) {
        try {
	    	if ( sqtabw == null) {
	    		sqtabw = new Sqtabw( this, CONFIG_FILE);
	    	}
	    	sqtabw.run( null, tb3);
        } catch ( Throwable error) {
         	PTTUtils.notify_error( "tab finder: ", error);
         }
		return sqtabw.KEY6;
	}

    private void notify_status( String message) {
    	System.out.println( message);
    	status.setText( message);
	}

    /**
     * The panel has no layout manager, so every label needs explicit bounds before it is added.
     */
    private void setUpLabels() {
       try {
	    	ancfl.setBounds(  20, 20, 30, 20);
	    	clfol.setBounds(  60, 20, 65, 20);
	    	nubol.setBounds( 430, 20, 65, 20);
	    	dabol.setBounds( 420, 60, 65, 20);
	    	tcfrl.setBounds(  40, 60, 65, 20);

	    	tstal.setBounds( 480, 100, 65, 20);
	    	ardil.setBounds(  40, 100, 65, 20);

	    	ncatl.setBounds(  40, 140, 65, 20);
	    	ncoll.setBounds( 330, 140, 65, 20);

			tconl.setBounds( 480, 140, 65, 20);
			tcoml.setBounds( 330, 100, 65, 20);

			tlisl.setBounds(  40, 180, 65, 20);
	    	prezl.setBounds( 100, 180, 65, 20);
	    	impol.setBounds( 300, 180, 65, 20);
	    	sconl.setBounds( 480, 180, 65, 20);

	    	kglol.setBounds(  20, 220, 65, 20);
	    	kgnel.setBounds( 110, 220, 65, 20);
	    	kgtal.setBounds( 200, 220, 65, 20);
	    	tunml.setBounds( 290, 220, 65, 20);
	    	qtlol.setBounds( 340, 220, 65, 20);
	    	qtnel.setBounds( 430, 220, 65, 20);
	    	qtbol.setBounds( 520, 220, 65, 20);
	    	subbl.setBounds(  20, 290, 85, 20);

	    	qtctl.setBounds( 300, 290, 65, 20);
	    	qtggl.setBounds( 450, 290, 65, 20);
      } catch ( Throwable error) {
     	PTTUtils.notify_error( "setUpLabels", error);
     }
    }

    /**
     * Borders and bounds come first, then some fields are disabled so that only the code can set
     * them (impo, for example, is only computed or loaded). Then the fields are cleared and, if
     * wanted, filled from the database.
     */
    private void setUpTextFields() {
    	try {
    		ancf.setBorder( new BevelBorder( BevelBorder.LOWERED));
	    	clfo.setBorder( new BevelBorder( BevelBorder.LOWERED));
	    	nubo.setBorder( new BevelBorder( BevelBorder.LOWERED));
	    	dabo.setBorder( new BevelBorder( BevelBorder.LOWERED));
	    	tcfr.setBorder( new BevelBorder( BevelBorder.LOWERED));
	    	dcfr.setBorder( new BevelBorder( BevelBorder.LOWERED));
			tsta.setBorder( new BevelBorder( BevelBorder.LOWERED));
			ardi.setBorder( new BevelBorder( BevelBorder.LOWERED));
	    	ncat.setBorder( new BevelBorder( BevelBorder.LOWERED));
	    	npez.setBorder( new BevelBorder( BevelBorder.LOWERED));
	    	ncol.setBorder( new BevelBorder( BevelBorder.LOWERED));
	    	tcon.setBorder( new BevelBorder( BevelBorder.LOWERED));
	    	tcom.setBorder( new BevelBorder( BevelBorder.LOWERED));
	    	tlis.setBorder( new BevelBorder( BevelBorder.LOWERED));
	    	prez.setBorder( new BevelBorder( BevelBorder.LOWERED));
	    	impo.setBorder( new BevelBorder( BevelBorder.LOWERED));
	    	scon.setBorder( new BevelBorder( BevelBorder.LOWERED));
	    	kglo.setBorder( new BevelBorder( BevelBorder.LOWERED));
	    	kgne.setBorder( new BevelBorder( BevelBorder.LOWERED));
	    	kgta.setBorder( new BevelBorder( BevelBorder.LOWERED));
	    	tunm.setBorder( new BevelBorder( BevelBorder.LOWERED));
	    	qtlo.setBorder( new BevelBorder( BevelBorder.LOWERED));
	    	qtne.setBorder( new BevelBorder( BevelBorder.LOWERED));
	    	qtbo.setBorder( new BevelBorder( BevelBorder.LOWERED));
	    	subb.setBorder( new BevelBorder( BevelBorder.LOWERED));
	    	disp.setBorder( new BevelBorder( BevelBorder.LOWERED));
	    	qtgg.setBorder( new BevelBorder( BevelBorder.LOWERED));
	    	qtct.setBorder( new BevelBorder( BevelBorder.LOWERED));

	    	ancf.setBounds( 120, 20,  20, 20);
	    	clfo.setBounds( 150, 20,  70, 20);
	    	nubo.setBounds( 510, 20,  70, 20);
	    	dabo.setBounds( 480, 60, 100, 20);
	    	tcfr.setBounds( 120, 60,  40, 20);
	    	dcfr.setBounds( 160, 60, 250, 20);

	    	tsta.setBounds( 540, 100,  40, 20);
	    	ardi.setBounds( 120, 100, 200, 20);

	    	ncat.setBounds( 120, 140, 100, 20);
	    	npez.setBounds( 230, 140,  70, 20);
			ncol.setBounds( 410, 140,  50, 20);
			tcon.setBounds( 540, 140,  40, 20);
			tcom.setBounds( 420, 100,  40, 20);

			tlis.setBounds( 150, 180,  40, 20);
	    	prez.setBounds( 210, 180,  70, 20);
	    	impo.setBounds( 380, 180,  80, 20);
	    	scon.setBounds( 540, 180,  40, 20);

	    	kglo.setBounds(  20, 250,  70, 20);
	    	kgne.setBounds( 110, 250,  70, 20);
	    	kgta.setBounds( 200, 250,  70, 20);
	    	tunm.setBounds( 290, 250,  40, 20);
	    	qtlo.setBounds( 340, 250,  70, 20);
	    	qtne.setBounds( 430, 250,  70, 20);
	    	qtbo.setBounds( 520, 250,  70, 20);
	    	subb.setBounds( 110, 290,  70, 20);
	    	disp.setBounds( 200, 290,  70, 20);

	    	qtct.setBounds( 360, 290,  70, 20);
	    	qtgg.setBounds( 520, 290,  70, 20);

	    	ancf.setEnabled( false);
	    	clfo.setEnabled( false);
	    	dabo.setEnabled( false);
	    	nubo.setEnabled( false);
	    	impo.setEnabled( false);
			tcom.setEnabled( false);
			tsta.setEnabled( false);

	    	reset_fields();
	    	if ( inMode == 'U') getDBfields();
	    	// In insert mode a positive row number means an existing row is loaded as a template.
	    	// inRiga is set back to 0 because the new row gets its number from getBfpbri or
	    	// getBfpfri when saved.
	    	if ( inMode=='I' && inRiga > 0 ) {
    			getDBfields();
    			inRiga = 0;
    		}
		} catch ( Throwable error) {
     		PTTUtils.notify_error( "setUpTextFields", error);
      }
    }

    /**
     * Loads one BOLFAT row into the fields. 'B' rows are keyed by bfprbo and bfpbri, and 'F' rows
     * by bfprfa and bfpfri.
     */
    private void getDBfields() {
    	try {
    		System.out.println( "Loading row's data...");
	    	switch ( inTipo) {
	    	case 'B':
	    		defRes = runQuery( "Select *" +
						" from BOLFAT " +
						" where bfancf = ?" +
						"   and bfclfo = ?" +
						"   and bfprbo = '" + inProg +
						"'   and bfpbri = '" + inRiga + "'", new Object[] { String.valueOf( inAncf), inClfo });
				break;
	    	case 'F':
	    		defRes = runQuery( "Select *" +
						" from BOLFAT " +
						" where bfancf = ?" +
						"   and bfclfo = ?" +
						"   and bfprfa = '" + inProg +
						"'   and bfpfri = '" + inRiga + "'", new Object[] { String.valueOf( inAncf), inClfo });
				break;
	    	}
			defMeta = defRes.getMetaData();
			defRes.next();
	    	nubo.setText( defRes.getString( "bfnubo"));
	    	dabo.setText( defRes.getString( "bfdabo"));
	    	tcfr.setText( defRes.getString( "bftcfr"));
	    	dcfr.setText( defRes.getString( "bfdcfr"));
	    	tsta.setText( defRes.getString( "bftsta"));
	    	ardi.setText( defRes.getString( "bfardi"));
	    	ncat.setText( defRes.getString( "bfncat"));
	    	npez.setText( defRes.getString( "bfnpez"));
	    	ncol.setText( defRes.getString( "bfncol"));
	    	tcon.setText( defRes.getString( "bftcon"));
	    	tcom.setText( defRes.getString( "bftcom"));
	    	tlis.setText( defRes.getString( "bftlis"));
	    	prez.setText( defRes.getString( "bfprez"));
	    	impo.setText( defRes.getString( "bfimpo"));
	    	scon.setText( defRes.getString( "bfscon"));
	    	kglo.setText( defRes.getString( "bfkglo"));
	    	kgne.setText( defRes.getString( "bfkgne"));
	    	kgta.setText( defRes.getString( "bfkgta"));
	    	tunm.setText( defRes.getString( "bftunm"));
	    	qtlo.setText( defRes.getString( "bfqtlo"));
	    	qtne.setText( defRes.getString( "bfqtne"));
	    	subb.setText( defRes.getString( "bfsubb"));
	    	disp.setText( defRes.getString( "bfdisp"));
	    	qtbo.setText( defRes.getString( "bfqtbo"));
	    	qtgg.setText( defRes.getString( "bfqtgg"));
	    	// qtct is not read from the row, so it is looked up again in DISPOS.
	    	check_qtct();
	    	if ( inMode=='I' && inRiga > 0 ) inRiga = 0;
		} catch ( Throwable error) {
     		PTTUtils.notify_error( "getDBfields", error);
      }
    }

    /**
     * Refresh only clears the fields and does not save. Close disposes the dialog, which also
     * closes the lookup statement.
     */
    private void setUpButtons() {
    	try {
	        ins_button.setMnemonic( 'I');
	        ins_button.setBounds( 60, 330, BTN_W, BTN_H);
	        ins_button.addActionListener( new insert());
	        res_button.setMnemonic( 'R');
	        res_button.setBounds( 240, 330, BTN_W, BTN_H);
	        res_button.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ae) { reset_fields();    }});
	        out_button.setMnemonic( 'C');
	        out_button.setBounds( 420, 330, BTN_W, BTN_H);
	        out_button.addActionListener( new ActionListener() { public void actionPerformed( ActionEvent ae) {    dispose();       }});
	        if ( inMode == 'U') ins_button.setText( "Aggiorna");
		} catch ( Throwable error) {
     		PTTUtils.notify_error( "setUpButtons", error);
      }
    }

    private void setUpKeyStrokes() {
    	try {
	        // Enter anywhere in the window saves like the insert button, and Escape closes like
	        // the Close button.
	        getRootPane().registerKeyboardAction( new insert(), KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	        getRootPane().registerKeyboardAction( new ActionListener() {
	            public void actionPerformed( ActionEvent ae) {      dispose();     }},   KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		} catch ( Throwable error) {
     		PTTUtils.notify_error( "setUpKeyStrokes", error);
      }
    }

    /**
     * Saves the row shown. check_fields runs first; then, depending on inTipo and inMode, an
     * INSERT or an UPDATE is built and sent. The listener keeps no state of its own, so the button
     * and the Enter key share the dialog's fields.
     */
    class insert implements ActionListener {
        public void actionPerformed( ActionEvent ae) {
        	check_fields();
        	// Kept so that a failed save can put the mode back.
        	char mode = inMode;
            switch ( inTipo) {
            case 'B':
                if ( inMode == 'I') {
                	// The INSERT for 'B' lists 27 columns: the progressive and the new row number
                	// are written into the text, and the other 25 are placeholders. getBfpbri runs
                	// while the text is built and sets inRiga.
                	query = "insert into BOLFAT" +
                			" (bfancf, bfclfo, bfprbo, bfpbri, bftcfr, bfdcfr," +
                			" bftsta, bfardi, bfncat, bfnpez, bfncol, bftcon," +
                			" bftcom, bftlis, bfprez, bfimpo, bfscon, bfkglo," +
                			" bfkgne, bfkgta, bftunm, bfqtlo, bfqtne, bfqtbo," +
                			" bfqtgg, bfsubb, bfdisp)" +
                			" values( ?, ?,  " + inProg + " ,  " + getBfpbri() +
                			" , ?, ?, ?, ?, ?, ?, ?, ?, ?, ?" +
                			" , ?, ?, ?, ?, ?, ?, ?, ?, ?, ?" +
                			" , ?, ?, ? )";
                	queryParams = new Object[] { ancf.getText(), clfo.getText(),
                			tcfr.getText(), dcfr.getText(), tsta.getText(), ardi.getText(), ncat.getText(),
                			npez.getText(), number( ncol), tcon.getText(), tcom.getText(), tlis.getText(),
                			number( prez), number( impo), number( scon), number( kglo), number( kgne),
                			number( kgta), tunm.getText(), number( qtlo), number( qtne), number( qtbo),
                			number( qtgg), number( subb), number( disp) };
                    // The row is still inserted, but because check_fields filled in values it
                    // stays on screen in 'U' mode. The next press updates that same row. For
                    // example, row 3 is inserted and shown as "Conferma", the second press updates
                    // row 3 and then returns to insert mode for row 4.
                    if ( reshow) {
                    	inMode = 'U';
                    	ins_button.setText( "Conferma");
                    }
                    break;
                }
                // The UPDATE for 'B' sets 23 columns and finds the row by the C/F and client
                // fields plus inProg and inRiga.
                query = "update BOLFAT" +
            			" set bftcfr = ?, bfdcfr = ?, bftsta = ?, bfardi = ?, bfncat = ?" +
            			" , bfnpez = ?, bfncol = ?, bftcon = ?, bftcom = ?, bftlis = ?" +
            			" , bfprez = ?, bfimpo = ?, bfscon = ?, bfkglo = ?, bfkgne = ?" +
            			" , bfkgta = ?, bftunm = ?, bfqtlo = ?, bfqtne = ?, bfqtbo = ?" +
            			" , bfqtgg = ?, bfsubb = ?, bfdisp = ?" +
            			"  where bfancf = ?" +
            			"   and bfclfo = ?" +
            			"   and bfprbo = '" + inProg +
            			"'   and bfpbri = '" + inRiga + "'";
                queryParams = new Object[] { tcfr.getText(), dcfr.getText(), tsta.getText(), ardi.getText(), ncat.getText(),
            			npez.getText(), number( ncol), tcon.getText(), tcom.getText(), tlis.getText(),
            			number( prez), number( impo), number( scon), number( kglo), number( kgne),
            			number( kgta), tunm.getText(), number( qtlo), number( qtne), number( qtbo),
            			number( qtgg), subb.getText(), number( disp),
            			ancf.getText(), clfo.getText() };
                break;
            case 'F':
                if ( inMode == 'I') {
                	// The INSERT for 'F' has 23 placeholders and leaves out bfsubb and bfdisp.
                	query = "insert into BOLFAT" +
                			" (bfancf, bfclfo, bfprfa, bfpfri, bftcfr, bfdcfr," +
                			" bftsta, bfardi, bfncat, bfnpez, bfncol, bftcon," +
                			" bftcom, bftlis, bfprez, bfimpo, bfscon, bfkglo," +
                			" bfkgne, bfkgta, bftunm, bfqtlo, bfqtne, bfqtbo," +
                			" bfqtgg  )" +
                			" values( ?, ?,  " + inProg + " ,  " + getBfpfri() +
                			" , ?, ?, ?, ?, ?, ?, ?, ?, ?, ?" +
                			" , ?, ?, ?, ?, ?, ?, ?, ?, ?, ?" +
                			" , ?)";
                	queryParams = new Object[] { ancf.getText(), clfo.getText(),
                			tcfr.getText(), dcfr.getText(), tsta.getText(), ardi.getText(), ncat.getText(),
                			npez.getText(), number( ncol), tcon.getText(), tcom.getText(), tlis.getText(),
                			number( prez), number( impo), number( scon), number( kglo), number( kgne),
                			number( kgta), tunm.getText(), number( qtlo), number( qtne), number( qtbo),
                			number( qtgg) };
                    if ( reshow) {
                    	inMode = 'U';
                    	ins_button.setText( "Conferma");
                    }
                    break;
                }
                query = "update BOLFAT" +
            			" set bftcfr = ?,  bfdcfr = ?,  bftsta = ?,  bfardi = ?,  bfncat = ?" +
            			" ,  bfnpez = ?,  bfncol = ?,  bftcon = ?,  bftcom = ?,  bftlis = ?" +
            			" ,  bfprez = ?,  bfimpo = ?,  bfscon = ?,  bfkglo = ?,  bfkgne = ?" +
            			" ,  bfkgta = ?,  bftunm = ?,  bfqtlo = ?,  bfqtne = ?,  bfqtbo = ?" +
            			" ,  bfqtgg = ?" +
            			"  where bfancf = ?" +
            			"   and bfclfo = ?" +
            			"   and bfprfa = '" + inProg +
            			"'   and bfpfri = '" + inRiga + "'";
                // Here the key comes from the saved parameters, while for 'B' it comes from the
                // ancf and clfo fields.
                queryParams = new Object[] { tcfr.getText(), dcfr.getText(), tsta.getText(), ardi.getText(), ncat.getText(),
            			npez.getText(), number( ncol), tcon.getText(), tcom.getText(), tlis.getText(),
            			number( prez), number( impo), number( scon), number( kglo), number( kgne),
            			number( kgta), tunm.getText(), number( qtlo), number( qtne), number( qtbo),
            			number( qtgg),
            			String.valueOf( inAncf), inClfo };
                break;
            }
            if ( !runUpdate( query, queryParams)) {
            	// Nothing was saved: the entry stays in the dialog, in the mode it had.
            	inMode = mode;
            	if ( inMode == 'I') ins_button.setText( "Inserisci");
            	return;
            }
            // In a dialog opened for insert, a save that needed no completion returns to inserting
            // the next row.
            if ( insert_mode && !reshow) {
            	inMode = 'I';
            	ins_button.setText( "Inserisci");
            }
            // A completed save clears the fields, and a dialog opened in update mode closes. A row
            // that was completed on this press stays on screen, and reshow is cleared so that the
            // next press can finish it.
            if ( !reshow) {
            	reset_fields();
            	if ( inMode == 'U' && !insert_mode) dispose();
            } else {
            	reshow = false;
            }
        }
    }

    /**
     * Built once and cached in panel1. qtgg, qtct, subb, disp and their labels are added only for
     * 'B' documents.
     */
    private JPanel getFrameContentPane() {
        if (panel1 == null) {
        	try {
                panel1 = new JPanel();
                panel1.setLayout( null);
                setUpLabels();
                panel1.add( ancfl);
                panel1.add( clfol);
                panel1.add( nubol);
                panel1.add( dabol);
                panel1.add( tcfrl);

                panel1.add( tstal);
                panel1.add( ardil);

                panel1.add( ncatl);
                panel1.add( ncoll);

                panel1.add( tconl);

                panel1.add( tcoml);

                panel1.add( tlisl);
                panel1.add( prezl);
                panel1.add( impol);
                panel1.add( sconl);
                panel1.add( kglol);
                panel1.add( kgnel);
                panel1.add( kgtal);
                panel1.add( tunml);
                panel1.add( qtlol);
                panel1.add( qtnel);
                panel1.add( qtbol);
                if ( inTipo=='B') {
                	panel1.add( qtggl);
                	panel1.add( qtgg);

                	panel1.add( qtctl);
                	panel1.add( qtct);

                	panel1.add( subbl);
                	panel1.add( subb);
                	panel1.add( disp);
                }
                // Also loads the row data, so the fields are filled before they are added.
                setUpTextFields();
                panel1.add( ancf);
                panel1.add( clfo);
                panel1.add( nubo);
                panel1.add( dabo);
                panel1.add( tcfr);
                panel1.add( dcfr);

                panel1.add( tsta);
                panel1.add( ardi);

                panel1.add( ncat);
                panel1.add( npez);
                panel1.add( ncol);
                panel1.add( tcon);

                panel1.add( tcom);

                panel1.add( tlis);
                panel1.add( prez);
                panel1.add( impo);
                panel1.add( scon);
                panel1.add( kglo);
                panel1.add( kgne);
                panel1.add( kgta);
                panel1.add( tunm);
                panel1.add( qtlo);
                panel1.add( qtne);
                panel1.add( qtbo);
                setUpButtons();
                panel1.add( ins_button);
                panel1.add( out_button);
                panel1.add( res_button);
                status.setBorder( new BevelBorder( BevelBorder.LOWERED));
                status.setBounds( 2, HEIGHT-22, WIDTH-4, 20);
    			panel1.add( status);
            } catch ( Throwable error) {
        		PTTUtils.notify_error( "getFrameContentPane", error);
        	}
        }
        return panel1;
    }

    /**
     * Adds the insets so that the given size is the content area. It is called after pack, when
     * the insets are known.
     */
    public void setSize( int width, int height) {
        Insets is = getInsets();
        super.setSize( width + is.left + is.right, height + is.top + is.bottom);
    }

    /**
     * However the dialog is closed, the last lookup's statement and its result set are closed too.
     */
    public void dispose() {
    	if ( prepState != null) {
    		try {
    			prepState.close();
    		} catch ( SQLException se) {
    			System.out.println( "Bolfat2.dispose: " + se);
    		}
    		// Nulled so that the statement is not closed a second time.
    		prepState = null;
    	}
    	super.dispose();
    }

    /**
     * Only Insupd decides anything here; the other arguments are not read. The dialog is centred
     * on the screen and moved 60 pixels right and 30 pixels down.
     */
    private void initialize( char Insupd, char Ancf, String Cliente, int Progressivo) {
    	try {
    		if ( Insupd == 'I') insert_mode = true;
            setName( "Righe");
            setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE);
            setTitle( "Riga " + inRiga + " " + Insupd + " - v" + Version.BOLFAT2_RELEASE);
            setContentPane( getFrameContentPane());
            setUpKeyStrokes();
            setResizable( false);
            pack();
            setSize( WIDTH, HEIGHT);
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            setLocation( screenSize.width/2 - WIDTH/2 + 60, screenSize.height/2 - HEIGHT/2 + 30);
     	} catch ( Throwable error) {
     		PTTUtils.notify_error( "initialize", error);
     	}
	}

}

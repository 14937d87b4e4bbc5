/*
 * Prints one invoice page by page on an AWT PrintJob from database rows and, when configured,
 * builds an electronic invoice XML document alongside it. printOut stores the invoice key and the
 * caller's Statement in static fields and calls initialize. It then loops once per page through
 * get_nufa, print_head, print_rows and print_foot until print_rows reports that every row is
 * printed, and afterwards writes the XML file and can store the total. All state is static and
 * shared: totals, the vertical cursor y_rel, the row offset ix, and the xmlfat and xmlfar records
 * that the print methods fill and write_xmlfile reads. Because of that, two prints must never
 * overlap, and initialize must run before each print.
 */
package org.tornedor.bolfat;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;

import org.tornedor.util.OutFile;
import org.tornedor.util.PTTUtils;

/**
 *   Prints an invoice and, when configured, writes its electronic invoice XML file.
 */

class PrintFat {

  /**
   * Loaded by initialize and read by nearly every method; a missing key throws
   * MissingResourceException, which the surrounding catch blocks either turn into a fallback text
   * or a logged message.
   */
  static private ResourceBundle bundle = null;

  /**
   * Customer code used as the faclfa, bfclfo and aaclfo filter in every query; set by printOut and
   * cleared when it ends.
   */
  static  String Cliente = null;
  /**
   * Second key of the BOLFAT and ANACLI queries, bound as bfancf and aaancf.
   */
  static  String Ancf = "C";

  /**
   * Invoice progressive number; it is concatenated into the SQL text as an integer rather than
   * bound.
   */
  static  int Progressivo = 0;
  /**
   * When greater than 0, get_nufa and get_xmlprog allocate new numbers and write back the
   * counters; otherwise nothing is numbered or stored.
   */
  static  int Real = 1;

  /**
   * Takes the return value of print_rows; it ends the page loop in printOut and makes print_foot
   * print totals instead of the continuation marker.
   */
  static  boolean finished = false;

  /**
   * Set from fatcft in initialize, which overwrites these starting values: lav switches the row
   * query and reads quantities by column index.
   */
  static  boolean lav = true;
  /**
   * Set when fatcft is "VEN"; it stops print_foot from reading the withholding rate.
   */
  static  boolean ven = false;
  /**
   * Shows the piece columns even in lav mode, both in the headings and in the rows.
   */
  static  boolean printMatr = false;

  /**
   * Graphics of the current page, taken from the PrintJob in printOut; each print method also
   * receives it as a parameter.
   */
  static  Graphics graph = null;

// >> page margins and columns
  static  int
    y     = 50,
    xL =   30,  x1 =   40,  x2 =  160,  x3 = 250,
// -- xL and xR are the vertical borders
    x4 =  300,  x5 =  370,  x6 = 440,  x7 = 510,
    xR =  570,
    y_rel = 330,
    totlength = 18;

  /**
   * nubo 0 means the invoice has no number yet; ix counts rows already consumed and starts at -1,
   * so the skip loop in print_rows runs zero times on the first page; prev_nubo keeps the last
   * delivery note whose header was printed, across pages too.
   */
  static  int nubo = 0, page = 1, nles = 0, ix = -1, prev_nubo = -1;
  /**
   * Read from fativa in get_nufa; below 50 it is printed and used as a tax percentage, while the
   * 50 to 59 and 60 to 69 ranges select the exemption branches.
   */
  static  int tiva = 22;

  /**
   * TOT_impo sums the printed row amounts over all pages; TOT_impr and TOT_qtnr hold only the
   * current row; ritacc holds first the withholding rate and then its amount.
   */
  static  double TOT_kglo = 0.0,
    TOT_kgne = 0.0,
    TOT_impo = 0.0, TOT_impr = 0.0, TOT_toft = 0.0,
    TOT_qtlo = 0.0, TOT_qtne = 0.0, TOT_qtnr = 0.0, // -- qty in rows
    ritacc = 0.0;

  /**
   * nles and dles come from the customer row, nprt from the invoice row, rifn from the table
   * lookup in get_rifn; footerNotes is only reset.
   */
  static  String dles = null, nprt = null, tcft = null, tpag = null,
    footerNotes = null, rifn = null;

// -- header: default logo
  static  Image
    prtlogo = Toolkit.getDefaultToolkit ().getImage ("images/prtlogo.gif");

  /**
   * Invoice date: set by printOut, then replaced in get_nufa by the stored fadafa when the invoice
   * already has a number, so reprints keep the original date.
   */
  static  Date dabo = null;

  static NumberFormat form = NumberFormat.getInstance ();

  /**
   * The pattern gives two decimals with the default locale's separator, which is why amounts are
   * later converted by swapping '.' and ','.
   */
  static DecimalFormat dform  = new DecimalFormat ("###0.00");
  static DecimalFormat dform3 = new DecimalFormat ("###0.000");
  /**
   * Same patterns as dform and dform3, used for values headed to the XML, where write_xmlfile
   * turns any ',' into '.'.
   */
  static DecimalFormat dformx  = new DecimalFormat ("###0.00");
  static DecimalFormat dform3x = new DecimalFormat ("###0.000");

//>>> XML
  static OutFile xmlfile = null;
  /**
   * Non-null only when xmlfile.write is "true"; most methods test it to decide whether to fill XML
   * fields.
   */
  static Rxmlfat xmlfat = null;
  /**
   * xmlrow indexes the last filled xmlfar slot; maxrow and maxdoc fix the capacity of the row and
   * delivery-note arrays.
   */
  static int xmlrow = -1, maxrow = 700,
    maxdoc = 64;
  /**
   * A null slot ends the row loop in write_xmlfile.
   */
  static Rxmlfar[] xmlfar = new Rxmlfar[maxrow];
  /**
   * A zero entry ends the delivery-note loop in write_xmlfile; xcddoc is read only where xcndoc is
   * above zero.
   */
  static int  [] xcndoc = new int [maxdoc];
  static Date [] xcddoc = new Date [maxdoc];

  /**
   * Scratch text for the update statements built by concatenation.
   */
  static String query = null;

  /**
   * Supplied by the caller; its connection prepares the bound statements, and its own executeQuery
   * serves the TABELLE lookups, where each new query closes the previous ResultSet of this
   * Statement, as JDBC requires.
   */
  static Statement defState = null;
  static ResultSet defRes = null, headRes = null, rowsRes = null, footRes = null;
  static ResultSetMetaData defMeta, headMeta, rowsMeta, footMeta;

//======INITIALIZE===========================================//

static void initialize (){

  // Reloaded on each print, so the other settings read below come from this bundle.
  bundle = ResourceBundle.getBundle ("etc.bolfat.printfat");

  // A configured logo replaces the default image; any failure keeps the image already loaded.
  try { prtlogo = Toolkit.getDefaultToolkit ().getImage (bundle.getString ("header.logo")); } catch (Throwable error) {  }

  // Resets all per-invoice state, because these static fields keep the values of the previous
  // print; tiva stays 0 until get_nufa reads it.
  finished = false;
  lav = false; ven = false;
  printMatr = false;

  graph = null; y_rel = 330;

  nubo = 0; ix = -1; xmlrow = -1; prev_nubo = -1; page = 1; tiva = 0;
  ritacc = 0.0; bollo = 0.0; rifn = null;

  TOT_kglo = 0.0; TOT_kgne = 0.0;
  TOT_impo = 0.0; TOT_impr = 0.0; TOT_toft = 0.0;
  TOT_qtlo = 0.0; TOT_qtne = 0.0; TOT_qtnr = 0.0;

  footerNotes = null;

  // Only the references are dropped; their statements stay in opened until printOut closes them.
  headRes = null;
  rowsRes = null;
  footRes = null;

  try {

    // next is called without checking its result, so with no matching invoice the getString below
    // throws SQLException, which is caught and leaves lav and ven false.
    defRes = select (
      "Select fatcft from FATTES where faclfa = ?"
      + "  and faprfa =  " + Progressivo, Cliente
    ); defMeta = defRes.getMetaData (); defRes.next ();

    // fatcft is trimmed and compared case-insensitively; "LAV" sets lav, "VEN" sets ven, and any
    // other value leaves both false.
    if (defRes.getString ("fatcft").trim ().equalsIgnoreCase ("LAV"))
    { lav = true; }

    if (defRes.getString ("fatcft").trim ().equalsIgnoreCase ("VEN"))
    { ven = true; }

  // Inside the same try, so an earlier failure skips this line and printMatr stays false.
  if (bundle.getString ("rows.printMatr").equalsIgnoreCase ("true"))
  {
    printMatr = true;
  }

  }
  catch (SQLException se) { System.out.println ("error determining invoice type: " + se.getMessage ()); }
  catch (Exception e) { System.out.println ("some configuration is missing: " + e.getMessage ());  }

// >>> XML setup
  try {

    // The XML switch: without "true" xmlfat is not created and every XML step elsewhere is
    // skipped.
    if (bundle.getString ("xmlfile.write").equalsIgnoreCase ("true"))
    {
      xmlfat = new Rxmlfat ();

      // Clearing both arrays gives write_xmlfile its end markers: a null row slot and a zero
      // delivery number.
      for (int i = 0; i < maxrow; i++) { xmlfar [i] = null; }
      for (int i = 0; i < maxdoc; i++) { xcndoc [i] = 0;    }

      // Transmitter country and code; blank code falls back to the seller's country and VAT number
      // just below.
      xmlfat.xhidtp = bundle.getString ("xmlfat.xhidtp");
      xmlfat.xhidtc = bundle.getString ("xmlfat.xhidtc");

// Transmitter id defaults to the seller's country and VAT number.
      if(xmlfat.xhidtc == null || xmlfat.xhidtc.trim().length() == 0) {
          xmlfat.xhidtp = bundle.getString ("xmlfat.xhptiso");
          xmlfat.xhidtc = bundle.getString ("xmlfat.xhppiva");
      }

      xmlfat.xhptiso = bundle.getString ("xmlfat.xhptiso");
      xmlfat.xhppiva = bundle.getString ("xmlfat.xhppiva");
      xmlfat.xhpcfis = bundle.getString ("xmlfat.xhpcfis");

      // When a seller tax code is configured and the transmitter code equals the seller VAT
      // number, the tax code is used instead.
      if(xmlfat.xhpcfis != null && xmlfat.xhpcfis.trim().length() > 0 && xmlfat.xhidtc.equals(xmlfat.xhppiva)) {
          xmlfat.xhidtc = xmlfat.xhpcfis;
    	}
      xmlfat.xhprsoc = bundle.getString ("xmlfat.xhprsoc");
      xmlfat.xhpindi = bundle.getString ("xmlfat.xhpindi");
      xmlfat.xhpcodp = bundle.getString ("xmlfat.xhpcodp");
      xmlfat.xhploca = bundle.getString ("xmlfat.xhploca");
      xmlfat.xhpprov = bundle.getString ("xmlfat.xhpprov");
      xmlfat.xhptnaz = bundle.getString ("xmlfat.xhptnaz");

      // A missing key is not an error here: the regime defaults to "RF01".
      try  { xmlfat.xhpregf = bundle.getString ("xmlfat.xhpregf"); } catch (Throwable error) { xmlfat.xhpregf = "RF01";}

      // These bank values act as defaults; print_head replaces them with the customer's when those
      // are non-blank.
      xmlfat.xbpiban = bundle.getString ("xmlfat.xbpiban");
      xmlfat.xbpcabi = bundle.getString ("xmlfat.xbpcabi");
      xmlfat.xbpccab = bundle.getString ("xmlfat.xbpccab");

      // Set here from the bundle and replaced in print_foot by the formatted stamp amount when one
      // applies; write_xmlfile tests whether it is blank.
      xmlfat.xbbolim = bundle.getString ("xmlfat.xbbolim");
      // Defaults to "N1"; with "N1" the stamp gets its own summary block in the XML and is kept
      // out of TOT_impo in print_foot.
      try { xmlfat.xbbolnt = bundle.getString ("xmlfat.xbbolnt"); } catch (Throwable error) { xmlfat.xbbolnt = "N1";}

      xmlfat.xbrtype = bundle.getString ("xmlfat.xbrtype");
      xmlfat.xbrtpag = bundle.getString ("xmlfat.xbrtpag");

      // Document type; print_head changes it to "TD04" for a credit note.
      xmlfat.xbgtdoc = bundle.getString ("xmlfat.xbgtdoc");

    }

  }
  catch (Throwable error) { System.out.println ("initialize xmlfat: " + error.getMessage ()); }

}  // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

/**
 * Prepares the statement on defState's connection and binds each argument in order with setObject,
 * using JDBC's 1-based positions; the caller owns closing it.
 */
private static PreparedStatement bind (String sql, Object... params) throws SQLException {
  PreparedStatement ps = defState.getConnection ().prepareStatement (sql);
  for (int i = 0; i < params.length; i++) { ps.setObject (i + 1, params [i]); }
  return ps;
}

// statements of the selects, closed when the print is over
static List<Statement> opened = new ArrayList<> ();

/**
 * Registers the statement in opened and returns its open ResultSet, which stays usable until
 * printOut closes the statements at the end.
 */
private static ResultSet select (String sql, Object... params) throws SQLException {
  PreparedStatement ps = bind (sql, params);
  opened.add (ps);
  return ps.executeQuery ();
}

/**
 * Runs the update and closes the statement at once; returns the count of changed rows.
 */
private static int update (String sql, Object... params) throws SQLException {
  PreparedStatement ps = bind (sql, params);
  try { return ps.executeUpdate (); } finally { ps.close (); }
}

/**
 * The name is path + separator + xhidtp + xhidtc + "_" + the first five characters of xhprog +
 * ".xml", e.g. "IT", "01234567890" and "00042" give IT01234567890_00042.xml; an xhprog shorter
 * than five characters throws, leaving xmlfile null, so no XML is written.
 */
static void get_xmlfile () {

  try {
// >>> FILENAME
    xmlfile = new OutFile (
      bundle.getString ("xmlfile.path") + System.getProperty ("file.separator")
      + xmlfat.xhidtp + xmlfat.xhidtc + "_" + xmlfat.xhprog.substring (0, 5) + ".xml"
    );
    // Logs the same name that was built just above.
    System.out.println ("Will write " +
      bundle.getString ("xmlfile.path") + System.getProperty ("file.separator")
      + xmlfat.xhidtp + xmlfat.xhidtc + "_" + xmlfat.xhprog.substring (0, 5) + ".xml"
    );
  }
  catch (Throwable error) { System.out.println ("get_xmlfile: " + error.getMessage ()); }

}  // ---------------------------------------------

/**
 * Loads the distinct delivery notes, number and date, linked to this invoice into xcndoc and
 * xcddoc in ascending order, for the DatiDDT blocks.
 */
static void get_datiddt () {

  try {

    int i = 0;

// delivery notes referenced by the invoice
    rowsRes = select (
      "Select bfnubo, bfdabo from BOLFAT where bfancf = ?"
      + "  and bfclfo = ?  and bfprfa = " + Progressivo
      + "  and bfnubo is not NULL and bfnubo > 0 "
      + " and bfdabo is not NULL"
      + " group by bfnubo, bfdabo"
      + " order by bfnubo, bfdabo", Ancf, Cliente
    );

    // next runs before the limit test, so a row beyond maxdoc is read but not stored; slots past
    // the last note keep the zero set by initialize.
    while (rowsRes.next () && i < maxdoc) {
      xcndoc [i] = rowsRes.getInt ("bfnubo");
      xcddoc [i] = rowsRes.getDate ("bfdabo");
      i++;
    }

  }
  catch (Throwable error) { System.out.println ("get_datiddt: " + error.getMessage ()); }

}  // ---------------------------------------------

/**
 * Only in the 50 to 59 range: reads the stamp amount from TABELLE, and the comma is replaced so
 * parseDouble accepts it, e.g. "2,00" gives 2.0; outside the range bollo stays 0.
 */
static void get_bollo () {

  try  {

    if (tiva >= 50 && tiva < 60) {

      defRes = defState.executeQuery (
        "Select TBDATI from TABELLE where TB3 = 'IVA' "
        + "  and TB6 = 'BOLLO'"
      );

      defMeta = defRes.getMetaData ();
      defRes.next ();

      String boll = defRes.getString ("tbdati");

      bollo = Double.parseDouble (boll.replace (',', '.'));

      boll = null;

    }

  }
  catch (Throwable error) { System.out.println ("get_bollo: " + error.getMessage ()); }

}  // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++

/**
 * For tiva 50 to 69 the lookup key is tiva as decimal text, e.g. 55 selects TB6 = '55'; the
 * trimmed text becomes rifn.
 */
static void get_rifn () {

  try {

    if (tiva >= 50 && tiva < 70) {

      defRes = defState.executeQuery (
        "Select TBDATI from TABELLE where TB3 = 'IVA' "
        + "  and TB6 = '" + Integer.toString (tiva) + "'"
      );

      defMeta = defRes.getMetaData ();
      defRes.next ();

      rifn = defRes.getString ("tbdati").trim ();

    }

  }
  catch (Throwable error) { System.out.println ("get_rifn: " + error.getMessage ()); }

}  // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++

/**
 * Runs on every page; it reads the invoice header and the derived lookups, and only when the
 * invoice has no number and Real is above zero allocates one and writes it back, so later pages
 * find nubo above zero and skip the allocation.
 */
static void get_nufa () {

  try {

    defRes = select (
      "Select fanufa, fadafa, fatcft, fatpag, fativa, faxprg, fanprt"
      + " from FATTES where faclfa = ?"
      + "  and faprfa =  " + Progressivo, Cliente
    ); defMeta = defRes.getMetaData (); defRes.next ();

    // The header values used by print_head (tcft) and print_foot (tpag) and by every tiva test.
    tiva = defRes.getInt ("fativa"); tcft = defRes.getString ("fatcft"); tpag = defRes.getString ("fatpag");

    nubo = defRes.getInt ("fanufa"); nprt = defRes.getString ("fanprt");

    if (nubo > 0)
    {
      // The number is logged only once, on the first page.
      if (page == 1)
      { System.out.println ("# " + nubo); }

      // A stored date replaces the one passed to printOut.
      dabo = defRes.getDate ("fadafa");

    }

    // A stored faxprg is reused, padded to width 5; otherwise a new number comes from get_xmlprog,
    // and a blank result is not stored.
    if (xmlfat != null)
    {
      if (defRes.getString ("faxprg") != null && defRes.getString ("faxprg").trim ().length () > 0)
      { xmlfat.xhprog = PTTUtils.alignRightZeros (defRes.getString ("faxprg"), 5); }
      else
      { xmlfat.xhprog = get_xmlprog ();
        // Stored at once, so that later pages and reprints use the same transmission number.
        if (xmlfat.xhprog.length () > 0)
        { update ("Update FATTES set faxprg = ? where faclfa = ? and faprfa = ?", xmlfat.xhprog, Cliente, Progressivo); } }
    }

    // Must follow the read of tiva, because both lookups test its range.
    get_bollo (); get_rifn ();

    if (xmlfat != null)
    {
      // Created once, on the first page, after xhprog is known, since the file name contains it.
      if (xmlfile == null) { get_xmlfile (); }
      get_datiddt ();
    }

    // An invoice that already has a number needs no allocation.
    if (nubo > 0) { return; }

    if (Real > 0)
    {

      // The first five characters of the counter are parsed and incremented, e.g. "00041" gives
      // 42.
      defRes = defState.executeQuery (
        "Select TBDATI from TABELLE where TB3 = 'N\u00a3\u00a3' "
        + "  and TB6 = 'NUFA'"
      ); defMeta = defRes.getMetaData (); defRes.next ();
      nubo = Integer.parseInt (defRes.getString ("tbdati").substring (0, 5)) + 1;

// >> counter is always stored on 5 digits
      query = "Update TABELLE set tbdati = '"
        + PTTUtils.alignRightZeros (Integer.toString (nubo), 5)
        + "' where TB3='N\u00a3\u00a3' and TB6 = 'NUFA'"
      ; defState.executeUpdate (query);

      // Date.toString gives yyyy-mm-dd for the quoted literal; the optional faxprg placeholder
      // comes before faclfa, which is why the arguments are bound in that order below.
      query = "Update FATTES set fanufa =  " + nubo + " ,"
        + "                   fadafa = '" + dabo + "' ";
      if (xmlfat != null)
      { query = query  + " , faxprg = ? "; }
      query = query + " where faclfa = ? "
        + "   and faprfa = " + Progressivo
      ;
      if (xmlfat != null)
      { update (query, xmlfat.xhprog.trim (), Cliente); }
      else
      { update (query, Cliente); }

//  copy invoice number and date to the delivery rows
      query = "Update BOLFAT set bfnufa =  " + nubo + " ,"
        + "                   bfdafa = '" + dabo + "'"
        + "  where bfclfo = ? "
        + "   and bfprfa = " + Progressivo
      ; update (query, Cliente);

    }

  }
  catch (Throwable error) { System.out.println ("get_nufa: " + error.getMessage ()); }

}  // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++

/**
 * Returns "" without touching the counter when Real is not above zero; otherwise it increments the
 * 10-character counter, stores it back on 10 characters and returns the value on 5, e.g. 41 stored
 * gives 42 stored and returned; any failure also returns "".
 */
static String get_xmlprog () {

  try {

    if (Real <= 0) { return ""; }

    defRes = defState.executeQuery (
      "Select TBDATI from TABELLE where TB3 = 'N\u00a3\u00a3' "
      + "  and TB6 = 'XMLFAT'"
    ); defMeta = defRes.getMetaData (); defRes.next ();

    int prog = Integer.parseInt (defRes.getString ("tbdati").substring (0, 10)) + 1;

    query = "Update TABELLE set tbdati = '"
      + PTTUtils.alignRightZeros (Integer.toString (prog), 10)
      + "' where TB3='N\u00a3\u00a3' and TB6 = 'XMLFAT'"
    ; defState.executeUpdate (query);

    return PTTUtils.alignRightZeros (Integer.toString (prog), 5);

  }
  catch (Throwable error) { System.out.println ("get_xmlprog: " + error.getMessage ()); }
  return "";

}  // ------------------------------------------------------------





/**
 * Writes the whole document from xmlfat, xmlfar, xcndoc and xcddoc in a fixed element order;
 * optional elements appear only when their value is non-blank, and every decimal passes through
 * replace(',', '.') so locale commas become dots.
 */
public static void write_xmlfile () {

  System.out.println ("Writing XML file...");

  try {

    // Platform line separator, placed after every element.
    String eor = System.getProperty ("line.separator");
    xmlfile.write ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + eor);
    // The key must exist: a missing key throws and the outer catch ends the write after the XML
    // declaration.
    if(bundle.getString("xmlfile.xsl").equalsIgnoreCase("true")) {
        xmlfile.write ("<?xml-stylesheet type=\"text/xml\" href=\"fatturaordinaria_v1.2.1.xsl\" ?>" + eor);
    }
    // Root element with its namespace and format version.
    xmlfile.write ("<ns2:FatturaElettronica versione=\"FPR12\" xmlns:ns2=\"http://ivaservizi.agenziaentrate.gov.it/docs/xsd/fatture/v1.2\">" + eor);

//###################
    xmlfile.write (
      "\t<FatturaElettronicaHeader>" + eor +

      "\t\t<DatiTrasmissione>"                                         + eor +

      "\t\t\t<IdTrasmittente>"                                           + eor +
      PTTUtils.xmlTag ("IdPaese"     , 4, xmlfat.xhidtp)       + eor +
      PTTUtils.xmlTag ("IdCodice"    , 4, xmlfat.xhidtc)       + eor +
      "\t\t\t</IdTrasmittente>"                                          + eor +

      PTTUtils.xmlTag ("ProgressivoInvio"  , 3, xmlfat.xhprog) + eor +
      PTTUtils.xmlTag ("FormatoTrasmissione", 3, xmlfat.xhfmtx) + eor +
      PTTUtils.xmlTag ("CodiceDestinatario", 3, xmlfat.xhcodd) + eor
    );
    // PEC address is written only when print_head found a non-blank one.
    if (xmlfat.xhpecd != null && xmlfat.xhpecd.trim ().length () > 0)
    {
      xmlfile.write (
        PTTUtils.xmlTag ("PECDestinatario", 3, xmlfat.xhpecd) + eor
      );
    }
    // Closes the transmission block opened above.
    xmlfile.write (
      "\t\t</DatiTrasmissione>"                                        + eor
    );

//###################
    xmlfile.write (
      "\t\t<CedentePrestatore>"      + eor +
      "\t\t\t<DatiAnagrafici>"       + eor +
      "\t\t\t\t<IdFiscaleIVA>"         + eor +
      PTTUtils.xmlTag ("IdPaese", 5, xmlfat.xhptiso) + eor +
      PTTUtils.xmlTag ("IdCodice", 5, xmlfat.xhppiva) + eor +
      "\t\t\t\t</IdFiscaleIVA>"        + eor
    );
    // Seller tax code is optional.
    if (xmlfat.xhpcfis != null && xmlfat.xhpcfis.trim ().length () > 0)
    {
      xmlfile.write (
        PTTUtils.xmlTag ("CodiceFiscale", 4, xmlfat.xhpcfis) + eor
      );
    }
    xmlfile.write (
      "\t\t\t\t<Anagrafica>"           + eor +
      PTTUtils.xmlTag ("Denominazione", 5, xmlfat.xhprsoc) + eor +
      "\t\t\t\t</Anagrafica>"          + eor +
      PTTUtils.xmlTag ("RegimeFiscale" , 4, xmlfat.xhpregf) + eor +
      "\t\t\t</DatiAnagrafici>"        + eor +
      "\t\t\t<Sede>"                   + eor +
      PTTUtils.xmlTag ("Indirizzo" , 4, xmlfat.xhpindi) + eor +
      PTTUtils.xmlTag ("CAP"       , 4, xmlfat.xhpcodp) + eor +
      PTTUtils.xmlTag ("Comune"    , 4, xmlfat.xhploca) + eor
    );
    // Seller province is optional.
    if (xmlfat.xhpprov != null && xmlfat.xhpprov.trim ().length () > 0)
    {
      xmlfile.write (
        PTTUtils.xmlTag ("Provincia", 4, xmlfat.xhpprov) + eor
      );
    }
    // Nazione repeats the seller country code xhptiso.
    xmlfile.write (
      PTTUtils.xmlTag ("Nazione"   , 4, xmlfat.xhptiso) + eor +
      "\t\t\t</Sede>"                  + eor +
      "\t\t</CedentePrestatore>"       + eor
    );
// ##########################
    xmlfile.write (
      "\t\t<CessionarioCommittente>"       + eor +
      "\t\t\t<DatiAnagrafici>"             + eor
    );
    // Customer VAT block only when xhcpiva is non-blank; print_head fills it from aapiva without
    // its first two characters, or with the placeholder.
    if (xmlfat.xhcpiva != null && xmlfat.xhcpiva.trim ().length () > 0)
    {
      xmlfile.write (
        "\t\t\t\t<IdFiscaleIVA>"             + eor +
        PTTUtils.xmlTag ("IdPaese", 5, xmlfat.xhctiso) + eor +
        PTTUtils.xmlTag ("IdCodice", 5, xmlfat.xhcpiva) + eor +
        "\t\t\t\t</IdFiscaleIVA>"            + eor
      );
    }
    // Customer tax code is optional.
    if (xmlfat.xhccfis != null && xmlfat.xhccfis.trim ().length () > 0)
    {
      xmlfile.write (
        PTTUtils.xmlTag ("CodiceFiscale", 4, xmlfat.xhccfis) + eor
      );
    }
    xmlfile.write (
      "\t\t\t\t<Anagrafica>"               + eor +
      PTTUtils.xmlTag ("Denominazione", 5, xmlfat.xhcrsoc) + eor +
      "\t\t\t\t</Anagrafica>"              + eor +
      "\t\t\t</DatiAnagrafici>"            + eor +
      "\t\t\t<Sede>"                       + eor +
      PTTUtils.xmlTag ("Indirizzo", 4, xmlfat.xhcindi) + eor +
      PTTUtils.xmlTag ("CAP", 4, xmlfat.xhccodp) + eor +
      PTTUtils.xmlTag ("Comune", 4, xmlfat.xhcloca) + eor
    );
    // Customer province is optional.
    if (xmlfat.xhcprov != null && xmlfat.xhcprov.trim ().length () > 0)
    {
      xmlfile.write (
        PTTUtils.xmlTag ("Provincia", 4, xmlfat.xhcprov) + eor
      );
    }
    xmlfile.write (
      PTTUtils.xmlTag ("Nazione", 4, xmlfat.xhctnaz) + eor +
      "\t\t\t</Sede>"                      + eor +
      "\t\t</CessionarioCommittente>"      + eor
    );
//###################
    xmlfile.write (
      "\t</FatturaElettronicaHeader>"        + eor +
      "\t<FatturaElettronicaBody>"           + eor
    );

//###################
    xmlfile.write (
      "\t\t<DatiGenerali>"                                        + eor +
      "\t\t\t<DatiGeneraliDocumento>"                             + eor +
      PTTUtils.xmlTag ("TipoDocumento", 4, xmlfat.xbgtdoc) + eor +
      PTTUtils.xmlTag ("Divisa", 4, xmlfat.xbgtval) + eor +
      PTTUtils.xmlTag ("Data", 4, xmlfat.xbgdafa) + eor +
      PTTUtils.xmlTag ("Numero", 4, xmlfat.xbgnufa) + eor
    );
    // Written only when print_foot set xbrtiva, which happens only when the withholding rate is
    // above zero.
    if (xmlfat.xbrtiva.trim ().length () > 0)
    {
      xmlfile.write (
        "\t\t\t\t<DatiRitenuta>"         + eor +
        PTTUtils.xmlTag ("TipoRitenuta", 5, xmlfat.xbrtype) + eor +
        PTTUtils.xmlTag ("ImportoRitenuta", 5, xmlfat.xbrtoim.replace (',', '.')) + eor +
        PTTUtils.xmlTag ("AliquotaRitenuta", 5, xmlfat.xbrtiva.replace (',', '.')) + eor +
        PTTUtils.xmlTag ("CausalePagamento", 5, xmlfat.xbrtpag) + eor +
        "\t\t\t\t</DatiRitenuta>"        + eor
      );
    }
    // Stamp block only in the 50 to 59 range and with a non-blank stamp amount.
    if (tiva >= 50 && tiva < 60 && xmlfat.xbbolim.trim ().length () > 0)
    {
      xmlfile.write (
        "\t\t\t\t<DatiBollo>"            + eor +
        PTTUtils.xmlTag ("BolloVirtuale", 5, xmlfat.xbbolvr) + eor +
        PTTUtils.xmlTag ("ImportoBollo", 5, xmlfat.xbbolim.replace (',', '.')) + eor +
        "\t\t\t\t</DatiBollo>"           + eor
      );
    }
    // xbgscon holds the invoice discount amount set by print_foot.
    if (xmlfat.xbgscon.trim ().length () > 0)
    {
      xmlfile.write (
        "\t\t\t\t<ScontoMaggiorazione>"  + eor +
        PTTUtils.xmlTag ("Tipo", 5, "SC") + eor +
        PTTUtils.xmlTag ("Importo", 5, xmlfat.xbgscon.replace (',', '.')) + eor +
        "\t\t\t\t</ScontoMaggiorazione>" + eor
      );
    }
    // The first Causale is the reason text from the CFT table.
    xmlfile.write (
      PTTUtils.xmlTag ("ImportoTotaleDocumento", 4, xmlfat.xbgtoft.replace (',', '.')) + eor +
      PTTUtils.xmlTag ("Causale", 4, xmlfat.xbgdcft) + eor
    );
    // The invoice notes become a further Causale.
    if (xmlfat.xbgnote.trim ().length () > 0)
    {
      xmlfile.write (
        PTTUtils.xmlTag ("Causale", 4, xmlfat.xbgnote) + eor
      );
    }
    // Payment text, already prefixed with "Pagamento: " by print_foot.
    if (xmlfat.xbgdpag.trim ().length () > 0)
    {
      xmlfile.write (
        PTTUtils.xmlTag ("Causale", 4, xmlfat.xbgdpag) + eor
      );
    }
// exemption references
    if (tiva >= 50 && tiva < 60 && xmlfat.xbbolim.trim ().length () > 0 && rifn != null)
    {
      // With a declaration number and date the reference text is extended with them; otherwise
      // rifn alone is written.
      if (nles > 0 && dles != null && dles.trim ().length () > 0)
      {
        xmlfile.write (
          PTTUtils.xmlTag ("Causale", 4, rifn + " e succ. mod. come da Vs. dichiarazione n\u00b0 " + nles + " del " + dles + ".") + eor
        );
      }
      else
      {
        xmlfile.write (
          PTTUtils.xmlTag ("Causale", 4, rifn) + eor
        );
      }
      // The protocol text gets the date only when nles is 0 and dles is non-blank.
      if (nprt != null && nprt.trim ().length () > 0)
      {
        if (nles == 0 && dles != null && dles.trim ().length () > 0)
        {
          xmlfile.write (
            PTTUtils.xmlTag ("Causale", 4, "Estremi Protocollo ricez. dichiaraz. intento n\u00b0: " + nprt + " del " + dles + ".") + eor
          );
        }
        else
        {
          xmlfile.write (
            PTTUtils.xmlTag ("Causale", 4, "Estremi Protocollo ricez. dichiaraz. intento n\u00b0: " + nprt) + eor
          );
        }
      }
    }
// #
    if (tiva >= 60 && tiva < 70 && xmlfat.xbsrifn.trim ().length () > 0)
    {
      // In the 60 to 69 range xbsrifn carries rifn, copied there by print_head.
      xmlfile.write (
        PTTUtils.xmlTag ("Causale", 4, xmlfat.xbsrifn) + eor
      );
    }
    xmlfile.write (
      "\t\t\t</DatiGeneraliDocumento>"                              + eor
    );
    // Stops at the first zero number or at maxdoc; getYear counts from 1900 and getMonth from 0,
    // so month index 2 is written as "03".
    int i = 0;
    while (i < maxdoc && xcndoc [i] > 0) {
      xmlfile.write (
        "\t\t\t<DatiDDT>"                                             + eor +
        PTTUtils.xmlTag ("NumeroDDT", 4,
          PTTUtils.alignRight (Integer.toString (xcndoc [i]), 5)) + eor +
        PTTUtils.xmlTag ("DataDDT", 4,
          xcddoc [i].getYear () + 1900 + "-" +
          PTTUtils.alignRightZeros (Integer.toString (xcddoc [i].getMonth () + 1), 2) + "-" +
          PTTUtils.alignRightZeros (Integer.toString (xcddoc [i].getDate ()), 2)) + eor +
        "\t\t\t</DatiDDT>"                                            + eor
      );
      i++;
    }
    xmlfile.write (
      "\t\t</DatiGenerali>"                                         + eor
    );

//###################
    xmlfile.write (
      "\t\t<DatiBeniServizi>"                  + eor
    );
    // Stops at maxrow, at the first null slot or at a blank line number; an exception in any row
    // ends the row loop, and the summary is still written after the inner catch.
    i = 0;
    try {
    while (i < maxrow && xmlfar [i] != null && xmlfar [i].xblline.trim ().length () > 0) {

        // Row total equals unit price less discount: move the quantity into the description
		if(Double.parseDouble(xmlfar [i].xblprez.replace (',', '.').trim ()) - Double.parseDouble(xmlfar [i].xblscon.replace (',', '.').trim ()) == Double.parseDouble(xmlfar [i].xblimpo.replace (',', '.').trim ())) { 
        	// The test uses exact double equality; it holds in lav mode when the amount is the
        	// flat price, e.g. price "80,00", discount "0,00", amount "80,00", and then desc
        	// "Tintura", unit "KG", qty "12,50" becomes "Tintura - KG 12.50" with 1.00 N.
        	xmlfar [i].xbldesc = xmlfar [i].xbldesc.trim ();
        	// No suffix for the stamp line, for a zero quantity, or when the unit is "N." and the
        	// quantity "1,00"; these compare comma-formatted text, so they match only where the
        	// locale writes decimal commas.
        	if(!xmlfar [i].xbldesc.trim ().equals ("Addebito Bollo") && !xmlfar [i].xblqtne.trim ().equals("0,00")
        		&& ((!xmlfar [i].xbltunm.trim ().equals ("N.")) || (!xmlfar [i].xblqtne.trim ().equals("1,00")))) { 
        		xmlfar [i].xbldesc = xmlfar [i].xbldesc + " - " + xmlfar [i].xbltunm.trim () + " " + xmlfar [i].xblqtne.replace (',', '.');
        	}
	        // Quantity 1 keeps Quantita times PrezzoUnitario equal to PrezzoTotale.
	        xmlfar [i].xbltunm = "N.";
	        xmlfar [i].xblqtne = "1.00";
        }

        xmlfile.write (
    	  "\t\t\t<DettaglioLinee>"                 + eor +
    	  PTTUtils.xmlTag ("NumeroLinea", 4, xmlfar [i].xblline) + eor
    	);
        // The stamp line is the only one marked "AC".
        if(xmlfar [i].xbldesc.trim ().equals ("Addebito Bollo")) {
        	xmlfile.write (
        			PTTUtils.xmlTag ("TipoCessionePrestazione", 4, "AC") + eor
        	);        	
        }
        // Quantita and PrezzoUnitario are written after the rewrite above, so a matched line shows
        // 1.00 N.
        xmlfile.write (
        PTTUtils.xmlTag ("Descrizione"    , 4, xmlfar [i].xbldesc) + eor +
        PTTUtils.xmlTag ("Quantita"       , 4, xmlfar [i].xblqtne.replace (',', '.')) + eor +
        PTTUtils.xmlTag ("UnitaMisura"    , 4, xmlfar [i].xbltunm) + eor +
        PTTUtils.xmlTag ("PrezzoUnitario" , 4, xmlfar [i].xblprez.replace (',', '.')) + eor
      );
      // Per-unit discount from print_rows; a zero discount writes no block.
      if (Double.parseDouble (xmlfar [i].xblscon.replace (',', '.').trim ()) > 0)
      {
        xmlfile.write (
          "\t\t\t\t<ScontoMaggiorazione>"  + eor +
          PTTUtils.xmlTag ("Tipo", 5, "SC") + eor +
          PTTUtils.xmlTag ("Importo", 5, xmlfar [i].xblscon.replace (',', '.')) + eor +
          "\t\t\t\t</ScontoMaggiorazione>" + eor
        );
      }
      // The line rate and nature are copies of the summary values taken when the row was built.
      xmlfile.write (
        PTTUtils.xmlTag ("PrezzoTotale"   , 4, xmlfar [i].xblimpo.replace (',', '.')) + eor +
        PTTUtils.xmlTag ("AliquotaIVA"    , 4, xmlfar [i].xbltiva.replace (',', '.')) + eor
      );
      // Nature is written only when set, i.e. for exempt rates or the stamp line.
      if (xmlfar [i].xblnatu != null && xmlfar [i].xblnatu.trim ().length () > 0)
      {
        xmlfile.write (
          PTTUtils.xmlTag ("Natura"         , 4, xmlfar [i].xblnatu) + eor
        );
      }
      // Every line except the stamp gets the declaration protocol, with its date when dles is set.
      if (nprt != null && nprt.trim ().length () > 0 && !xmlfar [i].xbldesc.trim ().equals ("Addebito Bollo"))
      {
        xmlfile.write (
          "\t\t\t\t<AltriDatiGestionali>"    + eor +
          PTTUtils.xmlTag ("TipoDato", 5, "INTENTO") + eor +
          PTTUtils.xmlTag ("RiferimentoTesto", 5, nprt) + eor
        );
        if (dles != null && dles.trim ().length () > 0)
        {
          xmlfile.write (
            PTTUtils.xmlTag ("RiferimentoData", 5, dles) + eor
          );
        }
          xmlfile.write (
          "\t\t\t\t</AltriDatiGestionali>"   + eor
        );
      }
      xmlfile.write (
        "\t\t\t</DettaglioLinee>"          + eor
      );
// ### next row ###
      i++;
    }
    } catch (Throwable error) { System.out.println ("write_xml row " + xmlrow + ": " + error.getMessage ()); }
//###################
    xmlfile.write (
      "\t\t\t<DatiRiepilogo>"        + eor +
      PTTUtils.xmlTag ("AliquotaIVA"          , 4, xmlfat.xbstiva.replace (',', '.')) + eor
    );
    // Nature exists only when print_head saw a rate of 50 or more.
    if (xmlfat.xbsnatu != null && xmlfat.xbsnatu.trim ().length () > 0)
    {
      xmlfile.write (
        PTTUtils.xmlTag ("Natura"         , 4, xmlfat.xbsnatu) + eor
      );
    }
    // xbstoim and xbstoiv are set by print_foot on the last page, before this method runs.
    xmlfile.write (
      PTTUtils.xmlTag ("ImponibileImporto"      , 4, xmlfat.xbstoim.replace (',', '.')) + eor +
      PTTUtils.xmlTag ("Imposta"                , 4, xmlfat.xbstoiv.replace (',', '.')) + eor
    );
    // print_head sets this to "" for exempt rates, so the element is then omitted.
    if (xmlfat.xbseiva != null && xmlfat.xbseiva.trim ().length () > 0)
    {
      xmlfile.write (
        PTTUtils.xmlTag ("EsigibilitaIVA" , 4, xmlfat.xbseiva) + eor
      );
    }
    // Normative reference is written only for exempt rates.
    if (xmlfat.xbsrifn != null && xmlfat.xbsrifn.trim ().length () > 0)
    {
        xmlfile.write (
          PTTUtils.xmlTag ("RiferimentoNormativo"  , 4, xmlfat.xbsrifn) + eor
        );
    }
    xmlfile.write (
      "\t\t\t</DatiRiepilogo>"       + eor
    );
    // A second summary at rate 0 for the stamp, only with nature "N1" and a positive stamp;
    // print_foot keeps such a stamp out of TOT_impo, so it is summarized apart.
    if (xmlfat.xbbolim.trim ().length () > 0 && bollo > 0.00 && xmlfat.xbbolnt.equals ("N1"))
    {
      xmlfile.write (
        "\t\t\t<DatiRiepilogo>"        + eor +
        PTTUtils.xmlTag ("AliquotaIVA"          , 4, "0.00") + eor +
        PTTUtils.xmlTag ("Natura"         , 4, xmlfat.xbbolnt) + eor +
        PTTUtils.xmlTag ("ImponibileImporto"      , 4, xmlfat.xbbolim.replace (',', '.')) + eor +
        PTTUtils.xmlTag ("Imposta"                , 4, "0.00") + eor
      );
      // Same optional VAT eligibility as the main summary.
      if (xmlfat.xbseiva != null && xmlfat.xbseiva.trim ().length () > 0)
      {
        xmlfile.write (
          PTTUtils.xmlTag ("EsigibilitaIVA" , 4, xmlfat.xbseiva) + eor
        );
      }
      xmlfile.write (
        "\t\t\t</DatiRiepilogo>"       + eor
      );
    }
    xmlfile.write (
      "\t\t</DatiBeniServizi>"                 + eor
    );
//###################
    xmlfile.write (
      "\t\t<DatiPagamento>"                                   + eor +
      PTTUtils.xmlTag ("CondizioniPagamento", 3, xmlfat.xbpcpag) + eor +
      "\t\t\t<DettaglioPagamento>"                            + eor +
      PTTUtils.xmlTag ("ModalitaPagamento"  , 4, xmlfat.xbpmpag) + eor
    );
    // Due date only when print_foot could derive one from the payment days.
    if (xmlfat.xbpdasc != null && xmlfat.xbpdasc.trim ().length () > 0)
    {
      xmlfile.write (
        PTTUtils.xmlTag ("DataScadenzaPagamento"  , 4, xmlfat.xbpdasc) + eor
      );
    }
    // Payment amount is the total net of withholding.
    xmlfile.write (
      PTTUtils.xmlTag ("ImportoPagamento", 4, xmlfat.xbptoft.replace (',', '.')) + eor
    );
    // IBAN from the customer when non-blank, else from the bundle.
    if (xmlfat.xbpiban != null && xmlfat.xbpiban.trim ().length () > 0)
    {
      xmlfile.write (
        PTTUtils.xmlTag ("IBAN", 4, xmlfat.xbpiban) + eor
      );
    }
    // ABI and CAB are written together, keyed on a non-blank ABI.
    if (xmlfat.xbpcabi != null && xmlfat.xbpcabi.trim ().length () > 0)
    {
      xmlfile.write (
        PTTUtils.xmlTag ("ABI", 4, xmlfat.xbpcabi) + eor +
        PTTUtils.xmlTag ("CAB", 4, xmlfat.xbpccab) + eor
      );
    }
    xmlfile.write (
      "\t\t\t</DettaglioPagamento>"                            + eor +
      "\t\t</DatiPagamento>"                                   + eor
    );
    xmlfile.write (
      "\t</FatturaElettronicaBody>"                            + eor +
      "</ns2:FatturaElettronica>"
    );

    // Closes the file only after the root element is complete.
    xmlfile.close ();

  }
  catch (Throwable error) { System.out.println ("write_xml: " + error.getMessage ());  }

} // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

/**
 * Draws the page header: logo, place and date, page number, title, invoice number, customer block,
 * notes and column headings; on the first call with XML active it also fills xmlfat's document,
 * customer, summary and payment fields, and xhdone stops later pages from doing it again.
 */
public static void print_head (Graphics graph) {

  System.out.print ("Generating form header...");
  graph.setFont (new Font ("Courier", Font.PLAIN, 9));

  graph.drawString (" ", 25, 30);
// -- wait(!) for image
  while (!graph.drawImage (prtlogo, 30, 30, 220, 130, null)) {
    // drawImage returns false until the image is fully loaded, so this busy loop retries the draw
    // until it succeeds.
    System.out.print ("");
  }

  System.out.println (" done");

// >> LOCATION, DATE, PAGE
  graph.setFont (new Font ("Courier", Font.PLAIN, 9));
  // Day/month/year without padding; getMonth is 0-based and getYear counts from 1900, and dabo
  // must already be set by printOut or get_nufa.
  graph.drawString (bundle.getString ("header.location") + ", "
    + dabo.getDate () + "/" + (dabo.getMonth () + 1) + "/" + (dabo.getYear () + 1900),
    350, 140);
  // page is advanced by printOut after each page.
  graph.drawString ("pag." + page, 540, 140);
  graph.drawLine (90, 185, 280, 185);

  graph.setFont (new Font ("Courier", Font.BOLD, 12));

  try {
    // tcft equal to the configured credit-note code selects the credit-note title and sets the XML
    // type "TD04"; the catch repeats the same choice with fixed texts and the literal "NDC" when
    // bundle keys are missing.
    if (!tcft.equals (bundle.getString ("header.creditNote"))) {
     graph.drawString (bundle.getString ("header.invoice"), 135, 205);
	} else {
      graph.drawString (bundle.getString ("header.creditn"), 90, 205);
      if (xmlfat != null) { xmlfat.xbgtdoc = "TD04"; }  // credit note
    }
  } catch (Throwable error) { 
    System.out.println ("print_head: " + error.getMessage ());
    if (!tcft.equals ("NDC")) {
      graph.drawString ("F A T T U R A", 135, 205);
	} else { 
      graph.drawString ("N O T A  di  C R E D I T O", 90, 205);
      if (xmlfat != null) { xmlfat.xbgtdoc = "TD04"; }  // credit note
    }
  }

  // Line under the title.
  graph.drawLine (90, 215, 280, 215);

  graph.setFont (new Font ("Courier", Font.BOLD, 9));
  // The number is right-aligned on 5 characters, and printed as 0 when no number was assigned.
  graph.drawString ("N.: " + PTTUtils.alignRight (Integer.toString (nubo), 5)
    + " del " + dabo.getDate ()
      + "/" + (dabo.getMonth () + 1)
        + "/" + (dabo.getYear () + 1900), 110, 260);
//-- xml 
  if (xmlfat != null && !xmlfat.xhdone) {
  	// XML date is yyyy-MM-dd with zero-padded month and day; the number keeps the same 5-wide
  	// right alignment as the print.
  	xmlfat.xbgdafa = "" + (dabo.getYear () + 1900) + "-" + 
        PTTUtils.alignRightZeros (Integer.toString (dabo.getMonth () + 1), 2) + "-" + 
        PTTUtils.alignRightZeros (Integer.toString (dabo.getDate ()), 2);
    xmlfat.xbgnufa = PTTUtils.alignRight (Integer.toString (nubo), 5);
  } 

  try {

    // One customer row gives both the printed address and the XML party data below.
    headRes = select (
      "Select aarsoc, aarso2, aaindi, aaind2, aatcap, aaloca"
      + ", aaprov, aanazi, aapiva, aacfis, aanles, aadles, aativa,"
      + " aacpag, aampag, aanatu, aampec, aacana,"
      + " aaiban, aacabi, aaccab"
      + " from ANACLI where aaancf = ?"
      + "  and aaclfo = ?", Ancf, Cliente
    ); headMeta = headRes.getMetaData (); headRes.next ();

    // Read for every page because print_rows and write_xmlfile use them for the declaration texts.
    nles = headRes.getInt ("aanles"); dles = headRes.getString ("aadles");
// >>> Customer
    graph.setFont (new Font ("Courier", Font.PLAIN, 9));
    // Label and customer code share the line at y 160.
    graph.drawString (bundle.getString ("header.rcpt"), 350, 160);
    graph.drawString (Cliente, 540, 160);

    graph.setFont (new Font ("Courier", Font.BOLD, 10));
    // Company name in a larger bold font.
    graph.drawString (headRes.getString ("aarsoc"), 350, 180);

    graph.setFont (new Font ("Courier", Font.PLAIN, 9));

    // A null second name line makes drawString throw NullPointerException; the inner catch logs it
    // and the header continues.
    try { 
        String str = headRes.getString ("aarso2");
        graph.drawString (str, 350, 200);
        str = null;
    } catch (Throwable error) { System.out.println ("print_head: rsoc.2: " + error.getMessage ()); }

    // Main address line; a null here ends the whole customer block through the outer catch.
    graph.drawString (headRes.getString ("aaindi"), 350, 215);

    // Optional second address line, handled like the second name line.
    try { 
        String str = headRes.getString ("aaind2");
        graph.drawString (str, 350, 230);
        str = null;
    } catch (Throwable error) { System.out.println ("print_head: ind.2: " + error.getMessage ()); }

    // Concatenation prints a null part as "null", so this try mainly guards against a failing
    // getString.
    try { graph.drawString (headRes.getString ("aatcap") + " "
      + headRes.getString ("aaloca") + " ("
        + headRes.getString ("aaprov") + ")", 350, 245); }
          catch (Throwable error) { System.out.println ("print_head: tcap, loca,prov: " + error.getMessage ()); }

    // Country line, guarded on its own.
    try { graph.drawString (headRes.getString ("aanazi"), 350, 260); }
      catch (Throwable error) { System.out.println ("print_head: nazi: " + error.getMessage ()); }

    // Each fiscal line has its own try so one failure does not hide the other.
    try { graph.drawString ("Partita IVA Cliente: " + headRes.getString ("aapiva"), 40, 285); }
      catch (Throwable error) { System.out.println ("print_head: partita iva: " + error.getMessage ()); }

    // Tax code line at y 295.
    try { graph.drawString ("Codice Fisc.Cliente: " + headRes.getString ("aacfis"), 40, 295); }
      catch (Throwable error) { System.out.println ("print_head: codice fiscale: " + error.getMessage ()); }

  }
  catch (Throwable error) { System.out.println ("print_head: " + error.getMessage ()); }
// >>> XML customer data
  if (xmlfile != null && !xmlfat.xhdone) {
  
  	// Any failure in this block is logged, and xhdone is set anyway, so later pages do not retry.
  	try {
  		// A blank recipient code is replaced by "0000000".
  		xmlfat.xhcodd = headRes.getString ("aacana");
  		if(xmlfat.xhcodd == null || xmlfat.xhcodd.trim ().length () <= 0)
  			xmlfat.xhcodd = "0000000";
  		
  		// PEC address, which write_xmlfile writes only when it is non-blank.
  		xmlfat.xhpecd = headRes.getString ("aampec");
  		
  		// More than two characters are split into country and number, e.g. "IT01234567890" gives
  		// "IT" and "01234567890".
  		if(headRes.getString ("aapiva") != null && headRes.getString ("aapiva").trim ().length () > 2) {
  			xmlfat.xhctiso = headRes.getString ("aapiva").substring(0,2);
  			xmlfat.xhcpiva = headRes.getString ("aapiva").substring(2);
  		}
  		// Tax code, tested together with the VAT number for the placeholder below.
  		xmlfat.xhccfis = headRes.getString ("aacfis");
  		
  // neither VAT number nor tax code: placeholder VAT number
  		if(xmlfat.xhcpiva != null && xmlfat.xhcpiva.trim ().length () <= 0 &&
  		   xmlfat.xhccfis != null && xmlfat.xhccfis.trim ().length () <= 0) {
  			// Applies only when both values are present but blank.
  			xmlfat.xhctiso = "IT";
  			xmlfat.xhcpiva = "00000000000";
  		}
  		
  		// Objects.toString turns a null second line into "", so only the main name is required.
  		xmlfat.xhcrsoc = headRes.getString ("aarsoc").trim () + " " + 
  						 Objects.toString (headRes.getString ("aarso2"), "").trim ();

  		// Address joined the same way as the name.
  		xmlfat.xhcindi = headRes.getString ("aaindi").trim () + " " + 
  						 Objects.toString (headRes.getString ("aaind2"), "").trim ();

  		// A postal code shorter than 5 characters becomes "00000".
  		xmlfat.xhccodp = headRes.getString ("aatcap");
  		if(xmlfat.xhccodp.trim ().length () < 5)
  			xmlfat.xhccodp = "00000";

  		// Town and province, the province being optional in the XML.
  		xmlfat.xhcloca = headRes.getString ("aaloca");
  		xmlfat.xhcprov = headRes.getString ("aaprov");
  	
  		// Nation is the VAT country prefix when present, else the first two letters of aanazi in
  		// upper case; the appended space keeps substring(0, 2) within range for a one-character
  		// value.
  		if(xmlfat.xhctiso.trim ().length () > 0)
  			xmlfat.xhctnaz = xmlfat.xhctiso;
  		else
  			xmlfat.xhctnaz = (headRes.getString ("aanazi") + " ").substring (0,2).toUpperCase();

  		// Below 50 the rate text is tiva with two decimals, e.g. 22 gives "22.00" or "22,00" by
  		// locale, and write_xmlfile turns the comma into a dot; from 50 the rate is "0.00", the
  		// nature comes from the customer or defaults to "N3", and rifn becomes the normative
  		// reference.
  		xmlfat.xbstiva = dformx.format(tiva);
  		xmlfat.xbsnatu = null;
  		if (tiva >= 50) {
  			xmlfat.xbstiva = "0.00";
  			xmlfat.xbsnatu = headRes.getString("aanatu");
  			if(xmlfat.xbsnatu == null || xmlfat.xbsnatu.trim().length() <= 0)
  				xmlfat.xbsnatu = "N3";
  			xmlfat.xbseiva = "";
  			xmlfat.xbsrifn = rifn;
  		}	

// >>> payment data
        xmlfat.xbpcpag = headRes.getString ("aacpag");
        // Payment terms and method come straight from the customer row.
        xmlfat.xbpmpag = headRes.getString ("aampag");

        // Customer bank data replace the bundle defaults only when non-blank.
        if (headRes.getString ("aaiban") != null && headRes.getString ("aaiban").trim ().length () > 0)
        {
          xmlfat.xbpiban = headRes.getString ("aaiban");
        }
        if (headRes.getString ("aacabi") != null && headRes.getString ("aacabi").trim ().length () > 0)
        {
          xmlfat.xbpcabi = headRes.getString ("aacabi");
          xmlfat.xbpccab = headRes.getString ("aaccab");
        }

  	} catch (Throwable error) { System.out.println ("print_head - xml: " + error.getMessage ()); }

  	// Marks the customer data as done for the remaining pages of this print.
  	xmlfat.xhdone = true;

  } 

  // Notes are read again on every page and drawn at y 305 when non-blank.
  try {
// >>> invoice notes
    headRes = select (
        "Select fanote from FATTES where faclfa"
        + " = ?  and faprfa =  " + Progressivo, Cliente
    ); headMeta = headRes.getMetaData (); headRes.next ();

    if (headRes.getString ("fanote") != null && !headRes.getString ("fanote").trim ().equals (""))
    { graph.drawString (headRes.getString ("fanote"), 40, 305); }

    if (xmlfat != null)
    {
      // The raw notes, possibly null, become an XML Causale.
      xmlfat.xbgnote = headRes.getString ("fanote");
    }

  } 
  catch (Throwable error) { System.out.println ("print_head: " + error.getMessage ()); }

// >>> column headers
  graph.drawRect (30, 310, 540, 20);

  // Headings use the bundle texts; if any key is missing the catch draws the fixed texts from the
  // start.
  graph.setFont (new Font ("Serif", Font.PLAIN, 9));
  try {

    graph.drawString (bundle.getString ("header.article"), x1, 325);
    // Piece heading under the same condition that prints the piece columns in print_rows.
    if (!lav || printMatr) {
      graph.drawString (bundle.getString ("header.piece"),   x2, 325);
	}
    graph.drawString (bundle.getString ("header.munit"), x3, 325);

    graph.drawString (bundle.getString ("header.gross"), x4, 325);
    graph.drawString (bundle.getString ("header.netqt"), x5, 325);

    graph.drawString (bundle.getString ("header.price"), x6, 325);
    graph.drawString (bundle.getString ("header.total"), x7, 325);

  }
  catch (Throwable error) {
    graph.drawString ("Articolo/Colore", x1, 325);
    if (!lav || printMatr) {
      graph.drawString ("Numero Pezza",    x2, 325);
	}
    graph.drawString ("Un.Mis.",         x3, 325);

    graph.drawString ("Q.ta' Lorda",  x4, 325);
    graph.drawString ("Q.ta' Netta",  x5, 325);

    graph.drawString ("     Prezzo",  x6, 325);
    graph.drawString ("    Importo",  x7, 325);

  }

  // Drawn again at the end of the header, now that the loading loop above has finished.
  graph.drawImage (prtlogo, 30, 30, 220, 130, null);

}  // ----------------------

/**
 * Stamp amount from get_bollo, reset by initialize; used by print_rows, print_foot and
 * write_xmlfile.
 */
static double bollo = 0.0;
/**
 * Unit of measure of the current row.
 */
static String bftunm = null;

/**
 * Prints rows from offset ix until y_rel reaches 680, then stores the offset and returns false so
 * printOut starts a new page; returns true after the last row or on any uncaught error, so the
 * page loop always ends. Each printed row also gets an xmlfar entry when XML is active.
 */
public static boolean print_rows (Graphics graph) {

  try {

	// Holds the line discount percentage and then its amount, read by the XML part of the same
	// row.
	double scri = 0;

    System.out.println ("Parsing rows...");

    graph.setFont (new Font ("Courier", Font.PLAIN, 9));

    // Each 15-unit line draws its own left and right borders, so the frame grows with the content.
    graph.drawLine (xL, y_rel, xL, y_rel + 15);
    graph.drawLine (xR, y_rel, xR, y_rel + 15);

    y_rel += 15;

    if (lav) {
      // In lav mode the select list, grouping and order come from the bundle; quantities are read
      // by index 1 and 2, so the configured list must begin with gross and net quantity.
      rowsRes = select (
        "Select " + bundle.getString ("rows.select_lav") + " from"
          + " BOLFAT where bfancf = ?"
            + "  and bfclfo = ?"
              + "  and bfprfa = " + Progressivo
                + " group by " + bundle.getString ("rows.groupBy_lav")
                  + " order by " + bundle.getString ("rows.orderBy_lav"), Ancf, Cliente
      );

    } else {
      // Without lav the rows are not grouped and the quantities are read by column name.
      rowsRes = select (
        "Select " + bundle.getString ("rows.select") + " from"
          + " BOLFAT where bfancf = ?"
            + "  and bfclfo = ?"
              + "  and bfprfa = " + Progressivo
                + " order by " + bundle.getString ("rows.orderBy"), Ancf, Cliente
      );

    }  // +++++++++++++++++++++++++++++++++++

    rowsMeta = rowsRes.getMetaData ();

// skip the rows printed on previous pages
    for (int i = 0; i < ix; i++)
    { rowsRes.next (); }

    // The query is repeated on each page, and the skip loop above moves past the rows already
    // printed.
    while (rowsRes.next ()) {

// >> DDT header
      try {

        // A delivery-note header is printed once per run of rows with the same bfnubo, only when
        // rows.prtRef is "true"; a missing key or column is ignored.
        if (bundle.getString ("rows.prtRef").equalsIgnoreCase ("true")
          && rowsRes.getInt ("bfnubo") > 0 && prev_nubo != rowsRes.getInt ("bfnubo"))
        {

          graph.setFont (new Font ("Courier", Font.BOLD, 9));
          Date prtdabo = rowsRes.getDate ("bfdabo");
          graph.drawString ("In Riferimento a bolla n. " + rowsRes.getString ("bfnubo")
            + " del " + prtdabo.getDate () + "/" + (prtdabo.getMonth () + 1) + "/"
                        + (prtdabo.getYear () + 1900) + ":", x1, y_rel);

          graph.drawLine (xL, y_rel, xL, y_rel + 15);
          graph.drawLine (xR, y_rel, xR, y_rel + 15);
          y_rel += 15;

          prev_nubo = rowsRes.getInt ("bfnubo");
          prtdabo = null;

        }

      }
// -- missing column: go on with the row
      catch (Throwable error) { }

      graph.setFont (new Font ("Courier", Font.PLAIN, 9));
      // Taken before the row body so later lines of this row can use it.
      bftunm = rowsRes.getString ("bftunm");

      graph.drawLine (xL, y_rel, xL, y_rel + 15);
      graph.drawLine (xR, y_rel, xR, y_rel + 15);

      // icfr stays -1 when bftcfr is not numeric, so bfardi is printed whenever it is non-empty.
      String str = rowsRes.getString ("bfardi"); int icfr = -1;

      try { icfr = Integer.parseInt (rowsRes.getString ("bftcfr")); } catch (Throwable error) { }

      // bfardi is used only when non-empty and the code is below 700; otherwise bfdcfr is printed
      // in a smaller font.
      if (str != null && str.length () > 0 && icfr < 700)
      { graph.drawString (str, x1, y_rel); }
      else
      {
        graph.setFont (new Font ("Courier", Font.PLAIN, 8));
        graph.drawString (rowsRes.getString ("bfdcfr"), x1, y_rel);
        graph.setFont (new Font ("Courier", Font.PLAIN, 9));
      }

      // Code 0 prints only the description line, with no quantities or amounts; its XML line
      // carries none either.
      if (icfr == 0)
      { y_rel += 15; TOT_impr = 0; TOT_qtnr = 0; scri = 0; }
      else {

        // Piece numbers are optional; any failure just omits them.
        try {
          if (!lav || printMatr)
          {
            graph.drawString (PTTUtils.alignRight (rowsRes.getString ("bfncat"), 10), x2-5, y_rel);
            graph.drawString (PTTUtils.alignRight (rowsRes.getString ("bfnpez"), 7),   x3-45, y_rel);
          }
        } catch (Throwable error) { }

        // Unit of measure column.
        graph.drawString (rowsRes.getString ("bftunm"), x3+20, y_rel);

        if (lav)
        {

            // lav quantities by position, gross then net.
            graph.drawString (PTTUtils.alignRight (dform.format (rowsRes.getFloat (1)), 12), x4-20, y_rel);
            graph.drawString (PTTUtils.alignRight (dform.format (rowsRes.getFloat (2)), 12), x5-25, y_rel);

        }
        else
        {

            // Other modes read the quantities by name.
            graph.drawString (PTTUtils.alignRight (dform.format (rowsRes.getFloat ("bfqtlo")), 12), x4-20, y_rel);
            graph.drawString (PTTUtils.alignRight (dform.format (rowsRes.getFloat ("bfqtne")), 12), x5-25, y_rel);

        }

        // Currency label and unit price with three decimals.
        graph.drawString ("EUR", x6-15, y_rel);
        graph.drawString (PTTUtils.alignRight (dform3.format (rowsRes.getFloat ("bfprez")), 12), x6-10, y_rel);

        if (lav)
        {

            // A price of 5 or less, or a list code equal to rows.unitPriceLis, means net quantity
            // times price, e.g. 12.5 × 2 = 25.0; otherwise the price is a flat amount; the added
            // 0.001 nudges the two-decimal format, e.g. 25.001 prints as 25.00.
            if (Double.parseDouble (rowsRes.getString ("bfprez")) <= 5
              || (rowsRes.getString ("bftlis")).equals (bundle.getString ("rows.unitPriceLis")))
            { TOT_impr = Double.parseDouble (rowsRes.getString (2)) * Double.parseDouble (rowsRes.getString ("bfprez")) + 0.001; }
            else
            { TOT_impr = Double.parseDouble (rowsRes.getString ("bfprez")) + 0.001; }

        }
        else
        {
            // Outside lav the amount is always net quantity times price.
            TOT_impr = Double.parseDouble (rowsRes.getString ("bfqtne")) * Double.parseDouble (rowsRes.getString ("bfprez")) + 0.001;

        }

        // The printed text is turned back into a number: '.' and ',' are swapped, then remaining
        // commas are removed, e.g. "25,00" becomes "25.00".
        str = dform.format (TOT_impr);
        graph.drawString (PTTUtils.alignRight (str, 12), x7-20, y_rel);
        str = str.replace ('.', ':'); str = str.replace (',', '.'); str = str.replace (':', ',');

        int comma = -1;
        while ((comma = str.indexOf (',')) > 0)
        { str = str.substring (0, comma) + str.substring (comma + 1, str.length ()); }

        // Adding the printed, rounded value keeps TOT_impo equal to the sum of the amounts on
        // paper.
        TOT_impo += Double.parseDouble (str);
        scri = 0;
// line discount
        try {
        	// A discount is applied to the rounded row amount, e.g. 25.00 at 10% gives 2.501,
        	// printed as 2.50 and subtracted rounded, while scri keeps 2.501 for the XML; a
        	// missing column prints a stack trace and leaves scri 0.
        	scri = rowsRes.getDouble("bfscon");
        	if(scri > 0) {
                y_rel += 15;
                graph.drawLine (xL, y_rel, xL, y_rel + 15);
                graph.drawLine (xR, y_rel, xR, y_rel + 15);
            	graph.drawString ("Sconto Riga    " + dform.format (scri) + "%", x3+25, y_rel);
                graph.drawString ("EUR", x6-15, y_rel);
                scri = ((Double.parseDouble (str) * (scri / 100)) + 0.001);
                graph.drawString (PTTUtils.alignRight (dform.format(scri), 12) + "-", x7-20, y_rel);
                TOT_impo -= getRoundedValue(scri);
        	}
        } catch (Throwable error) { error.printStackTrace(); }

        str = null;

        // Gross and net totals accumulate over all pages; TOT_qtnr keeps only this row's net
        // quantity for the XML.
        if (lav) {
          TOT_qtlo += Double.parseDouble (rowsRes.getString (1));
          TOT_qtne += Double.parseDouble (rowsRes.getString (2));

          TOT_qtnr = Double.parseDouble (rowsRes.getString (2));

        } else {
          TOT_qtlo += Double.parseDouble (rowsRes.getString ("bfqtlo"));
          TOT_qtne += Double.parseDouble (rowsRes.getString ("bfqtne"));

          TOT_qtnr = Double.parseDouble (rowsRes.getString ("bfqtne"));

        }

        // Moves below the row before the optional extra lines.
        y_rel += 15;
        // With rows.printCFRgt present and a bfardi text, a code above that threshold adds an
        // order line; a non-numeric code skips it.
        if (bundle.containsKey ("rows.printCFRgt") && (str = rowsRes.getString ("bfardi")) != null 
        	&& str.trim ().length () > 0) {
        	try {
        		if (Integer.parseInt (rowsRes.getString ("bftcfr"))
		          > Integer.parseInt (bundle.getString ("rows.printCFRgt")))
        	    {
          		graph.setFont (new Font ("Courier", Font.PLAIN, 8));
		          graph.drawLine (xL, y_rel, xL, y_rel + 15);
		          graph.drawLine (xR, y_rel, xR, y_rel + 15);
	    	      graph.drawString ("per Vostro ordine e conto nel mese di "
	        	    +  (rowsRes.getString ("bfardi")).toUpperCase (), x1+10, y_rel);
    		      graph.setFont (new Font ("Courier", Font.PLAIN, 9));
	        		y_rel += 15;
        		}
        	} catch (Throwable error) {  }
        }

        try {

          // Extended rows add a line with the disposition and variants when bfdisp is above zero.
          if (bundle.getString ("rows.extended").equalsIgnoreCase ("true")
            && rowsRes.getInt ("bfdisp") > 0)
          {
            graph.drawString ("disposizione: " + rowsRes.getString ("bfdisp"), x1+10, y_rel);
            graph.drawString ("matricole/varianti: " + rowsRes.getString ("bfncat"), x2+30, y_rel);

            graph.drawLine (xL, y_rel, xL, y_rel + 15);
            graph.drawLine (xR, y_rel, xR, y_rel + 15);

            y_rel += 15;

          }

        }
  // -- missing column: go on with the row
        catch (Throwable error) { }

      }

      // One dot per row as progress on the console.
      System.out.print (".");  // progress
// ###### TO XML ######
      if (xmlfile != null)
      { try {
          // One XML line per printed row, numbered from 1, including description-only rows.
          xmlrow++;
          xmlfar [xmlrow] = new Rxmlfar ();
          xmlfar [xmlrow].xblline = Integer.toString (xmlrow + 1);

          // The description is built from bfardi, then the piece numbers, bfdcfr and the extended
          // text, each joined with " - ".
          if (rowsRes.getString ("bfardi") != null && !rowsRes.getString ("bfardi").trim ().equals (""))
          { xmlfar [xmlrow].xbldesc = rowsRes.getString ("bfardi").trim (); }

          try {

              // Piece numbers are added only when both are non-blank.
              if (rowsRes.getString ("bfncat") != null && !rowsRes.getString ("bfncat").trim ().equals (""))
              {
                if (rowsRes.getString ("bfnpez") != null && !rowsRes.getString ("bfnpez").trim ().equals (""))
                {

                  xmlfar [xmlrow].xbldesc = xmlfar [xmlrow].xbldesc.trim ()
                    + " - N.Pezza " + rowsRes.getString ("bfncat").trim () + "/" + rowsRes.getString ("bfnpez").trim ();
                }

              }

            } catch (Throwable error) { }

          // bfdcfr becomes the whole description when nothing came before, or is appended after
          // it.
          if (rowsRes.getString ("bfdcfr") != null && !rowsRes.getString ("bfdcfr").trim ().equals (""))
          {
              if (xmlfar [xmlrow].xbldesc.trim ().equals (""))
              {
                xmlfar [xmlrow].xbldesc = rowsRes.getString ("bfdcfr").trim ();
              }
              else {

                xmlfar [xmlrow].xbldesc = xmlfar [xmlrow].xbldesc.trim ()
                  + " - " + rowsRes.getString ("bfdcfr").trim ();

              }

          }

          // The same extended text as the printed line, appended to the description.
          if (bundle.getString ("rows.extended").equalsIgnoreCase ("true")
            && rowsRes.getInt ("bfdisp") > 0)
          {
            xmlfar [xmlrow].xbldesc = xmlfar [xmlrow].xbldesc + " - disposizione: " + rowsRes.getString ("bfdisp").trim ()
              + " - matricole/varianti: " + rowsRes.getString ("bfncat").trim ();
          }
          // A zero quantity becomes 1, so the division below cannot fail and the line quantity is
          // never zero.
          if (TOT_qtnr == 0) { TOT_qtnr = 1; }
          // Quantity with two decimals in the locale format.
          xmlfar [xmlrow].xblqtne = dformx.format (TOT_qtnr);

          xmlfar [xmlrow].xbltunm = rowsRes.getString ("bftunm");
          // Unit price keeps three decimals.
          xmlfar [xmlrow].xblprez = dform3x.format (rowsRes.getFloat ("bfprez"));
          // Per-unit discount, e.g. 2.501 over 12.5 units gives 0.20008, written as 0.20.
          xmlfar [xmlrow].xblscon = dformx.format (scri / TOT_qtnr);

          // Line total net of the discount, e.g. 25.001 − 2.501 gives 22.50.
          xmlfar [xmlrow].xblimpo = dformx.format (TOT_impr - scri);
          // Rate and nature come from xmlfat, which print_head sets before this method runs on
          // each page.
          xmlfar [xmlrow].xbltiva = xmlfat.xbstiva;
          xmlfar [xmlrow].xblnatu = xmlfat.xbsnatu;

        } catch (Throwable error) { System.out.println ("print_rows - xml: " + error.getMessage ()); }
      }

// -- page full: continue on the next page
      if (y_rel >= 680) {
        // getRow gives the 1-based position of the last printed row, so the next call skips
        // exactly that many and resumes with the following one.
        y_rel = 330; ix = rowsRes.getRow ();
        System.out.println (ix);
        return false;
	  }
    }

    // The stored offset matters only when resuming; here the rows are finished.
    ix = rowsRes.getRow (); System.out.println (ix);

// -- exemption notes and stamp duty
    if (tiva >= 50 && tiva < 60) { 
        // After the last row, the 50 to 59 range prints the reference text, the declaration and
        // the protocol, each on its own bordered line.
        graph.drawLine (xL, y_rel, xL, y_rel + 15); graph.drawLine (xR, y_rel, xR, y_rel + 15); 
        if (rifn != null) { 
            graph.drawString ("  " + rifn, x1, y_rel); 
    	} y_rel += 15;
        graph.drawLine (xL, y_rel, xL, y_rel + 15); graph.drawLine (xR, y_rel, xR, y_rel + 15); 
        // Declaration number and date appear only together.
        if (nles > 0 && dles != null && dles.trim ().length () > 0) {
        	graph.drawString ("  e succ. mod. come da Vs. dichiarazione n\u00b0 " + nles + " del " + dles + ".", 
  	            x1, y_rel); 
    	}
        y_rel += 15;
    	// Protocol line only when nprt is non-blank.
    	if (nprt != null && nprt.trim ().length () > 0) {
	        graph.drawLine (xL, y_rel, xL, y_rel + 15); graph.drawLine (xR, y_rel, xR, y_rel + 15);
	        graph.drawString ("Protocollo Esenz.ne n\u00b0 " + nprt, x1, y_rel);
	        y_rel += 15; 
    	}
    	// The stamp-duty charge is added as one more XML line after the real rows. Quantity and
    	// unit are not set here: write_xmlfile fills them with 1 "N." because the stamp amount
    	// less 0.00 equals the stamp amount.
    	if (xmlfile != null && bollo > 0.00) {
	        // Takes the slot after the last real row, so the stamp is always the final XML line.
	        xmlrow++;
	        xmlfar [xmlrow] = new Rxmlfar ();
	        xmlfar [xmlrow].xblline = Integer.toString (xmlrow + 1);
	        xmlfar [xmlrow].xbldesc = "Addebito Bollo";
	        xmlfar [xmlrow].xblprez = dformx.format (bollo);
	        xmlfar [xmlrow].xblimpo = dformx.format (bollo);
	        xmlfar [xmlrow].xblscon = "0.00";
	        xmlfar [xmlrow].xbltiva = xmlfat.xbstiva;
	        // Its nature is the stamp nature, not the invoice summary nature.
	        xmlfar [xmlrow].xblnatu = xmlfat.xbbolnt;            
        } 
    }
    // The 60 to 69 range prints only the normative reference.
    if (tiva >= 60 && tiva < 70) {
        graph.drawLine (xL, y_rel, xL, y_rel + 15);
        graph.drawLine (xR, y_rel, xR, y_rel + 15); 
        graph.drawString ("  " + rifn, x1, y_rel); 
    	y_rel += 15;
    }

    // All rows done: printOut ends its page loop after this page.
    return true;

  }
  catch (Throwable error) { System.out.println ("print_rows: " + error.getMessage ()); return true; }

}  // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

// Rounds to two decimals through the print format.
public static double getRoundedValue(double impo) {

	// Rounds through the two-decimal print format and the same separator swap as print_rows, e.g.
	// 2.501 gives "2,50" and then 2.5; returns -1 when the text cannot be parsed.
	try {

    String str = dform.format (impo);

    str = str.replace ('.', ':');
    str = str.replace (',', '.');
    str = str.replace (':', ',');

    int comma = -1;
    while ((comma = str.indexOf (',')) > 0)
    { str = str.substring (0, comma) + str.substring (comma + 1, str.length ()); }


    return Double.parseDouble(str);

  } catch (Throwable error)
  { System.out.println ("getRoundedValue: " + error.getMessage ()); return -1; }

} 

/**
 * On pages before the last one it prints only the continuation marker; on the last it prints the
 * totals block, tax or stamp, withholding, reason and payment, and fills the XML totals and due
 * date.
 */
public static void print_foot (Graphics graph) {

  try {

    System.out.println ("Writing footer...");

    graph.setFont (new Font ("Courier", Font.PLAIN, 10));

    // finished comes from print_rows, which runs before this call on the same page.
    if (!finished) {
      graph.drawString ("-- Segue... --", x6, 750);
      return;

    }

    System.out.println ("Computing Totals...");

    // fascfa is the invoice discount percentage; fatcft gives the reason lookup below.
    footRes = select (
      "Select fatcft, fatpag, fascfa from FATTES where faclfa = ?"
        + "  and faprfa =  " + Progressivo, Cliente
    ); footMeta = footRes.getMetaData (); footRes.next ();

    double scfa = footRes.getDouble ("fascfa");

    // Line under the last row, then the taxable amount.
    graph.drawLine (30, y_rel, 570, y_rel); y_rel += 15;

    graph.drawString ("Imponibile", x3+25, y_rel);
    graph.drawString ("EUR", x6-15, y_rel);
    graph.drawString (PTTUtils.alignRight (dform.format (TOT_impo), 12), x7-10, y_rel);

    y_rel += 15;
    // fascfa in fattes: if = 0 no discount
    if(scfa > 0) {
      	// E.g. TOT_impo 100 at 5% gives 5.001, printed as 5.00 and subtracted rounded, leaving
      	// 95.00; scfa then keeps the amount.
      	graph.drawString ("Sconto Fattura " + dform.format (scfa) + "%", x3+25, y_rel);
        graph.drawString ("EUR", x6-15, y_rel);
        scfa = (TOT_impo * (scfa / 100)) + 0.001;
        graph.drawString (PTTUtils.alignRight (dform.format(scfa), 12) + "-", x7-10, y_rel);
        TOT_impo -= getRoundedValue(scfa);
        y_rel += 15;
      	graph.drawString ("Imponibile scontato", x3+25, y_rel);
  	    graph.drawString ("EUR", x6-15, y_rel);
	    graph.drawString (PTTUtils.alignRight (dform.format(TOT_impo), 12), x7-10, y_rel);
        y_rel += 15;    	
    }	

    // The rate is read only outside the VEN type; a credit note gets none when
    // total.ritacCreditNote is "false", and a missing key leaves the value from initialize.
    if (!ven)
    {
      try { ritacc = Double.parseDouble (bundle.getString ("total.ritacc"));

        if (bundle.getString ("header.creditNote").equals (tcft) && bundle.getString ("total.ritacCreditNote").equalsIgnoreCase ("false")) {
          ritacc = 0;
        }
      } catch (Throwable error) { }

    }

    if (ritacc > 0) {
        // The rate must be stored before ritacc is reused for the amount below.
        if (xmlfat != null)
        { xmlfat.xbrtiva = dformx.format (ritacc); }
        graph.drawString ("Ritenuta d'acconto " + dform.format (ritacc) + "%", x3+25, y_rel);
        graph.drawString ("EUR", x6-15, y_rel);
        // ritacc now becomes the amount, e.g. 95.00 at 20% gives 19.00.
        ritacc = getRoundedValue (TOT_impo * (ritacc / 100));
        graph.drawString (PTTUtils.alignRight (dform.format (ritacc), 12) + "-", x7-10, y_rel);
        y_rel += 15;
        if (xmlfat != null)
        { xmlfat.xbrtoim = dformx.format (ritacc); }
    }

    // From 50 there is no tax: the stamp, when positive, is printed and added; below 50 the tax is
    // TOT_impo × tiva / 100, e.g. 95 × 22 / 100 = 20.90, giving 115.90 less withholding.
    if (tiva >= 50) {
        if (bollo > 0) {
            graph.drawString ("Addebito Bollo", x3+25, y_rel);
            graph.drawString ("EUR", x6-15, y_rel);
            graph.drawString (PTTUtils.alignRight (dform.format (bollo), 12), x7-10, y_rel);
        }
        y_rel += 15; graph.drawLine (x3, y_rel, 570, y_rel);
        // the total includes the stamp duty
        TOT_toft = (TOT_impo + bollo) - ritacc;

    } else {
        graph.drawString ("Imposta " + tiva + "%", x3+25, y_rel);
        graph.drawString ("EUR", x6-15, y_rel);
        graph.drawString (PTTUtils.alignRight (dform.format (getRoundedValue(TOT_impo * tiva / 100)), 12), x7-10, y_rel);
        y_rel += 15;
        graph.drawLine (x3, y_rel, 570, y_rel);

        TOT_toft = (TOT_impo + getRoundedValue (TOT_impo * tiva / 100)) - ritacc;

    }

    y_rel += 15;

    // Total label from the bundle, else "Totale ".
    try { graph.drawString (bundle.getString ("footer.total"), x3+25, y_rel); }
      catch (Throwable error) { graph.drawString ("Totale ", x3+25, y_rel); }

    // TOT_toft is also stored in FATTES by printOut when total.updateToft is "true".
    graph.drawString (PTTUtils.alignRight (dform.format (TOT_toft), 12), x7-10, y_rel);

    y_rel += 15; graph.drawLine (30, y_rel, 570, y_rel);

    y_rel += 25;
    // The reason and payment lines start at 550 or lower on the page.
    if (y_rel <= 550)
    {
        y_rel = 550;
    }

    try {

      // Without a reason row the method returns here, so the payment line and the XML totals are
      // skipped.
      defRes = select (
        "Select TBDATI from TABELLE where TB3 = 'CFT' "
          + "  and TB6 = ?", footRes.getObject ("fatcft").toString ()
      ); defMeta = defRes.getMetaData (); defRes.next ();

      graph.drawString ("Causale  :", x1+25, y_rel);
      graph.drawString (defRes.getString ("tbdati"), 135, y_rel);
      if (xmlfat != null)
      { xmlfat.xbgdcft = defRes.getString ("tbdati"); }

    }
    catch (Throwable error) { System.out.println ("CFT not found!"); return; }

// next y line
    y_rel += 15;

    // Payment label from the bundle, else "Pagamento:".
    try { graph.drawString (bundle.getString ("footer.payment"), x1+25, y_rel); }
    catch (Throwable error) { graph.drawString ("Pagamento:", x1+25, y_rel); }

    try {

      // Payment text looked up by the invoice's payment code tpag.
      defRes = select (
        "Select TBDATI from TABELLE where TB3 = 'PAG' "
          + "  and TB6 = ?", tpag
      ); defMeta = defRes.getMetaData (); defRes.next ();

      if (defRes.getString ("tbdati") != null)
      {
        graph.drawString (defRes.getString ("tbdati"), 135, y_rel);
        if (xmlfat != null)
        { xmlfat.xbgdpag = "Pagamento: " + defRes.getString ("tbdati"); }
      }

    }
// non-existent
    catch (Throwable error) { System.out.println ("PAG not found!"); }

    // Next line after the payment.
    y_rel += 15;

// >>> XML totals and due date
    if (xmlfile != null) {

        try {
        // The stamp amount replaces the bundle value; with any nature other than "N1" it is added
        // to TOT_impo so it enters the main summary.
        if(bollo > 0) { 
          xmlfat.xbbolim = dformx.format (bollo);
          if(!xmlfat.xbbolnt.equals ("N1")) {
            TOT_impo += bollo;
          }
        }
        // scfa holds the invoice discount amount at this point (it was the percentage until the
        // discount was applied above), so the summary shows the taxable amount before that
        // discount. The discount itself goes to ScontoMaggiorazione through xbgscon.
        xmlfat.xbstoim = dformx.format (TOT_impo + scfa);

        // From 50 the document and payment amounts are both TOT_toft with zero tax; below 50 the
        // document amount is taxable plus tax without the withholding, while the payment amount is
        // net of it.
        if(tiva >= 50) {
          xmlfat.xbgtoft = dformx.format (TOT_toft);
          xmlfat.xbstoiv = "0.00";
          xmlfat.xbptoft = dformx.format (TOT_toft);
        } else {	
          xmlfat.xbgtoft = dformx.format (TOT_impo + getRoundedValue (TOT_impo * tiva / 100));
          xmlfat.xbstoiv = dformx.format (getRoundedValue (TOT_impo * tiva / 100));
          xmlfat.xbptoft = dformx.format (TOT_toft);
        }
		// Only a positive discount amount is stored for ScontoMaggiorazione.
		if(scfa > 0)
		    xmlfat.xbgscon = dformx.format (scfa);
	
        } catch (Throwable error) { System.out.println ("print_foot xmlfile: " + error.getMessage ()); }
        
        try {

		      // The payment days live under the payment code with "GG" appended.
		      defRes = select (
		        "Select TBDATI from TABELLE where TB3 = 'PAG' "
		          + "  and TB6 = ?", tpag + "GG"
		      ); defMeta = defRes.getMetaData (); defRes.next ();

		      if (defRes.getString ("tbdati") != null)
		      {
		        String days = defRes.getString ("tbdati").trim ();
		        // "000" means the due date is the invoice date itself.
		        if(days.equals("000")) {
		            xmlfat.xbpdasc = xmlfat.xbgdafa;
		        } else {
		            // due date: end of month after the given days
		            int months = Integer.parseInt(defRes.getString ("tbdati").trim ()) / 30;
		            // Fewer than 30 days gives zero months and leaves the due date unset.
		            if(months > 0) {
		                Calendar cal = Calendar.getInstance();
		                // The month and year come from the invoice date. After adding the months,
		                // the day moves to the last day of that month. For example, January with
		                // "060" gives the last day of March.
		                cal.setTime(dabo);
		                cal.add(Calendar.MONTH,months);
		                cal.set(Calendar.DATE, cal.getActualMaximum (Calendar.DATE));
		                java.util.Date dasc = cal.getTime();
				        // Written as yyyy-MM-dd like the other XML dates.
				        xmlfat.xbpdasc = dasc.getYear () + 1900 + "-" +
				              PTTUtils.alignRightZeros (Integer.toString (dasc.getMonth () + 1), 2) + "-" +
				              PTTUtils.alignRightZeros (Integer.toString (dasc.getDate ()), 2);
		            }
		        }
		      }

		}
        catch (Throwable error) {  }
	}

  }
  catch (Throwable error) { System.out.println ("print_foot: " + error.getMessage ()); }

}  // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

/**
 * Entry point for one invoice: stores the key and Statement, sets the date, runs the page loop,
 * then writes the XML and closes the opened statements; inDabo must be in the form Date.valueOf
 * accepts, and real above zero allows numbering.
 */
public static void printOut (String  inAncf, String  inClfo, int     inProg,
                             Statement inState, PrintJob prtjob, int real, String inDabo) {

// ++++++++++++++++++++
  System.out.println ("org.tornedor.bolfat.PrintFat " + Version.PRINTFAT_RELEASE);
// ++++++++++++++++++++

  defState = inState; Ancf = inAncf; Cliente = inClfo; Progressivo = inProg;
  Real = real;

  // Without a given date the current time is used; get_nufa may replace it with the stored date.
  if (inDabo != null) { dabo = Date.valueOf (inDabo); } else {
// <<< default date: now
      dabo = new Date (System.currentTimeMillis ());
  }

  // Must follow the assignments above, because its query uses Cliente and Progressivo.
  initialize ();

  // One pass per page; the order matters: print_head needs nubo, dabo and tcft from get_nufa,
  // print_rows needs tiva, rifn, bollo and the XML rate from those steps, and print_foot needs
  // finished from print_rows.
  while (!finished) {

    // Each getGraphics call starts a new page of the job.
    graph = prtjob.getGraphics ();

// if ok
    if (graph != null) {

      get_nufa ();

      print_head (graph);
      finished = print_rows (graph);

      print_foot (graph);

      // Next header shows the next page number.
      page++;

      // Disposing the Graphics sends the finished page to the job.
      graph.dispose ();
    }

  }

    // Written after all pages, because the totals and due date are set only by the last
    // print_foot.
    if (xmlfile != null) {
      write_xmlfile ();
      xmlfile = null;
    }

  try {

      // The total stored is the one computed by print_foot.
      if(bundle.getString ("total.updateToft").equalsIgnoreCase ("true")) {

          query = "Update FATTES set fatoft =  " + TOT_toft + " where faclfa = ?"
            + "    and faprfa = " + Progressivo
          ; update (query, Cliente);

      }

  }
  catch (Throwable error) { System.out.println ("update fatoft failed: " + error.getMessage ()); }

  // Clears the XML state so the next print starts without it.
  xmlfile = null; xmlfat  = null;
  // Closing each statement also closes its result set; close errors are ignored.
  for (Statement st : opened) { try { st.close (); } catch (SQLException se) { } }
  opened.clear ();
// >>> release references
  defState = null; Ancf = null; Cliente = null;

}  // +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

}  // end class

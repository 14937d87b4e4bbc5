/*
 * Prints a delivery note on an AWT PrintJob from the BOLTES, BOLFAT and ANACLI tables, one page
 * per loop pass. It can also write fixed-width export records for each row, assign the document
 * number, and link the rows to invoice headers in FATTES. The constructor stores its arguments in
 * static fields and starts the thread. run calls initialize, then for each page calls get_nubo,
 * print_head, print_rows and print_foot, and afterwards runs the numbering, invoicing,
 * file-closing and sending steps. Every field is static, so y_rel (the pen position) and ix (the
 * row cursor) carry state between methods and pages. prepare closes the previous statement before
 * opening a new one, which is why result sets are re-queried so often.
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
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import org.tornedor.util.OutFile;
import org.tornedor.util.PTTUtils;

/**
 * Runs as a daemon thread. Because all its state is static, every instance shares the same cursor,
 * totals and files.
 */
class PrintBol extends Thread {

	/**
	 * Holds the configuration loaded from the etc.bolfat.printbol resource bundle, which supplies
	 * labels, column names, coordinates and export settings; initialize loads it.
	 */
	private static ResourceBundle bundle = null;

	/**
	 * Default value for the first key column (btancf/bfancf/aaancf) that qualifies every lookup
	 * together with Cliente and Progressivo.
	 */
	static String Ancf = "C";
	static String Cliente = null;
	static String mailTo = "";
	static String destination = null;
	static String aspect = null;
	static int Progressivo = 0;
	/**
	 * Run level passed to the constructor. At zero or below, no file output, numbering, total
	 * updates or invoicing happen. Above zero those are enabled. At 2 or more the transport sheet
	 * is also printed when a carrier was found.
	 */
	static int Real = 1;
	static PrintJob Prtjob = null;
	/**
	 * Set once print_rows has consumed the last row or failed; it ends the page loop in run and
	 * selects the full footer in print_foot.
	 */
	static boolean finished = false;
	/**
	 * Stays true only while get_nubo finds no number already stored on the header, so check_fattes
	 * runs only on a pass that assigned a new number.
	 */
	static boolean crtfat = true;
	/**
	 * Set by print_sped when a first carrier code is present; together with Real >= 2 it triggers
	 * print_scheda_trasporto.
	 */
	static boolean prt_scheda = false;
	static boolean outfile = false;
	static Graphics graph  = null;

	/**
	 * Page layout in printer units: xL and xR are the row frame edges, and x1..x7 are the column
	 * starts, which initialize may override from the halign.* keys.
	 */
	static int y    = 50;
	static int xL   = 30;
	static int x1   = 40;
	static int x2   = 160;
	static int x3   = 250;
	static int x4   = 300;
	static int x5   = 370;
	static int x6   = 440;
	static int x7   = 510;
	static int xR   = 570;
	/**
	 * Current vertical pen position shared by every drawing method; 325 is the first line under
	 * the column header box.
	 */
	static int y_rel = 325;
	static int totlength = 18;
	/**
	 * Delivery note number; it stays 0 until get_nubo reads or allocates one, and update_nubo
	 * writes nothing while it is 0.
	 */
	static int nubo = 0;
	static int page = 1;
	/**
	 * Count of BOLFAT rows already consumed, used to skip ahead on the next page. -1 before the
	 * first page makes the skip loop do nothing.
	 */
	static int ix = -1;
	/**
	 * Lowest y where the footer totals start; print_foot pushes the footer down to this value and
	 * breaks the page when y_rel reaches footStart+45.
	 */
	static int footStart = 620;

	/**
	 * Running totals added up by print_rows over every printed row; print_foot replaces the
	 * weights and package count with the stored header values when those are non-zero.
	 */
	static int    TOT_ncol = 0;
	static double TOT_kglo = 0;
	static double TOT_kgne = 0;
	static double TOT_qtlo = 0;
	static double TOT_qtne = 0;

	static String bftunm = null;
	static String txab = null;
	static String tiva = null;
	static String nprt = null;
	static String dles = null;

	/**
	 * Transaction codes that rows must match for the pcssca and pcstol exports respectively.
	 */
	static String pcstxab  = null;
	static String tolltxab = null;

	/**
	 * Loaded when the class initializes from a fixed path; initialize replaces it when the
	 * header.logo key exists.
	 */
	static Image prtlogo = Toolkit.getDefaultToolkit().getImage("images/prtlogo.gif");
	static Date dabo = null;
	static NumberFormat form = NumberFormat.getInstance();
	/**
	 * Formats with grouping and two decimals, so 1234.5 becomes "1,234.50" with English symbols
	 * (the separators follow the default locale).
	 */
	static DecimalFormat dform = new DecimalFormat("#,##0.00");

	static OutFile pcsfile  = null;
	static OutFile tracfile = null;
	static OutFile drapfile = null;
	static OutFile tollfile = null;

	/**
	 * Record holders for three of the exports, created in initialize only for the files that were
	 * opened; tracdata is built fresh for each row.
	 */
	static Rpcssca  pcsdata  = null;
	static Rtracram tracdata = null;
	static Rpcsdrp  drapdata = null;
	static Rpcstol  tolldata = null;

	/**
	 * Statement passed in by the caller; its Connection is used by prepare, and it runs the
	 * unparameterized counter and TABELLE queries directly.
	 */
	static Statement defState = null;
	static ResultSet defRes = null;
	static ResultSet headRes = null;
	static ResultSet rowsRes = null;
	static ResultSet footRes = null;
	static ResultSetMetaData defMeta;
	static ResultSetMetaData headMeta;
	static ResultSetMetaData rowsMeta;
	static ResultSetMetaData footMeta;

	/**
	 * Only one prepared statement is kept open at a time. Closing a JDBC statement also closes its
	 * ResultSet, so each prepare call ends the result set of the previous one.
	 */
	private static PreparedStatement lastStatement = null;

	/**
	 * Closes the previous statement, prepares the SQL on the caller's connection and binds the
	 * parameters by position starting at 1. Arguments are evaluated before the call, so a caller
	 * may pass values read from the result set this call is about to close.
	 */
	private static PreparedStatement prepare(String sql, Object... params) throws SQLException {
		if (lastStatement != null)
			lastStatement.close();
		lastStatement = defState.getConnection().prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			// Null parameters are bound as SQL NULL of type VARCHAR, because setObject gets no
			// type information from a null.
			if (params[i] == null)
				lastStatement.setNull(i + 1, Types.VARCHAR);
			else
				lastStatement.setObject(i + 1, params[i]);
		}
		return lastStatement;
	}

	/**
	 * Resets all per-document state and reads the optional settings. Each optional key sits in its
	 * own try block, so a missing or non-numeric value keeps the previous default. It must run
	 * before any printing because the later methods read bundle and the export file handles.
	 */
	static void initialize() {
		
		// A missing bundle is not caught here, so it propagates out of run.
		bundle = ResourceBundle.getBundle("etc.bolfat.printbol");

		try { prtlogo = Toolkit.getDefaultToolkit().getImage(bundle.getString("header.logo")); } catch (Throwable e) { }
		
		try { footStart = Integer.parseInt(bundle.getString("footer.yStart")); } catch (Throwable e) { }
			
		// The seven column keys share one try, so if any one is missing or bad, the keys after it
		// keep their defaults while the ones before it have already been changed.
		try {
			x1   = Integer.parseInt(bundle.getString("halign.x1"));
			x2   = Integer.parseInt(bundle.getString("halign.x2"));
			x3   = Integer.parseInt(bundle.getString("halign.x3"));
			x4   = Integer.parseInt(bundle.getString("halign.x4"));
			x5   = Integer.parseInt(bundle.getString("halign.x5"));
			x6   = Integer.parseInt(bundle.getString("halign.x6"));
			x7   = Integer.parseInt(bundle.getString("halign.x7"));
		} catch (Throwable e) { }

		// Starts as today's date; get_nubo replaces it with the stored date when the note already
		// has a number.
		dabo = new Date(System.currentTimeMillis());
		
		try {
			// The comparison value is (years past 2000) * 100 + month number. For example,
			// getYear() 105 and getMonth() 6 give 5*100+7 = 507. When the configured deadline is
			// at or below it, the JVM exits with status 3; a missing or non-numeric key skips the
			// check.
			int deadline = Integer.parseInt(bundle.getString("deadline"));
		if ( deadline <= dabo.getMonth()+1+((dabo.getYear()-100)*100) )
				System.exit(3);
		} catch (Throwable e) { }

		try {
		  if (bundle.getString("outfile.write").equalsIgnoreCase("true"))
				outfile = true;
		} catch (Throwable e) { System.out.println("Not writing file..."); outfile = false; }

		// A non-positive run level never writes export files, whatever the bundle says.
		if (Real <= 0) { outfile = false; }
		
		if (outfile) {

			try {
			  if (bundle.getString("outfile.pcssca").equalsIgnoreCase("true")) {
					pcsfile = new OutFile(bundle.getString("outfile.pcssca.path"));
					pcstxab = bundle.getString("outfile.pcssca.txab");
					System.out.println("Will write "+bundle.getString("outfile.pcssca.path"));
				 }} catch (Throwable e) { }
			try {
			  if (bundle.getString("outfile.tracram").equalsIgnoreCase("true")) {
					tracfile = new OutFile(bundle.getString("outfile.tracram.path"));
					System.out.println("Will write "+bundle.getString("outfile.tracram.path"));
				 }} catch (Throwable e) { }
			try {
			  if (bundle.getString("outfile.pcsdrp").equalsIgnoreCase("true")) {
					drapfile = new OutFile(bundle.getString("outfile.pcsdrp.path"));
					System.out.println("Will write "+bundle.getString("outfile.pcsdrp.path"));
				 }} catch (Throwable e) { }
			try {
			  if (bundle.getString("outfile.pcstol").equalsIgnoreCase("true")) {
					tollfile = new OutFile(bundle.getString("outfile.pcstol.path"));
					tolltxab = bundle.getString("outfile.pcstol.txab");
					System.out.println("Will write "+bundle.getString("outfile.pcstol.path"));
				 }} catch (Throwable e) { }
		}
		// If none of the four exports could be opened, outfile is cleared so the rest of the code
		// skips export work entirely.
		if (pcsfile == null && tracfile == null && drapfile == null && tollfile == null)
			outfile = false;
			
		// No holder is created for the tracram export here; print_rows builds a new Rtracram for
		// each qualifying row.
		if (outfile) {
			if (pcsfile != null)  pcsdata  = new Rpcssca();
			if (drapfile != null) drapdata = new Rpcsdrp();
			if (tollfile != null) tolldata = new Rpcstol();
		}

		// These fields are static and outlive a previous document, so they are reset here before
		// each run.
		finished = false;
		crtfat = true;
		prt_scheda = false;

		mailTo = "";
		destination = null;
		aspect = null;
		txab = "";
		tiva = null;
		dles = "";
		nprt = "";

		graph = null;
		
		y_rel = 325;
		nubo = 0;
		ix = -1;
		page = 1;

		TOT_ncol = 0;
		TOT_kglo = 0;
		TOT_kgne = 0;
		TOT_qtlo = 0;
		TOT_qtne = 0;
	
		headRes = null;
		rowsRes = null;
		footRes = null;
	}

	/**
	 * Gets the delivery note number. If the header already has one, it reuses the stored number
	 * and date and disables invoicing. Otherwise, when Real > 0, it increments the counter in
	 * TABELLE and stores the new number with today's date through update_nubo. It runs once per
	 * page, so from the second page on it finds the stored number.
	 */
	static void get_nubo() {

		try {

			// Also reads the transaction code into txab, which print_head and print_rows use to
			// choose columns and exports.
			defRes = prepare("Select btnubo, btdabo, bttxab"
					+" from BOLTES"
					+" where btancf = ? "
					+" and btclfo = ? "
					+" and btprbo = ?", Ancf, Cliente, Progressivo).executeQuery();
			defMeta = defRes.getMetaData();

			defRes.next();
			// Fields are read only when the cursor is on a row; otherwise txab and nubo keep their
			// reset values.
			if (!defRes.isAfterLast()) {
				txab = defRes.getString("bttxab");
				nubo = defRes.getInt("btnubo");
			}
			// A stored positive number means this note was numbered before, so its original date
			// is reused and crtfat goes false, which keeps run from calling check_fattes again.
			if (nubo > 0) {
				
				if (page == 1)
					System.out.println("# "+nubo);
				dabo = defRes.getDate("btdabo");
				crtfat = false;
				
				return;
			}

			if (Real > 0) {
				defRes = defState.executeQuery("Select TBDATI "
					+ " from TABELLE "
					+ " where TB3 = 'N££' "
					+ " and TB6 = 'NUBO'");
				defMeta = defRes.getMetaData();
	
				defRes.next();
				// The counter is the first five characters of TBDATI plus one, so a stored "00041"
				// yields 42.
				nubo = Integer.parseInt(defRes.getString("tbdati").substring(0,5))+1;
	
				// Writes the incremented value back, zero-padded to five characters, before it is
				// used, so a following run reads the new value.
				defState.executeUpdate("Update TABELLE"
					+" set tbdati = '"+PTTUtils.alignRightZeros(Integer.toString(nubo),5)+"'"
					+" where TB3 = 'N££'"
					+" and TB6 = 'NUBO'");
	
				// Stores the new number and date on the header and on all its rows right away,
				// which is what makes later pages take the reuse branch.
				update_nubo();
			}

		} catch (Throwable error) {
			System.out.println("get_nubo: "+error.getMessage());
		}
  	}

	/**
	 * Draws the customer's name and address block from ANACLI starting at y_rel, and advances
	 * y_rel for each line drawn. With ddt true it is the delivery-note recipient: it also reads
	 * VAT and exemption data, the contact address and the export name, and draws blank fields.
	 * With ddt false it is section D of the transport sheet: blank fields are skipped and the VAT
	 * number line is added.
	 */
	public static void print_rcpt(Graphics graph, int x_rcpt, boolean ddt) {

		try {

			headRes = prepare("Select aarsoc, aarso2,"
				+" aaindi, aaind2, aatcap, aaloca, aaprov, aanazi, aativa, aadles, aanprt, aamail, aapiva"
				+" from ANACLI"
				+" where aaancf = ? "
				+" and aaclfo = ?", Ancf, Cliente).executeQuery();

			headMeta = headRes.getMetaData();

			headRes.next();

			if (ddt) {
				if (outfile) {
					// The name is padded with ten spaces and cut to exactly ten characters, the
					// width of that field in the pcssca record; print_head may overwrite it with
					// the ship-to name.
					if (pcsdata != null)
						pcsdata.pjdera = (headRes.getString("aarsoc") + "          ").substring(0,10);

					// mailTo is appended to the send command in send_data, so only the last
					// non-null address read is used.
					if (outfile && headRes.getString("aamail") != null)
						mailTo = headRes.getString("aamail");
				}

				tiva = headRes.getString("aativa");
				dles = headRes.getString("aadles");
				if (dles == null)
					dles = "";
				nprt = headRes.getString("aanprt");
				if (nprt == null)
					nprt = "";
				// Only an empty, non-null VAT code together with a non-blank protocol number is
				// replaced by "59". A null code is left null, and write_fattes later defaults it
				// to "22".
				if (tiva != null
						&& tiva.length() <= 0
						&& nprt != null
						&& nprt.trim().length() > 0)
					tiva = "59";
	
				graph.setFont(new Font("Courier", Font.PLAIN, 9));
				graph.drawString(bundle.getString("header.rcpt"), x_rcpt, y_rel);
				// The customer code is printed at the right edge on the same line as the recipient
				// label.
				graph.drawString(Cliente, 540, y_rel);
	
				y_rel += 20;
			}

			if (ddt) {
								graph.setFont(new Font("Courier", Font.BOLD, 10));
								graph.drawString(headRes.getString("aarsoc"), x_rcpt, y_rel);
			} else {
								graph.setFont(new Font("Courier", Font.PLAIN, 9));
								graph.drawString(headRes.getString("aarsoc"), x_rcpt-10, y_rel);
			}

			graph.setFont(new Font("Courier", Font.PLAIN, 9));

			String str = null;

			// For the delivery note the line is drawn even when blank, so the vertical spacing is
			// the same for every customer; for the sheet, blank values are skipped without
			// advancing y_rel.
			if ((str = headRes.getString("aarso2")) != null
					&& (ddt || str.trim().length() > 0)) {
				y_rel += 20;
								graph.drawString(str, x_rcpt, y_rel);
			}

			if ((str = headRes.getString("aaindi")) != null
					&& (ddt || str.trim().length() > 0)) {
				y_rel += 15;
								graph.drawString(str, x_rcpt, y_rel);
			}

			if ((str = headRes.getString("aaind2")) != null
					&& (ddt || str.trim().length() > 0)) {
				y_rel += 15;
								graph.drawString(str, x_rcpt, y_rel);
			}

			str = null;

			// Postcode and town are joined only when both are present, and the province is
			// appended in brackets, so "12345", "Town", "AB" give "12345 Town (AB)"; with only a
			// province the line is " (AB)".
			if (headRes.getString("aatcap") != null && headRes.getString("aaloca") != null)
				str = headRes.getString("aatcap")+" "+headRes.getString("aaloca");
			if (headRes.getString("aaprov") != null)
				str = (str == null ? "" : str) + " (" + headRes.getString("aaprov") + ")";

			if (str != null) {
				y_rel += 15;
								graph.drawString(str, x_rcpt, y_rel);
			}

			if ((str = headRes.getString("aanazi")) != null
					&& (ddt || str.trim().length() > 0)) {
				y_rel += 15;
								graph.drawString(str, x_rcpt, y_rel);
			}

			if (! ddt) {
				y_rel += 15;
				graph.drawString("Partita IVA:", 45, y_rel);
		
				if ((str = headRes.getString("aapiva")) != null)
					graph.drawString(str, x_rcpt, y_rel);
				
				str = null;
			}

			// The customer's town is the default unloading place on the transport sheet;
			// print_dest replaces it when the note has a separate ship-to address.
			if (destination == null) destination = headRes.getString("aaloca");

			str = null;

		} catch (Throwable error) {
			System.out.println("print_rcpt: "+error.getMessage());
			error.printStackTrace();
		}
	}

	/**
	 * Draws the page header: logo, place and date, page number, document title and number, the
	 * recipient block, the note text and the column titles. When exporting, it also replaces the
	 * pcssca recipient code and name with those of the ship-to customer. It sets y_rel to 325 at
	 * the end, which is where print_rows starts.
	 */
	public static void print_head(Graphics graph) {

		System.out.print("Generating form header...");

		graph.drawImage(prtlogo, 30, 40, 220, 130, null);

		System.out.println(" done");

						graph.setFont(new Font("Courier", Font.PLAIN, 9));
						graph.drawString(bundle.getString("header.location") + ", "
					+dabo.getDate()+"/"+(dabo.getMonth()+1)+"/"+(dabo.getYear()+1900),350,140);
						graph.drawString("pag."+page, 540, 140);

						graph.drawLine(90,185,280,185);
						graph.setFont(new Font("Courier", Font.BOLD, 12));
						graph.drawString("DOCUMENTO DI TRASPORTO",105,205);
						graph.drawLine(90,215,280,215);
						graph.setFont(new Font("Courier", Font.PLAIN, 9));
						graph.drawString("(D.p.r. 472 del 14/08/1996)",110,240);
						graph.setFont(new Font("Courier", Font.BOLD, 9));
						graph.drawString("N.: "
					+PTTUtils.alignRight(Integer.toString(nubo),5)+" del "
					+dabo.getDate()+"/"+(dabo.getMonth()+1)+"/"+(dabo.getYear()+1900), 110, 270);
						// The recipient block is drawn from y 160 in the right half; afterwards
						// y_rel is forced back to 325 whatever the block's height was.
						y_rel = 160;
						print_rcpt(graph,350,true);
						y_rel = 325;

		try {
					// esistono arcate con btclsp = '        '
			headRes = prepare("Select btnote, btclsp"
					+" from BOLTES"
					+" where btancf = ? "
					+" and btclfo = ? "
					+" and btprbo = ?", Ancf, Cliente, Progressivo).executeQuery();
			headMeta = headRes.getMetaData();

			headRes.next();
			// The note is drawn at a fixed position just above the column header box.
			if (headRes.getString("btnote") != null
					&& ! headRes.getString("btnote").trim().equals(""))
								graph.drawString(headRes.getString("btnote"), 40, 295);
			// A ship-to code that is present and non-blank replaces the export name with the
			// ship-to's name, and supplies the six-character code from aaspe3.
			if (outfile) {
				if (headRes.getString("btclsp") != null
						&& ! headRes.getString("btclsp").trim().equals("")) {
						// headRes.getString("btclsp") is evaluated before prepare closes the
						// BOLTES statement, so the ship-to code is read while its result set is
						// still open.
						headRes = prepare("Select aarsoc, aaspe3"
							+" from ANACLI"
							+" where aaancf = ? "
							+" and aaclfo = ?", Ancf, headRes.getString("btclsp")).executeQuery();
				headMeta = headRes.getMetaData();
				headRes.next();
				if (pcsdata != null) {
					pcsdata.pjtera = (headRes.getString("aaspe3") + "      ").substring(0,6);
					pcsdata.pjdera = (headRes.getString("aarsoc") + "          ").substring(0,10);
				}
				}
			}
		} catch (Throwable error) {
			System.out.println("print_head: "+error.getMessage());
		}

				graph.drawRect(30,305,540,20);
				graph.setFont(new Font("Serif", Font.PLAIN, 9));
				graph.drawString(bundle.getString("header.firstColumn"),x1,320);
				graph.drawString(bundle.getString("header.secondColumn"),x2,320);
				graph.drawString(bundle.getString("header.thirdColumn"),x3,320);
		// The fourth column title depends on the transaction code: one label for VEN, another for
		// LAV, and none for any other code. The sixth column title appears only for LAV.
		if (txab.equals("VEN"))
						graph.drawString(bundle.getString("header.fourthColumn"),x4,320);
		else if (txab.equals("LAV"))
						graph.drawString(bundle.getString("header.fourthColumnLAV"),x4,320);
				graph.drawString(bundle.getString("header.fifthColumn"),x5,320);
		if (txab.equals("LAV"))
						graph.drawString(bundle.getString("header.sixthColumn"),x6,320);
				graph.drawString(bundle.getString("header.seventhColumn"),x7,320);

		headRes = null;

				graph.drawImage(prtlogo, 30, 40, 220, 130, null);
	}

	/**
	 * Prints rows until the page is full, at y 700 or beyond. It returns true once every row is
	 * consumed or a query fails, and false when another page is needed. For each row it adds to
	 * the totals and, when exporting, writes the file records. ix records how many rows are done,
	 * so the next call skips exactly those.
	 */
	public static boolean print_rows(Graphics graph) {

		try {

			System.out.println("Parsing rows...");
				graph.setFont(new Font("Courier", Font.PLAIN, 9));
				// Each printed line draws a 15-unit piece of the left and right frame, so the
				// frame grows with the rows.
				graph.drawLine(xL,y_rel,xL,y_rel+15);
				graph.drawLine(xR,y_rel,xR,y_rel+15);
			y_rel += 15;

			rowsRes = prepare("Select "+bundle.getString("rows.select")
					+ " from BOLFAT "
					+ " where bfancf = ? "
					+ "  and bfclfo = ? "
					+ "  and bfprbo = ?"
					+ " order by "+bundle.getString("rows.orderBy"), Ancf, Cliente, Progressivo).executeQuery();
			rowsMeta = rowsRes.getMetaData();

			// Moving the cursor ix times puts it on the last row already printed, so the first
			// next() in the loop returns the first row not yet printed.
			for (int i=0;i<ix;i++)
				rowsRes.next();

			// Ends when the cursor passes the last row (all rows printed) or when y_rel reaches
			// 700 (page full).
			do {
				// On the last row, ix is updated and true is returned without drawing, so
				// print_foot then draws the full footer on this page.
				if (rowsRes.next() == false) {
					ix = rowsRes.getRow();
					return true;
				}

				// The current row's position is saved first, so the extended block can reopen the
				// query and skip back to this row.
				ix = rowsRes.getRow();

				try {
				String bfsubb = null;
				bftunm = rowsRes.getString("bftunm");

				graph.drawLine(xL,y_rel,xL,y_rel+15);
				graph.drawLine(xR,y_rel,xR,y_rel+15);

				// With printSubb on and a non-null bfsubb, the first column gets a "Subbio: "
				// prefix and the second column stays at x2. Otherwise the second column is drawn
				// 25 units further left.
				if (bundle.getString("rows.printSubb").equalsIgnoreCase("true"))
								bfsubb = rowsRes.getString("bfsubb");
				else
					bfsubb = null;

				if (bfsubb != null) {
								graph.drawString("Subbio: "
						+rowsRes.getString(bundle.getString("rows.firstColumn")),x1,y_rel);
								graph.drawString(PTTUtils.alignRight(
							rowsRes.getString(bundle.getString("rows.secondColumn")), 10),x2,y_rel);
				} else {
								graph.drawString(rowsRes.getString(bundle.getString("rows.firstColumn")),x1,y_rel);
								graph.drawString(PTTUtils.alignRight(
							rowsRes.getString(bundle.getString("rows.secondColumn")), 10),x2-25,y_rel);
				}

				// The extra column is right-aligned to seven characters, 50 units left of the
				// third column start.
				if (rowsRes.getString(bundle.getString("rows.secondColumn_2")) != null)
								graph.drawString(PTTUtils.alignRight(
							rowsRes.getString(bundle.getString("rows.secondColumn_2")), 7),x3-50,y_rel);

								graph.drawString(rowsRes.getString(bundle.getString("rows.thirdColumn")),x3+20,y_rel);

		// The fourth column is drawn only for VEN or LAV and reads a different configured column
		// for each; the fifth is drawn only when positive.
		if (txab.equals("VEN"))
								graph.drawString(PTTUtils.alignRight(
						dform.format(rowsRes.getFloat(bundle.getString("rows.fourthColumn"))),12),x4-20,y_rel);
		else
		if (txab.equals("LAV"))
								graph.drawString(PTTUtils.alignRight(
						dform.format(rowsRes.getFloat(bundle.getString("rows.fourthColumnLAV"))),12),x4-20,y_rel);

		if (rowsRes.getFloat(bundle.getString("rows.fifthColumn")) > 0)
								graph.drawString(PTTUtils.alignRight(
					dform.format(rowsRes.getFloat(bundle.getString("rows.fifthColumn"))),12),x5-20,y_rel);

		// The sixth column is drawn only for LAV, and only when its configured column name is
		// non-blank.
		if (txab.equals("LAV"))
		if (bundle.getString("rows.sixthColumn").trim().length() > 0)
			graph.drawString(PTTUtils.alignRight(
				dform.format(rowsRes.getFloat(bundle.getString("rows.sixthColumn"))),12),x6-20,y_rel);

								graph.drawString(PTTUtils.alignRight(
					dform.format(rowsRes.getFloat(bundle.getString("rows.seventhColumn"))),12),x7-20,y_rel);

				// The quantities and weights are parsed from their string form, so a null or
				// non-numeric value throws here. The row's catch then logs it, and the totals
				// after the failing field are not updated.
				TOT_ncol += rowsRes.getInt("bfncol");
				TOT_qtlo += Double.parseDouble(rowsRes.getString("bfqtlo"));
				TOT_qtne += Double.parseDouble(rowsRes.getString("bfqtne"));
				TOT_kglo += Double.parseDouble(rowsRes.getString("bfkglo"));
				TOT_kgne += Double.parseDouble(rowsRes.getString("bfkgne"));

			y_rel += 15;

				// When the row's bftcfr is greater than the configured threshold, an extra line
				// with bfdcfr is drawn; the try makes a non-numeric code skip the extra line
				// without failing the row.
				if (bundle.getString("rows.printCFRgt") != null) {
					try {
			if (Integer.parseInt(rowsRes.getString("bftcfr")) > Integer.parseInt(bundle.getString("rows.printCFRgt"))) {
					graph.drawLine(xL,y_rel,xL,y_rel+15);
					graph.drawLine(xR,y_rel,xR,y_rel+15);
					graph.drawString(rowsRes.getString("bfdcfr"),x1+10,y_rel);
					y_rel += 15;
			}} catch (Throwable e) { }}

		// printExtended ///////////////////////////////////////
				if (bundle.getString("rows.extended").equalsIgnoreCase("true")) {

			boolean CR = false;

			if (bundle.getString("rows.ext.firstString") != null) {
				if (rowsRes.getString(bundle.getString("rows.ext.firstColumn")) != null) {
										graph.drawString(bundle.getString("rows.ext.firstString") + " "
											+rowsRes.getString(bundle.getString("rows.ext.firstColumn")),
											x1+10,
											y_rel);
					CR = true;
				}
			}

			// bfsubb and bfdisp are read before prepare closes the statement that owns rowsRes, so
			// this query gets valid values and rowsRes must be reopened afterwards.
			ResultSet dispRes = prepare("Select dptip1, dptip2"
				+" from DISPOH"
				+" where dpclie = ? "
				+" and dpsubb = ?"
				+"  and dpdisp = ?", Cliente, rowsRes.getObject("bfsubb"), rowsRes.getObject("bfdisp")).executeQuery();

			if (dispRes.next())	{

				String tipi = null;

				if ( (tipi = dispRes.getString("dptip1")) != null) {
					tipi = tipi.trim() + " " + dispRes.getString("dptip2");
					if (tipi.length() > 1) {
											graph.drawString("Filati pura lana: "+tipi.trim(),x2,y_rel);
						CR = true;
					}
				}
				tipi = null;
			}

			dispRes = null;

			// The frame pieces and the 15-unit advance are added only when a caption or yarn line
			// was actually drawn.
			if (CR) {
										graph.drawLine(xL,y_rel,xL,y_rel+15);
										graph.drawLine(xR,y_rel,xR,y_rel+15);
				CR = false;
				y_rel += 15;
			}

			// the DISPOH query closed rowsRes: reopen it and skip to the current row
			rowsRes = prepare("Select "+bundle.getString("rows.select")
										+" from BOLFAT "
										+" where bfancf = ? "
										+" and bfclfo = ? "
										+" and bfprbo = ?"
										+" order by "+bundle.getString("rows.orderBy"), Ancf, Cliente, Progressivo).executeQuery();
			rowsMeta = rowsRes.getMetaData();

			// The skip leaves the cursor on row ix, the current row, so the export code below
			// reads the same row as before.
			for (int i=0;i<ix;i++)
				rowsRes.next();
		}
		// end printExtended ///////////////////////////////////
			System.out.print(".");

		// Each of the four exports writes only for rows with a non-blank bfncat; the pcssca and
		// pcstol exports also require txab to match their configured code.
		if (outfile) {

				// Writes one fixed-width pcssca record: configured prefix, ship-to code and name,
				// number, date, lot, piece, last piece token, article parts, quantities, unit, and
				// a 20-space tail.
				if (pcsfile != null && txab.equals(pcstxab)  &&
												rowsRes.getString("bfncat") != null && rowsRes.getString("bfncat").trim().length() > 0) {

					pcsfile.write(bundle.getString("outfile.pcssca.terp"));
					pcsfile.write(pcsdata.pjtera);
					pcsfile.write(pcsdata.pjdera);
					// The date is written as four-digit year followed by two-digit month and day.
					pcsfile.write(PTTUtils.alignRightZeros(""+nubo,8));
													int year = dabo.getYear()+1900;
													int month = dabo.getMonth()+1;
					pcsfile.write(""
												+year
												+PTTUtils.alignRightZeros(""+month,2)
												+PTTUtils.alignRightZeros(""+dabo.getDate(),2));
					year = 0; month = 0;

					// bfncat, bfnpez and bfardi are split on spaces, hyphens and slashes.
					StringTokenizer st = new StringTokenizer(rowsRes.getString("bfncat")," -/");

					try { pcsfile.write(PTTUtils.alignRightZeros(""+st.nextToken(),7)); }
															catch (Throwable e) { pcsfile.write("0000000"); }

					// When bfnpez is blank the tokenizer is not replaced, so the piece field takes
					// the next token of bfncat. For example "123/4" yields lot "123" and piece
					// "4".
					if (rowsRes.getString("bfnpez") != null && rowsRes.getString("bfnpez").trim().length() > 0)
						st = new StringTokenizer(rowsRes.getString("bfnpez")," -/");

					try { pcsfile.write(PTTUtils.alignRightZeros(""+st.nextToken(),3)); }
															catch (Throwable e) { pcsfile.write("000"); }

					// The last remaining token becomes this field, and it is "000" when no token
					// is left.
					pcsdata.pjmata = "000";
					while(st.hasMoreTokens())
						pcsdata.pjmata = st.nextToken();

					pcsfile.write(PTTUtils.alignRightZeros(""+pcsdata.pjmata,3));

					// Article, design and variant are the first three tokens of bfardi. The try
					// stops at the first missing token, so the fields after it keep "".
					st = new StringTokenizer(rowsRes.getString("bfardi")," -/");
					pcsdata.pjarti = pcsdata.pjdise = pcsdata.pjvari = "";

					try {
						pcsdata.pjarti = st.nextToken();
						pcsdata.pjdise = st.nextToken();
						pcsdata.pjvari = st.nextToken();
					} catch (Throwable e) { }
					
					pcsfile.write(PTTUtils.alignRight(""+pcsdata.pjarti.trim(),8));
					pcsfile.write(PTTUtils.alignRight(""+pcsdata.pjdise.trim(),6));
					pcsfile.write(PTTUtils.alignRight(""+pcsdata.pjvari.trim(),4));

					st = null;

					pcsdata.pjmtpz = rowsRes.getString("bfqtgg");
					// The decimal separator at length-3 is removed and both decimals are kept, so
					// "12.50" becomes "1250" before padding to seven characters. A value shorter
					// than three characters throws and ends this row's export.
					pcsfile.write(PTTUtils.alignRightZeros(pcsdata.pjmtpz.substring(0,pcsdata.pjmtpz.length()-3)
					+pcsdata.pjmtpz.substring(pcsdata.pjmtpz.length()-2),7));
					pcsfile.write("00000");

					pcsdata.pjkgpz = rowsRes.getString("bfkgne");
					pcsfile.write(PTTUtils.alignRightZeros(pcsdata.pjkgpz.substring(0,pcsdata.pjkgpz.length()-3)
					+pcsdata.pjkgpz.substring(pcsdata.pjkgpz.length()-2),7));
					pcsfile.write("00000");
					pcsfile.write(rowsRes.getString("bftunm"));

					// The unit code is padded with spaces to three characters.
					if (rowsRes.getString("bftunm").length() == 2)
						pcsfile.write(" ");
					else	if (rowsRes.getString("bftunm").length() == 1)
												pcsfile.write("  ");
												else if (rowsRes.getString("bftunm").length() == 0)
												pcsfile.write("   ");

					pcsdata.pjqtne = rowsRes.getString("bfqtne");
					// Only the first decimal is kept here, so "12.50" becomes "125" before padding
					// to six.
					pcsfile.write(PTTUtils.alignRightZeros(pcsdata.pjqtne.substring(0,pcsdata.pjqtne.length()-3)
					+pcsdata.pjqtne.substring(pcsdata.pjqtne.length()-2,pcsdata.pjqtne.length()-1),6));

					pcsfile.write("                    ");
					pcsfile.write(System.getProperty("line.separator"));
				}
				
				// Writes one tracram record per piece in the row's piece range; only the first
				// record carries the length, weight and quantity.
				if (tracfile != null && rowsRes.getString("bfncat") != null && rowsRes.getString("bfncat").trim().length() > 0) {

					tracdata = new Rtracram();

					tracdata.trterp = bundle.getString("outfile.tracram.terp");
					tracdata.trclsp = bundle.getString("outfile.tracram.clsp");

					String npez2 = null;

					// The article is cut or padded to five characters; the design and variant are
					// padded to four.
					StringTokenizer st = new StringTokenizer(rowsRes.getString("bfardi")," -/");

					if (st.hasMoreTokens())
						tracdata.trarti = (st.nextToken()+"      ").substring(0,5);

					if (st.hasMoreTokens())
						tracdata.trdise = PTTUtils.alignRightZeros(""+st.nextToken(),4);

					if (st.hasMoreTokens())
						tracdata.trvari = PTTUtils.alignRightZeros(""+st.nextToken(),4);

					st = new StringTokenizer(rowsRes.getString("bfncat")," -/");

					if (st.hasMoreTokens())
						tracdata.trncat = PTTUtils.alignRightZeros(""+st.nextToken(),5);

					// As in the pcssca export, a blank bfnpez leaves the bfncat tokenizer in place
					// for the piece number.
					if (rowsRes.getString("bfnpez") != null && rowsRes.getString("bfnpez").trim().length() > 0)
						st = new StringTokenizer(rowsRes.getString("bfnpez")," -/");

					if (st.hasMoreTokens())
						tracdata.trnpez = PTTUtils.alignRightZeros(""+st.nextToken(),2);

					// nextToken("-") switches the delimiters to hyphen only, so "3-5" gives a
					// first piece of 3 and npez2 "5"; the loop keeps the last such token.
					try {
						while (st.hasMoreTokens())
							npez2 = st.nextToken("-");
					} catch (Throwable e) { npez2 = "00"; }

					st = null;
			
													int year = dabo.getYear()+1900;
													int month = dabo.getMonth()+1;
					tracdata.trdabo = ""
												+year
												+PTTUtils.alignRightZeros(""+month,2)
												+PTTUtils.alignRightZeros(""+dabo.getDate(),2);
					year = 0; month = 0;

					tracdata.trnubo = PTTUtils.alignRightZeros(""+nubo,6);

					tracdata.trmtpz = rowsRes.getString("bfqtgg");
					// The decimal separator is removed as in the other exports. The quantity below
					// instead drops the separator and both decimals, so "12.50" gives "12".
					tracdata.trmtpz = PTTUtils.alignRightZeros(tracdata.trmtpz.substring(0,tracdata.trmtpz.length()-3)
																	+tracdata.trmtpz.substring(tracdata.trmtpz.length()-2),5);
					tracdata.trkggg = rowsRes.getString("bfkgne");
					tracdata.trkggg = PTTUtils.alignRightZeros(tracdata.trkggg.substring(0,tracdata.trkggg.length()-3)
																	+tracdata.trkggg.substring(tracdata.trkggg.length()-2),5);
					tracdata.trqtne = rowsRes.getString("bfqtne");
					tracdata.trqtne = PTTUtils.alignRightZeros(tracdata.trqtne.substring(0,tracdata.trqtne.length()-3),5);

					int from = 0, to = 0;

					try { from = Integer.parseInt(tracdata.trnpez); } catch (Throwable e) { }
					try { to   = Integer.parseInt(npez2); } catch (Throwable e) { }

					// A missing or unparsable end piece makes the range a single piece; for "3-5"
					// the loop writes pieces 03, 04 and 05.
					if (to < from) to = from;

					for(;from <= to;from++) {
						tracfile.write(tracdata.trterp);
						tracfile.write(tracdata.trarti);
						tracfile.write(tracdata.trdise);
						tracfile.write(tracdata.trvari);
						tracfile.write(tracdata.trncat);

						tracdata.trnpez = PTTUtils.alignRightZeros(Integer.toString(from),2);

						tracfile.write(tracdata.trnpez);
						tracfile.write(tracdata.trsubp);
						tracfile.write(tracdata.trtlav);
						tracfile.write(tracdata.trhlav);
						tracfile.write(tracdata.trdif1+tracdata.trdif2+tracdata.trdif3+tracdata.trdif4+tracdata.trdif5+tracdata.trdif6);
						tracfile.write(tracdata.trdabo);
						tracfile.write(tracdata.trnubo);
						tracfile.write(tracdata.trmtpz);
						tracfile.write(tracdata.trnote);
						tracfile.write(tracdata.trclsp);
						tracfile.write(tracdata.trkggg);
						tracfile.write(tracdata.trqtne);
						tracfile.write(tracdata.traltg);
						tracfile.write(System.getProperty("line.separator"));
						
						// After the first record, length, weight and quantity are zero, so the
						// totals are not repeated for each piece.
						tracdata.trmtpz = tracdata.trkggg = tracdata.trqtne = "00000";
					}

					tracdata = null;
				}
				// Writes one pcsdrp record: configured company, prefix and code, lot (seven
				// digits), piece (four), number, date, quantity, length and weight, each with the
				// decimal separator removed.
				if (drapfile != null && rowsRes.getString("bfncat") != null && rowsRes.getString("bfncat").trim().length() > 0) {

					drapfile.write(bundle.getString("outfile.pcsdrp.azia"));
					drapfile.write(bundle.getString("outfile.pcsdrp.terp"));
					drapfile.write(bundle.getString("outfile.pcsdrp.tcap"));

					StringTokenizer st = new StringTokenizer(rowsRes.getString("bfncat")," -/");

					try { drapfile.write(PTTUtils.alignRightZeros(""+st.nextToken(),7)); }
															catch (Throwable e) { drapfile.write("0000000"); }

					if (rowsRes.getString("bfnpez") != null && rowsRes.getString("bfnpez").trim().length() > 0)
						st = new StringTokenizer(rowsRes.getString("bfnpez")," -/");

					try { drapfile.write(PTTUtils.alignRightZeros(""+st.nextToken(),4)); }
															catch (Throwable e) { drapfile.write("0000"); }

					// Five spaces precede the five-character number.
					drapfile.write("     "+PTTUtils.alignRightZeros(""+nubo,5));

													int year = dabo.getYear()+1900;
													int month = dabo.getMonth()+1;
					drapfile.write(""
												+year
												+PTTUtils.alignRightZeros(""+month,2)
												+PTTUtils.alignRightZeros(""+dabo.getDate(),2));
					year = 0; month = 0;

					drapdata.pjmill = rowsRes.getString("bfqtne");
					drapfile.write(PTTUtils.alignRightZeros(drapdata.pjmill.substring(0,drapdata.pjmill.length()-3)+
					drapdata.pjmill.substring(drapdata.pjmill.length()-2),5));
					drapfile.write("      ");

					st = null;

					drapdata.pjmtpz = rowsRes.getString("bfqtgg");
					drapfile.write(PTTUtils.alignRightZeros(drapdata.pjmtpz.substring(0,drapdata.pjmtpz.length()-3)+
					drapdata.pjmtpz.substring(drapdata.pjmtpz.length()-2),5));

					drapdata.pjkgpz = rowsRes.getString("bfkgne");
					drapfile.write(PTTUtils.alignRightZeros(drapdata.pjkgpz.substring(0,drapdata.pjkgpz.length()-3)+
					drapdata.pjkgpz.substring(drapdata.pjkgpz.length()-2),5));
					drapfile.write("00000");

					drapfile.write(System.getProperty("line.separator"));
				}

				// Writes one pcstol record per piece, spreading the row's length, weight and
				// quantity evenly over the pieces.
				if (tollfile != null && txab.equals(tolltxab) &&
						rowsRes.getString("bfncat") != null && rowsRes.getString("bfncat").trim().length() > 0) {

						tolldata.pjncat = rowsRes.getString("bfncat");

						int frompez = 0;
						int topez = 0;
						int pezcount = 1;
						String topezt = "00";

						StringTokenizer st = new StringTokenizer(tolldata.pjncat," -/");

						// The lot is the first token of bfncat padded to ten characters; if there
						// is no token, the raw bfncat string is kept.
						try { tolldata.pjncat = PTTUtils.alignRightZeros(""+st.nextToken(),10); }
							catch (Throwable e) { }

						st = null;

						// The start piece is the last two characters of the ten-character lot; a
						// parse failure leaves both ends at 0.
						try {
							frompez = Integer.parseInt(tolldata.pjncat.substring(8,10));
							topez = frompez;
						} catch (Throwable e) { }

						// Each token of bfnpez adds one to pezcount and the last token is the end
						// piece, so "1-2-3" gives end 3 and pezcount 4.
						if (rowsRes.getString("bfnpez") != null && rowsRes.getString("bfnpez").trim().length() > 0){
							st = new StringTokenizer(rowsRes.getString("bfnpez")," -/");
							
							try {
								while (st.hasMoreTokens()) { 
									topezt = st.nextToken();
									pezcount++;
								}
								topez = Integer.parseInt(topezt);
								// An end piece above 110, or one that does not parse, falls back
								// to the start piece; above 110 the divisor also returns to 1.
								if (topez > 110) {
									topez = frompez;
									pezcount = 1;
								}
							} catch (Throwable e) {
								topez = frompez;
							}

						}

						// The float division spreads the values evenly, and qtne_rem keeps the
						// integer remainder. bfqtne 10 over 4 gives 2.5 each and remainder 2.
						Float qtgg  = rowsRes.getFloat("bfqtgg")/pezcount;
						Float kgne  = rowsRes.getFloat("bfkgne")/pezcount;
						Float qtne  = rowsRes.getFloat("bfqtne")/pezcount;
						int qtne_rem = rowsRes.getInt("bfqtne")%pezcount;

						for(;frompez <= topez;frompez++) {
							tollfile.write(bundle.getString("outfile.pcstol.terp"));
							tollfile.write(""+PTTUtils.alignRightZeros(""+nubo,6));
							int year = dabo.getYear()+1900;
							int month = dabo.getMonth()+1;
							tollfile.write(""
									+year
									+PTTUtils.alignRightZeros(""+month,2)
									+PTTUtils.alignRightZeros(""+dabo.getDate(),2));
							year = 0; month = 0;

							tolldata.pjsubb = rowsRes.getString("bfsubb");
							tollfile.write(PTTUtils.alignRightZeros(tolldata.pjsubb,6));
							
							// Below 100 the piece number takes two digits after eight lot
							// characters, otherwise three digits after seven, so the field is
							// always ten characters.
							if (frompez < 100) {
								tollfile.write(PTTUtils.alignRightZeros(tolldata.pjncat.substring(0,8),8));
								tollfile.write(PTTUtils.alignRightZeros(String.valueOf(frompez),2));
							} else {
								tollfile.write(PTTUtils.alignRightZeros(tolldata.pjncat.substring(0,7),7));
								tollfile.write(PTTUtils.alignRightZeros(String.valueOf(frompez),3));
							}

							// Values are formatted with two decimals, padded to seven, and any
							// point is turned into a comma.
							tolldata.pjmtpz = PTTUtils.alignRightZeros(String.format("%.2f", qtgg),7);
							tollfile.write(tolldata.pjmtpz.replace('.', ','));
							
							tolldata.pjkgpz = PTTUtils.alignRightZeros(String.format("%.2f", kgne),7);
							tollfile.write(tolldata.pjkgpz.replace('.', ','));
							
							// The remainder goes to the last piece only. In the example above that
							// piece gets 2.5+2 = 4.5, which is written as 4 by intValue.
							if (frompez == topez) qtne += qtne_rem;
							
							tolldata.pjmill = String.valueOf(qtne.intValue());
							
							tollfile.write(PTTUtils.alignRightZeros("0000"+tolldata.pjmill,4));

							tollfile.write(System.getProperty("line.separator"));
						}

						qtgg = null;
						kgne = null;
						qtne = null;
				}
			}

				} catch (Throwable error) {
					System.out.println("PrintBol.print_rows: row "+ix+": "+error.getMessage());
				}
		} while (y_rel < 700);

		// The page is full: y_rel goes back to the first row line, and ix records the rows
		// consumed so the next page resumes after them.
		y_rel = 325;
		ix = rowsRes.getRow();

		System.out.println(ix);

		return false;

		} catch (Throwable error) {
			// A failure outside a single row, such as the main query, ends the whole document.
			System.out.println("PrintBol.print_rows: "+error.getMessage());
			finished = true;

			return true;
		}
	}

	/**
	 * Draws the page footer. On a page that is not the last it only prints the continuation mark.
	 * On the last page it draws the ship-to and carrier blocks, breaks to a new page if they reach
	 * too low, writes the totals back to the header, and prints reason, packaging, shipping terms,
	 * packages, weights, quantities and the signature box.
	 */
	public static void print_foot(Graphics graph) {

		try {

			System.out.println("\nWriting footer...");

			graph.setFont(new Font("Courier", Font.PLAIN, 10));

			if (! finished) {
							graph.drawString("-- Segue... --", x6, 750);
			} else {
							graph.drawLine(30,y_rel,570,y_rel);

				y_rel += 15;
				print_dest(graph);
				y_rel += 15;
				print_sped(graph,true);

				y_rel += 25;
				
				// With the default footStart of 620, a y_rel of 665 or more starts a new page with
				// a fresh header so the footer fits.
				if (y_rel >= footStart+45) {
										graph.drawString("-- Segue... --", x6, 750);
					page += 1;
					y_rel = 325;
					graph.dispose();
					// Assigning the static graph too makes run dispose this new page's Graphics
					// rather than the old one.
					graph = PrintBol.graph = Prtjob.getGraphics();
					print_head(graph);
					y_rel += 25;
				}
				// A footer that would start above footStart is pushed down to it, so it sits at a
				// fixed height on short notes.
				if (y_rel <= footStart) {
					y_rel = footStart;
				}

				System.out.println("Computing Totals...");

				footRes = prepare("Select btkglo, btkgne, btncol"
							+ " from BOLTES"
							+ " where btancf = ? "
							+ " and btclfo = ? "
							+ " and btprbo = ?", Ancf, Cliente, Progressivo).executeQuery();
				footMeta = footRes.getMetaData();

				footRes.next();
				
				// Non-zero totals stored on the header take precedence over the sums of the
				// printed rows.
				if (Double.parseDouble(footRes.getString("btkglo")) != 0)
					TOT_kglo = Double.parseDouble(footRes.getString("btkglo"));
				if (Double.parseDouble(footRes.getString("btkgne")) != 0)
					TOT_kgne = Double.parseDouble(footRes.getString("btkgne"));
				if (footRes.getInt("btncol") != 0)
					TOT_ncol = footRes.getInt("btncol");

				// Stores the final totals on the header, so the stored values are kept or the row
				// sums are saved.
				if (Real > 0)
					prepare("Update BOLTES"
							+ " set btkglo = ?,  "
							+ "  btkgne = ?,  "
							+ "  btncol = ?"
							+ " where btancf = ? "
							+ " and btclfo = ? "
							+ " and btprbo = ?", TOT_kglo, TOT_kgne, TOT_ncol, Ancf, Cliente, Progressivo).executeUpdate();

				// The header is read again before each TABELLE lookup, because each prepare closes
				// the previous result set.
				footRes = prepare("Select bttxab, btaspe, bttprt, btncol, btkglo, btkgne"
							+ " from BOLTES"
							+ " where btancf = ? "
							+ " and btclfo = ? "
							+ " and btprbo = ?", Ancf, Cliente, Progressivo).executeQuery();
				footMeta = footRes.getMetaData();

				footRes.next();
				try {
					defRes = prepare("Select TBDATI from TABELLE"
										+ " where TB3 = 'XAB' "
										+ "  and TB6 = ?", footRes.getObject("bttxab").toString()).executeQuery();
					defMeta = defRes.getMetaData();

					defRes.next();

							graph.drawString("Causale : "+defRes.getString("tbdati"), x1+20,y_rel);
				} catch (Throwable error) {

					System.out.println("XAB not found!");
				}

				y_rel += 15;

				footRes = prepare("Select bttxab, btaspe, bttprt, btncol, btkglo, btkgne"
							+ " from BOLTES"
							+ " where btancf = ? "
							+ " and btclfo = ? "
							+ " and btprbo = ?", Ancf, Cliente, Progressivo).executeQuery();
				footMeta = footRes.getMetaData();

				footRes.next();
				try {
					defRes = prepare("Select TBDATI from TABELLE"
										+ " where TB3 = 'ASP' "
										+ "  and TB6 = ?", footRes.getString("btaspe")).executeQuery();
					defMeta = defRes.getMetaData();

					defRes.next();
					aspect = defRes.getString("tbdati");
					if (aspect != null)
						graph.drawString("Aspetto : "+aspect, x1+20,y_rel);
					else
						graph.drawString("Aspetto : ", x1+20,y_rel);
				} catch (Throwable error) {
					System.out.println("ASP not found!");
				}

				y_rel += 15;

				footRes = prepare("Select bttxab, btaspe, bttprt, btncol, btkglo, btkgne"
							+ " from BOLTES"
							+ " where btancf = ? "
							+ " and btclfo = ? "
							+ " and btprbo = ?", Ancf, Cliente, Progressivo).executeQuery();
				footMeta = footRes.getMetaData();

				footRes.next();
				try {
					defRes = prepare("Select TBDATI from TABELLE"
										+ " where TB3 = 'PRT' "
										+ "  and TB6 = ?", footRes.getString("bttprt")).executeQuery();
					defMeta = defRes.getMetaData();

					defRes.next();
					if (defRes.getString("tbdati") != null)
						graph.drawString("Porto   : "+defRes.getString("tbdati"), x1+20,y_rel);
					else
						graph.drawString("Porto   : ", x1+20,y_rel);
				} catch (Throwable error) {
					System.out.println("PRT not found!");
				}

				y_rel += 15;

							graph.drawString("N.Colli : "+TOT_ncol, x1+20,y_rel);

				footRes = prepare("Select bttxab, btaspe, bttprt, btncol, btkglo, btkgne, btflgx"
							+ " from BOLTES"
							+ " where btancf = ? "
							+ " and btclfo = ? "
							+ " and btprbo = ?", Ancf, Cliente, Progressivo).executeQuery();
				footMeta = footRes.getMetaData();

				footRes.next();


							// Moving back 45 units puts the weight lines beside the reason and
							// packaging lines; the quantities follow beside the shipping-terms and
							// package lines.
							y_rel -= 45;
							graph.drawString("KG.Lordi: "+PTTUtils.alignRight(dform.format(TOT_kglo),12), 330, y_rel);
							y_rel += 15;
							graph.drawString("KG.Netti: "+PTTUtils.alignRight(dform.format(TOT_kgne),12), 330, y_rel);

				y_rel += 15;

				// When quantities are off, the 30-unit advance keeps the signature box at the same
				// height as when the two quantity lines are drawn.
				if (bundle.getString("footer.printQuantity").equalsIgnoreCase("true")) {
					graph.drawString(bftunm, 330, y_rel);
					graph.drawString("Qt.Lorda: "+PTTUtils.alignRight(dform.format(TOT_qtlo),12), 370, y_rel);
					y_rel += 15;
					graph.drawString("Qt.Netta: "+PTTUtils.alignRight(dform.format(TOT_qtne),12), 370, y_rel);
					y_rel += 15;
				} else
					y_rel += 30;

				// footer text fields
							graph.drawRect(30,y_rel,540,85);
							graph.drawLine(220,y_rel,220,y_rel+85);
							graph.drawLine(320,y_rel,320,y_rel+85);

							graph.drawLine(400,y_rel,400,y_rel+85);
							graph.drawLine(400,y_rel+42,570,y_rel+42);

							graph.setFont(new Font("Courier", Font.PLAIN, 9));
							graph.drawString("Trasporto a cura del",40,y_rel+15);
							graph.drawString("Data",230,y_rel+15);
							graph.drawString("Ora",330,y_rel+15);
							graph.setFont(new Font("Courier", Font.PLAIN, 7));
							graph.drawString("Firma del Conducente",410,y_rel+10);
							graph.drawString("Firma del Destinatario",410,y_rel+52);
							graph.drawRect(50,y_rel+25,12,12);
							graph.drawRect(50,y_rel+45,12,12);
							graph.drawRect(50,y_rel+65,12,12);

							graph.drawString("Destinatario",70,y_rel+35);
							graph.drawString("Mittente    ",70,y_rel+55);
							graph.drawString("Vettore     ",70,y_rel+75);

				// btflgx picks which of the three boxes (D, M or V) gets a cross; any other value
				// leaves all three empty.
				if ( footRes.getString("btflgx").equals("D") ) {
									graph.drawLine(50,y_rel+25,62,y_rel+37);
									graph.drawLine(62,y_rel+25,50,y_rel+37);
				} else if ( footRes.getString("btflgx").equals("M") ) {
									graph.drawLine(50,y_rel+45,62,y_rel+57);
									graph.drawLine(62,y_rel+45,50,y_rel+57);
				} else if ( footRes.getString("btflgx").equals("V") ) {
									graph.drawLine(50,y_rel+65,62,y_rel+77);
									graph.drawLine(62,y_rel+65,50,y_rel+77);
				}
			}
		} catch (Throwable error) {
			System.out.println("print_foot: "+error.getMessage());
		}

		System.out.println("Page generated.");
	}

	/**
	 * Draws the ship-to block when the header has a non-blank ship-to code, and sets destination
	 * to that address's town; otherwise it draws nothing and leaves y_rel unchanged.
	 */
	private static void print_dest(Graphics graph) {

		try {
			footRes = prepare("Select btclsp"
				+" from BOLTES"
				+" where btancf = ? "
				+" and btclfo = ? "
				+" and btprbo = ?", Ancf, Cliente, Progressivo).executeQuery();
			footMeta = footRes.getMetaData();

			footRes.next();

			if (footRes.getString("btclsp") == null || footRes.getString("btclsp").trim().equals("")) {
				return;
			}

			footRes = prepare("Select aarsoc, aarso2,"
				+" aaindi, aaind2, aatcap, aaloca, aaprov, aanazi, aaspe3"
				+" from ANACLI"
				+" where aaancf = ? "
				+" and aaclfo = ?", Ancf, footRes.getString("btclsp")).executeQuery();

			footMeta = footRes.getMetaData();

			footRes.next();

						graph.setFont(new Font("Courier", Font.BOLD, 10));
						graph.drawString("Destinazione Merce: ",30,y_rel);
						graph.drawString(footRes.getString("aarsoc"),150,y_rel);
			y_rel += 15;
						graph.drawString(footRes.getString("aaindi"),160,y_rel);

			y_rel += 15;

			try {
						graph.drawString(footRes.getString("aatcap")
					+" "+footRes.getString("aaloca")
					+" "+footRes.getString("aaprov"),160,y_rel);
			} catch (Throwable error) { System.out.println("print_dest: tcap, loca, prov: "+error.getMessage()); }

						graph.setFont(new Font("Courier", Font.PLAIN, 9));

			// This replaces the customer's town set by print_rcpt, so the transport sheet shows
			// the actual unloading place.
			destination = footRes.getString("aaloca");
		} catch (Throwable error) {
			System.out.println("print_dest: "+error.getMessage());
		}
	}

	/**
	 * Draws carrier data from the header. Carrier 1 is drawn whenever its code is not null, blank
	 * or "000000", and that sets prt_scheda. With ddt true, carrier 2 follows and the method
	 * returns. With ddt false (section A or C of the transport sheet), the VAT number and the
	 * haulier register number are added.
	 */
	private static void print_sped(Graphics graph, boolean ddt) {

		String str = null;

		try {
			footRes = prepare("Select btspe1"
				+" from BOLTES"
				+" where btancf = ? "
				+" and btclfo = ? "
				+" and btprbo = ?", Ancf, Cliente, Progressivo).executeQuery();
			footMeta = footRes.getMetaData();

			footRes.next();

			// All three values (null, blank after trimming, "000000") mean no carrier is set.
			if (footRes.getString("btspe1") != null
					&& ! footRes.getString("btspe1").trim().equals("000000")
					&& ! footRes.getString("btspe1").trim().equals("")) {

				footRes = prepare("Select aarsoc, aarso2,"
					+" aaindi, aaind2, aatcap, aaloca, aaprov, aanazi, aativa, aapiva, dzfl20"
					+" from ANACLI"
					+" where aaancf = ? "
					+" and aaclfo = ?", Ancf, footRes.getString("btspe1")).executeQuery();

				footMeta = footRes.getMetaData();

				footRes.next();

				// Any note with a first carrier becomes eligible for a transport sheet in run.
				prt_scheda = true;

									graph.setFont(new Font("Courier", Font.PLAIN, 9));

				if (ddt)
											graph.drawString("1. Spedizioniere:   ",30,y_rel);

				if ((str = footRes.getString("aarsoc")) != null)
											graph.drawString(str,150,y_rel);

				y_rel += 15;

				if ((str = footRes.getString("aaindi")) != null)
											graph.drawString(str,160,y_rel);

				y_rel += 15;

				if (footRes.getString("aatcap") != null)
					str = footRes.getString("aatcap");
				else
					str = "";

				if (footRes.getString("aaloca") != null)
											graph.drawString(str
						+" "+footRes.getString("aaloca")
						+" ("+footRes.getString("aaprov")+")",160,y_rel);
			}

			if (ddt) {
				footRes = prepare("Select btspe2"
					+" from BOLTES"
					+" where btancf = ? "
					+" and btclfo = ? "
					+" and btprbo = ?", Ancf, Cliente, Progressivo).executeQuery();
				footMeta = footRes.getMetaData();

				footRes.next();

				if (footRes.getString("btspe2") != null
						&& ! footRes.getString("btspe2").trim().equals("000000")
						&& ! footRes.getString("btspe2").trim().equals("")) {

					footRes = prepare("Select aarsoc, aarso2,"
						+" aaindi, aaind2, aatcap, aaloca, aaprov, aanazi"
						+" from ANACLI"
						+" where aaancf = ? "
						+" and aaclfo = ?", Ancf, footRes.getString("btspe2")).executeQuery();

					footMeta = footRes.getMetaData();

					footRes.next();

										graph.setFont(new Font("Courier", Font.PLAIN, 9));
										graph.drawString("2. Spedizioniere:   ",30,y_rel);

					if ((str = footRes.getString("aarsoc")) != null)
												graph.drawString(str,150,y_rel);

					y_rel += 15;

					if ((str = footRes.getString("aaindi")) != null)
												graph.drawString(str,160,y_rel);

					y_rel += 15;

					if (footRes.getString("aatcap") != null)
						str = footRes.getString("aatcap");
					else
						str = "";
					if (footRes.getString("aaloca") != null)
												graph.drawString(str
							+" "+footRes.getString("aaloca")
							+" "+footRes.getString("aaprov"),160,y_rel);
				}
				str = null;
				
				// The delivery-note case ends here; the VAT and register lines below are only for
				// the transport sheet.
				return;
				
			}

			// These fields are read from the ANACLI row of carrier 1 fetched above.
			y_rel += 15;
			graph.drawString("Partita IVA:", 45, y_rel);
		
			if ((str = footRes.getString("aapiva")) != null)
				graph.drawString(str, 150, y_rel);
			
			y_rel += 15;
			graph.drawString("Num.Iscrizione Albo Autotrasportatori:", 45, y_rel);

			if ((str = footRes.getString("dzfl20")) != null)
				graph.drawString(str, 280, y_rel);
			
		} catch (Throwable error) {
			System.out.println("print_sped: "+error.getMessage());
			str = null;
			return;
		}

		str = null;
	}

	/**
	 * Prints the transport sheet on a new page of the same PrintJob, laid out in sections A to F.
	 * The carrier comes from print_sped and the goods owner from print_rcpt. The totals,
	 * destination and packaging come from values left in the static fields by the delivery-note
	 * pages, so it must run after them.
	 */
	private static void print_scheda_trasporto() {

		System.out.println("Stampo scheda di trasporto...");

		try {
			graph = Prtjob.getGraphics();
			if(graph != null)
			{
						graph.drawLine(190,45,380,45);
						graph.setFont(new Font("Courier", Font.BOLD, 12));
						graph.drawString("SCHEDA DI TRASPORTO",215,65);
						graph.drawLine(190,75,380,75);
						graph.setFont(new Font("Courier", Font.PLAIN, 9));
						graph.drawString("(Art. 7-bis, D.Lgs. 286/2005)",205,90);

				y_rel = 125;

				// a - vettore
						graph.drawRect(30,y_rel,540,20);

				y_rel += 15;

						graph.setFont(new Font("Serif", Font.BOLD, 9));
						graph.drawString("A - Dati del vettore",45,y_rel);

						graph.setFont(new Font("Serif", Font.PLAIN, 5));
						graph.drawString("(art.2, comma 1, lett.b - D.Lgs. 286/2005)",300,y_rel);

				y_rel += 20;
				// Sections A and C both show carrier 1, because print_sped is called for each with
				// ddt false.
				print_sped(graph,false);

				// b - committente
				y_rel += 15;

						graph.drawRect(30,y_rel,540,20);

				y_rel += 15;

						graph.setFont(new Font("Serif", Font.BOLD, 9));
						graph.drawString("B - Dati del committente",45,y_rel);

						graph.setFont(new Font("Serif", Font.PLAIN, 5));
						graph.drawString("(art.2, comma 1, lett.c - D.Lgs. 286/2005)",300,y_rel);

				y_rel += 20;

						graph.setFont(new Font("Courier", Font.PLAIN, 9));
						graph.drawString("vedi dati proprietario merce",45,y_rel);

				// c - caricatore
				y_rel += 15;

						graph.drawRect(30,y_rel,540,20);

				y_rel += 15;

						graph.setFont(new Font("Serif", Font.BOLD, 9));
						graph.drawString("C - Dati del caricatore",45,y_rel);

						graph.setFont(new Font("Serif", Font.PLAIN, 5));
						graph.drawString("(art.2, comma 1, lett.d - D.Lgs. 286/2005)",300,y_rel);

				y_rel += 20;
				print_sped(graph,false);

				// d - proprietario
				y_rel += 15;

						graph.drawRect(30,y_rel,540,20);

				y_rel += 15;

						graph.setFont(new Font("Serif", Font.BOLD, 9));
						graph.drawString("D - Dati del proprietario della merce",45,y_rel);

						graph.setFont(new Font("Serif", Font.PLAIN, 5));
						graph.drawString("(art.2, comma 1, lett.e - D.Lgs. 286/2005)",300,y_rel);

				y_rel += 20;
				// Section D uses the customer's address in the sheet layout, at x 160.
				print_rcpt(graph,160,false);

				// e - merce
				y_rel += 15;

						graph.drawRect(30,y_rel,540,20);

				y_rel += 15;

						graph.setFont(new Font("Serif", Font.BOLD, 9));
						graph.drawString("E - Dati merce trasportata",45,y_rel);

						graph.setFont(new Font("Courier", Font.PLAIN, 9));
				y_rel += 20;
						graph.drawString("Tipologia:", 45, y_rel);
						graph.drawString(bundle.getString("scheda.tipologia"), 150, y_rel);

				y_rel += 15;
						graph.drawString("Quantità / Peso:", 45, y_rel);
						graph.drawString(
								PTTUtils.alignRight(dform.format(TOT_qtne), 12) + " / "
								+PTTUtils.alignRight(dform.format(TOT_kgne), 12),
								150, y_rel);

				y_rel += 15;
						graph.drawString("Luogo di carico merce: " + bundle.getString("header.location"), 45, y_rel);
						graph.drawString("Luogo di scarico:", 300, y_rel);
						if (destination != null)
							graph.drawString(destination, 400, y_rel);

				y_rel += 20;
						graph.setFont(new Font("Serif", Font.BOLD, 9));
						graph.drawString("Osservazioni Varie:", 45, y_rel);
						graph.setFont(new Font("Courier", Font.PLAIN, 9));
						if (aspect != null)
							graph.drawString(aspect, 150, y_rel);

				y_rel += 40;
						graph.setFont(new Font("Serif", Font.BOLD, 9));
						graph.drawString("Eventuali istruzioni:", 45, y_rel);

				// f - data
				y_rel += 40;

						graph.drawRect(30,y_rel,540,20);

				y_rel += 15;

						graph.setFont(new Font("Serif", Font.BOLD, 9));
						graph.drawString("Luogo e data di compilazione",45,y_rel);

						graph.setFont(new Font("Courier", Font.PLAIN, 9));

				y_rel += 20;
						graph.drawString("Luogo e data:",45,y_rel);
						graph.drawString(bundle.getString("header.location") + ", "
					+dabo.getDate()+"/"+(dabo.getMonth()+1)+"/"+(dabo.getYear()+1900),200,y_rel);

				y_rel += 15;
						graph.drawString("Dati compilatore:",45,y_rel);
						graph.drawString(bundle.getString("scheda.compilatore"),200,y_rel);

				y_rel += 15;
						graph.drawString("Firma:",45,y_rel);
						
				// The page is disposed here, and graph is set to null after the null check,
				// whether or not a page was obtained.
				graph.dispose();

				}
		graph = null;

		} catch (Throwable error) {
			System.out.println("print_scheda_trasporto: "+error.getMessage());
		}
	}

	/**
	 * Maps a transaction code to a three-character invoice type through the TABELLE XTF entries.
	 * It returns null when there is no entry, which callers treat as "do not invoice", and "???"
	 * on any error.
	 */
	private static String getFatcft(String txab) {

		try {
			footRes = prepare("Select TBDATI from TABELLE "
					+ " where TB3 = 'XTF' "
					+ "  and TB6 = ?", txab.trim()).executeQuery();
			footMeta = footRes.getMetaData();

			footRes.next();
			
			// getRow() is 0 when next() found no row, which gives the null result.
			if (footRes.getRow() <= 0) {
				return null;
			}
			
			return footRes.getString("tbdati").substring(0,3);

		} catch (Throwable error) {

			System.out.println("getFatcft: "+error.getMessage());

			return "???";
		}
	}

	/**
	 * Looks up the description of an invoice type in the TABELLE CFT entries. It returns the
	 * trimmed text, null when there is no entry, and "" on error.
	 */
	private static String getFadcft(String tcft) {

		try {
			footRes = prepare("Select TBDATI from TABELLE "
					+ " where TB3 = 'CFT' "
					+ "  and TB6 = ?", tcft.trim()).executeQuery();
			footMeta = footRes.getMetaData();

			footRes.next();
			
			if (footRes.getRow() <= 0) {
				return null;
			}
			
			return footRes.getString("tbdati").trim();

		} catch (Throwable error) {

			System.out.println("getFadcft: "+error.getMessage());

			return "";
			
		}
	}

	/**
	 * Runs after all pages. Rows of this note that are not yet linked to an invoice are attached
	 * to the invoice its already-linked rows use. Their line numbers continue from the highest
	 * line number found.
	 */
	private static void update_prfa() {

		try {

			// Transaction codes without an invoice type are never attached.
			if (getFatcft(txab) == null)
			{
				return;
			}

			int prog = 0;
			int riga = 0;

			// Ordering by line number descending puts the highest line of the linked invoice on
			// the first row.
			defRes = prepare("Select  bfprfa, bfpfri"
				+" from BOLFAT"
				+" where bfancf = ? "
				+" and bfclfo = ? "
				+" and bfprbo = ?"
				+" and bfprfa > 0  order by bfpfri desc", Ancf, Cliente, Progressivo).executeQuery();
			defMeta = defRes.getMetaData();

			defRes.next();

			prog = defRes.getInt("bfprfa");
			riga = defRes.getInt("bfpfri");
			
			if (prog > 0) {
				
				// Only unlinked rows that have a positive price or the configured price-list code
				// are updated; each line number is its own row number plus the highest existing
				// line.
				prepare("Update BOLFAT "
					+" set bfclfa = ?, "
					+"  bfprfa = ?, "
					+"  bfpfri = bfpbri + ?"
					+" where bfancf = ? "
					+" and bfclfo = ? "
					+" and bfprbo = ?"
					+" and bfprfa IS NULL "
					+" and (bfprez > 0 "
							+"  or bftlis = ?)",
					Cliente, prog, riga, Ancf, Cliente, Progressivo,
					bundle.getString("rows.invoiceNoPriceLis")).executeUpdate();
			}

		} catch (Throwable error) {
			System.out.println("update_prfa: "+error.getMessage());
		}
	}

	/**
	 * Stores the number and date on the header and on every row of the note; it does nothing while
	 * nubo is 0.
	 */
	private static void update_nubo() {

		try {

			if (nubo > 0) {
				prepare("update BOLTES"
						+" set btnubo = ? , "
						+"               btdabo = ?"
						+" where btancf = ? "
						+" and btclfo = ? "
						+" and btprbo = ?", nubo, dabo, Ancf, Cliente, Progressivo).executeUpdate();

				prepare("update BOLFAT"
						+" set bfnubo = ? , "
						+"               bfdabo = ?"
						+" where bfancf = ? "
						+" and bfclfo = ? "
						+" and bfprbo = ?", nubo, dabo, Ancf, Cliente, Progressivo).executeUpdate();
			}

		} catch (Throwable error) {
			System.out.println("update_nubo: "+error.getMessage());
		}
	}

	/**
	 * Returns one more than the customer's highest invoice number, or -1 if the query fails.
	 */
	private static int getNewPrfa() {

		try {
	        System.out.print("Ricavo Progressivo Fattura... ");

			defRes = prepare("Select max(faprfa)"
					+" from FATTES"
					+" where faclfa = ?", Cliente).executeQuery();
			defMeta = defRes.getMetaData();

			defRes.next();
			
			// With no invoices, max() returns SQL NULL and getInt gives 0, so the first invoice
			// gets number 1.
			return (defRes.getInt(1)+1);

		} catch (Throwable error) {
			System.out.println("getNewPrfa: didn't get prfa... "+error);

			return -1;

		}
	}

	/**
	 * Creates or extends invoices for this note when its transaction code has an invoice type. All
	 * rows go through write_fattes. When a price limit is configured and some rows are priced
	 * below it, write_fattes runs a second time with the "SPE" list.
	 */
	private static void check_fattes() {

		try {

			defRes = prepare("Select bttxab"
					+" from BOLTES "
					+" where btancf = ? "
					+" and btclfo = ? "
					+" and btprbo = ?", Ancf, Cliente, Progressivo).executeQuery();
			defMeta = defRes.getMetaData();

			defRes.next();

			// Without an invoice type for the note's code, nothing is invoiced.
			if (getFatcft(defRes.getString("bttxab")) == null) {
				return;
			}

	                    System.out.println("Creating Invoice(s)...");

			defRes = defState.executeQuery("Select tbdati from TABELLE"
					+ " where tb3 = 'LIS'"
					+ " and tb6 = 'LIMITE'");
			defMeta = defRes.getMetaData();

			defRes.next();

			float prz_limite = -1;

			if (defRes.getRow() > 0)
				try {
					// A comma decimal is accepted, so "1,50" becomes 1.5. A missing or unparsable
					// value leaves -1, meaning no limit.
					prz_limite = Float.parseFloat(defRes.getString("tbdati").trim().replace(',','.'));
				} catch (Throwable error) {
					System.out.println("didn't get prz_limite... "+error);
				}
			
			// With no limit this call takes every priced or listed row; with a limit it takes
			// those at or above it, or listed.
			write_fattes(prz_limite,"");

			// The second pass runs only when at least one row is priced below the limit.
			if (prz_limite > 0) {
			
				defRes = prepare("Select bfclfo"
					+" from BOLFAT "
					+" where bfancf = ? "
					+" and bfclfo = ? "
					+" and bfprbo = ?"
					+" and bfprez < ?"
					+" and (bfprez > 0 "
					+"  or bftlis = ?)",
					Ancf, Cliente, Progressivo, prz_limite,
					bundle.getString("rows.invoiceNoPriceLis")).executeQuery();
				defMeta = defRes.getMetaData();

				defRes.next();

				if (defRes.getRow() > 0)
				write_fattes(prz_limite,"SPE");
			}

		} catch (Throwable error) {
			System.out.println("check_fattes: "+error.getMessage());
			error.printStackTrace();
		}
	}

	/**
	 * Finds or creates an invoice header for this customer, type, price list, exemption and
	 * protocol. It reuses the latest open one (fanufa 0) only when its latest delivery date falls
	 * in the same month and year as this note. It then links the selected rows, giving them line
	 * numbers that continue after the invoice's highest line.
	 */
	private static void write_fattes(float prz_limite, String tlis) {

		try {

			int prfa = 0;
			int pfri = 0;

			// The newest open invoice with the same attributes comes first.
			defRes = prepare("Select faprfa"
					+" from FATTES "
					+" where faclfa = ? "
					+" and fanufa = 0 "								// non ancora emessa
					+" and fatcft = ? "
					+" and fatlis = ? "
					+" and fadles = ? "
					+" and fanprt = ? "
					+" order by faprfa desc", Cliente, getFatcft(txab), tlis, dles, nprt).executeQuery();

			defMeta = defRes.getMetaData();

			defRes.next();
			boolean sameMonth = false;

			// The month check compares the latest delivery date already on that invoice with this
			// note's date; a null date leaves sameMonth false.
			if (defRes.getRow() > 0) {
			
							prfa = defRes.getInt("faprfa");
						System.out.println("Controllo mese...");
				defRes = prepare("Select max(bfdabo)"
					+" from BOLFAT "
					+" where bfancf = 'C' and bfclfo = ? "							
					+" and bfprfa = ?", Cliente, prfa).executeQuery();				
			
				defMeta = defRes.getMetaData();
				defRes.next();				
				
				try {
					if ( defRes.getDate(1).getMonth() == dabo.getMonth()
							&& defRes.getDate(1).getYear() == dabo.getYear() )
						sameMonth = true;
				} catch (Throwable error) {
					System.out.println("didn't get dabo... "+error);
				}	
			}
						
			// When an invoice was found but the months differ, a new invoice is started rather
			// than appending.
			if (defRes.getRow() > 0 && sameMonth) {

				try {
							System.out.println("Ricavo Progressivo riga... ");

					defRes = prepare("Select max(bfpfri)"
						+" from BOLFAT "
						+" where bfancf = 'C' and bfclfo = ? "
						+" and bfprfa = ?", Cliente, prfa).executeQuery();
					defMeta = defRes.getMetaData();

					defRes.next();

					// New lines continue after the highest line already on the invoice; a fresh
					// invoice leaves pfri at 0, so rows keep their own row numbers.
					pfri = defRes.getInt(1)+1;
							System.out.println("Progr. "+prfa+" "+pfri);
				} catch (Throwable error) {
					System.out.println("didn't get pfri... "+error);
				}

			} else {
				
						// If getNewPrfa fails it returns -1, and that value is used as the invoice
						// number.
						prfa = getNewPrfa();
						System.out.println(prfa);

				defRes = prepare("Select  btclfo, bttxab, btclsp, bttpag"
					+" from BOLTES"
					+" where btancf = ? "
					+" and btclfo = ? "
					+" and btprbo = ?", Ancf, Cliente, Progressivo).executeQuery();
				defMeta = defRes.getMetaData();

				defRes.next();

				// A null or empty VAT code defaults to "22" in the new header.
				if (tiva == null || tiva.length() <= 0)
					tiva = "22";
							System.out.println("Scrivo Testata... ");

				// The header takes the customer, ship-to and payment terms from the delivery note
				// header, and the type and its description from the TABELLE lookups.
				prepare("Insert into FATTES "
						+"(faclfa, faprfa, fanufa, faclsp, fatlis, fativa, fadles, fanprt, fatpag, fatcft, fadcft)"
						+" values(?, ?, 0, ?, ?, ?, ?, ?, ?, ?, ?)",
						defRes.getString("btclfo"),
						prfa,
						defRes.getString("btclsp"),
						tlis,
						tiva,
						dles,
						nprt,
						defRes.getString("bttpag"),
						getFatcft(txab),
						getFadcft(getFatcft(txab))).executeUpdate();
			}
			
			// Three row selections follow. With no limit (below 0), all rows with a positive price
			// or the listed code are linked. For "SPE", only positively priced rows below the
			// limit that are not on that list are linked. Otherwise, rows at or above the limit
			// with a positive price, plus listed rows, are linked.
			if (prz_limite < 0)
				prepare("Update BOLFAT "
					+" set bfprfa = ?, "
					+"  bfpfri = bfpbri + ?"
					+" where bfancf = ? "
					+" and bfclfo = ? "
					+" and bfprbo = ?"
					+" and (bfprez > 0 "
							+" or bftlis = ?)",
					prfa, pfri, Ancf, Cliente, Progressivo,
					bundle.getString("rows.invoiceNoPriceLis")).executeUpdate();
			else if (tlis.equals("SPE"))
				prepare("Update BOLFAT "
					+" set bfprfa = ?, "
					+"  bfpfri = bfpbri + ?"
					+" where bfancf = ? "
					+" and bfclfo = ? "
					+" and bfprbo = ?"
					+" and bfprez < ?"
					+" and bfprez > 0 "
					+" and bftlis <> ?",
					prfa, pfri, Ancf, Cliente, Progressivo, prz_limite,
					bundle.getString("rows.invoiceNoPriceLis")).executeUpdate();
			else
				prepare("Update BOLFAT "
					+" set bfprfa = ?, "
					+"  bfpfri = bfpbri + ?"
					+" where bfancf = ? "
					+" and bfclfo = ? "
					+" and bfprbo = ?"
					+" and ((bfprez >= ?"
							+" and bfprez > 0 ) "
							+" or bftlis = ?)",
					prfa, pfri, Ancf, Cliente, Progressivo, prz_limite,
					bundle.getString("rows.invoiceNoPriceLis")).executeUpdate();
		} catch (Throwable error) {
			System.out.println("check_fattes: "+error.getMessage());
			error.printStackTrace();
		}
	}

	/**
	 * Runs the configured command, with the contact address appended, once for each entry in the
	 * comma-separated recipient list that equals this note's customer code. A missing key is
	 * logged and skipped.
	 */
	private static void send_data(String rcpt_key, String cmd_key) {

		String cmd = null;
		StringTokenizer st = null;
		String rcpts[] = null;

		try {
					// Runtime.exec with one string splits it at whitespace, so mailTo becomes the
					// command's last argument(s).
					cmd = bundle.getString(cmd_key) + " " + mailTo;

			st = new StringTokenizer(bundle.getString(rcpt_key),",");
			rcpts = new String[st.countTokens()];
			int i = 0;

			while (st.hasMoreTokens()) {
								rcpts[i] = st.nextToken();
				i++;
			}

			for (int j=0;j<i;j++) {
				// The comparison is exact and case-sensitive; a code listed twice runs the command
				// twice.
				if (Cliente.equals(rcpts[j])) {
					try {
										System.out.println("Sending data... (using "+cmd+")");
										// The process is started and not waited for, so only
										// failures to start it reach the dialog.
										Runtime.getRuntime().exec(cmd);
					} catch (Throwable e) {

						JOptionPane.showMessageDialog(null, "Invio dati non riuscito\nVerificare o ritentare!");
					}
				}
			}
		} catch (Throwable error) {
					System.out.println("send_data: "+error.getMessage());
		}

		cmd = null;
		st = null;
		rcpts = null;
	}

	/**
	 * Stores the document keys, statement, print job and run level in the shared static fields,
	 * then starts the thread at once. The caller must not reuse the statement or print job until
	 * run has ended the job.
	 */
	public PrintBol(String inAncf, String inClfo, int inProg, Statement inState, PrintJob prtjob, int real) {

		// As a daemon, the thread does not keep the JVM alive on its own.
		setDaemon(true);

		Ancf = inAncf;
		Cliente = inClfo;
		Progressivo = inProg;
		defState = inState;
		Real = real;
		Prtjob = prtjob;

		start();
	}

	/**
	 * Prints the document page by page until print_rows reports the end or the print job returns
	 * no Graphics, then does the post-print steps in order: transport sheet, numbering, invoice
	 * linking, closing and sending the export files, and ending the job.
	 */
	public void run() {

		System.out.println(getClass()+" "+Version.PRINTBOL_RELEASE);

		initialize();

		// Each pass prints one page: numbering, header, rows (which may set finished), then
		// footer.
		while (! finished) {
			graph = Prtjob.getGraphics();
			if (graph != null)
			{

				get_nubo();
				print_head(graph);
				finished = print_rows(graph);
				print_foot(graph);
				
				if (graph != null)
					graph.dispose();
	
				page += 1;

				// crtfat is still true only on the pass where get_nubo allocated a new number, so
				// invoices are created once per note.
				if (crtfat && Real > 0)
					check_fattes();

			}
			else
				finished = true;
		}    

		// The transport sheet goes on its own page of the same job, before the job is ended.
		if (Real >= 2 && prt_scheda)
			print_scheda_trasporto();

		// update_nubo writes again the number assigned on the first page; update_prfa then links
		// rows that the invoicing did not reach.
		update_nubo();
		update_prfa();

		defState = null;

		// Files are closed before sending, so the commands run by send_data see complete records.
		if (outfile) {

			try {
				if (pcsfile != null)
					pcsfile.close();
				if (tracfile != null)
					tracfile.close();
				if (drapfile != null)
					drapfile.close();
				if (tollfile != null)
					tollfile.close();
			} catch (Throwable e) {
			}
			// The drape export uses differently named keys for its recipients and command.
			send_data("outfile.pcssca.rcpt", "outfile.pcssca.mailcmd");
			send_data("outfile.tracram.rcpt", "outfile.tracram.mailcmd");
			send_data("outfile.pcsdrp.clfo", "outfile.pcsdrp.cmd");
			send_data("outfile.pcstol.rcpt", "outfile.pcstol.mailcmd");

			pcsfile = null;
			tracfile = null;
			drapfile = null;
			tollfile = null;

			pcsdata = null;
			tracdata = null;
			drapdata = null;
			tolldata = null;
			
		}

		Ancf = null;
		Cliente = null;
		
		// Ending the job sends all pages to the printer.
		Prtjob.end();
		Prtjob = null;

		System.gc();
	}

	/**
	 * Logs a message after the standard interruption; the page loop does not check the interrupt
	 * flag.
	 */
	public void interrupt() {
		super.interrupt();
		System.out.println("Aiee! Computus interruptus!");
	}
}

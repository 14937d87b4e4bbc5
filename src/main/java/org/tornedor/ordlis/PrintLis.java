/*
 * Prints one page per copy of a customer's price table on an AWT PrintJob, running queries over
 * the connection of a supplied JDBC Statement. The constructor stores its arguments in static
 * fields and calls run. For each copy, run calls initialize, which reloads layout settings from
 * the resource bundle and resets the counters, then draws the page with print_head, print_body and
 * print_foot, and disposes the page. print_head prints the logo, the date and the customer address
 * from ANACLI; print_body prints the band and row grid from ORDLIS; print_foot prints the notes
 * from ORDCOM and the closing lines. All state is static and shared, so prints must not overlap,
 * and initialize must run first because the print methods read the bundle and the date it sets.
 */
package org.tornedor.ordlis;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;

import org.tornedor.util.PTTUtils;

/**
 *
 * <PRE>
 * Print and position the Data gathered from ORDLIS table
 * database to form.
 * </PRE>
 *
 */

class PrintLis {

    /**
     * Loaded by initialize from etc.bolfat.printbol; print_head reads header.location from it with
     * no guard, so it must be loaded before any page is drawn.
     */
    private static ResourceBundle bundle = null;

    static String Cliente = null;
    static String Listino = null;
    static String Pagamen = null;
    /**
     * Bound with Cliente as the first parameter of the ANACLI lookup in print_head; nothing here
     * changes it, so the lookup always uses "C".
     */
    static String Ancf = "C";
    static int Progressivo = 0;
    /**
     * Counted down by run, one page per unit; with zero or less no page is printed, but the job is
     * still ended.
     */
    static int Copies = 1;
    static int Real = 1;

    static PrintJob Prtjob = null;
    static boolean finished = false;
    static boolean crtfat = true;

    static Graphics graph = null;
    static int y = 50;
    static int xL = 30;
    /**
     * Defaults that initialize may replace with halign.x1 to halign.x7; in the shown drawing code
     * only x1 (note lines) and x4 (closing lines) position text, while print_body uses fixed
     * coordinates.
     */
    static int x1 = 40;
    static int x2 = 160;
    static int x3 = 250;
    static int x4 = 300;
    static int x5 = 370;
    static int x6 = 440;
    static int x7 = 510;
    static int xR = 570;
    /**
     * Baseline of the next note line: print_foot starts at 460 and adds 13 per line, so 22 lines
     * fit above the closing text at 745, the 22nd falling at 460+21*13=733.
     */
    static int y_rel = 325;
    static int totlength = 18;
    static int nubo = 0;
    /**
     * Printed in the header; initialize sets it back to 1 for every copy, so each copy shows page
     * 1.
     */
    static int page = 1;
    static int ix = -1;
    static int footStart = 620;

    static int TOT_ncol = 0;
    static double TOT_kglo = 0.0;
    static double TOT_kgne = 0.0;
    static double TOT_qtlo = 0.0;
    static double TOT_qtne = 0.0;

    static String bftunm = null;
    static String txab = null;

    /**
     * Toolkit.getImage loads lazily, so this default path is read only when the image is tracked
     * or drawn; initialize replaces it with header.logo when that key exists.
     */
    static Image prtlogo = Toolkit.
                getDefaultToolkit().
                getImage("images/prtlogo.gif");

    /**
     * Set to the current time by initialize and used both for the deadline check and for the date
     * in the header.
     */
    static Date dabo = null;

    static NumberFormat form = NumberFormat.getInstance();
    /**
     * Formats each price with grouping and exactly two decimals in the default locale's symbols,
     * e.g. 1234.5 becomes 1,234.50 with English symbols.
     */
    static DecimalFormat dform = new DecimalFormat("#,##0.00");

    /**
     * Only its connection is used, to prepare the three queries; run clears it after the last
     * copy.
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
     * Called by run at the start of every copy, so each copy reloads its settings and starts from
     * the same counters.
     */
    static void initialize() {

        bundle = java.util.ResourceBundle.getBundle("etc.bolfat.printbol");

        // Each setting has its own try, so a missing or malformed key keeps its default while the
        // others still load.
        try {
            prtlogo = Toolkit.getDefaultToolkit().getImage(bundle.getString("header.logo"));
        } catch (Throwable e) {
        }

        try {
            footStart = Integer.parseInt(bundle.getString("footer.yStart"));
        } catch (Throwable e) {
        }

        // The seven keys share one try: if one is missing or not a number, those read before it
        // keep their new values and the rest keep their defaults.
        try {
            x1 = Integer.parseInt(bundle.getString("halign.x1"));
            x2 = Integer.parseInt(bundle.getString("halign.x2"));
            x3 = Integer.parseInt(bundle.getString("halign.x3"));
            x4 = Integer.parseInt(bundle.getString("halign.x4"));
            x5 = Integer.parseInt(bundle.getString("halign.x5"));
            x6 = Integer.parseInt(bundle.getString("halign.x6"));
            x7 = Integer.parseInt(bundle.getString("halign.x7"));
        } catch (Throwable e) {
        }

        dabo = new java.sql.Date(System.currentTimeMillis());
        try {
            // getMonth is zero-based and getYear counts from 1900, so the right side is
            // (getYear-100)*100 plus the month number; e.g. getYear 125 and getMonth 2 give 2503.
            // A deadline at or below that value stops the JVM with status 3, while a missing or
            // non-numeric key skips the check.
            int deadline = Integer.parseInt(bundle.getString("deadline"));
            if (deadline <= (1 + dabo.getMonth() + (dabo.getYear()-100) * 100)) {
                System.exit(3);
            }
        } catch (Throwable e) {
        }

        finished = false;
        crtfat = true;
        graph = null;
        y_rel = 325;
        nubo = 0;
        ix = -1;

        page = 1;

        TOT_ncol = 0;
        TOT_kglo = 0.0;
        TOT_kgne = 0.0;
        TOT_qtlo = 0.0;
        TOT_qtne = 0.0;

        // The previous copy's queries are closed before they are dropped.
        try { headRes.getStatement().close(); } catch (Throwable e) { }
        // Under JDBC, closing a Statement also closes its current ResultSet; on the first copy
        // these fields are null, and the NullPointerException is swallowed.
        try { defRes.getStatement().close(); } catch (Throwable e) { }
        try { footRes.getStatement().close(); } catch (Throwable e) { }
        headRes = null;
        rowsRes = null;
        footRes = null;

    }

    /**
     * Draws the logo, place and date, page number and title, then the customer's address from
     * ANACLI in the right column at x 350, with one line for each non-null field.
     */
    public static void print_head(Graphics graph) {

        System.out.print("Generating form header...");
        // ImageIcon waits until the logo is loaded; a missing or broken logo is left out.
        if (new ImageIcon(prtlogo).getImageLoadStatus() == MediaTracker.COMPLETE)
            graph.drawImage(prtlogo, 30, 40, 220, 130, null);
        System.out.println(" done");

        graph.setFont(new Font("Courier", Font.PLAIN, 9));
        // The date has no zero padding and adds 1 to the zero-based month and 1900 to getYear,
        // e.g. day 5 of month index 2 prints 5/3/ followed by the four-digit year.
        graph.drawString(bundle.getString("header.location") +
                         ", " + dabo.getDate() +
                         '/' + (dabo.getMonth() + 1) +
                         '/' + (dabo.getYear() + 1900), 350, 140);

        graph.drawString("pag." + page, 540, 140);

        graph.setFont(new Font("Courier", Font.BOLD, 11));
        graph.drawString("TARIFFARIO LAVORAZIONI ORDITURA", 45, 245);

        graph.setFont(new Font("Courier", Font.BOLD, 9));
        try {
            PreparedStatement headStmt = defState.getConnection().prepareStatement(
                "Select aarsoc, aarso2, aaindi, aaind2, aatcap, aaloca, aaprov, " +
                "aanazi " +
                "from ANACLI " +
                "where aaancf = ?" +
                "  and aaclfo = ?");
            headStmt.setString(1, Ancf);
            headStmt.setString(2, Cliente);
            headRes = headStmt.executeQuery();
            headMeta = headRes.getMetaData();
            headRes.next();

            graph.setFont(new Font("Courier", Font.PLAIN, 9));
            graph.drawString(Cliente, 540, 160);
            graph.setFont(new Font("Courier", Font.BOLD, 10));
            graph.drawString(headRes.getString("aarsoc"), 350, 180);
            graph.setFont(new Font("Courier", Font.PLAIN, 9));

            String str = null;
            if ((str = headRes.getString("aarso2")) != null)
                graph.drawString(str, 350, 200);
            if ((str = headRes.getString("aaindi")) != null)
                graph.drawString(str, 350, 215);
            if ((str = headRes.getString("aaind2")) != null)
                graph.drawString(str, 350, 230);
            // The city line needs both the postal code and the locality, and the province is
            // appended in parentheses.
            if (headRes.getString("aatcap") != null &&
                headRes.getString("aaloca") != null)
                graph.drawString(headRes.getString("aatcap") + ' ' +
                                 headRes.getString("aaloca") + " (" +
                                 headRes.getString("aaprov") + ')', 350, 245);
            if ((str = headRes.getString("aanazi")) != null)
                graph.drawString(str, 350, 260);
            str = null;

        } catch (Throwable e) {
            e.printStackTrace();
            System.out.println("print_head: " + e.getMessage());
        }
    }

    // Prints the price table of the list

    public static void print_body(Graphics graph) {

        // Reads the first ORDLIS row for Cliente and Listino and draws a 550x120 grid from y 305
        // to 425: a header row of bands built from olfil1 to olfil5, then up to five rows, each
        // with an olmtc value, up to five prices and a unit label.
        try {

            float fil2 = 0f,  fil3 = 0f, fil4 = 0f, fil5 =0f;

            PreparedStatement defStmt = defState.getConnection().prepareStatement(
                "Select * from ORDLIS " +
                " where olclie = ?" +
                "   and oltlis = ?");
            defStmt.setString(1, Cliente);
            defStmt.setString(2, Listino);
            defRes = defStmt.executeQuery();
            defMeta = defRes.getMetaData();

            // Only the first row is used; if none matches, the first getFloat throws and the catch
            // leaves the page without a table.
            defRes.next();

            // Band N gets a column only when olfilN is above 0, and band 1 always shows; under
            // JDBC, SQL NULL reads as 0 and hides the column.
            fil2 = defRes.getFloat("olfil2");
            fil3 = defRes.getFloat("olfil3");
            fil4 = defRes.getFloat("olfil4");
            fil5 = defRes.getFloat("olfil5");

            graph.drawRect(20,305,550,120);

            graph.setFont(new Font("Serif", Font.PLAIN, 9));
            graph.drawString("Catene fino a MT.",25,320);

            graph.drawLine(95,305,95,425);
            graph.drawString("Fino a FILI " + defRes.getString("olfil1"),97,320);

            graph.drawLine(165, 305, 165, 425);
            if (fil2 > 0f) {
              // From band 2 on, each header names its range from the previous limit to its own,
              // e.g. olfil1 100 and olfil2 200 print "da 100 a 200" at x 167.
              graph.drawString("da " +
                defRes.getString("olfil1") + " a " +
                defRes.getString("olfil2"),167,320);
                // The line closing a band is drawn only with that band; the lines at x 95, 165 and
                // 445 are always drawn.
                graph.drawLine(235, 305, 235, 425);
            }

            if (fil3 > 0f) {
                graph.drawString("da " +
                defRes.getString("olfil2") + " a " +
                defRes.getString("olfil3"),237,320);
                graph.drawLine(305, 305, 305, 425);
            }

            if (fil4 > 0f) graph.drawString("da "  +
                defRes.getString("olfil3") + " a " +
                defRes.getString("olfil4"),307,320);
            if (fil4 > 0f) graph.drawLine(375, 305, 375, 425);

            if (fil5 > 0f) {
                graph.drawString("da " +
                defRes.getString("olfil4") + " a " +
                defRes.getString("olfil5"),377,320);
            }

            graph.drawLine(445, 305, 445, 425);

            // unit label per row, chosen by the row's first price
            graph.setFont(new Font("Serif", Font.PLAIN, 9));
            // A price of exactly 5 or less gives "EUR / Metro", e.g. 12.00 gives Catena and 0.80
            // gives Metro; the labels appear for all five rows even when a row itself is hidden.
            if (defRes.getFloat("olpr01") > 5)
                graph.drawString("EUR / Catena",448,340);
            else graph.drawString("EUR / Metro",448,340);

            if (defRes.getFloat("olpr06") > 5)
                graph.drawString("EUR / Catena",448,360);
            else graph.drawString("EUR / Metro",448,360);

            if (defRes.getFloat("olpr11") > 5)
                graph.drawString("EUR / Catena",448,380);
            else graph.drawString("EUR / Metro",448,380);

            if (defRes.getFloat("olpr16") > 5)
                graph.drawString("EUR / Catena",448,400);
            else graph.drawString("EUR / Metro",448,400);

            if (defRes.getFloat("olpr21") > 5)
                graph.drawString("EUR / Catena",448,420);
            else graph.drawString("EUR / Metro",448,420);

            graph.setFont(new Font("Courier", Font.PLAIN, 9));

            graph.drawLine(20,325,570,325);

            // Row 1 always prints; row r shows olmtcr and then prices olpr(5r-4) to olpr(5r), one
            // for each shown band at x 90, 160, 230, 300 and 370, e.g. row 3, band 4 is olpr14.
            graph.drawString(PTTUtils.alignRight(defRes.getString("olmtc1"),5),50,340);
            graph.drawString(PTTUtils.alignRight(dform.format(defRes.getFloat("olpr01")),12),90,340);
            if (fil2 > 0f)
                graph.drawString(PTTUtils.alignRight(dform.format(defRes.getFloat("olpr02")),12),160,340);
            if (fil3 > 0f)
                graph.drawString(PTTUtils.alignRight(dform.format(defRes.getFloat("olpr03")),12),230,340);
            if (fil4 > 0f)
                graph.drawString(PTTUtils.alignRight(dform.format(defRes.getFloat("olpr04")),12),300,340);
            if (fil5 > 0f)
                graph.drawString(PTTUtils.alignRight(dform.format(defRes.getFloat("olpr05")),12),370,340);

            graph.drawLine(20,345,570,345);

            // Rows 2 to 5 and their lower rule appear only when their olmtc value is above 0;
            // getInt reads SQL NULL as 0.
            if (defRes.getInt("olmtc2") > 0) {
                graph.drawString(PTTUtils.alignRight(defRes.getString("olmtc2"),5),50,360);
                graph.drawString(PTTUtils.alignRight(dform.format(defRes.getFloat("olpr06")),12),90,360);
                if (fil2 > 0f)
                    graph.drawString(PTTUtils.alignRight(dform.format(defRes.getFloat("olpr07")),12),160,360);
                if (fil3 > 0f)
                    graph.drawString(PTTUtils.alignRight(dform.format(defRes.getFloat("olpr08")),12),230,360);
                if (fil4 > 0f)
                    graph.drawString(PTTUtils.alignRight(dform.format(defRes.getFloat("olpr09")),12),300,360);
                if (fil5 > 0f)
                    graph.drawString(PTTUtils.alignRight(dform.format(defRes.getFloat("olpr10")),12),370,360);

                graph.drawLine(20,365,570,365);
            }

            if (defRes.getInt("olmtc3") > 0) {
                graph.drawString(PTTUtils.alignRight(defRes.getString("olmtc3"),5),50,380);
                graph.drawString(PTTUtils.alignRight(dform.format(defRes.getFloat("olpr11")),12),90,380);
                if (fil2 > 0f)
                    graph.drawString(PTTUtils.alignRight(dform.format(defRes.getFloat("olpr12")),12),160,380);
                if (fil3 > 0f)
                    graph.drawString(PTTUtils.alignRight(dform.format(defRes.getFloat("olpr13")),12),230,380);
                if (fil4 > 0f)
                    graph.drawString(PTTUtils.alignRight(dform.format(defRes.getFloat("olpr14")),12),300,380);
                if (fil5 > 0f)
                    graph.drawString(PTTUtils.alignRight(dform.format(defRes.getFloat("olpr15")),12),370,380);

                graph.drawLine(20,385,570,385);
            }

            if (defRes.getInt("olmtc4") > 0) {
                graph.drawString(PTTUtils.alignRight(defRes.getString("olmtc4"),5),50,400);
                graph.drawString(PTTUtils.alignRight(dform.format(defRes.getFloat("olpr16")),12),90,400);
                if (fil2 > 0f)
                    graph.drawString(PTTUtils.alignRight(dform.format(defRes.getFloat("olpr17")),12),160,400);
                if (fil3 > 0f)
                    graph.drawString(PTTUtils.alignRight(dform.format(defRes.getFloat("olpr18")),12),230,400);
                if (fil4 > 0f)
                    graph.drawString(PTTUtils.alignRight(dform.format(defRes.getFloat("olpr19")),12),300,400);
                if (fil5 > 0f)
                    graph.drawString(PTTUtils.alignRight(dform.format(defRes.getFloat("olpr20")),12),370,400);

                graph.drawLine(20,405,570,405);
            }

            if (defRes.getInt("olmtc5") > 0) {
                graph.drawString(PTTUtils.alignRight(defRes.getString("olmtc5"),5),50,420);
                graph.drawString(PTTUtils.alignRight(dform.format(defRes.getFloat("olpr21")),12),90,420);
                if (fil2 > 0f)
                    graph.drawString(PTTUtils.alignRight(dform.format(defRes.getFloat("olpr22")),12),160,420);
                if (fil3 > 0f)
                    graph.drawString(PTTUtils.alignRight(dform.format(defRes.getFloat("olpr23")),12),230,420);
                if (fil4 > 0f)
                    graph.drawString(PTTUtils.alignRight(dform.format(defRes.getFloat("olpr24")),12),300,420);
                if (fil5 > 0f)
                    graph.drawString(PTTUtils.alignRight(dform.format(defRes.getFloat("olpr25")),12),370,420);
            }

            // The bottom rule closes the grid whether or not row 5 printed.
            graph.drawLine(20,425,570,425);

            fil2 = 0f; fil3 = 0f; fil4 = 0f; fil5 = 0f;

        } catch (Throwable e) {
            e.printStackTrace();
            System.out.println("print_body: " + e.getMessage());
        }
    }

    public static void print_foot (Graphics graph) {

        try {
            System.out.println("Writing footer...");

            // This inner try means a failure in loading the notes is logged and the notes are
            // skipped, while the closing lines below still print.
            try {
                PreparedStatement footStmt = defState.getConnection().prepareStatement(
                    "Select ocnot1 " +
                    "from ORDCOM " +
                    " where occlie = ?" +
                    "   and octlis = ?");
                footStmt.setString(1, Cliente);
                footStmt.setString(2, Listino);
                footRes = footStmt.executeQuery();
                footMeta = footRes.getMetaData();
                footRes.next();

                graph.setFont(new Font("Courier", Font.PLAIN, 9));
                y_rel = 460;

                String tstr = footRes.getString("ocnot1");

                if (tstr != null) {
                    // Splits on newline and NUL, and StringTokenizer drops empty tokens, so blank
                    // lines vanish; e.g. "A\n\nB" prints two lines at y 460 and 473.
                    StringTokenizer st = new StringTokenizer(tstr, "\n\0");
                    String str = null;
                    while (st.hasMoreTokens()) {
                        str = st.nextToken();
                        graph.drawString(str, x1, y_rel);
                        y_rel += 13;
                    }
                    str = null;
                    tstr = null;
                }
            } catch (Throwable e) {
                System.out.println("print_foot: " + e.getMessage());
            }

            graph.setFont(new Font("Courier", Font.PLAIN, 10));
            // Drawn at the fixed heights 745 and 760, however many note lines came before.
            graph.drawString("Vogliate gradire distinti saluti,", x4, 745);
            graph.drawString("       Ditta Esempio & C.        ", x4, 760);
        } catch (Throwable e) {
            System.out.println("print_foot: " + e.getMessage());
        }
        System.out.println("Page generated.");
    }

    public void run() {

        System.out.println(this.getClass() + " " + Version.PRINTLIS_RELEASE);

        while (Copies > 0) {
            // Reloads settings, resets counters and closes the previous copy's statements before
            // each new page.
            initialize();

            // Each getGraphics call starts a new page; when it returns null, nothing is drawn, yet
            // the copy is still counted.
            graph = Prtjob.getGraphics();
            if (graph != null) {
                print_head(graph);
                print_body(graph);
                print_foot(graph);
                // Under AWT, disposing a PrintJob's Graphics sends the page to the printer, so it
                // must come after all drawing for that page.
                graph.dispose();
            }
            --Copies;
        }

        defState = null;
        Cliente = null;
        // Ends the job after the last page and clears it, so a later print needs a new PrintJob.
        Prtjob.end();
        Prtjob = null;
    }

    /**
     * Performs the whole print before returning; since all fields are static, a second instance
     * started during a print would overwrite the first one's settings.
     */
    public PrintLis(String inClie,
                    String inTlis,
                    String inTpag,
                    Statement inState,
                    PrintJob prtjob,
                    int copies) {

        Cliente = inClie;
        Listino = inTlis;
        Pagamen = inTpag;
        defState = inState;
        Copies = copies;

        Prtjob = prtjob;

        // Runs only after every field is set, because run and the print methods read them.
        run();

    }
}

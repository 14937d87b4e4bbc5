/*
 * Holds one record of invoice input data as package-private mutable String fields plus a boolean
 * flag, with no methods, so other code in the package reads and assigns the fields directly.
 * Fields with the xh prefix come first and those with xb follow; each starts either as six spaces
 * or as a preset code.
 */
package org.tornedor.bolfat;

/**
 * Class for providing a skeleton for the xml invoice format INPUT file
 */

class Rxmlfat {

    /**
     * Public constant string that stays fixed even when a record's fields are reassigned.
     */
    public static final String XMLFAT_VERSION = "1.0";

    /**
     * Starts false; nothing in this class ever sets it.
     */
    boolean xhdone = false;

    /**
     * The six-space default means a field that has not been filled is still non-null and has a
     * fixed length of six.
     */
    String xhidtp = "      ";
    String xhidtc = "      ";
    String xhprog = "      ";
    String xhfmtx = "FPR12";
    String xhcodd = "      ";

    String xhpecd = "      ";
    String xhptiso = "      ";
    String xhppiva = "      ";
    String xhpcfis = "      ";
    String xhprsoc = "      ";
    String xhpindi = "      ";
    String xhpcodp = "      ";
    String xhploca = "      ";
    String xhpprov = "      ";
    String xhptnaz = "      ";
    String xhpregf = "RF01"; // Ordinario

    String xhctiso = "      ";
    String xhcpiva = "      ";
    String xhccfis = "      ";
    String xhcrsoc = "      ";
    String xhcindi = "      ";
    String xhccodp = "      ";
    String xhcloca = "      ";
    String xhcprov = "      ";
    String xhctnaz = "      ";

    String xbgtdoc = "TD01"; // Fattura
    String xbgtval = "EUR";
    String xbgdafa = "      ";
    String xbgnufa = "      ";

    String xbrtype = "      ";
    String xbrtoim = "      ";
    String xbrtiva = "      ";
    String xbrtpag = "      ";

    String xbbolvr = "SI";
    String xbbolim = "      ";
    String xbbolnt = "N1"; // Escluso

    String xbgscon = "      ";
    String xbgmagg = "      ";
    String xbgtoft = "      ";
    String xbgdcft = "Fattura";
    String xbgnote = "      ";
    String xbgdpag = "      ";

    String xbstiva = "      ";
    String xbsnatu = "      ";
    String xbstoim = "      ";
    String xbstoiv = "      ";
    String xbseiva = "I"; // Immediata

    String xbsrifn = "      ";

    String xbpcpag = "      ";
    String xbpmpag = "      ";
    String xbpdasc = "      ";
    String xbptoft = "      ";
    String xbpiban = "      ";
    String xbpcabi = "      "; // abi banca
    String xbpccab = "      "; // cab filiale
}

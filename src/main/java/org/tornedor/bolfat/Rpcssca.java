/*
 * String fields of one record, some preset to blanks of their width and others, such as pjterp and
 * pjqtne, to empty.
 */
package org.tornedor.bolfat;

/**
 * 
 * PCSSCA Data Records Definition.
 * 
 */
class Rpcssca {
	public static final String PCSSCA_VERSION = "1.1";
	String pjterp = "";
	String pjtera = "      ";
	String pjdera = "          ";
	String pjmata = "";
	String pjarti = "        ";
	String pjdise = "      ";
	String pjvari = "    ";
	String pjmtpz = "";
	String pjkgpz = "";
	String pjqtne = "";
}

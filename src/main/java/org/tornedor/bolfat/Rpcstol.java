/*
 * String fields of one record, each preset to a run of blanks sized to its width, beside a version
 * constant.
 */
package org.tornedor.bolfat;

/**
 * 
 * PCSTOL Data Records Definition.
 * 
 */
class Rpcstol {
	public static final String PCSTOL_VERSION = "1.0";
	String pjterp = "      ";
	String pjnubo = "      ";
	String pjdabo = "        ";
	String pjsubb = "      ";
	String pjncat = "          ";
	String pjmtpz = "     ";
	String pjkgpz = "     ";
	String pjmill = "    ";
}

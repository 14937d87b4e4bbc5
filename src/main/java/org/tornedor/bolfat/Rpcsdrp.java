/*
 * Holds one record as string fields, each preset to blanks whose length is that field's width,
 * alongside a version string constant.
 */
package org.tornedor.bolfat;

/**
 * 
 * PCSDRP Data Records Definition.
 * 
 */
class Rpcsdrp {
	public static final String PCSDRP_VERSION = "1.0";
	String pjazia = "  ";
	String pjterp = "      ";
	String pjtcap = "   ";
	String pjncat = "       ";
	String pjnpez = "    ";
	String pjnubo = "          ";
	String pjdabo = "        ";
	String pjmill = "     ";
	String pjntel = "      ";
	String pjmtpz = "     ";
	String pjkgpz = "     ";
	String pjaltz = "     ";
}

/*
 * One record of string fields, each preset to six blanks, with a version string constant alongside
 * them.
 */
package org.tornedor.bolfat;

/**
 * 
 * XMLFAR Data Records Definition.
 * 
 */
class Rxmlfar {
	public static final String XMLFAR_VERSION = "1.0";
	String xblline = "      ";
	String xbldesc = "      ";
	String xblqtne = "      ";
	String xbltunm = "      ";
	String xblprez = "      ";
	String xblscon = "      ";
	String xblmagg = "      ";
	String xblimpo = "      ";
	String xbltiva = "      ";
	String xblnatu = "      ";
}

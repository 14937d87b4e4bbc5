/*
 * Builds and shows the delivery-note editor: main opens a Statement from Bolfat's settings file
 * and hands it to open, which turns the arguments into a BFParms and then sizes and centres the
 * Bolfat window. Tests call open directly with their own Statement.
 */
package org.tornedor.bolfat;

import java.sql.Statement;

import org.tornedor.util.PTTDBUtils;

public class Boltes
{
	// Bolla del cliente args[0] (nessuno: ricerca cliente), in aggiornamento per il progressivo args[1]
	static Bolfat open(String[] args, Statement defState) {

		BFParms bfp = new BFParms();

		bfp.setMode(args.length > 1 ? 'U' : 'I');
		bfp.setCodeType('C');
		bfp.setCode(args.length > 0 ? args[0] : "000000");// customer
		bfp.setDocType('B');
		// A second argument that is not a number makes Integer.parseInt throw
		// NumberFormatException before any window is built.
		bfp.setHeader(args.length > 1 ? Integer.parseInt(args[1]) : 0);

		Bolfat BolfatEditor = new Bolfat(bfp, defState);
		BolfatEditor.pack();
		BolfatEditor.setSize(Bolfat.WIDTH, Bolfat.HEIGHT);
		BolfatEditor.setLocationRelativeTo(null);
		return BolfatEditor;
	}

	public static void main(String[] args) {

		System.out.println("Gestione Bolle v" + Version.BOLTES_RELEASE + " (c)2002-2026 Copyright Acme Soft");

		open(args, PTTDBUtils.createStatement(Bolfat.CONFIG_FILE)).setVisible(true);
		System.exit(0);
	}

}

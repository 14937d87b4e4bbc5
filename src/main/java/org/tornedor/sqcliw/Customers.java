/*
 * A modal Swing dialog that collects one customer record and inserts it as a row of table ANACLI.
 * It uses a prepared statement on the connection behind the Statement it is given. The constructor
 * stores that Statement and an optional code before building the form, because building the form
 * copies the code into the clfo field. OK pads the code fields with zeros, binds the field texts
 * in column order, runs the insert and closes the dialog only if the insert succeeds. Refresh
 * clears the editable fields, and Chiudi or the window close button dispose the dialog without
 * inserting.
 */
package org.tornedor.sqcliw;

import java.awt.BorderLayout;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.border.BevelBorder;

import org.tornedor.util.FixedTextField;

public class Customers extends javax.swing.JDialog {

    /**
     * Customer code passed to the constructor; initComponents copies it into clfo, and null leaves
     * that field empty.
     */
    String inCode = null;
    /**
     * Holds the insert SQL once OK has been pressed; it is rebuilt on every press, so nothing
     * depends on its earlier value.
     */
    String query = null;
    /**
     * Only the Connection behind this Statement is used, to prepare the insert; the Statement
     * itself is not executed here.
     */
    Statement inState;

    /** Creates new form Customers */
    public Customers(Statement defState, String Code) {
        // Both fields must be assigned before initComponents runs, since initComponents reads
        // inCode to prefill clfo.
        inState = defState;
        inCode = Code;
        initComponents();
    }

    /**
     * Opens the form with the customer code field empty, by passing a null code.
     */
    public Customers(Statement defState) {
        this(defState, null);
    }

    /**
     * The text fields already exist here, because field initializers run before the constructor
     * body. This method only creates the labels, panels and buttons, then places everything.
     */
    private void initComponents() {
        panel = new javax.swing.JPanel();
        nocol = new javax.swing.JLabel();
        clfol = new javax.swing.JLabel();
        rsocl = new javax.swing.JLabel();
        indil = new javax.swing.JLabel();
        tcapl = new javax.swing.JLabel();
        nazil = new javax.swing.JLabel();
        local = new javax.swing.JLabel();
        tlisl = new javax.swing.JLabel();
        spedl = new javax.swing.JLabel();
        clspl = new javax.swing.JLabel();
        provl = new javax.swing.JLabel();
        tpagl = new javax.swing.JLabel();
        clfal = new javax.swing.JLabel();
        pival = new javax.swing.JLabel();
        cfisl = new javax.swing.JLabel();
        notel = new javax.swing.JLabel();
        telel = new javax.swing.JLabel();
        nfaxl = new javax.swing.JLabel();
        maill = new javax.swing.JLabel();
        endpane = new javax.swing.JPanel();
        ok_button = new javax.swing.JButton();
        reset_button = new javax.swing.JButton();
        exit_button = new javax.swing.JButton();

        setTitle("Gestione Clienti");
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setModal(true);
        java.awt.Insets is = getInsets();
        // The dialog is fixed at 550 by 500 pixels plus the window insets, and is not resizable,
        // so the absolute positions below always fit.
        setSize(550 + is.left + is.right, 500 + is.top + is.bottom);
        setLocationRelativeTo(getParent());
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });
        // With a null layout, every component is placed only by its setBounds call; a new field
        // needs explicit bounds or it will not show.
        panel.setLayout(null);
        clfo.setBorder(new BevelBorder(BevelBorder.LOWERED));
        panel.add(clfo);
        clfo.setBounds(150, 20, 60, 20);
        // A code given to the constructor appears already filled in, but the user can still edit
        // it before pressing OK.
        if (inCode != null) {
            clfo.setText(inCode);
        }
        noco.setBorder(new BevelBorder(BevelBorder.LOWERED));
        panel.add(noco);
        noco.setBounds(410, 20, 110, 20);
        rso2.setBorder(new BevelBorder(BevelBorder.LOWERED));
        panel.add(rso2);
        rso2.setBounds(150, 80, 370, 20);
        ind2.setBorder(new BevelBorder(BevelBorder.LOWERED));
        panel.add(ind2);
        ind2.setBounds(150, 140, 370, 20);
        ancf.setBorder(new BevelBorder(BevelBorder.LOWERED));
        // ancf is fixed to "C" and read-only, so every inserted row gets that value in aaancf;
        // Refresh also skips this field.
        ancf.setText("C");
        ancf.setEditable(false);
        panel.add(ancf);
        ancf.setBounds(120, 20, 20, 20);
        clfol.setText("Cliente");
        panel.add(clfol);
        clfol.setBounds(30, 20, 60, 20);
        rsocl.setText("Ragione Sociale");
        panel.add(rsocl);
        rsocl.setBounds(30, 50, 112, 20);
        indil.setText("Indirizzo");
        panel.add(indil);
        indil.setBounds(30, 110, 112, 20);
        tcapl.setText("CAP");
        panel.add(tcapl);
        tcapl.setBounds(150, 170, 40, 20);
        nocol.setText("Nome comune");
        panel.add(nocol);
        nocol.setBounds(280, 20, 120, 20);
        loca.setBorder(new BevelBorder(BevelBorder.LOWERED));
        panel.add(loca);
        loca.setBounds(350, 170, 170, 20);
        tcap.setBorder(new BevelBorder(BevelBorder.LOWERED));
        panel.add(tcap);
        tcap.setBounds(200, 170, 50, 20);
        rsoc.setBorder(new BevelBorder(BevelBorder.LOWERED));
        panel.add(rsoc);
        rsoc.setBounds(150, 50, 370, 20);
        indi.setBorder(new BevelBorder(BevelBorder.LOWERED));
        panel.add(indi);
        indi.setBounds(150, 110, 370, 20);
        local.setText("Localita'");
        panel.add(local);
        local.setBounds(270, 170, 70, 20);
        tlisl.setText("Listino");
        panel.add(tlisl);
        tlisl.setBounds(350, 280, 70, 20);
        provl.setText("Provincia");
        panel.add(provl);
        provl.setBounds(150, 200, 70, 20);
        prov.setBorder(new BevelBorder(BevelBorder.LOWERED));
        panel.add(prov);
        prov.setBounds(230, 200, 110, 20);
        nazil.setText("Naz.");
        panel.add(nazil);
        nazil.setBounds(350, 200, 40, 20);
        nazi.setBorder(new BevelBorder(BevelBorder.LOWERED));
        panel.add(nazi);
        nazi.setBounds(410, 200, 110, 20);
        clspl.setText("Cliente Spedizione");
        panel.add(clspl);
        clspl.setBounds(30, 250, 150, 20);
        clsp.setBorder(new BevelBorder(BevelBorder.LOWERED));
        panel.add(clsp);
        clsp.setBounds(190, 250, 60, 20);
        clfal.setText("Cliente Fatturazione");
        panel.add(clfal);
        clfal.setBounds(30, 280, 150, 20);
        clfa.setBorder(new BevelBorder(BevelBorder.LOWERED));
        panel.add(clfa);
        clfa.setBounds(190, 280, 60, 20);
        tlis.setBorder(new BevelBorder(BevelBorder.LOWERED));
        panel.add(tlis);
        tlis.setBounds(470, 280, 50, 20);
        tpagl.setText("Pagamento");
        panel.add(tpagl);
        tpagl.setBounds(350, 250, 90, 20);
        tpag.setBorder(new BevelBorder(BevelBorder.LOWERED));
        panel.add(tpag);
        tpag.setBounds(470, 250, 50, 20);
        spedl.setText("Spedizionieri");
        panel.add(spedl);
        spedl.setBounds(30, 320, 110, 20);
        spe1.setBorder(new BevelBorder(BevelBorder.LOWERED));
        panel.add(spe1);
        spe1.setBounds(190, 320, 60, 20);
        spe2.setBorder(new BevelBorder(BevelBorder.LOWERED));
        panel.add(spe2);
        spe2.setBounds(270, 320, 60, 20);
        spe3.setBorder(new BevelBorder(BevelBorder.LOWERED));
        panel.add(spe3);
        spe3.setBounds(350, 320, 60, 20);
        pival.setText("Partita iva");
        panel.add(pival);
        pival.setBounds(30, 360, 110, 20);
        piva.setBorder(new BevelBorder(BevelBorder.LOWERED));
        panel.add(piva);
        piva.setBounds(190, 360, 220, 20);
        cfisl.setText("Codice Fiscale");
        panel.add(cfisl);
        cfisl.setBounds(30, 390, 110, 20);
        cfis.setBorder(new BevelBorder(BevelBorder.LOWERED));
        panel.add(cfis);
        cfis.setBounds(190, 390, 220, 20);
        notel.setText("Note");
        panel.add(notel);
        notel.setBounds(30, 420, 40, 20);
        fl20.setBorder(new BevelBorder(BevelBorder.LOWERED));
        panel.add(fl20);
        fl20.setBounds(190, 420, 220, 20);
        getContentPane().add(panel, BorderLayout.CENTER);
        // The three buttons sit in endpane, which is added on the south edge below the absolutely
        // laid-out form.
        ok_button.setText("OK");
        ok_button.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ok_buttonActionPerformed(evt);
            }
        });

        endpane.add(ok_button);

        reset_button.setText("Refresh");
        reset_button.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                reset_buttonActionPerformed(evt);
            }
        });

        endpane.add(reset_button);

        exit_button.setText("Chiudi");
        exit_button.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exit_buttonActionPerformed(evt);
            }
        });

        endpane.add(exit_button);

        getContentPane().add(endpane, BorderLayout.SOUTH);
    }

    /** Pads the code fields with leading zeros to six characters */
    private void check_fields() {
        // The padded text is written back into the fields, so the user sees values such as
        // "000042" even if the insert then fails.
        clfo.setText(org.tornedor.util.PTTUtils.alignRightZeros(clfo.getText(), 6));
        clsp.setText(org.tornedor.util.PTTUtils.alignRightZeros(clsp.getText(), 6));
        clfa.setText(org.tornedor.util.PTTUtils.alignRightZeros(clfa.getText(), 6));
        spe1.setText(org.tornedor.util.PTTUtils.alignRightZeros(spe1.getText(), 6));
        spe2.setText(org.tornedor.util.PTTUtils.alignRightZeros(spe2.getText(), 6));
        spe3.setText(org.tornedor.util.PTTUtils.alignRightZeros(spe3.getText(), 6));
    }


    private void ok_buttonActionPerformed(java.awt.event.ActionEvent evt) {
        // Only the customer code is required. With an empty code the click does nothing, with no
        // message, and the dialog stays open.
        if (clfo.getText().length() <= 0) {
            return;
        }

        // Padding must happen before the values are read below, so that the stored codes have
        // their padded form.
        check_fields();

        query = "Insert into ANACLI (aaancf, aaclfo, aaclfa, aaclsp, aanoco, aarsoc, aarso2, aaindi, aaind2, " +
                "aatcap, aaloca, aaprov, aanazi, aatpag, aatlis, aaspe1, aaspe2, aaspe3, aapiva, aacfis, dzfl20) " +
                "values( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        // The order of this array must match the column list in the query: entry i is bound to
        // placeholder i + 1. For example, index 1 (clfo) goes to aaclfo.
        String[] values = {
            ancf.getText(), clfo.getText(), clfa.getText(), clsp.getText(), noco.getText(),
            rsoc.getText(), rso2.getText(), indi.getText(), ind2.getText(), tcap.getText(),
            loca.getText(), prov.getText(), nazi.getText(), tpag.getText(), tlis.getText(),
            spe1.getText(), spe2.getText(), spe3.getText(), piva.getText(), cfis.getText(),
            fl20.getText()
        };

        PreparedStatement ps = null;
        try {
            // A new statement is prepared on each press. The connection itself is not closed here,
            // because it belongs to whoever supplied inState.
            ps = inState.getConnection().prepareStatement(query);
            for (int i = 0; i < values.length; i++) {
                // Every value, including the short tlis and tpag fields, is bound as a string; the
                // database is left to convert it to the column type.
                ps.setString(i + 1, values[i]);
            }
            // The returned row count is not checked; only an SQLException counts as failure.
            ps.executeUpdate();
        } catch (SQLException e) {
            // The stack trace goes to standard error, while the user gets the driver's message in
            // a popup.
            e.printStackTrace();
            // The dialog stays open with what was typed, so the user can correct it or close.
            javax.swing.JOptionPane.showMessageDialog(this, "Inserimento non riuscito\n" + e.getMessage());
            return;
        } finally {
            // The finally block also runs after the return in the catch, so the statement is
            // closed on both paths. ps is still null if prepareStatement itself threw.
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        // The dialog closes once the customer is inserted.
        dispose();
    }

    /**
     * Clears the text of every text field placed on the panel except ancf, including a code
     * prefilled from the constructor. Labels keep their text.
     */
    private void reset_buttonActionPerformed(java.awt.event.ActionEvent evt) {
        for (java.awt.Component c : panel.getComponents()) {
            if (c instanceof javax.swing.JTextField && c != ancf) {
                ((javax.swing.JTextField) c).setText("");
            }
        }
    }

    /**
     * Discards whatever was typed; nothing is written to the database.
     */
    private void exit_buttonActionPerformed(java.awt.event.ActionEvent evt) {
        dispose();
    }

    /** Closes the dialog */
    private void closeDialog(java.awt.event.WindowEvent evt) {
        // Handles the window close button in the same way as Chiudi: nothing is inserted.
        setVisible(false);
        dispose();
    }
    // Variables declaration
    private javax.swing.JPanel panel;
    /**
     * Holds the OK, Refresh and Chiudi buttons.
     */
    private javax.swing.JPanel endpane;
    private javax.swing.JLabel clfol;
    private javax.swing.JLabel rsocl;
    private javax.swing.JLabel indil;
    private javax.swing.JLabel tcapl;
    private javax.swing.JLabel nazil;
    private javax.swing.JLabel nocol;
    private javax.swing.JLabel local;
    private javax.swing.JLabel tlisl;
    private javax.swing.JLabel spedl;
    private javax.swing.JLabel clspl;
    private javax.swing.JLabel provl;
    private javax.swing.JLabel tpagl;
    private javax.swing.JLabel clfal;
    private javax.swing.JLabel notel;
    private javax.swing.JLabel pival;
    private javax.swing.JLabel cfisl;
    private javax.swing.JLabel telel;
    private javax.swing.JLabel nfaxl;
    private javax.swing.JLabel maill;
    /**
     * These fields are created at declaration, so they are not null when initComponents sets their
     * borders, text and bounds.
     */
    private javax.swing.JTextField rso2 = new FixedTextField(30),  ind2 = new FixedTextField(30),  loca = new FixedTextField(20),  tcap = new FixedTextField(8),  rsoc = new FixedTextField(30),  indi = new FixedTextField(30),  clfo = new FixedTextField(6),  nazi = new FixedTextField(10),  noco = new FixedTextField(10),  prov = new FixedTextField(10),  clfa = new FixedTextField(6),  clsp = new FixedTextField(6),  tlis = new FixedTextField(3, true),  tpag = new FixedTextField(3, true),  spe1 = new FixedTextField(6),  spe2 = new FixedTextField(6),  spe3 = new FixedTextField(6),  fl20 = new FixedTextField(20),  ancf = new FixedTextField(1, true),  piva = new FixedTextField(16),  cfis = new FixedTextField(16),  tele = new FixedTextField(30),  nfax = new FixedTextField(30),  mail = new FixedTextField(30);
    private javax.swing.JButton ok_button;
    private javax.swing.JButton reset_button;
    private javax.swing.JButton exit_button;
// End of variables declaration
}

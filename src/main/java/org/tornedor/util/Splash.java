/*
 * A borderless start-up window that shows a logo with the program title beneath it, sized 300 by
 * 190. It is not placed or shown here, so the caller has to position and display it.
 */
package org.tornedor.util;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.border.BevelBorder;

// the start-up window
public class Splash extends JWindow
{
  public Splash() {
    JLabel label = new JLabel("Gestione Bolle Fatture", new ImageIcon("images/prtlogo.gif"), JLabel.CENTER);
    label.setHorizontalTextPosition(JLabel.CENTER);
    label.setVerticalTextPosition(JLabel.BOTTOM);
    label.setBorder(new BevelBorder(BevelBorder.RAISED));
    getContentPane().add(label, BorderLayout.CENTER);
    setSize(300, 190);
  }
}

/*
 * A text field whose document caps its content at len characters, and upper-cases what is typed or
 * pasted when upper is set.
 */
package org.tornedor.util;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

// a text field that takes at most len characters, upper case if asked
public class FixedTextField extends JTextField
{
  public FixedTextField(int len) {
    this(len, false);
  }

  public FixedTextField(final int len, final boolean upper) {
    super(len);
    setDocument(new PlainDocument() {
      public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (str == null) return;
        if (upper) str = str.toUpperCase();
        int room = len - getLength();
        // A paste longer than the room left is cut to fit: with len 6 and 4 characters already in
        // the field, only the first 2 are kept. A full field takes nothing.
        if (room > 0) super.insertString(offs, str.length() > room ? str.substring(0, room) : str, a);
      }
    });
  }
}

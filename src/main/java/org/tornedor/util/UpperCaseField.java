/*
 * A text field whose document upper-cases every inserted string, including the initial text given
 * to the constructor, because that text is inserted through the same document.
 */
package org.tornedor.util;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class UpperCaseField extends JTextField
{
  public UpperCaseField(String text) {
    super(new PlainDocument() {
      public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (str != null) super.insertString(offs, str.toUpperCase(), a);
      }
    }, text, 1);
  }
}

/*
 * A right-aligned number field whose document checks each insert against the whole text the insert
 * would produce, and drops the insert if that text is refused.
 */
package org.tornedor.util;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

// a number field: digits, a point and a sign; what is typed keeps to len integer digits and the decimals
public class FloatField extends JTextField
{
  public FloatField() {
    this(10);
  }

  public FloatField(int len) {
    this(len, 4);
  }

  public FloatField(final int len, final int decimals) {
    super(len + decimals + 2);
    setHorizontalAlignment(JTextField.RIGHT);
    setDocument(new PlainDocument() {
      public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (str == null) return;
        String text = new StringBuilder(getText(0, getLength())).insert(offs, str).toString();
        // The resulting text must be an optional minus, then digits, then at most one point
        // followed by digits. A lone "-" or "." passes, so typing can start with either.
        if (!text.matches("-?[0-9]*(\\.[0-9]*)?")) return;
        int point = text.indexOf('.');
        String ints = (point < 0 ? text : text.substring(0, point)).replace("-", "");
        // The length limits apply only to one-character inserts, so pasted or set text is not
        // limited. For example, with len 10 and decimals 4, typing a fifth decimal is refused.
        if (str.length() == 1 && (ints.length() > len || (point >= 0 && text.length() - point - 1 > decimals))) return;
        super.insertString(offs, str, a);
      }
    });
  }
}

package org.tornedor.util;

// a date typed as yyyy-mm-dd, the form the SQL compares
public class DateField extends javax.swing.JTextField
{
  public DateField() {
    super(10);
    setDocument(new javax.swing.text.PlainDocument() {
      public void insertString(int offs, String str, javax.swing.text.AttributeSet a) throws javax.swing.text.BadLocationException {
        if (str != null && getLength() + str.length() <= 10 && PTTUtils.validate(str, "0123456789-")) super.insertString(offs, str, a);
      }
    });
  }
}

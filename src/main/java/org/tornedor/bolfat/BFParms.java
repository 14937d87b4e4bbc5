/*
 * Holds, under an optional name, the settings for one bill: mode, customer or supplier code and
 * its type, document type, causal, price list, and header and row numbers. Setters are
 * package-private, so only code in this package can fill an instance. The char constants give the
 * values that the mode, code type and document type fields take.
 */
package org.tornedor.bolfat;

/**
 * Tutti i parametri necessari per creare una Bolla fatturata.
 * Mode, CodeType, Code, DocType, Causal, Listino, Header, Row
 *
 */
public class BFParms {
	public static final char M_INSERT = 'I';
	public static final char M_UPDATE = 'U';
	public static final char CT_CUST   = 'C';
	public static final char CT_FORN  = 'F';
	public static final char DT_BOLL  = 'B';
	public static final char DT_FATT  = 'F';
    private String Name;
	private char   Mode;
    private char   CodeType;
    private String Code;
    private char   DocType;
    private String Causal;
    private String Listino;
	private int   Header;
	private int   Row;
	
	public BFParms(String Name) {
		this.setName(Name);
	}
	/**
	 * With no argument the name stays null, so toString then starts with "null".
	 */
	public BFParms() {
		this(null);
	}

	void setName(String Name) {
		this.Name = Name;
	}
	public String getName() {
		return Name;
	}
	
	@Override
	public String toString() {
		// Unset string fields print as "null" and the two int fields as 0.
		return Name +" "+Code+" "+Causal+" "+Header+" "+Row;
	}
	
	void setMode(char Mode) {
		this.Mode = Mode;
	}
	char getMode() {
		return Mode;
	}
	
	void setCodeType(char CodeType) {
		this.CodeType = CodeType;
	}
	char getCodeType() {
		return CodeType;
	}
	
	void setCode(String Code) {
		this.Code = Code;
	}
	public String getCode() {
		return Code;
	}
	
	void setDocType(char DocType) {
		this.DocType = DocType;
	}
	char getDocType() {
		return DocType;
	}
	
	void setCausal(String Causal) {
		this.Causal = Causal;
	}
	public String getCausal() {
		return Causal;
	}
	
	void setListino(String Listino) {
		this.Listino = Listino;
	}
	public String getListino() {
		return Listino;
	}
	
	void setHeader(int Header) {
		this.Header = Header;
	}
	int getHeader() {
		return Header;
	}
	
	void setRow(int Row) {
		this.Row = Row;
	}
	int getRow() {
		return Row;
	}
	
}

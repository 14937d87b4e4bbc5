/*
 * Reads piece movements from an iSeries host and writes them as bills into the local BOLTES header
 * table and BOLFAT row table, then offers to print each bill. All the work runs inside the
 * constructor. It opens a local statement and an iSeries statement, then calls write_bolfat once
 * or twice. Each call creates at most one header through write_boltes and prices each row through
 * check_tlis. The field prbo carries the current bill number between these methods and decides
 * whether print_bol runs; main then closes the connections through cleanUp.
 */
package org.tornedor.bolfat;

import java.awt.Frame;
import java.awt.JobAttributes;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import org.tornedor.iseries.AsJDBC;
import org.tornedor.jdbc.JDBCAdapter;
import org.tornedor.util.PTTDBUtils;
import org.tornedor.util.PTTUtils;

public class BolfatMaker {
    static final String CONFIG_FILE = "/etc/db/bolfat.properties";
    /**
     * Columns that write_bolfat reads for each piece: pmncat and pmnpez identify it, while pmmill
     * and pmsubb feed check_tlis.
     */
    static final String SELECT = "pmarti, pmdise, pmvari, pmncat, pmnpez, pmmtpz, pmmtbo, pmkgpz, pmmill, pmsubb";
    private Properties bolfatProps = null;
    private static ResourceBundle mkrbundle = null;
	private static ResourceBundle prtbundle = null;
    /**
     * Bill number for the current pass: 0 before a header exists, -1 after a failed header insert
     * or after an empty header is deleted; print_bol runs only when it is positive.
     */
    int prbo=0;
    String iSeries = null;
    Bolfat BolfatAdder = null;
    PrintBol prtbol = null;

	/** il SQLStatement */
	String query;

    PTTDBUtils pttdb = null;
    JDBCAdapter jdbc = null;

	Statement defState, iState;
	ResultSet defRes;
	ResultSetMetaData defMeta;
	AsJDBC asj=null;
	Connection conn=null;

	public BolfatMaker() {
		try {
			bolfatProps = PTTUtils.getProperties(CONFIG_FILE);
			pttdb = new PTTDBUtils();
			jdbc = PTTDBUtils.createAdapter(bolfatProps.getProperty("pttdb.configFile"));
            // defState does every read and write on BOLTES, BOLFAT and ORDLIS, and its connection
            // prepares the inserts; iState only reads the iSeries.
            defState=pttdb.createDefConn(PTTDBUtils.cfgURL,PTTDBUtils.cfgDriver,PTTDBUtils.cfgUser,PTTDBUtils.cfgPassw);
            
			try {
				mkrbundle = ResourceBundle.getBundle("etc.bolfat.bolfatmaker");
				iSeries = mkrbundle.getString("iSeriesHost");
			}catch(Throwable error){
				PTTUtils.notify_error("BolfatMaker: ", error);
				iSeries = "iseries";
			}

			asj = new AsJDBC();
			conn = asj.connect(iSeries);
			try {
				iState=conn.createStatement();
			} catch(Throwable error){
				PTTUtils.notify_error("BolfatMaker AsJDBC: ", error);
				System.exit(1);
			}

            // getString throws when a key is absent; the outer catch then reports the error and no
            // bill is written.
            String Ancf = mkrbundle.getString("boltes.btancf");
            String Clfo = mkrbundle.getString("boltes.btclfo");
            String Tlis = mkrbundle.getString("boltes.bttlis");
            String Limit = mkrbundle.getString("boltes.cmp.pmncatLimit");
            String andWhere = "";
            
            // A limit of 1 to 7 characters splits pieces by pmncat: with Limit 500, a piece with
            // pmncat 500 goes to Clfo in this pass, and one with 501 goes to ClfoCMP in the
            // second.
            if(Limit!=null && Limit.trim().length()>0 && Limit.trim().length()<=7){
                andWhere=" and PMNCAT <= "+Limit.trim()+" ";
            }
            write_bolfat(Ancf,Clfo,Tlis,andWhere);
			if(prbo>0) {
				print_bol(Ancf,Clfo);
			}
			
            // Without this reset, a positive prbo from the first pass would make the second pass
            // add its rows under the first bill instead of writing its own header.
            prbo=0;
            String ClfoCMP = mkrbundle.getString("boltes.cmp.btclfo");
            
            // The second pass runs only for a six-character code. With a blank Limit, both passes
            // keep an empty filter, and pieces billed in the first pass are skipped by the
            // duplicate check in write_bolfat.
            if(ClfoCMP!=null && ClfoCMP.length()==6) {
                if(Limit!=null && Limit.trim().length()>0 && Limit.trim().length()<=7){
                    andWhere=" and PMNCAT >  "+Limit.trim()+" ";
                }
                write_bolfat(Ancf,ClfoCMP,Tlis,andWhere);
    			if(prbo>0) {
    				print_bol(Ancf,ClfoCMP);
    			}
            }

            Thread.sleep(3000);
		} catch(Throwable error){
			PTTUtils.notify_error("BolfatMaker: ", error);
		}
    }

    /**
     * Sets prbo to one more than the highest btprbo stored for this Ancf and Clfo, so 41 gives 42.
     * btncol, btkglo, btkgne and btkgta are written as 0, bttpag as an empty string and btflgx as
     * 'D'; the other texts come from the bolfatmaker bundle.
     */
    private void write_boltes(String Ancf, String Clfo, String Tlis) {
        // If the insert fails, prbo is set to -1 so that no rows are written under it.
        prbo=0;
		try{
			defRes=defState.executeQuery("Select max(btprbo) from BOLTES "+
                               " where btancf = '"+Ancf+"' "+
                               "  and btclfo = '"+Clfo+"'");
			if(defRes!=null) {
				defMeta = defRes.getMetaData();
				defRes.next();
				// nessuna bolla precedente: max() restituisce null, si parte da 1
				Object maxPrbo = defRes.getObject(1);
				prbo = (maxPrbo==null ? 0 : Integer.parseInt(maxPrbo.toString()))+1;
			}
	
			query="Insert into BOLTES "+
                "(btancf, btclfo, btprbo, "+
                "btclsp, bttxab, btdxab,  "+
                "btncol, btkglo, btkgne, "+
                "btkgta, bttlis, bttpag,  "+
                "btaspe, btnote, btflgx) "+
                "values(?, ?,  "+
                prbo+" , ?, ?, ?,  "+
                "0 , 0 , 0 , 0 , ?, '', ?, ?, 'D')";
			PreparedStatement insTes = defState.getConnection().prepareStatement(query);
			try {
				insTes.setString(1, Ancf);
				insTes.setString(2, Clfo);
				insTes.setString(3, mkrbundle.getString("boltes.btclsp"));
				insTes.setString(4, mkrbundle.getString("boltes.bttxab"));
				insTes.setString(5, mkrbundle.getString("boltes.btdxab"));
				insTes.setString(6, Tlis);
				insTes.setString(7, mkrbundle.getString("boltes.btaspe"));
				insTes.setString(8, mkrbundle.getString("boltes.btnote"));
				insTes.executeUpdate();
			} finally {
				insTes.close();
			}
			
        } catch(Throwable error){
            PTTUtils.notify_error("BolfatMaker.write_boltes: ",error);
            prbo=-1;
        }
    }
    
    /**
     * Writes one BOLFAT row for each selected piece not yet billed, numbering rows from 1 in pbri
     * under header prbo. The header is created on the first piece, so an empty selection writes
     * nothing. If every piece was already billed, the header is deleted and prbo is set to -1, so
     * the caller skips printing.
     */
    void write_bolfat(String Ancf, String Clfo, String Tlis, String andWhere) {
        try{
            int   pbri=0;
            ResultSet rs=iState.executeQuery("select "+SELECT+" from "+
                              mkrbundle.getString("pezmov.lf")+
                              " where PMTERP = '"+
                              mkrbundle.getString("pezmov.pmterp")+"' "+
                              andWhere+
                              " order by "+
                              mkrbundle.getString("pezmov.orderBy"));
            while(rs.next()) {
				// Once the header exists prbo stays positive, so only the first piece enters here.
				if(prbo<=0){
                    write_boltes(Ancf, Clfo, Tlis);
                    // No header was written: no rows and no print.
                    if(prbo<=0) break;
                }
                
                // A piece counts as billed when any BOLFAT row, under any bill, has its pmncat and
                // pmnpez.
                defRes=defState.executeQuery("Select bfprbo from BOLFAT "+
                                 " where bfncat = "+rs.getString("pmncat")+
                                 "    and bfnpez = "+rs.getString("pmnpez")+" ");
                if(defRes!=null && defRes.next()) {
                    defMeta = defRes.getMetaData();
                    System.out.println("!! Pezza "+rs.getString("pmncat")+" "+
                                       rs.getString("pmnpez")+" gia' in bolla "+
                                       defRes.getString("bfprbo")+"!");
                    continue;
                }

                pbri++;
                // impo is the price times pmmill, for example 2.5 × 40 = 100; a 999 returned by
                // check_tlis is written as is.
                float prez=check_tlis(Clfo, Tlis, rs.getString("pmncat"), rs.getString("pmarti").trim(), rs.getFloat("pmmill"), rs.getFloat("pmsubb"));
                double impo = prez*rs.getDouble("pmmill");
                // bfkglo and bfkgne both take pmkgpz, bfqtlo and bfqtne both take pmmill, bfkgta
                // and bfqtbo are 0, and bfqtgg takes pmmtpz; the ten placeholders are filled
                // below.
                PreparedStatement insRow = defState.getConnection().prepareStatement("insert into BOLFAT "+
                                "(bfancf, "+
                                "bfclfo, "+
                                "bfprbo, "+
                                "bfpbri, "+
                                "bftcfr, "+
                                "bfdcfr, "+
                                "bfardi, "+
                                "bfarti, "+ //Codice
                                "bfdise, "+
                                "bfvari, "+
                                "bfncat, "+
                                "bfnpez, "+
                                "bftlis, "+
                                "bfprez, "+
                                "bfimpo, "+
                                "bfkglo, "+
                                "bfkgne, "+
                                "bfkgta, "+
                                "bftunm, "+
                                "bfqtlo, "+
                                "bfqtne, "+
                                "bfqtbo, "+
                                "bfqtgg ) "+
                                "values(?, ?,  "+
                                prbo+" ,  "+
                                pbri+" , ?, ?, ?, ?, ?, ?,  "+
                                rs.getString("pmncat")+" ,  "+
                                rs.getString("pmnpez")+" , ?,  "+
                                prez+" ,  "+  // bfprez
                                impo+" ,  "+    // bfimpo
                                rs.getString("pmkgpz")+" ,  "+
                                rs.getString("pmkgpz")+" ,  "+
                                "0 , ?,  "+
                                rs.getString("pmmill")+" ,  "+
                                rs.getString("pmmill")+" ,  "+
                                "0 ,  "+
                                rs.getString("pmmtpz")+
                                ")");
                try {
                    insRow.setString(1, Ancf);
                    insRow.setString(2, Clfo);
                    insRow.setString(3, mkrbundle.getString("bolfat.bftcfr"));
                    insRow.setString(4, mkrbundle.getString("bolfat.bfdcfr"));
                    // bfardi joins the trimmed pmarti and pmdise with a slash, so "A12 " and "D7 "
                    // give "A12/D7".
                    insRow.setString(5, rs.getString("pmarti").trim()+"/"+rs.getString("pmdise").trim());
                    insRow.setString(6, rs.getString("pmarti"));
                    insRow.setString(7, rs.getString("pmdise"));
                    insRow.setString(8, rs.getString("pmvari"));
                    insRow.setString(9, Tlis);
                    insRow.setString(10, mkrbundle.getString("bolfat.bftunm"));
                    insRow.executeUpdate();
                } finally {
                    insRow.close();
                }
            }
            rs.close();
            // The prbo>0 test limits the delete to a header that exists; it is skipped when the
            // loop broke without one.
            if(pbri<=0 && prbo>0){
                System.out.println("Non ho scritto alcuna riga, elimino la testata...");
				PTTDBUtils.execQuery(defState,"Delete from BOLTES "+
					" where btancf = '"+Ancf+"' "+
					"  and btclfo = '"+Clfo+"' "+
					"  and btprbo =  "+prbo+" ");
				prbo=-1;
            } else {
                System.out.println("Scritte "+pbri+" righe.");
            }
        } catch(Throwable error){
            PTTUtils.notify_error("BolfatMaker.write_bolfat: ",error);
        }
    }
    
    /**
     * Looks up the ORDLIS row for this customer, price list and first token of ardi, split on
     * space, hyphen or slash. It retries with an empty dzfl20 when ardi is blank or that row is
     * missing. It returns 999 when fili or mtct is zero, no row is found, the chosen price is not
     * positive, or any exception occurs.
     */
    float check_tlis(String Clfo, String Tlis, String ncat  , String ardi, float fili, float mtct) {
        PreparedStatement lisStmt=null;
        try{
            ResultSet lisRes=null;
            lisStmt=defState.getConnection().prepareStatement("Select *  from ORDLIS  where olclie = ?   and oltlis = ?   and dzfl20 = ?");
            lisStmt.setString(1, Clfo);
            lisStmt.setString(2, Tlis.trim());
    		if(!ardi.trim().equals("")){
                StringTokenizer st = new StringTokenizer(ardi, " -/");
                lisStmt.setString(3, st.nextToken());
                lisRes=lisStmt.executeQuery();
                lisRes.next();
                st=null;               
            }
            
            // After next() runs past the end, getRow() returns 0, which marks an empty result.
            if(ardi.trim().equals("") || lisRes.getRow()<=0){
                lisStmt.setString(3, "");
                lisRes=lisStmt.executeQuery();
                lisRes.next();
            }
            
            if(lisRes.getRow()>0) {
                float metri = mtct;
    			float prezzo=0;
                // Above a filled top limit the top band applies: x=5, y=4.
                int x=5, y=4;
                String prezCol="";
                
                if(fili==0 || metri==0)
                {
                    System.out.println("Fili/Colpi o Metri catena assenti, controllare prezzo!!! ("+ncat.trim()+")");
                    return 999;
                }
        
                // The fili bands olfil1..olfil5 give x from 1 to 5. A band limit of 0 ends the
                // table, and the last filled band stays open upward.
                if(fili<=lisRes.getInt("olfil1")) 
                {
                    x=1;
                }
                else for(int xx=1;xx<5; xx++)
                {
                    if(lisRes.getInt("olfil"+String.valueOf(xx+1))>0){
                        if(fili>lisRes.getInt("olfil"+String.valueOf(xx)) && fili<=lisRes.getInt("olfil"+String.valueOf(xx+1)))
                        {
                            x=xx+1;
                            break;
                        }
                    }
                    else {
                        if(fili>lisRes.getInt("olfil"+String.valueOf(xx)))
                        {
                            x=xx;
                            break;
                        }
                    }
                }
        
                if(metri<=lisRes.getInt("olmtc1"))
                {
                    y=0;
                }
                else for(int yy=1; yy<5; yy++)
                {
                    if(lisRes.getInt("olmtc"+String.valueOf(yy+1))>0){
                        if(metri>lisRes.getInt("olmtc"+String.valueOf(yy)) && metri<=lisRes.getInt("olmtc"+String.valueOf(yy+1)))
                        {
                            y=yy;
                            break;
                        }
                    }
                    else{
                        if(metri>lisRes.getInt("olmtc"+String.valueOf(yy)))
                        {
                            y=yy-1;
                            break;
                        }
                    }
                }
                // colonna prezzo: 5 fasce fili per ogni fascia metri
                x+=y*5;
                // x=3 with y=1 gives column 8, read as olpr08, and x=3 with y=2 gives olpr13; x
                // ranges from 1 to 25, so the name has two digits.
                if(x<10){
                    prezCol="olpr0"+String.valueOf(x);
                } else {
                    prezCol="olpr"+String.valueOf(x);
                }
                prezzo = lisRes.getFloat(prezCol);
				// A price of zero or less falls through to the 999 return below.
				if(prezzo>0){
                	return prezzo;
                }
            }
        } catch(SQLException se){
            System.out.println("BolfatMaker.check_tlis se: "+se);
        } catch(Throwable ee){
            System.out.println("BolfatMaker.check_tlis ee: "+ee);
        } finally {
            if(lisStmt!=null){
                try{
                    lisStmt.close();
                } catch(SQLException se){
                }
            }
        }

		System.out.println("Prezzo non trovato, verificare!!! ("+ncat.trim()+")");
        return 999;
    }

	/**
	 * The dialog's default is the printType index from the printbol bundle, or 1 when that can't
	 * be read. The chosen index, 0 to 2, goes to PrintBol as real, and cancelling the dialog ends
	 * the method without printing.
	 */
	private void print_bol(String Ancf, String Clfo) {

		try {
			Object[] opts = {"Prova", "Reale", "Reale con Scheda Trasporto"};
			Object prtType = null;
			int pt=1, real=0;

			try{
				prtbundle=ResourceBundle.getBundle("etc.bolfat.printbol");
				pt = Integer.parseInt(prtbundle.getString("printType"));
			} catch(Throwable error){
				pt=1;
			}
			
			prtType = JOptionPane.showInputDialog(null,
		                             "Scegli il tipo di stampa:",
		                             "Tipo di Stampa ("+Clfo+")",
			                         JOptionPane.QUESTION_MESSAGE,
			                         null,
			                         opts,
	                                 opts[pt]);
			if(prtType!=null) {
				for(int r=0;r<opts.length; r++){
					if(opts[r].equals(prtType)){
						real=r;
						System.out.println(opts[r]+" ("+r+")");
						break;
					}
				}
			} else {
                real=-1;
            }
			opts=null;
			prtType=null;

			if(real<0){
				System.out.println("Stampa Annullata.");
				return;
			}
			
			prtbundle=null;

			PrintJob prtjob=null;
			JobAttributes ja = new JobAttributes();
			ja.setMultipleDocumentHandling (JobAttributes.MultipleDocumentHandlingType.SEPARATE_DOCUMENTS_COLLATED_COPIES);
			// getPrintJob returns null when the user cancels the print dialog, and then no
			// PrintBol is started.
			if((prtjob=Toolkit.getDefaultToolkit().getPrintJob(new Frame(), "Stampa Bolle", ja,null))!=null){
				prtbol = new PrintBol(Ancf, Clfo, prbo, defState, prtjob, real);
				System.out.println("Stampa Lanciata.");
			}
			if(prtbol!=null){
				// Polls every two seconds, so the method returns only after PrintBol ends, and the
				// second pass starts after the first bill has printed.
				while (prtbol.isAlive()) {
					System.out.println("Attendo la fine della stampa...");
					Thread.sleep(2000);
				}
			}
		} catch(Throwable error){
			PTTUtils.notify_error("BolfatMaker.print_bol: ",error);
		}
	}

    /**
     * Closes the adapter, the default statement and the iSeries link; an SQLException is ignored.
     */
    private void cleanUp() {
		try{
			if(jdbc!=null) jdbc.close();
			if(defState!=null) defState.close();
			if(asj!=null) asj.disConnect(); 
			conn=null;
		} catch(SQLException se){
		}
		System.gc();
    }
    
    /**
     * All import and printing happens inside the constructor; main only adds cleanup and an exit
     * with status 0.
     */
    public static void main(String[] args) {
        System.out.println("Importazione bolle v" + Version.BOLFATMAKER_RELEASE + " (c)2014-2026 Copyright Ditta Esempio");
        BolfatMaker bm = new BolfatMaker();
        bm.cleanUp();
        bm=null;
        System.exit(0);
    }


}

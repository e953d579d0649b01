/*
 * Orders iText PDF signatures chronologically, earliest first, by their timestamp time or, lacking
 * one, their signing time.
 */
package co.com.garribex.verify.signatures.formats.pdf;

import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.util.Comparator;
import java.util.Date;

public class CompatorPDFPKCS7 implements Comparator<PdfPKCS7> {

	@Override
	public int compare(PdfPKCS7 u1, PdfPKCS7 u2) {
		Date first = returnDate(u1);
		Date second = returnDate(u2);
		if (first.after(second)) 
			return 1;		
		else if (first.before(second))
			return -1;		
		else 
			return 0;
				
	}
	
	@Override
	public boolean equals(Object o){
		return this == o;
	}

	/**
	 * A present timestamp wins over the signing date, so a stamped signature sorts by its TSA
	 * time.
	 */
	private Date returnDate (PdfPKCS7 sign){
		return sign.getTimeStampDate() != null ? sign.getTimeStampDate()
				.getTime() : sign.getSignDate().getTime();
	}	
}

/*
 * Security-related exception whose message is set on the inherited field that getMessage returns.
 */
package org.jpedal.exception;

public class PdfSecurityException extends PdfException{

    public PdfSecurityException(final String message){
        super();
        this.message=message;
    }
}

/*
 * Font-specific exception; its constructor stores the message in the inherited field that
 * getMessage returns.
 */
package org.jpedal.exception;

@SuppressWarnings({"UnusedDeclaration", "ANNLIB_DM_STRING_CTOR"})
public class PdfFontException extends PdfException{

    public PdfFontException(final String message){
        super();
        this.message=message;
    }
}

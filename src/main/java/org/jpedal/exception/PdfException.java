package org.jpedal.exception;

public class PdfException extends Exception{

    String message="";

    /**
     * Returns this field, not the superclass message, so it stays empty unless a constructor sets
     * it.
     */
    @Override
    public String getMessage() {
        return message;
    }

    public PdfException(){

    }

    public PdfException(final String message){
        super(message);
        this.message=message;
    }

    public PdfException ( String message, Throwable cause ) {
        super ( message, cause );
    }
}

package org.jpedal.exception;

public class PdfException extends Exception{

    String message="";

    /**
     * Returns this field, not the superclass message; the constructors that take a message set it.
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
        this.message=message;
    }
}

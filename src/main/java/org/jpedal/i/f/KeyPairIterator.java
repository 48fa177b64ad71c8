package org.jpedal.i.f;

/** class for Iterator for tag lists */
public final class KeyPairIterator {


    private final byte[][] keys;

    private final byte[][] values;

    private int count,index;

    /**
     * The arrays are stored, not copied. values must have at least as many entries as keys. Null
     * keys gives size 0 and hasNext false.
     */
    public KeyPairIterator(final byte[][] keys,final byte[][] values){
        this.keys=keys;
        this.values=values;

        if(keys!=null)
        count=keys.length;

        index=0;

    }

    /** return no. of entries */
    public final int size() {
        return count;
    }

    /**move to next entry */
    public final void next() {
        // index may reach count. After that, getKey and the value getters throw
        // ArrayIndexOutOfBoundsException.
        if(index<count)
        index++;
        else
        throw new RuntimeException("No keys left in PdfKeyPairsIterator");

    }

    /**read current key*/
    public final String getKey() {
        // Decoded with the platform default charset.
        return new String(keys[index]);
    }

    /**return true if more entries*/
    public final boolean hasNext() {
        if (index < count)
        return true;
        else
        return false;
    }

    /**returns a byte[] of text in raw PDF format*/
    public final byte[] getValueBytes(){

        //check present
        if(values[index]==null)
            return null;

        return values[index];
    }

    /**returns a String of text in raw PDF format*/
    public final String getValueString(){

        //check present
        if(values[index]==null)
            return null;

        return new String(values[index]);
    }
}

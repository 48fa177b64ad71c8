/*
 * Holds a snapshot of parse settings copied from a ParameterSource: an id iterator, a name and
 * several boolean flags, addressed by the same integer keys the source uses. readFrom fills it;
 * getFlag, getIdIterator and getName read it back by key, and clearIterator drops the iterator.
 */
package org.jpedal.formimage;

import java.util.Iterator;

public final class ParseState {
    private boolean enabled;
    private boolean vertical;
    private boolean indexed;
    private boolean embedded;
    private Iterator<Integer> idIterator;
    private String name;
    private boolean symbolic;
    private boolean complete;

    public ParseState()
    {
        // Until readFrom runs, the state reports enabled and holds a non-null name.
        this.enabled = true;
        this.name = "";
    }

    public final boolean getEnabled()
    {
        return this.enabled;
    }

    // Copies the keyed values and flags from the source; the complete flag only when requested
    public final void readFrom(ParameterSource source, boolean readComplete)
    {
        this.idIterator = (Iterator) source.getValue(1);
        this.name = (String) source.getValue(4);
        this.indexed = source.getFlag(1);
        this.enabled = source.getFlag(2);
        this.symbolic = source.getFlag(64);
        this.vertical = source.getFlag(4);
        this.embedded = source.getFlag(32);
        // When readComplete is false, complete keeps the value it already held, which is false on
        // a fresh instance.
        if(readComplete)
        {
            this.complete = source.getFlag(-1);
        }

    }

    /**
     * Accepts only the keys readFrom copies (0x20 is 32); any other key, including -1 for
     * complete, throws, so complete is read through getComplete instead.
     */
    public final boolean getFlag(int flag) {
        switch(flag) {
            case 1: {
                return this.indexed;
            }
            case 2: {
                return this.enabled;
            }
            case 4: {
                return this.vertical;
            }
            case 0x20: {
                return this.embedded;
            }
            case 64: {
                return this.symbolic;
            }
        }

        throw new RuntimeException("Unknown parameter " + flag);
    }

    public final Iterator<Integer> getIdIterator(int key) {
        // Unlike getName, an unknown key returns null rather than throwing; null also comes back
        // after clearIterator.
        return key == 1 ? this.idIterator : null;
    }

    public final String getName(int key)
    {
        if(key == 4)
        {
            return this.name;
        }

        throw new RuntimeException("Unknown parameter");
    }

    public final boolean getComplete()
    {
        return this.complete;
    }

    public final void clearIterator()
    {
        this.idIterator = null;
    }
}

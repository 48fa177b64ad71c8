package org.jpedal.formimage;

import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSString;

/**
 * The operands of the content-stream operator being run, in the order they were read.
 */
public class CommandParser {

    private final List<COSBase> operands = new ArrayList<>();

    /** Adds an operand read before the operator. */
    void add(final COSBase operand) {
        operands.add(operand);
    }

    /** The operands of the current operator. */
    List<COSBase> getOperands() {
        return operands;
    }

    /**
     * The operand at index as text: a name without its slash (or with it when asName is false), a
     * string's text, a number's digits; empty when there is none.
     */
    public String getOperandAsString(final int index, final boolean asName) {
        if (index >= operands.size()) {
            return "";
        }
        final COSBase o = operands.get(index);
        if (o instanceof COSName) {
            return asName ? ((COSName) o).getName() : '/' + ((COSName) o).getName();
        } else if (o instanceof COSString) {
            return ((COSString) o).getString();
        } else if (o instanceof COSInteger) {
            return String.valueOf(((COSInteger) o).longValue());
        } else if (o instanceof COSNumber) {
            return String.valueOf(((COSNumber) o).floatValue());
        }
        return String.valueOf(o);
    }

    /** Drops the operands (the operator is done with them). */
    public void reset() {
        operands.clear();
    }
}

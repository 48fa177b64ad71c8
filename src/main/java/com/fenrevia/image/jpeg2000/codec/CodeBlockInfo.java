/*
 * Holds one code-block together with its flag byte and pass count.
 */
package com.fenrevia.image.jpeg2000.codec;

import org.jpedal.utils.CodeBlock;

final class CodeBlockInfo {
    public CodeBlock codeBlock;
    public byte flags;
    public int passes;
}

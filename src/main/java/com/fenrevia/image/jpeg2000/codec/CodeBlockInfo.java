package com.fenrevia.image.jpeg2000.codec;

import org.jpedal.utils.a_2;

final class CodeBlockInfo {
    public a_2 codeBlock;
    public byte flags;
    public int passes;
}

package com.fenrevia.image.jpeg2000.codec;

import java.util.ArrayList;
import java.util.List;

import org.jpedal.utils.CodeBlock;

/**
 * Collection of code-blocks to be decoded per layer of a resolution
 */
public final class Packet {

    public final List<CodeBlock> codeBlocks = new ArrayList<>();

    public int layer;
}

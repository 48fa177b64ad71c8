package org.jpedal.render;

/**
 * Coding parameters of a JPEG 2000 codestream, the type the decoding state
 * ({@code DecodeContext.renderData}) holds them under; {@link CodingParameters} carries the members.
 */
public class h {
}

package org.jpedal.engine.display;

/**
 * The state an output renderer creates for a document; the annotation output keeps nothing in
 * it (its per-document store lives in the document's ObjectStore).
 */
public class RenderState {
}

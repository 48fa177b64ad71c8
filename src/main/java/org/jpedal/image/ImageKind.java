/*
 * Classifies an image as either Binary or Other.
 */
package org.jpedal.image;

public enum ImageKind {
    Binary, Other
}

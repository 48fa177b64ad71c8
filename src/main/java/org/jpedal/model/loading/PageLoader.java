package org.jpedal.model.loading;

/**
 * The source of the pages a form decoder works on.
 */
public interface PageLoader {
}

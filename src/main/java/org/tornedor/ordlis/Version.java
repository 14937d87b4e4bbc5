/*
 * Release constants for this package; PrintLis.run prints PRINTLIS_RELEASE when it starts.
 */
package org.tornedor.ordlis;

public interface Version  {

    public static final String ORDLIS_RELEASE = "0.9.0";
    public static final String ORDLIS_RELEASE_DATE = "May 19, 2010";

    public static final String PRINTLIS_RELEASE = "0.0.2";
}

/*
 * Gathers the release strings of several programs as constants on an interface, so other code
 * reads them by name without creating anything; two entries also have a matching release-date
 * string.
 */
package org.tornedor.bolfat;

/**
 * This interface hosts the versions of the code. */

public interface Version {

    public static final String BOLTES_RELEASE = "1.1.0";
    public static final String BOLTES_RELEASE_DATE = "Dec 19, 2025";

    public static final String BOLFAT_RELEASE = "1.3.0";
    public static final String BOLFAT2_RELEASE = "1.0.0";
    public static final String BOLFATMAKER_RELEASE = "0.9.2";
    public static final String PRINTBOL_RELEASE = "1.2.1";

    public static final String FATTES_RELEASE = "1.1.0";
    public static final String FATTES_RELEASE_DATE = "Dec 19, 2025";

    public static final String PRINTFAT_RELEASE = "1.2.7";

    public static final String MINER_RELEASE = "0.4.0";
}

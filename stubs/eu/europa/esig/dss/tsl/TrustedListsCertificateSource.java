/* Stand-in for DSS eu.europa.esig.dss.tsl.TrustedListsCertificateSource, written for this project from how its code calls it:
   the code only creates one and hands it to the TSLRepository. */
package eu.europa.esig.dss.tsl;

public class TrustedListsCertificateSource {
}

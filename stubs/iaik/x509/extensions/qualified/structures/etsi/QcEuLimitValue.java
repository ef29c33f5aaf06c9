/* Stand-in for the IAIK class of this name, written for this project from how its code calls it:
 * the ETSI QcLimitValue statement info: a monetary limit (amount * 10^exponent, ISO 4217 currency). */
package iaik.x509.extensions.qualified.structures.etsi;

import java.math.BigDecimal;

import org.bouncycastle.asn1.x509.qualified.Iso4217CurrencyCode;
import org.bouncycastle.asn1.x509.qualified.MonetaryValue;

public class QcEuLimitValue {

	private final BigDecimal value;
	private final String currency;

	/** @param value the parsed MonetaryValue */
	public QcEuLimitValue(MonetaryValue value) {
		BigDecimal amount = new BigDecimal(value.getAmount()).scaleByPowerOfTen(value.getExponent().intValueExact());
		this.value = amount.scale() < 0 ? amount.setScale(0) : amount;
		Iso4217CurrencyCode code = value.getCurrency();
		currency = code.isAlphabetic() ? code.getAlphabetic() : String.valueOf(code.getNumeric());
	}

	/** @return the effective amount, amount * 10^exponent (plain notation in toString) */
	public BigDecimal getValue() {
		return value;
	}

	/** @return the ISO 4217 currency code: alphabetic ("EUR") or numeric ("978") */
	public String getCurrency() {
		return currency;
	}

	@Override
	public String toString() {
		return getValue() + " " + currency;
	}
}

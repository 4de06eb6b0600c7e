/*
 * Checks a BigDecimal against a lower bound taken from a DecimalMin annotation. initialize parses
 * the bound text once and stores it with the inclusive flag in fields that isValid reads on every
 * call, so initialize must run before any check.
 */
package com.minelia.core.validator;

import com.minelia.core.annotation.constraints.DecimalMin;
import com.minelia.core.utils.NumberUtils;

import java.lang.invoke.MethodHandles;
import java.math.BigDecimal;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.hibernate.validator.HibernateValidator;
import org.hibernate.validator.internal.util.logging.Log;
import org.hibernate.validator.internal.util.logging.LoggerFactory;

public class DecimalMinValidator extends HibernateValidator implements ConstraintValidator<DecimalMin, BigDecimal> {
	
	private static final Log log = LoggerFactory.make( MethodHandles.lookup() );

	private BigDecimal minValue;
	private boolean inclusive;

	@Override
	public void initialize(DecimalMin minValue) {
		try {
			this.minValue = NumberUtils.stringToBigDecimal(minValue.value());
		} catch (NumberFormatException nfe) {
			// Bound text that does not parse is rethrown as the log's invalid-format exception,
			// wrapping the original NumberFormatException.
			throw log.getInvalidBigDecimalFormatException( minValue.value(), nfe );
		}
		this.inclusive = minValue.inclusive();
	}

	@Override
	public boolean isValid(BigDecimal value, ConstraintValidatorContext constraintValidatorContext) {
		// Null counts as valid; this check never rejects a missing value.
		if (value == null) {
			return true;
		}

		int comparisonResult = 0;
		if (value instanceof BigDecimal) {
			comparisonResult = value.compareTo(this.minValue);
		}

		// compareTo ignores scale, so with bound 10 the value 10.00 gives 0, which is valid when
		// inclusive and invalid when exclusive.
		return inclusive ? comparisonResult >= 0 : comparisonResult > 0;
	}
}

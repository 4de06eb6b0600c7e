package com.minelia.core.vo;

import com.minelia.core.expressions.Expression;
import com.minelia.core.utils.StringUtils;

import org.springframework.data.annotation.AccessType;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "country")
public class CountryVO {

    /**
     * The country code is the document id, so each code has one record in the country collection.
     */
    @Id
    private String code;

    private String isoAlpha3;

    private String name;

    /**
     * true if the list of allowed state codes is defined for the country
     */
    private boolean definedStateCodes;

    /**
     * regex used to validate the postcode
     */
	private String postcodePattern;

	/**
	 * The source text of the postcode normalization expression. The compiled form below is built
	 * from it.
	 */
	@AccessType(AccessType.Type.PROPERTY)
	private String postcodeNormalizationExpressionText;
	private Expression postcodeNormalizationExpression;

	/**
	 * The currency of the country.
	 */
	private String currencyCode;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getIsoAlpha3() {
        return isoAlpha3;
    }

    public void setIsoAlpha3(String isoAlpha3) {
        this.isoAlpha3 = isoAlpha3;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDefinedStateCodes() {
        return definedStateCodes;
    }

    public void setDefinedStateCodes(boolean definedStateCodes) {
        this.definedStateCodes = definedStateCodes;
    }

    public String getPostcodePattern() {
		return postcodePattern;
	}

	public void setPostcodePattern(String postcodePattern) {
		this.postcodePattern = postcodePattern;
	}

	public String getPostcodeNormalizationExpressionText() {
		return postcodeNormalizationExpressionText;
	}

	/**
	 * Sets the compiled form directly and leaves the text unchanged, so the two can differ.
	 */
	public void setPostcodeNormalizationExpression(Expression expression) {
		this.postcodeNormalizationExpression = expression;
	}

	public void setPostcodeNormalizationExpressionText(String postcodeNormalizationExpressionText) {
		this.postcodeNormalizationExpressionText = postcodeNormalizationExpressionText;
		// Compiles the text when it is set, so the getter returns a ready expression. Blank text
		// skips compiling and keeps any expression set earlier; text that does not compile throws.
		try {
			if (StringUtils.isNotBlank(postcodeNormalizationExpressionText)) {
				postcodeNormalizationExpression = Expression.compile(postcodeNormalizationExpressionText);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid postcode normalization expression: "
					+ postcodeNormalizationExpressionText, e);
		}
	}

	/**
	 * Marked transient: this compiled form is derived from postcodeNormalizationExpressionText,
	 * which holds the value to keep.
	 */
	@Transient
	public Expression getPostcodeNormalizationExpression() {
		return postcodeNormalizationExpression;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

}

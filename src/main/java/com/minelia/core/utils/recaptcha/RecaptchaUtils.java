/*
 * Checks a reCAPTCHA response token by handing a request to the CaptchaValidator that the request
 * names. validateRecaptchaResponse calls the request's validate(), which passes the stored token
 * and parameters to that validator. The Google v2 validator posts them as form fields, parses the
 * JSON reply and maps it to a ServiceResponse.
 */
package com.minelia.core.utils.recaptcha;

import com.google.gson.annotations.SerializedName;
import com.minelia.core.api.base.ServiceResponse;
import com.minelia.core.transport.http.HttpSender;
import com.minelia.core.transport.http.HttpTransportException;
import com.minelia.core.utils.JsonUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecaptchaUtils {

    private static final Logger LOG = LoggerFactory.getLogger( RecaptchaUtils.class );

    /**
     * System property naming the verify service's address; Google's address when it is not set.
     */
    public static final String VERIFY_URL_PROPERTY = "recaptcha.verifyUrl";

    public enum CaptchaValidator {
        GOOGLE_RE_CAPTCHA_V2 {
            private static final String GOOGLE_RE_CAPTCHA_URL = "https://www.google.com/recaptcha/api/siteverify";

            @Override
            GoogleRecaptchaResponse validate( String captchaResponse, Map<String, String> parameters ) {
                // The property is read on every call, so changing it affects later validations
                // without a restart.
                String verifyUrl = System.getProperty( VERIFY_URL_PROPERTY, GOOGLE_RE_CAPTCHA_URL );
                Map<String, String> paramsMap = new HashMap<>();
                paramsMap.put( GoogleRecaptchaRequest.RESPONSE, captchaResponse );
                paramsMap.put( GoogleRecaptchaRequest.SECRET_KEY,
                        parameters.get( GoogleRecaptchaRequest.SECRET_KEY ) );
                paramsMap.put( GoogleRecaptchaRequest.REMOTE_IP,
                        parameters.get( GoogleRecaptchaRequest.REMOTE_IP ) );
                try {
                    // Transport failures become a failed response that names the address.
                    // Exceptions other than HttpTransportException propagate to the caller.
                    String response = new HttpSender().executePost( verifyUrl, paramsMap );
                    RecaptchaResponse recaptchaResponse = JsonUtils.stringToJson( response,
                            RecaptchaResponse.class );
                    if( recaptchaResponse.success ) {
                        return new GoogleRecaptchaResponse();
                    }
                    // Failures are logged at error level before the reported error codes are
                    // returned.
                    LOG.error( "{} response: {}", GOOGLE_RE_CAPTCHA_V2.name(), recaptchaResponse );
                    return new GoogleRecaptchaResponse( false, recaptchaResponse.errorCodes );
                } catch( HttpTransportException e ) {
                    return new GoogleRecaptchaResponse( false,
                            "Could not connect to [" + verifyUrl + "] for validation" );
                }
            }

            // Target type of the JSON reply. SerializedName maps the service's keys, such as
            // error-codes, onto these fields.
            class RecaptchaResponse {

                @SerializedName( "success" )
                private boolean success;
                @SerializedName( "challenge_ts" )
                private Date challengeTs;
                @SerializedName( "hostname" )
                private String hostName;
                @SerializedName( "error-codes" )
                private List<String> errorCodes;

            }

        };

        /**
         * Each constant supplies its own call to its service. The Google constant narrows the
         * return type to GoogleRecaptchaResponse.
         */
        abstract ServiceResponse validate( String captchaResponse, Map<String, String> parameters );

    }

    public static ServiceResponse validateRecaptchaResponse(
            RecaptchaValidationRequest recaptchaRequest ) {
        return recaptchaRequest.validate();
    }

    /**
     * Base of validator-specific requests. validate() dispatches on captchaValidator, so a
     * subclass constructor must set it; extra values are stored with setParameter.
     */
    static abstract class RecaptchaValidationRequest {

        private String recaptchaResponse;
        CaptchaValidator captchaValidator;
        /**
         * Keyed by the form field names the validator sends. A later setParameter with the same
         * key replaces the earlier value.
         */
        private Map<String, String> parameters;

        RecaptchaValidationRequest( String response ) {
            recaptchaResponse = response;
            parameters = new HashMap<>();
        }

        public ServiceResponse validate() {
            return captchaValidator.validate( recaptchaResponse, parameters );
        }

        void setParameter( String key, String value ) {
            parameters.put( key, value );
        }

    }

}

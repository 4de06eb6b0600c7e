/*
 * Builds a reCAPTCHA validation request bound to the Google v2 validator. The builder takes the
 * user's response token, a required secret key and an optional remote IP. The private constructor
 * stores the key and IP as named parameters for the validator to send.
 */
package com.minelia.core.utils.recaptcha;

import com.minelia.core.utils.StringUtils;

public class GoogleRecaptchaRequest extends RecaptchaUtils.RecaptchaValidationRequest {

    /**
     * Form field names of the verify request, shared with the validator in RecaptchaUtils.
     */
    static final String SECRET_KEY = "secret";
    static final String REMOTE_IP = "remoteip";
    static final String RESPONSE = "response";

    private GoogleRecaptchaRequest( String response, String secretKey, String remoteIp ) {
        super( response );
        // Choosing the validator here is what sends validate() to Google's verify call.
        this.captchaValidator = RecaptchaUtils.CaptchaValidator.GOOGLE_RE_CAPTCHA_V2;
        setParameter( SECRET_KEY, secretKey );
        // A remote IP that was never set is stored as null.
        setParameter( REMOTE_IP, remoteIp );
    }

    public static class GoogleRecaptchaRequestBuilder {

        private String secretKey;
        private String remoteIp;
        private String response;

        public GoogleRecaptchaRequestBuilder( String recaptchaResponse ) {
            this.response = recaptchaResponse;
        }

        public GoogleRecaptchaRequestBuilder setSecretKey( String key ) {
            this.secretKey = key;
            return this;
        }

        public GoogleRecaptchaRequestBuilder setRemoteIp( String remoteAddr ) {
            this.remoteIp = remoteAddr;
            return this;
        }

        public GoogleRecaptchaRequest build() {
            // Failing here keeps a request without a secret key from ever reaching the verify
            // service.
            if( StringUtils.isEmpty( secretKey ) ) {
                throw new RuntimeException( "secretKey is not present for google recaptcha" );
            }
            return new GoogleRecaptchaRequest( response, secretKey, remoteIp );
        }

    }

}

/*
 * Wraps the outcome of a Google reCAPTCHA check as a ServiceResponse: success with no message,
 * failure with a message, or failure carrying each reported error code as a WsError.
 */
package com.minelia.core.utils.recaptcha;

import com.minelia.core.api.base.ServiceResponse;
import com.minelia.core.api.validation.WsError;

import java.util.List;

class GoogleRecaptchaResponse extends ServiceResponse {

    GoogleRecaptchaResponse( boolean success, String message ) {
        super( success, message );
    }

    GoogleRecaptchaResponse() {
        super( true, null );
    }

    GoogleRecaptchaResponse( boolean success, List<String> errorCodes ) {
        super( success, null );
        for( String errorCode : errorCodes ) {
            this.addError( new WsError( errorCode ) );
        }
    }

}

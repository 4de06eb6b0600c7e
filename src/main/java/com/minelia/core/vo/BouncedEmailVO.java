/*
 * Maps a MongoDB bouncedEmail record keyed by the address itself, so saving an address again
 * replaces its stored error JSON rather than adding a record.
 */
package com.minelia.core.vo;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "bouncedEmail")
public class BouncedEmailVO {

    @Id
    private String email;

    private String errorJson;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getErrorJson() {
        return errorJson;
    }

    public void setErrorJson(String errorJson) {
        this.errorJson = errorJson;
    }

}

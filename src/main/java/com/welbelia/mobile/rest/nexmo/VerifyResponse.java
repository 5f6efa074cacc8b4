package com.welbelia.mobile.rest.nexmo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Status 0 means the code was sent and requestId names the verification; 10 means one is already
 * running for the number. Any other status comes with errorText. Nexmo sends the status as a
 * string ("0"), read here as a number.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VerifyResponse {
    @JsonProperty("request_id")
    private String requestId;
    @JsonProperty("status")
    private int status;
    @JsonProperty("error_text")
    private String errorText;

    public String getRequestId() {
        return requestId;
    }

    public int getStatus() {
        return status;
    }

    public String getErrorText() {
        return errorText;
    }
}

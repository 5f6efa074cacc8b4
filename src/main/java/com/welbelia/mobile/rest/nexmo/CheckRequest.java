/*
 * Carries the four fields of a code check, sent as JSON under their snake_case names: api_key,
 * api_secret, request_id and code. The constructor sets all four, and nothing here reads them
 * back.
 */
package com.welbelia.mobile.rest.nexmo;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Checks the code the user typed against the verification named by requestId.
 */
public class CheckRequest {
    @JsonProperty("api_key")
    private String apiKey;
    @JsonProperty("api_secret")
    private String apiSecret;
    @JsonProperty("request_id")
    private String requestId;
    @JsonProperty("code")
    private String code;

    public CheckRequest(String apiKey, String apiSecret, String requestId, String code) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.requestId = requestId;
        this.code = code;
    }
}

package com.welbelia.mobile.rest.nexmo;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Starts a verification: the number in international form without '+', and the brand named in
 * the message that carries the code.
 */
public class VerifyRequest {
    @JsonProperty("api_key")
    private String apiKey;
    @JsonProperty("api_secret")
    private String apiSecret;
    @JsonProperty("brand")
    private String brand;
    @JsonProperty("number")
    private String number;

    public VerifyRequest(String apiKey, String apiSecret, String brand, String number) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.brand = brand;
        this.number = number;
    }
}

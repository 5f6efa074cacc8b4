package com.welbelia.mobile.rest.nexmo;

import org.androidannotations.rest.spring.annotations.Body;
import org.androidannotations.rest.spring.annotations.Post;
import org.androidannotations.rest.spring.annotations.Rest;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

/**
 * Nexmo Verify: verify sends a code to a phone number, check tells whether the code typed is the
 * one sent. Requests and answers are JSON. The root URL is set by the caller (setRootUrl).
 */
@Rest(converters = { MappingJackson2HttpMessageConverter.class })
public interface NexmoClient {

    @Post("/verify/json")
    VerifyResponse verify(@Body VerifyRequest request);

    @Post("/verify/check/json")
    CheckResponse check(@Body CheckRequest request);

    void setRootUrl(String rootUrl);
}

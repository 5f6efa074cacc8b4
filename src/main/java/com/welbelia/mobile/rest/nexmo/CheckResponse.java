package com.welbelia.mobile.rest.nexmo;

/**
 * The answer to a check, with the same fields as a verify's. Status 0 means the code matched. Any
 * other status (16 for a wrong code, 101 for an unknown request) comes with errorText.
 */
public class CheckResponse extends VerifyResponse {
}

package com.obterex.sdk.payment.googleiab;

/**
 * The outcome of a billing operation: the billing service's response code (0 is success), or one
 * of IabHelper's own negative codes, with a message for the log.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}

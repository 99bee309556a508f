package com.torlavex.cs.internal.services;

/**
 * Holds the result of a Challenge-Response string validation call.
 */
class ChallengeResponseValidationResult
{
    /**
     * Both fields are final and set only by the package-private constructor, so a result cannot
     * change after it is built.
     */
    final String validatedCentralServerUrl;
    final boolean isValid;
    
    /**
     * @param isValid whether the string is valid
     * @param validatedCentralServerUrl the URL of the central server that validated
     *          the string
     */
    ChallengeResponseValidationResult (boolean isValid, String validatedCentralServerUrl)
    {
        this.isValid = isValid;
        this.validatedCentralServerUrl = validatedCentralServerUrl;
    }
}

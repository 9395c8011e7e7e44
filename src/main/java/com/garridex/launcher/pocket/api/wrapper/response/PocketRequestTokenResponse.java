/*
 * Holds the single code value returned when a request token is obtained.
 */
package com.garridex.launcher.pocket.api.wrapper.response;

public class PocketRequestTokenResponse
{
    public String code;
}

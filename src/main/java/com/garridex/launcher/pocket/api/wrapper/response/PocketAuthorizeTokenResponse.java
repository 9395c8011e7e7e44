/*
 * Holds the access token and user name returned by an authorization.
 */
package com.garridex.launcher.pocket.api.wrapper.response;

public class PocketAuthorizeTokenResponse
{
    public String access_token;
    public String username;
}

/*
 * Holds a modify reply's status and one Boolean result per action.
 */
package com.garridex.launcher.pocket.api.wrapper.response;

public class PocketModifyResponse
{
    public String status;
    public Boolean[] action_results;
}

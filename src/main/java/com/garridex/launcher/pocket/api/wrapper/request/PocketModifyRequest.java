/*
 * Collects a batch of item changes with the consumer key and access token; addUpdateAction keeps
 * actions in the order received, duplicates included.
 */
package com.garridex.launcher.pocket.api.wrapper.request;

import java.util.ArrayList;
import java.util.List;

public class PocketModifyRequest
{
    private String access_token;
    private String consumer_key;

    List<PocketModifyAction> actions;

    public PocketModifyRequest(String consumer_key, String access_token)
    {
        this.consumer_key = consumer_key;
        this.access_token = access_token;
        actions = new ArrayList<PocketModifyAction>();
    }

    public void addUpdateAction(PocketModifyAction action)
    {
        actions.add(action);
    }
}

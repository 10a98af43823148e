package com.a.api;

import java.util.ArrayList;

/**
 * A group campaign: its id, its name and the apps it promotes.
 */
public class GroupAd {
    private String campaignId = "";
    private String groupName = "";
    private ArrayList<KeyItem> keyList = new ArrayList<KeyItem>();

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Stores the caller's list itself, so later changes by the caller show through getItems.
     * Passing null makes getItems return null.
     */
    public void setKeyList(ArrayList<KeyItem> keyList) {
        this.keyList = keyList;
    }

    /**
     * The apps set with setKeyList.
     */
    public ArrayList<KeyItem> getItems() {
        return keyList;
    }
}

/*
 * Holds the requests for several temporary URLs sent as one batch, and validates them together
 * before sending.
 */
package com.nd.sdp.cs.bean;

import com.nd.sdp.cs.exception.CSSDKException;

import java.util.List;

public class BatchCreateTempURLParm {
    private List<CreateTempURLParm> items;
    public List<CreateTempURLParm> getItems() {
        return items;
    }
    public void setItems(List<CreateTempURLParm> items) {
        this.items = items;
    }
    /**
     * Items are checked in list order, so the first invalid one throws and stops the check. An
     * empty list passes, and a null list throws NullPointerException.
     */
    public void valid() throws CSSDKException {
        for (CreateTempURLParm c : this.items) {
            c.vaild();
        }
    }
    
    
}

/*
 * Wraps a service's strategies JSON; only the direct strategy is held, and it stays null when its
 * key is missing.
 */
package com.nd.sdp.cs.bean.serviceStrategy;

/**
 * A service's strategies.
 */
public class Strategies {

    private Direct direct;

    public Direct getDirect() {
        return direct;
    }

    public void setDirect(Direct direct) {
        this.direct = direct;
    }
}

// Stand-in for the Adjust SDK (com.adjust.sdk), an ad-attribution service that no registry here
// serves. It sends nothing anywhere. Only the members that the app calls are here.
package com.adjust.sdk;

public class AdjustEvent {
    final String eventToken;
    Double revenue;
    String currency;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }
}

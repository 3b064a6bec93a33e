/*
 * Receives a callback from AHomeClient for each operation outcome; the client passes itself, so
 * one listener can serve several clients.
 */
package com.galnovio.freshface.client;

public interface AHomeClientListener {
    void clientDidStart(AHomeClient client, int op);
    void clientDidRegistered(AHomeClient client);
    void clientDidLogin(AHomeClient client);
    void clientDidGetProfile(AHomeClient client, UserProfile profile);
    void clientDidGetPersonality(AHomeClient client, Personality profile);
    void clientDidGetCategory(AHomeClient client, Categories categories);
    void clientDidGetSubCategory(AHomeClient client, Category category,
            SubCategories subCategories);
    void clientDidGetPurchasableItems(AHomeClient client, PurchasableItems items);
    void clientDidPurchaseItems(AHomeClient client, PurchaseResult result);

    /**
     * op is an OP_ constant; sc is the HTTP status, SC_UNKNOWN, or 401 for a failed login; message
     * may be null.
     */
    void clientDidFailWithError(AHomeClient client, int op, int sc, String message);

    void clientDidRequireAuthentication(AHomeClient client);
}

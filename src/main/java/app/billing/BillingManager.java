/*
 * Wraps the Play Billing client for a subclass that supplies product id lists and a public key.
 * connect builds the client and starts its connection; queryInventory fetches prices and owned
 * purchases into SharedPreferences; purchaseItem gets product details from a static cache or the
 * store and launches a PurchaseFlow. A launched flow waits in the static pendingFlows map under
 * its sku until the client's purchases-updated listener in connect routes the result back to it.
 * Ownership, grace counts, tokens, prices and error strings are stored under SharedPreferences
 * keys starting with "iap_". queryInventory, consumePurchase and a purchaseItem that misses the
 * cache call billingClient without a null check, so connect must have created it first.
 */
package app.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import de.syrero.android.core.billing.Security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.premise.ResultCallbackHost;

/**
 * Subclasses supply the ids. The plain in-app and subscription lists are priced. The Owned lists
 * are checked against the store's purchases. getConsumableSkus is the only list purchaseItem
 * accepts.
 */
public abstract class BillingManager implements ResultCallbackHost.ActivityResultListener {
    /**
     * The reason is a text built from a billing response code and its debug message, or a short
     * word such as "pending".
     */
    public static interface ErrorCallback {
        public void onError(String reason);
    }

    public abstract String getPublicKey();
    public abstract String[] getInAppSkus();
    public abstract String[] getOwnedInAppSkus();
    public abstract String[] getConsumableSkus();
    public abstract String[] getSubscriptionSkus();
    public abstract String[] getOwnedSubscriptionSkus();

    public Activity activity;
    /**
     * Stays 1 only until the constructor reads the display density.
     */
    public float density = 1;
    public SharedPreferences prefs;
    public BillingClient billingClient;

    /**
     * Static, so every instance shares it. It is keyed by product id and filled by
     * ProductDetailsListener and DetailsCallbackListener. Entries are replaced but never removed
     * here. Every access synchronizes on the map itself.
     */
    public static final HashMap<String, ProductDetails> productDetailsCache = new HashMap<String, ProductDetails>();
    /**
     * Maps a sku to the flow whose billing screen was launched. It holds one flow per sku, so a
     * second launch for the same sku replaces the first. Every access synchronizes on the map.
     */
    public static final HashMap<String, PurchaseFlow> pendingFlows = new HashMap<String, PurchaseFlow>();

    /**
     * new Handler() binds to the looper of the thread that loads this class, so posted work
     * reaches the main thread only when that thread is the main one.
     */
    public static Handler mainHandler = new Handler();
    /**
     * A null runnable is ignored. On the main thread the runnable runs inline; on any other thread
     * it is posted to mainHandler.
     */
    public static void runOnMainThread(Runnable r) {
        if (r == null)
            return;
        if (Looper.myLooper() != Looper.getMainLooper())
            mainHandler.post(r);
        else
            r.run();
    }
    /**
     * Uses the same thread rule as runOnMainThread. A null callback is ignored, which is how
     * callers that already reported an error make later reports silent.
     */
    public static void notifyError(ErrorCallback c, String reason) {
        if (c == null)
            return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    c.onError(reason);
                }
            });
        } else
            c.onError(reason);
    }

    @Override
    public boolean onActivityResult(int request, int response, Intent intent) {
        return false;
    }

    /**
     * activity must be non-null, because its display metrics are read here. The billing client is
     * not built here; connect builds it.
     */
    public BillingManager(Activity activity, SharedPreferences prefs) {
        this.activity = activity;
        density = activity.getResources().getDisplayMetrics().density;
        this.prefs = prefs;
    }

    /**
     * The result is ignored. An unacknowledged purchase is still retried, because handlePurchase
     * acknowledges again on each later check while isAcknowledged() is false.
     */
    public AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        }
    };

    // runs onSuccess once both purchase queries have arrived, unless one failed before
    public static class CompletionCounter {
        /**
         * Counts arrivals, and the second one fires success. queryInventory calls arrive directly
         * for a product type with no owned skus, so each of the two types gives exactly one arrive
         * or one fail. Example: there are no owned in-app skus, so arrive() gives 1; the
         * subscription query returns OK, so arrive() gives 2 and onSuccess runs.
         */
        public int pendingCount = 0;
        public Runnable onSuccess;
        public ErrorCallback onError;

        public CompletionCounter(Runnable onSuccess, ErrorCallback onError) {
            this.onSuccess = onSuccess;
            this.onError = onError;
        }
        /**
         * A failure before the second arrival clears onSuccess, so a later arrive passes null to
         * runOnMainThread, which ignores it. The error is reported once, because onError is nulled
         * afterwards. In queryInventory onError is null, so a failure only suppresses success.
         * After both arrivals, fail does nothing.
         */
        public void fail(String e) {
            synchronized (this) {
                if (pendingCount != 2) {
                    onSuccess = null;
                    notifyError(onError, e);
                    onError = null;
                }
            }
        }
        /**
         * If fail ran first, onSuccess is already null here and nothing runs.
         */
        public void arrive() {
            synchronized (this) {
                pendingCount++;

                if (pendingCount == 2) {
                    onError = null;
                    runOnMainThread(onSuccess);
                }
            }
        }
    }

    /**
     * Handles one queryPurchasesAsync result for one product type and writes the ownership state
     * of each sku in skus.
     */
    public class PurchasesListener implements PurchasesResponseListener {
        public String[] skus;
        public CompletionCounter counter;

        public PurchasesListener(String[] skus, CompletionCounter counter) {
            this.skus = skus;
            this.counter = counter;
        }

        /**
         * Returns the first purchase whose product list contains sku, or null when the list is
         * null or nothing matches.
         */
        public final Purchase findPurchase(List<Purchase> purchases, String sku) {
            if (purchases == null)
                return null;

            for (Purchase p : purchases) {
                for (String s : p.getProducts())
                    if (s.equals(sku))
                        return p;
            }
            return null;
        }

        /**
         * On OK with a null or empty list nothing is written, so the stored ownership is
         * unchanged, and the counter still counts an arrival. On any other code the counter fails
         * and never sees an arrival from this listener.
         */
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (purchases != null && purchases.size() > 0) {
                    SharedPreferences.Editor edit = prefs.edit();
                    for (String s : skus) {
                        Purchase p = findPurchase(purchases, s);
                        // handlePurchase also acknowledges a valid purchase that is not yet
                        // acknowledged.
                        boolean v = handlePurchase(p);
                        boolean was = prefs.getBoolean("iap_" + s, false);
                        if (!v && was) {
                            // a previously owned item stays owned for up to two failed checks
                            int count = prefs.getInt("iap_count_" + s, 0);
                            // Worked trace for an owned sku that keeps failing: count 0 becomes 1
                            // and it stays owned, count 1 becomes 2 and it stays owned, and on the
                            // third failure count is 2 so iap_ is stored false. On the next run
                            // "was" is false, so the else branch removes the count.
                            if (count < 2) {
                                edit.putInt("iap_count_" + s, count + 1);
                                v = true;
                            }
                        } else
                            edit.remove("iap_count_" + s);
                        edit.putBoolean("iap_" + s, v);
                        if (v) {
                            // During a grace pass p can be null, and then the earlier stored token
                            // is kept.
                            if (p != null)
                                edit.putString("iap_token_" + s, p.getPurchaseToken());
                        } else
                            edit.remove("iap_token_" + s);
                    }
                    edit.apply();
                }
            } else {
                // The message stored in prefs starts with "queryPurchases". The logged and
                // reported message starts with "IabResult inventoryqp".
                String msg = "queryPurchases " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage() + " ";
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("iap_error_inventory", msg);
                edit.apply();
                msg = "IabResult inventoryqp " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage();
                Log.i("StoreLib", msg);
                counter.fail(msg);
                return;
            }
            counter.arrive();
        }
    }

    /**
     * queryInventory fills only one of the two arrays per query: inappSkus for the in-app query
     * and subSkus for the subscription query.
     */
    public class ProductDetailsListener implements ProductDetailsResponseListener {
        public String[] inappSkus;
        public String[] subSkus;

        public ProductDetailsListener(String[] ins, String[] ss) {
            this.inappSkus = ins;
            this.subSkus = ss;
        }

        public final ProductDetails findDetails(List<ProductDetails> details, String sku) {
            if (details == null)
                return null;

            for (ProductDetails d : details) {
                if (d.getProductId().equals(sku))
                    return d;
            }

            return null;
        }
        @Override
        public void onProductDetailsResponse(BillingResult result, List<ProductDetails> details) {
            // A null result or list ends silently, with nothing cached and no prices written.
            if (result == null || details == null)
                return;
            // Details are cached before the response code is checked.
            synchronized (productDetailsCache) {
                for (ProductDetails d : details)
                    productDetailsCache.put(d.getProductId(), d);
            }
            ProductDetails d;

            // On an error the message is stored and no prices are written. No counter is involved,
            // so the queryInventory success callback never waits for prices.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                String msg = result.getResponseCode() + " " + result.getDebugMessage() + " ";
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("iap_error_inventory", msg);
                edit.apply();
                msg = "IabResult inventory " + result.getResponseCode() + " " + result.getDebugMessage();
                Log.i("StoreLib", msg);
                return;
            }

            SharedPreferences.Editor edit = prefs.edit();

            if (inappSkus != null) {
                for (String s : inappSkus) {
                    d = findDetails(details, s);

                    if (d != null)
                        edit.putString("iap_price_" + s, d.getOneTimePurchaseOfferDetails().getFormattedPrice());
                }
            }
            if (subSkus != null) {
                for (String s : subSkus) {
                    d = findDetails(details, s);

                    if (d != null) {
                        List<ProductDetails.SubscriptionOfferDetails> offers = d.getSubscriptionOfferDetails();
                        if (offers != null) {
                            // first price of the first offer without an offer id (a base plan)
                            for (ProductDetails.SubscriptionOfferDetails o : offers) {
                                if (o.getOfferId() == null) {
                                    ProductDetails.PricingPhases pr = o.getPricingPhases();
                                    // Takes the first pricing phase of that base plan. If no offer
                                    // lacks an id, no price is written and any old value stays.
                                    edit.putString("iap_price_" + s, pr.getPricingPhaseList().get(0).getFormattedPrice());
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            edit.apply();
        }
    }

    /**
     * Issues up to four async calls. Only the two purchase queries are tied to onSuccess; prices
     * land on their own and may arrive after it. The counter has no error callback, so a failed
     * purchase query only suppresses onSuccess. Always returns true.
     */
    public boolean queryInventory(Runnable onSuccess) {
        CompletionCounter counter = new CompletionCounter(onSuccess, null);
        List<QueryProductDetailsParams.Product> queryProducts = new ArrayList<QueryProductDetailsParams.Product>();
        String[] queryInappSkus = getInAppSkus();

        // getInAppSkus must not return null. An empty array skips the product details query.
        for (String s : queryInappSkus)
            queryProducts.add(QueryProductDetailsParams.Product.newBuilder().setProductId(s).setProductType(BillingClient.ProductType.INAPP).build());
        if (!queryProducts.isEmpty()) {
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(queryProducts)
                            .build();
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsListener(queryInappSkus, null));
        }

        // With no owned skus of this type, one arrival is counted at once, so the counter can
        // still reach 2.
        String[] ownedInappSkus = getOwnedInAppSkus();
        if (ownedInappSkus != null && ownedInappSkus.length > 0) {
            final QueryPurchasesParams queryPurchasesParams =
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();
            billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesListener(getOwnedInAppSkus(), counter));
        } else
            counter.arrive();

        // A fresh list is used for the subscription query, separate from the one already passed to
        // the in-app builder.
        queryProducts = new ArrayList<QueryProductDetailsParams.Product>();
        String[] querySubSkus = getSubscriptionSkus();

        // getSubscriptionSkus must not return null either.
        for (String s : querySubSkus)
            queryProducts.add(QueryProductDetailsParams.Product.newBuilder().setProductId(s).setProductType(BillingClient.ProductType.SUBS).build());
        if (!queryProducts.isEmpty()) {
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(queryProducts)
                            .build();
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsListener(null, querySubSkus));
        }

        String[] ownedSubSkus = getOwnedSubscriptionSkus();
        if (ownedSubSkus != null && ownedSubSkus.length > 0) {
            final QueryPurchasesParams queryPurchasesParams =
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build();
            billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesListener(getOwnedSubscriptionSkus(), counter));
        } else
            counter.arrive();
        return true;
    }

    /**
     * Returns true only for a PURCHASED purchase whose signature verifies, so a null or pending
     * purchase gives false. A valid purchase is acknowledged only when the client is ready and the
     * purchase is not yet acknowledged. A valid purchase with the client not ready still returns
     * true. An invalid signature marks iap_errorv_ for each of its products.
     */
    public boolean handlePurchase(Purchase p) {
        if (p == null)
            return false;
        if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
            return false;
        boolean valid = verifySignature(p.getOriginalJson(), p.getSignature());
        if (billingClient != null && billingClient.isReady() && valid && !p.isAcknowledged())
            billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build(), acknowledgeListener);
        else if (!valid) {
            SharedPreferences.Editor edit = prefs.edit();
            for (String s : p.getProducts())
                edit.putString("iap_errorv_" + s, "nope");
            edit.apply();
        }
        return valid;
    }

    /**
     * A null token is ignored. The consume result is ignored too. billingClient must already
     * exist.
     */
    public void consumePurchase(String purchaseToken) {
        if (purchaseToken == null)
            return;
        final ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Receives product details from fetchProductDetails, launches the billing screen, then waits
     * in pendingFlows until connect's listener calls onPurchaseUpdated.
     */
    public class PurchaseFlow implements DetailsCallback {
        public String sku;
        public String productType;
        public Runnable onSuccess;
        public ErrorCallback onError;

        public PurchaseFlow(String sku, String productType, Runnable onSuccess, ErrorCallback onError) {
            this.sku = sku;
            this.productType = productType;
            this.onSuccess = onSuccess;
            this.onError = onError;
        }

        @Override
        public void onSuccess(ProductDetails purchDetails) {
            if (billingClient == null || !billingClient.isReady()) {
                // The message carries two booleans: whether the client is null and whether it is
                // ready.
                onError("launchBillingFlow " + (billingClient == null) + " " + (billingClient != null && billingClient.isReady()));
                return;
            }

            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(purchDetails);

            // Example: offers [base plan with null id, promo with id] gives the promo's token.
            // Offers [base plan] gives the base plan's token.
            if (productType.equals(BillingClient.ProductType.SUBS)) {
                String offerToken = null;
                List<ProductDetails.SubscriptionOfferDetails> offers = purchDetails.getSubscriptionOfferDetails();

                if (offers != null && offers.size() > 0) {
                    // prefer promotion.
                    for (ProductDetails.SubscriptionOfferDetails o : offers) {
                        if (o.getOfferId() != null) {
                            offerToken = o.getOfferToken();
                            break;
                        }
                    }
                    // else take regular.
                    if (offerToken == null)
                        offerToken = offers.get(0).getOfferToken();
                }
                // When the product has no subscription offers, a null token is passed to the
                // builder.
                builder.setOfferToken(offerToken);
            }
            productDetailsParamsList.add(builder.build());
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
            // The call returns once the screen is launched. The purchase itself arrives later
            // through the PurchasesUpdatedListener built in connect.
            BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                onError("launchBillingFlow " + result.getResponseCode() + " " + result.getDebugMessage());
                return;
            }
            // The flow is registered only after a successful launch, so a failed launch never
            // receives purchase updates.
            synchronized (pendingFlows) {
                pendingFlows.put(sku, this);
            }
        }

        @Override
        public void onError(String reason) {
            synchronized (pendingFlows) {
                pendingFlows.remove(sku);
            }
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("iap_error_" + sku, reason);
            edit.apply();

            notifyError(onError, reason);
        }

        /**
         * ITEM_ALREADY_OWNED is handled like OK. A valid purchase must list this flow's sku, or an
         * IllegalStateException is thrown. On success the sku is marked owned, its grace count
         * cleared and the flow unregistered before onSuccess runs. A pending purchase reports
         * "pending" through onError, which unregisters the flow, so a later completion of that
         * purchase is not routed back to it.
         */
        public void onPurchaseUpdated(BillingResult billingResult, Purchase p) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                if (handlePurchase(p)) {
                    boolean found = false;

                    for (String s : p.getProducts()) {
                        if (s.equals(sku))
                            found = true;
                    }
                    if (!found)
                        throw new IllegalStateException("!found sku " + sku);

                    SharedPreferences.Editor edit = prefs.edit();
                    edit.remove("iap_count_" + sku);
                    edit.putBoolean("iap_" + sku, true);
                    edit.apply();
                    String orderId = p.getOrderId();
                    String token = p.getPurchaseToken();

                    synchronized (pendingFlows) {
                        pendingFlows.remove(sku);
                    }
                    runOnMainThread(onSuccess);
                } else {
                    if (p != null && p.getPurchaseState() == Purchase.PurchaseState.PENDING)
                        onError("pending");
                    else {
                        if (p != null)
                            onError("not valid " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage() + " " + p.getPurchaseState());
                        else
                            onError("not valid " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage() + " " + p);
                    }
                }
            } else
                onError("onPurchaseUpdated " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        }
    }

    /**
     * Caches every returned detail and calls onSuccess if the requested sku is among them,
     * otherwise onError with the response code.
     */
    public static class DetailsCallbackListener implements ProductDetailsResponseListener {
        public String sku;
        public DetailsCallback callback;

        public DetailsCallbackListener(String sku, DetailsCallback callback) {
            this.sku = sku;
            this.callback = callback;
        }

        @Override
        public void onProductDetailsResponse(BillingResult result, List<ProductDetails> details) {
            ProductDetails found = null;

            synchronized (productDetailsCache) {
                for (ProductDetails d : details) {
                    productDetailsCache.put(d.getProductId(), d);
                    if (d.getProductId().equals(sku))
                        found = d;
                }
            }
            if (found != null)
                callback.onSuccess(found);
            else
                callback.onError("not returned " + result.getResponseCode() + " " + result.getDebugMessage());
        }
    }

    /**
     * PurchaseFlow implements this to receive the details for one sku.
     */
    public static interface DetailsCallback {
        public void onSuccess(ProductDetails detail);
        public void onError(String reason);
    }

    /**
     * On a cache hit the callback runs at once on the caller's thread. On a miss the store is
     * queried, and DetailsCallbackListener caches the result and answers.
     */
    public void fetchProductDetails(String sku, String type, DetailsCallback callback) {
        ProductDetails found = null;
        synchronized (productDetailsCache) {
            found = productDetailsCache.get(sku);
        }
        if (found != null) {
            callback.onSuccess(found);
        } else {
            List<QueryProductDetailsParams.Product> queryProducts = new ArrayList<QueryProductDetailsParams.Product>(1);
            queryProducts.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(type).build());
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(queryProducts)
                            .build();

            billingClient.queryProductDetailsAsync(queryProductDetailsParams, new DetailsCallbackListener(sku, callback));
        }
    }

    /**
     * If the sku is already stored as owned, returns true with no callback. The sku must be in
     * getConsumableSkus, or an IllegalStateException is thrown. Otherwise the flow starts and true
     * is returned, and the outcome comes only through the callbacks.
     */
    public boolean purchaseItem(String sku, Runnable onSuccess, ErrorCallback onError) {
        boolean v = prefs.getBoolean("iap_" + sku, false);
        if (v) {
            return v;
        }
        int skuId = -1;
        String[] consSkus = getConsumableSkus();

        // The loop stops at the first match, because skuId is no longer -1.
        for (int i = 0; i < consSkus.length && skuId == -1; i++) {
            if (consSkus[i].equals(sku))
                skuId = i;
        }
        if (skuId == -1)
            throw new IllegalStateException();

        String type = BillingClient.ProductType.INAPP;

        // The type comes from the prefix: "sub_gold" gives SUBS, and "coins_100" gives INAPP.
        if (sku.startsWith("subscription_") || sku.startsWith("sub_"))
            type = BillingClient.ProductType.SUBS;

        fetchProductDetails(sku, type, new PurchaseFlow(sku, type, onSuccess, onError));

        return true;
    }

    /**
     * onBillingServiceDisconnected does nothing, so after a drop isReady() is false and the next
     * connect starts the connection again.
     */
    public static class SetupListener implements BillingClientStateListener {
        public Runnable onSuccess;
        public ErrorCallback onError;
        public SetupListener(Runnable onSuccess, ErrorCallback onError) {
            this.onSuccess = onSuccess;
            this.onError = onError;
        }
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.d("StoreLib", "Problem setting up In-app Billing: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                notifyError(onError, "IabResult setup " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                return;
            }
            runOnMainThread(onSuccess);

        }
        @Override
        public void onBillingServiceDisconnected() {
        }
    }

    /**
     * The client and its listener are built only once, while billingClient is null. If the client
     * is already ready, onSuccess runs at once; otherwise startConnection reports through
     * SetupListener. An IllegalArgumentException from startConnection becomes an error callback.
     */
    public void connect(Runnable onSuccess, ErrorCallback onError) {
        if (billingClient == null)
            billingClient = BillingClient.newBuilder(activity).setListener(new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                    if (purchases != null) {
                        for (Purchase p : purchases) {
                            synchronized (pendingFlows) {
                                // Each product of each purchase is matched to its pending flow.
                                // Purchases with no pending flow are ignored. The loop walks the
                                // purchase's products, not the map, so a flow removing itself is
                                // harmless here.
                                for (String s : p.getProducts()) {
                                    PurchaseFlow f = pendingFlows.get(s);
                                    if (f != null)
                                        f.onPurchaseUpdated(billingResult, p);
                                }
                            }
                        }
                    } else {
                        // With no purchase list, as after a cancel or error, every pending flow
                        // gets the result with a null purchase and reports an error. The key set
                        // is copied, because each flow's onError removes its entry during the
                        // loop, and the nested lock on pendingFlows is re-entrant on the same
                        // thread.
                        synchronized (pendingFlows) {
                            for (String s : new HashSet<String>(pendingFlows.keySet())) {
                                PurchaseFlow f = pendingFlows.get(s);
                                if (f != null)
                                    f.onPurchaseUpdated(billingResult, null);
                            }
                        }
                    }
                }
            }).enablePendingPurchases().build();

        if (!billingClient.isReady()) {
            try {
                billingClient.startConnection(new SetupListener(onSuccess, onError));
            } catch (IllegalArgumentException e) {
                notifyError(onError, e.getClass() + " " + e.getMessage());
            }
        } else
            runOnMainThread(onSuccess);
    }

    /**
     * Checks only whether a client exists, not whether it is ready.
     */
    public boolean isDisconnected() {
        return billingClient == null;
    }

    /**
     * Nulls the client, so the next connect builds a new one with a fresh listener.
     */
    public void disconnect() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
        billingClient = null;
    }

    /**
     * Checks the purchase data with the subclass's public key. Any exception is logged and counted
     * as invalid.
     */
    public final boolean verifySignature(String data, String signature) {
        try {
            return Security.verifyPurchase(getPublicKey(), data, signature);
        } catch (Exception e) {
            Log.e("StoreLib", "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }
}

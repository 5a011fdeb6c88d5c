/*
 * Drives the Play Billing client wholly through reflection, so nothing here names the library's
 * types directly. createBuilder calls the static newBuilder(Context). The builder wrapper then
 * takes a purchases listener and the pending-purchase opt-in, and build() wraps the resulting
 * client, on which startConnection, isReady and endConnection act. Listener interfaces are loaded
 * by name and implemented with dynamic proxies that route their callbacks to the supplied
 * handlers. Missing classes and methods surface as BillingClientException.
 */
package co.ab180.airbridge.internal.billing.client;

import android.content.Context;

import co.ab180.airbridge.internal.billing.reflect.BillingClientException;
import co.ab180.airbridge.internal.billing.reflect.ReflectiveWrapper;

import java.lang.reflect.Proxy;

public class BillingClientWrapper extends ReflectiveWrapper {
    private static final String BILLING_CLIENT_CLASS = "com.android.billingclient.api.BillingClient";
    private static final String NEW_BUILDER_METHOD = "newBuilder";
    private static final String START_CONNECTION_METHOD = "startConnection";
    private static final String IS_READY_METHOD = "isReady";
    private static final String END_CONNECTION_METHOD = "endConnection";

    /**
     * Private: instances come only from BillingClientBuilderWrapper.build(), and the super
     * constructor rejects any object that is not a BillingClient.
     */
    private BillingClientWrapper(Object instance) throws BillingClientException {
        super(BILLING_CLIENT_CLASS, instance);
    }

    public static BillingClientBuilderWrapper createBuilder(Context context) throws BillingClientException {
        // A static call with a null receiver; getMethod finds newBuilder only because Context is
        // given as the exact parameter type.
        Object builder = ReflectiveWrapper.invokeStaticMethod(BILLING_CLIENT_CLASS, NEW_BUILDER_METHOD, new Class[]{Context.class}, new Object[]{context});
        return new BillingClientBuilderWrapper(builder);
    }

    public void startConnection(StateListenerHandler stateListenerHandler) throws BillingClientException {
        try {
            Class<?> stateListenerInterface = Class.forName("com.android.billingclient.api.BillingClientStateListener");
            // The proxy implements the listener interface and hands every call on it to
            // stateListenerHandler, including toString, equals and hashCode.
            Object stateListener = Proxy.newProxyInstance(stateListenerInterface.getClassLoader(), new Class[]{stateListenerInterface}, stateListenerHandler);

            // The loaded interface is passed as the parameter type, so the lookup matches
            // startConnection(BillingClientStateListener).
            invokeMethod(START_CONNECTION_METHOD, new Class[]{stateListenerInterface}, new Object[]{stateListener});
        } catch (ClassNotFoundException e) {
            throw new BillingClientException(e);
        }
    }

    public void endConnection() {
        // The no-argument invokeMethod declares no checked exception, but it can still rethrow
        // BillingClientException unchecked.
        invokeMethod(END_CONNECTION_METHOD);
    }

    public boolean isReady() {
        // Reflection returns the boolean boxed, so the value is cast to Boolean and unboxed here.
        return (Boolean) invokeMethod(IS_READY_METHOD);
    }

    /**
     * Billing result codes kept as plain ints, each constant named only by its number.
     */
    public interface BillingResponseCode {
        int RESULT_CODE_MINUS_3 = -3;
        int RESULT_CODE_MINUS_2 = -2;
        int RESULT_CODE_MINUS_1 = -1;
        int RESULT_CODE_0 = 0;
        int RESULT_CODE_1 = 1;
        int RESULT_CODE_2 = 2;
        int RESULT_CODE_3 = 3;
        int RESULT_CODE_4 = 4;
        int RESULT_CODE_5 = 5;
        int RESULT_CODE_6 = 6;
        int RESULT_CODE_7 = 7;
        int RESULT_CODE_8 = 8;
        int RESULT_CODE_12 = 12;
    }

    /**
     * Wraps the nested Builder, named in the binary form with '$' that Class.forName needs.
     * setListener and enablePendingPurchases return this so calls chain, ending in build().
     */
    public static class BillingClientBuilderWrapper extends ReflectiveWrapper {
        private static final String BUILDER_CLASS = "com.android.billingclient.api.BillingClient$Builder";
        private static final String SET_LISTENER_METHOD = "setListener";
        private static final String ENABLE_PENDING_PURCHASES_METHOD = "enablePendingPurchases";
        private static final String BUILD_METHOD = "build";

        private BillingClientBuilderWrapper(Object instance) throws BillingClientException {
            super(BUILDER_CLASS, instance);
        }

        public BillingClientBuilderWrapper setListener(PurchasesListenerHandler purchasesListenerHandler) throws BillingClientException {
            try {
                Class<?> purchaseListenerInterface = Class.forName("com.android.billingclient.api.PurchasesUpdatedListener");
                // Same proxy scheme as startConnection: purchase updates arrive at
                // purchasesListenerHandler.
                Object purchaseListener = Proxy.newProxyInstance(purchaseListenerInterface.getClassLoader(), new Class[]{purchaseListenerInterface}, purchasesListenerHandler);

                invokeMethod(SET_LISTENER_METHOD, new Class[]{purchaseListenerInterface}, new Object[]{purchaseListener});
                return this;
            } catch (ClassNotFoundException e) {
                throw new BillingClientException(e);
            }
        }

        public BillingClientBuilderWrapper enablePendingPurchases() {
            invokeMethod(ENABLE_PENDING_PURCHASES_METHOD);
            return this;
        }

        public BillingClientWrapper build() throws BillingClientException {
            // build() returns the client object, which the private BillingClientWrapper
            // constructor checks against BillingClient before wrapping it.
            return new BillingClientWrapper(invokeMethod(BUILD_METHOD));
        }
    }
}

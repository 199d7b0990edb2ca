package com.ralnotor.troposphere.utils.iab;

import com.ralnotor.troposphere.core.BaseController;

/**
 * Makes the app's store (Google Play) for a controller.
 */
public class StoreFactory {
    /**
     * The store reports to the listener given, or to the controller itself when none is given.
     */
    public static Store createStore(BaseController controller, StoreListener listener) {
        Store store = new GooglePlayStore(controller);
        store.setStoreListener(listener != null ? listener : (StoreListener) controller);
        return store;
    }
}

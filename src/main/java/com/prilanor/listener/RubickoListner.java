/*
 * Callbacks reporting that initialization succeeded, or failed with a message.
 */
package com.prilanor.listener;

public interface RubickoListner {

    void onInitialized();
    void onError(String message);

}

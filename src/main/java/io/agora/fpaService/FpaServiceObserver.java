/*
 * Callbacks that FpaService forwards from the native engine to its registered observer.
 */
package io.agora.fpaService;

public interface FpaServiceObserver {
    void onEvent(int event, int code);
    void onTokenWillExpireEvent(String token);
}

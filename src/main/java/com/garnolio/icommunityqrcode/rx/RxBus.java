/*
 * Shares gate-connection state across the app: SocketsManager publishes true on connect and false
 * on disconnect or timeout, and each new subscriber first receives the latest value, initially
 * false.
 */
package com.garnolio.icommunityqrcode.rx;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.BehaviorSubject;

public class RxBus {
    private static final BehaviorSubject<Boolean> behaviorSubject = BehaviorSubject.createDefault(false);

    public static Disposable subscribe(Consumer<Boolean> action) {
        return behaviorSubject.subscribe(action);
    }

    public static void publish(Boolean message) {
        behaviorSubject.onNext(message);
    }
}

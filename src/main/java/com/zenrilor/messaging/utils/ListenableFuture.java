package com.zenrilor.messaging.utils;

import java.util.concurrent.Future;

/**
 * The result of work that ends later, such as a view animating out; SettableFuture completes it.
 */
public interface ListenableFuture<T> extends Future<T> {
}

package com.ralnotor.troposphere.interfaces;

/**
 * Owner of asynchronous downloads that can be dropped, e.g. when its page goes away.
 */
public interface CancellableAsyncRequester {
    void cancelDownloadingResources();
}

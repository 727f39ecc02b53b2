/*
 * Callback raised by `MessageAdapter` when an upward scroll nears the top.
 */
package com.quavebex.corp.msc15.chat.adapter;

public interface LoadMoreListener {
    void onLoadMore();
}

/*
 * Runnable that `LoadMessagesTask` posts to the message list. Through the task's `outer` fragment,
 * it smoothly scrolls to the last adapter position, and does nothing when the list is empty.
 */
package com.quavebex.corp.msc15.chat.fragment;

        class ScrollToBottomTask implements Runnable {
                    ChatFragment.LoadMessagesTask owner;
                    ScrollToBottomTask(ChatFragment.LoadMessagesTask parent)
                    {
                        owner = parent;
                    }

                    public void run() {
                        if (owner.outer.adapter.getItemCount() > 0) {
                            owner.outer.messageList.smoothScrollToPosition(owner.outer.adapter.getItemCount() - 1);
                        }
                    }
                };

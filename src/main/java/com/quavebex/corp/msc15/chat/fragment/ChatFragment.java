/*
 * Shows the conversation with one contact, whose id and name arrive as fragment arguments. The
 * conversation is read from the local chat DAO into a `ChatPageList`, and the last 20 messages
 * seed the list that `MessageAdapter` shares. Three `AsyncTask`s work on `chatData`.
 * `SendMessageTask` stores a new message and starts `ItServChat`. `RefreshMessagesTask` runs for
 * each `brcChatRefrescaListado` broadcast and rebuilds the page list when counts change.
 * `LoadMessagesTask` appends a range to the visible list and scrolls to the bottom. The volatile
 * `sending` flag and locking on the fragment keep refreshes from rebuilding `chatData` while a
 * send is in progress.
 */
package com.quavebex.corp.msc15.chat.fragment;

import timber.log.Timber;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavebex.corp.orders.appPedidos;
import com.quavebex.corp.orders.AppComponents;
import com.quavebex.corp.msc15.chat.adapter.LoadMoreListener;
import com.quavebex.corp.msc15.chat.adapter.MessageAdapter;
import com.quavebex.corp.msc15.master.frmMasterPage;
import com.quavebex.corp.msc15.services.ItServChat;
import com.quavebex.entidades.pojo.MstChat;
import com.quavebex.util.ChatPageList;

import app.records.ContactRecord;
import corp.msc.pro.R;

import java.util.Collections;
import java.util.List;


public class ChatFragment extends Fragment {
    RecyclerView messageList;
    EditText messageInput;
    ImageButton sendButton;
    LinearLayoutManager layoutManager;
    List<MstChat> messages;
    MessageAdapter adapter;
    ContactRecord userSession;
    String contactName;
    int contactId;
    protected Handler handler;
    Context context;
    appPedidos app;
    private ChatPageList chatData;
    private View rootView;
    /**
     * True only while `SendMessageTask.doInBackground` runs; `RefreshMessagesTask` polls it before
     * reading and rebuilding `chatData`.
     */
    private volatile boolean sending = false;

    private RelativeLayout addLayout;
    private TextView moduleTitle;
    private Vibrator vibrator;

    /**
     * Unregisters the receiver that `onCreateView` registered; the two calls must stay paired.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(receiver);
        Runtime.getRuntime().gc();
        System.gc();
        // With `chatData` null, a refresh or load task still running reaches its
        // `NullPointerException` catch and cancels itself.
        chatData = null;
        appPedidos.chatVisible = false;
        appPedidos.activeContactId = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The broadcast receiver checks this flag and ignores refreshes while the chat is paused.
        appPedidos.chatVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        catch (Exception ex) { Timber.e(ex); }

        // `restartFirebaseReferences` is called with the current user's id on every resume, before
        // the chat is marked visible.
        int v = app.getCurrentUser().getId();
        app.restartFirebaseReferences(v);
        appPedidos.chatVisible = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((frmMasterPage) getActivity()).nombreActividadCard.setVisibility(View.GONE);

        rootView = inflater.inflate(R.layout.fragment_chat_simple, container, false);
        context = getContext().getApplicationContext();
        app = (appPedidos) context;

        userSession = app.getCurrentUser();

        Bundle bundle = getArguments();

        // Keys "idcontacto" and "nombrecontacto" are the ones `ContactsFragment.onAction` puts
        // into the bundle.
        contactId = bundle.getInt("idcontacto");
        // Publishes the open contact app-wide; `onDestroy` resets it to 0.
        appPedidos.activeContactId = contactId;
        app.refreshData();
        contactName = bundle.getString("nombrecontacto");

        // Opening the conversation marks its messages read for the current user before they are
        // loaded.
        app.getChatDao().markRead(userSession.getId(), contactId);

        @SuppressWarnings("unused")
        Handler scrollHandler = new Handler();

        LinearLayout llNoRecord = (LinearLayout) rootView.findViewById(R.id.llNoRecord);
        messageInput = (EditText) rootView.findViewById(R.id.txtMsg);
        sendButton = (ImageButton) rootView.findViewById(R.id.ibEnviarMensaje);

        try { sendButton.getBackground().setColorFilter(AppComponents.dialogs.getAppColor(context), PorterDuff.Mode.SRC_ATOP); } catch (Exception ignored)
        { Timber.e(ignored); }

        messageList = (RecyclerView) rootView.findViewById(R.id.lvChat);

        List<MstChat> dbList = app.getChatDao().getConversation(userSession.getId(), contactId);
        chatData = new ChatPageList(dbList);

        Activity ac =  getActivity();
        layoutManager = new LinearLayoutManager(ac);
        // Stacking from the end keeps the newest messages, which are at the end of the list, in
        // view when the screen opens.
        layoutManager.setStackFromEnd(true);
        handler = new Handler();
        messageList.setLayoutManager(layoutManager);
        messageList.setHasFixedSize(true);

        // `messages` is the list the adapter displays; later inserts and appends must be made on
        // this same object, followed by an adapter notification.
        messages = chatData.getLast(20);
        adapter = new MessageAdapter(getActivity(), messages, userSession.getId(), messageList);
        messageList.setAdapter(adapter);

        // Shows a spinner row for two seconds, then removes it. The first callback only arms
        // `historyLoaded`; later callbacks prepend up to 20 older messages taken from just past
        // the currently shown count.
        adapter.setLoadMoreListener( new LoadMoreListener() {
            @Override
            public void onLoadMore() {
                try {
                    // A null entry makes the adapter report view type 0, which renders the
                    // progress row.
                    messages.add(0, null);
                    adapter.notifyItemInserted(0);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                messages.remove(0);
                                adapter.notifyItemRemoved(0);
                                int currentCant = messages.size();

                                // Without this flag, the first upward scroll near the top would
                                // load nothing; it only flips the flag and re-enables load-more.
                                if (adapter.historyLoaded) {
                                    List<MstChat> olderSetOfMessages = chatData.getLastRange(currentCant + 1, 20);
                                    // Reversing and then inserting each item at index 0 restores
                                    // the original order. For example, [a,b,c] becomes [c,b,a],
                                    // and inserting c, then b, then a at 0 yields a,b,c at the
                                    // top.
                                    Collections.reverse(olderSetOfMessages);

                                    for (int i1 = 1; i1 <= olderSetOfMessages.size(); i1++) {
                                        MstChat mes = olderSetOfMessages.get(i1 - 1);
                                        messages.add(0, mes);
                                    }
                                    adapter.notifyDataSetChanged();
                                    adapter.resetLoading();
                                } else {
                                    adapter.resetLoading();
                                    adapter.historyLoaded = true;
                                }


                            } catch (Exception ex) {
                                Timber.e(ex);
                            }
                        }
                    }, 2000);

                } catch (Exception ex) {
                    Timber.e(ex);
                }
            }
        });


        AppComponents.dialogs.setInputLength("|$%&/()=?\u00bf!*", messageInput, 500);

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Blank or whitespace-only input shows a dialog whose button does nothing, and no
                // message is sent.
                if (messageInput.getText().toString().trim().equals("")) {
                    View.OnClickListener dialogClickListener = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                        }
                    };

                    AppComponents.dialogs.showConfirmDialog(getResources().getString(R.string.app_name), "Ingrese el Mensaje!!!", getActivity(), getActivity().getLayoutInflater(), dialogClickListener);
                } else {

                    new SendMessageTask().execute();
                }
            }
        });

        AppComponents.dialogs.clearNotification(context, 1536);

        BroadcastReceiver br = receiver;
        Activity pact = getActivity();
        // Paired with the unregister in `onDestroy`, not `onPause`, so broadcasts still arrive
        // while paused and are dropped by the `chatVisible` check.
        AppComponents.device.registerReceiver(pact, br, new IntentFilter("brcChatRefrescaListado"));
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);


        addLayout = (RelativeLayout) rootView.findViewById(R.id.llAgregar);
        moduleTitle = (TextView) rootView.findViewById(R.id.nombreModulo);

        addLayout.setVisibility(View.GONE);
        moduleTitle.setText(contactName);

        return rootView;
    }


    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            // A paused chat skips the refresh entirely, so the list is not disabled.
            if (!appPedidos.chatVisible) return;
            Bundle bundle = intent.getExtras();

            // The list is re-enabled in RefreshMessagesTask.onPostExecute or onCancelled.
            messageList.setEnabled(false);
            // The "valores" extra feeds `RefreshMessagesTask`: entries 0, 1 and 3 force a reload,
            // and entry 2 triggers new-message handling.
            int[] receivedKeys = bundle.getIntArray("valores");

            new RefreshMessagesTask(receivedKeys).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };


    @SuppressWarnings("unused")
    private class RefreshMessagesTask extends AsyncTask<Void, Integer, Integer> {

        /**
         * The constructor replaces the default array with the broadcast's array.
         */
        private int[] newCounts = new int[]{0, 0, 0, 0};
        private int lastCount = 0;


        public RefreshMessagesTask(int array[]) {
            newCounts = array;
        }

        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Waits, checking once per second, until any in-progress send finishes, so the count
            // below includes the message just stored.
            while (sending) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignore) {
                    Timber.e(ignore);
                }
            }

            try {
                app.getChatDao().markRead(userSession.getId(), contactId);

                try {
                    // `chatData` is null after `onDestroy`; cancelling here routes completion to
                    // `onCancelled`, which re-enables the list.
                    lastCount = chatData.getTotalCount();
                } catch (NullPointerException npe) {
                    Timber.e(npe);
                    this.cancel(true);
                    return null;
                }

                int totalDBcount = app.getChatDao().countConversation(userSession.getId(), contactId);
                // Reloads when the database holds more messages than the page list (for example 42
                // against 40), or when broadcast entry 0, 1 or 3 is positive.
                if ((totalDBcount - lastCount) > 0 || newCounts[0] > 0 || newCounts[1] > 0 || newCounts[3] > 0) {
                    while (sending) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException ignore) {
                            Timber.e(ignore);
                        }
                    }
                    // Replaces `chatData` under the same lock that `SendMessageTask` uses, so the
                    // two rebuilds do not interleave.
                    synchronized (ChatFragment.this) {
                        chatData = null;

                        List<MstChat> dbList = app.getChatDao().getConversation(userSession.getId(), contactId);
                        chatData = new ChatPageList(dbList);
                    }
                }


            } catch (Exception e) {
                Timber.e(e);
                AppComponents.errorReporter.writeLog(appPedidos.currentMethod, e.toString());
            }
            return 1;
        }

        @Override
        protected void onCancelled(Integer param) {
            messageList.setEnabled(true);
        }

        @SuppressLint("NewApi")
        protected void onPostExecute(Integer param) {
            messageList.setEnabled(true);
            if (this.isCancelled()) return;
            if (param == null) return;

            adapter.notifyDataSetChanged();


            // `lastCount` is the total before the reload, so the load starts at the first index
            // past the old messages, and the device vibrates and plays the notification sound.
            int willBeUnreadCount = newCounts[2];
            if (willBeUnreadCount > 0) {
                try {
                    new LoadMessagesTask().execute(0, lastCount);
                } catch (Exception ex) {
                    Timber.e(ex);
                }

                try {

                    if (vibrator.hasVibrator()) vibrator.vibrate(300);
                    Uri notif = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(context, notif);
                    r.play();
                } catch (Exception ex) {
                    Timber.e(ex);
                }
            }
        }
    }


    /**
     * Appends up to 20 messages from `chatData` to the shown list and then posts a scroll to the
     * last row. A first parameter of 1 adds a two-second delay; a second parameter gives the start
     * index, and without one the adapter's item count is used. Both calls in this class pass 0 and
     * a start index.
     */
    class LoadMessagesTask extends AsyncTask<Integer, Integer, String> {
        final ChatFragment outer = ChatFragment.this;
        private List<MstChat> loadedMessages = null;

        @Override
        protected String doInBackground(Integer... params) {
            // Sleeps on the worker thread, so the delay does not block the UI.
            if (params[0] == 1)
            {
                try {
                    Thread.sleep(2000);
                }
                catch (InterruptedException ignore) { Timber.e(ignore); }
            }

            try {
                if (params.length == 1) {
                    loadedMessages = chatData.getRange(adapter.getItemCount(), 20);
                }
                else {
                    loadedMessages = chatData.getRange(params[1], 20);
                }
            } catch (NullPointerException npe) {
                Timber.e(npe);
                this.cancel(true);
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String param) {
            if (this.isCancelled()) return;
            try {
                // Null entries are skipped, and the adapter is notified after each message is
                // added.
                for (MstChat mes : loadedMessages) {
                    if (mes != null) {
                        messages.add(mes);
                        adapter.notifyDataSetChanged();
                    }
                }

                // Posted to the list so the scroll runs after the pending layout from the
                // notifications.
                messageList.post(new ScrollToBottomTask(this));
            }
            catch (Exception ex){
                Timber.e(ex);
            }
        }
    }


    /**
     * Stores the typed message, rebuilds `chatData` from the database, then starts `ItServChat`
     * for the contact. `onPostExecute` appends from the new last index and clears the input.
     */
    private class SendMessageTask extends AsyncTask<Void, Integer, Integer> {
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Raised before any database work so refresh tasks wait until this send finishes.
            sending = true;
            try {
                String messageId = AppComponents.dialogs.createMobileId(userSession.getId(), getActivity());
                try {
                    // An insert failure is only logged; the rebuild and the service start still
                    // run.
                    app.getChatDao().insertIfAbsent(messageId,
                       contactId, userSession.getId(), messageInput.getText().toString(),
                       AppComponents.dates.getLocalDateTimeString(),9, 0,
                       "0",0, 0);
                }
                catch (Exception ex) { Timber.e(ex); }

                // Rebuilds under the fragment lock shared with `RefreshMessagesTask`, so the page
                // list reflects the insert.
                synchronized (ChatFragment.this) {
                    chatData = null;

                    chatData = new ChatPageList(app.getChatDao().getConversation(userSession.getId(), contactId));
                }

                Intent iService = new Intent(getActivity(), ItServChat.class);
                iService.putExtra("idContacto", contactId);
                getActivity().startService(iService);

            }
            catch (Exception e) {
                AppComponents.errorReporter.writeLog(appPedidos.currentMethod, e.toString());
            }
            finally {
                // Cleared in `finally`, so a failed send cannot leave refresh tasks polling
                // forever.
                sending = false;
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer param) {

            if (this.isCancelled()) return;
            try {
                // Starting at `total - 1` loads just the last stored message, for example index 40
                // of 41.
                new LoadMessagesTask().execute(0, chatData.getTotalCount() - 1);
            }
            catch (Exception ex){
                Timber.e(ex);
            }
            messageInput.setText("");
        }
    }

}

/*
 * Shows the chat list kept in a local message store and sends taps to the messaging screen, whose
 * "page" extra picks chat, contact selection or contact add. onViewCreated wires views and
 * listeners once. reloadItems refills the items list in place, and because the adapter holds that
 * same list, notifyDataSetChanged is enough to redraw it. scheduleRefresh posts a Runnable that
 * reloads every 2 seconds and reposts itself; onPause removes pending posts and onResume starts
 * polling again, each also switching the sync service's inbox mode. A search field filters the
 * adapter, and closeSearch hides it before leaving the screen or opening the context menu.
 */
package in.gov.seltetia.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import in.gov.seltetia.Activities.MessagingActivity;
import in.gov.seltetia.MainActivity;
import in.gov.seltetia.R;
import in.gov.seltetia.services.Notification;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.BroadcastItem;
import unnamed.CryptoUtil;
import unnamed.InboxAdapter;
import unnamed.MessageDatabase;

public class Inbox extends Fragment {

    Context context;
    MessageDatabase store;
    SearchView searchView;
    LinearLayout notificationsBar;
    Boolean isPolling = false;
    Boolean isSearchOpen = false;
    ListView listView;
    /**
     * The stored "tree" preference as read; encryptText decrypts it on every call to get the key.
     */
    String treeValue;
    CryptoUtil textCodec;
    /**
     * Created once and handed to the adapter; reloadItems clears and refills this same list rather
     * than replacing it, so the adapter keeps seeing current rows.
     */
    ArrayList<BroadcastItem> items;
    // the row the context menu acts on, taken at the long-press, before the search is closed
    BroadcastItem pressedItem;
    ImageButton newContactButton;
    SwipeRefreshLayout refreshLayout;
    ImageView searchButton;
    InboxAdapter adapter;

    /**
     * Created in onViewCreated on the main thread, so the polling Runnables run there and may
     * touch views.
     */
    Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_inbox, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //CONNECT TO DATABASE

        context = MainActivity.getInstance().getApplicationContext();
        store = new MessageDatabase(context);
        textCodec = new CryptoUtil();
        // Read once per view creation, so a changed preference is seen only after the view is
        // rebuilt.
        treeValue = AppUtils.getPreference("tree", "", context);

        handler = new Handler();

        //GET UI COMPONENT HANDLES

        TextView emptyView = view.findViewById(R.id.emptyInbox);
        newContactButton = view.findViewById(R.id.new_contact_button);
        refreshLayout = view.findViewById(R.id.inbox_refresh_layout);
        listView = view.findViewById(R.id.inbox_list);
        // Makes a long-press on a row build the menu in onCreateContextMenu, after the long-click
        // listener below has run.
        registerForContextMenu(listView);
        // Shown in place of the list whenever the adapter reports no rows.
        listView.setEmptyView(emptyView);

        // Must exist before reloadItems below clears it and before the adapter is built on it.
        items = new ArrayList<>();
        searchButton = view.findViewById(R.id.toggle_search);
        searchView = view.findViewById(R.id.inbox_searchview);

        //GET COUNT OF ALERTS AND DISPLAY NOTIFICATION BAR

        int alerts = store.countActiveAlerts();
        notificationsBar = view.findViewById(R.id.notification_bar);

        if (alerts > 0) {
            notificationsBar.setVisibility(View.VISIBLE);
        }
        else {
            notificationsBar.setVisibility(View.VISIBLE);
        }

        TextView mainNotificationsTextView  = view.findViewById(R.id.main_notifications_textview);
        TextView timeStampView = view.findViewById(R.id.time_stamp_front);
        // The bar shows the time of the latest alert from the store.
        timeStampView.setText(store.getLastAlertTime());

        notificationsBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MessagingActivity.class);
                // The notifications chat is addressed by a fixed title encrypted with the tree
                // key, not by a chat id taken from the store.
                intent.putExtra("variable", encryptText("SELTETIA Notifications"));
                intent.putExtra("page","chat");
                // Required because the activity is started from the application context, which has
                // no task of its own.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

            }
        });

        //SET SEARCH PARAMETERS

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Half the screen width caps the search field, e.g. 1080 px across gives 540 px.
        final int width = displayMetrics.widthPixels/2;

        //LOAD EXISTING CHATS

        reloadItems();

        //LOAD INBOX

        adapter = new InboxAdapter(context, items);
        adapter.hasStableIds();
        listView.setAdapter(adapter);

        //POLL FOR NEW CHATS

        scheduleRefresh();

        //OPEN SELECTED CHAT

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                closeSearch();
                BroadcastItem item = (BroadcastItem) adapter.getItem(position);
                Intent intent = new Intent(context, MessagingActivity.class);
                // The row's chat id tells the messaging screen which conversation to open.
                intent.putExtra("variable", item.getChatId());
                intent.putExtra("page", "chat");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                closeSearch();

            }
        });

        //SET REFRESH TO RELOAD LIST

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // reloadItems notifies only when the list grew, so the refresh notifies again to
                // show removed or changed rows, then stops the spinner.
                reloadItems();
                adapter.notifyDataSetChanged();
                if (refreshLayout.isRefreshing() == true)
                    refreshLayout.setRefreshing(false);
            }
        });

        //START NEW CHAT

        newContactButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MessagingActivity.class);
                // The contact picker page gets the literal text "null" as its variable, not a chat
                // id.
                intent.putExtra("variable", "null");
                intent.putExtra("page","contact_select");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                closeSearch();

            }
        });

        //OPEN AND CLOSE SEARCH

        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opening hides the notification bar to make room, caps the width, and expands and
                // focuses the field.
                if (isSearchOpen == false) {
                    isSearchOpen = true;
                    notificationsBar.setVisibility(View.GONE);
                    searchView.setVisibility(View.VISIBLE);
                    searchView.setMaxWidth(width );
                    searchView.startAnimation(AppUtils.loadAnimation("right_to_left"));
                    searchView.setFocusable(true);
                    searchView.setIconified(false);
                    searchView.requestFocus();
                }
                else if (isSearchOpen == true) {
                    // Closing restores the bar and clears the query without submitting it.
                    isSearchOpen = false;
                    notificationsBar.setVisibility(View.VISIBLE);
                    searchView.setVisibility(View.GONE);
                    searchView.setQuery("",false);
                    searchView.startAnimation(AppUtils.loadAnimation("left_to_right"));

                }

            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Each keystroke filters the adapter's rows; returning false leaves the
                // SearchView's default handling in place.
                adapter.getFilter().filter(newText);
                return false;
            }
        });

        //OPEN CONTEXT MENU

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The adapter is told which row view was long-pressed.
                adapter.setLongPressedView(view);
                pressedItem = (BroadcastItem) adapter.getItem(position);
                closeSearch();
                return false; // not consumed, so the context menu still opens
            }
        });

    }

    /**
     * Posts one Runnable 2000 ms ahead that reloads the list and then calls scheduleRefresh again,
     * so polling repeats every 2 seconds until onPause clears the handler.
     */
    private void scheduleRefresh() {

        if (!isPolling) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    adapter.notifyDataSetChanged();

                    if (context != null) {
                        reloadItems();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();

                        }
                    }
                    scheduleRefresh();
                }
            }, 2000);
        }

    }

    /**
     * The key is the tree preference passed through CryptoUtil.decrypt; the text is then encrypted
     * under that key.
     */
    public String encryptText(String text) {
        return textCodec.encryptWithKey(text, textCodec.decrypt(treeValue));
    }

    /**
     * Does nothing when search is already closed; unlike the toggle button it plays no animation.
     */
    public void closeSearch() {
        if (isSearchOpen == true) {
            isSearchOpen = false;
            notificationsBar.setVisibility(View.VISIBLE);
            searchView.setVisibility(View.GONE);
            searchView.setQuery("",false);
        }
    }

    public void reloadItems()
    {
        // Size before the reload, used to tell whether rows were added, e.g. 5 chats becoming 6
        // triggers a notify here, while 5 becoming 4 leaves the notify to the caller.
        int oldSize = items != null ? items.size() : 0;
        items.clear();
        items.addAll(store.getChatList());
        if (adapter != null && items.size() > oldSize) {
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context-menu selections are offered to each attached fragment in turn; returning false
        // when this one is not the visible page lets the visible fragment handle it.
        if (!getUserVisibleHint())
        {
            return false;
        }
        // pressedItem was set by the long-click listener before this menu opened.
        String alias = pressedItem.getAddress();
        final String username = pressedItem.getName();
        String chatId = pressedItem.getChatId();
        Intent intent = new Intent(context, MessagingActivity.class);

        switch (item.getItemId())
        {

            case R.id.add_contact:
                // Adding is offered only when the name equals the address ignoring case, e.g. name
                // and address both 9876 open contact add, while name Alpha with address 9876 shows
                // the toast.
                if (username.equalsIgnoreCase(alias)){

                    intent.putExtra("variable", chatId);
                    intent.putExtra("matter","from_inbox");
                    intent.putExtra("page","contact_add");
                    startActivity(intent);

                }else {
                    Toast.makeText(context, username + " already exists in contacts", Toast.LENGTH_SHORT).show();
                }
                // Returning true marks the selection as handled so no other fragment sees it.
                return true;

            default:

                return super.onContextItemSelected(item);
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Select Option");

        // Menu items are added only for the inbox list; other views get just the header.
        if (v.getId() == R.id.inbox_list)
        {
            MenuInflater inflater = new MenuInflater(context);
            inflater.inflate(R.menu.inbox_context_menu, menu);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // A null token removes every pending post on this handler, which ends the polling loop.
        handler.removeCallbacksAndMessages(null);
        // the sync service leaves its 2-second inbox mode for the app mode
        if (Notification.getInboxListener() != null)
            Notification.getInboxListener().switchInboxMode(false);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Picks up changes made while paused, then restarts polling.
        reloadItems();
        adapter.notifyDataSetChanged();
        scheduleRefresh();
        // the sync service fetches new messages every 2 seconds while the Inbox shows
        if (Notification.getInboxListener() != null)
            Notification.getInboxListener().switchInboxMode(true);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}

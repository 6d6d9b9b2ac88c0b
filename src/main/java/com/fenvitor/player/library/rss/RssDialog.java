package com.fenvitor.player.library.rss;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvitor.player.library.R;
import com.fenvitor.player.library.gui.util.Actions;
import com.fenvitor.player.library.gui.util.WebActivity;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import roboguice.fragment.provided.RoboDialogFragment;
import roboguice.util.RoboAsyncTask;

/**
 * the items of an RSS feed of a station link (feed://host/path, fetched over http)
 */
public class RssDialog extends RoboDialogFragment {
    /**
     * Log tag for the failed-load message.
     */
    private static final String TAG = "RssDialog";
    /**
     * Key in the arguments bundle for the host/path that newInstance is given.
     */
    private static final String PARAM = "PARAM";

    /**
     * Set in onViewCreated; the task writes the feed title or the error text into it.
     */
    private TextView header;
    private ArrayAdapter<Item> adapter;

    /**
     * Title and description start empty, so a row still gets non-null text when the item lacks
     * those tags; link stays null when absent, and the click handler checks for that.
     */
    private static class Item {
        String title = "";
        String description = "";
        String link;
    }

    /**
     * title stays null unless a title tag comes before the first item; items are kept in document
     * order.
     */
    private static class Feed {
        String title;
        List<Item> items = new ArrayList<Item>();
    }

    public static RssDialog newInstance(String param) {
        RssDialog rssDialog = new RssDialog();
        Bundle args = new Bundle();
        args.putString(PARAM, param);
        rssDialog.setArguments(args);
        return rssDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate, before the dialog is built, so the style takes effect: no title bar
        // and a full black theme.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rss_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        header = (TextView) view.findViewById(R.id.rss_header);
        ListView list = (ListView) view.findViewById(R.id.articles_list);
        // Resource id 0 is passed because getView is overridden and inflates rss_message itself.
        adapter = new ArrayAdapter<Item>(getActivity(), 0) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused and only its texts are replaced.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.rss_message, parent, false);
                }
                Item item = getItem(position);
                ((TextView) convertView.findViewById(R.id.title)).setText(item.title);
                ((TextView) convertView.findViewById(R.id.description)).setText(Html.fromHtml(item.description));
                return convertView;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Item item = adapter.getItem(position);
                if (item.link == null) {
                    return; // an item without a link has no page to open
                }
                // A boolean resource chooses between the in-app web screen and the system browser.
                if (getResources().getBoolean(R.bool.cfg_open_links_in_application)) {
                    WebActivity.openUrl(getActivity(), item.title, item.link);
                } else {
                    Actions.invokeSystemBrowser(getActivity(), item.link);
                }
            }
        });
        view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Each call of onViewCreated, including after recreation, starts a new fetch.
        new LoadFeedTask(getActivity(), "http://" + getArguments().getString(PARAM)).execute();
    }

    /**
     * call() runs off the main thread; onSuccess and onException run back on the main thread,
     * where touching the views is allowed.
     */
    private class LoadFeedTask extends RoboAsyncTask<Feed> {
        private final String url;

        LoadFeedTask(Context context, String url) {
            super(context);
            this.url = url;
        }

        @Override
        public Feed call() throws Exception {
            // getInputStream throws on a connection failure or an HTTP error status, which ends in
            // onException.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                InputStream in = connection.getInputStream();
                return parse(in);
            } finally {
                // Runs even when parse throws, so the connection is released in either case.
                connection.disconnect();
            }
        }

        @Override
        protected void onSuccess(Feed feed) throws Exception {
            header.setText(feed.title);
            // Appends the parsed items; the adapter then refreshes the list.
            adapter.addAll(feed.items);
        }

        @Override
        protected void onException(Exception e) throws RuntimeException {
            Log.e(TAG, "loading " + url + " failed", e);
            // The list stays empty and the header shows the error text instead of a title.
            header.setText(R.string.error_no_content);
        }
    }

    /**
     * Makes a single pass with a pull parser; item is non-null only between an item's start and
     * end tags. For example, a channel title "News" followed by an item with title "A" and link L
     * gives feed.title "News" and one item "A" with link L and description "".
     */
    private static Feed parse(InputStream in) throws Exception {
        Feed feed = new Feed();
        Item item = null;
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser take the encoding from the XML declaration.
        parser.setInput(in, null);
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("item".equals(name)) {
                    item = new Item();
                } else if ("title".equals(name)) {
                    // The text is read even when it is not kept, so that a later title after the
                    // first cannot replace the feed title.
                    String title = parser.nextText();
                    if (item != null) {
                        item.title = title;
                    } else if (feed.title == null) {
                        feed.title = title;
                    }
                } else if (item != null && "description".equals(name)) {
                    item.description = parser.nextText();
                } else if (item != null && "link".equals(name)) {
                    item.link = parser.nextText();
                }
            } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                feed.items.add(item);
                item = null;
            }
        }
        return feed;
    }
}

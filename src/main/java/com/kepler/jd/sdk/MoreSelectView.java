/*
 * Shows a list menu whose entries are chosen by the menu keys in SdkConfig. The constructor builds
 * five fixed entries in itemMap under keys "1" to "5", copies the configured ones into items in
 * config order, then builds a ListView whose adapter reads items on each redraw. A tap hands the
 * tapped entry to the callback. The logout entry is held back when the user is not logged in at
 * construction; updateLogoutItem can later add or remove it, and refresh redraws the list.
 */
package com.kepler.jd.sdk;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jd.jdsdk.R;
import com.kepler.jd.Listener.FaceCommonCallBack;
import com.kepler.jd.login.KeplerApiManager;
import com.kepler.jd.sdk.auth.SdkConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoreSelectView extends LinearLayout {

    /**
     * Visible entries in display order; the adapter and click handler both index into this list by
     * position.
     */
    private Context context;
    private ListView listView;
    private MenuAdapter adapter;
    private List<MenuItem> items = new ArrayList<MoreSelectView.MenuItem>();
    /**
     * Every known entry by its config key, filled by initItems before any lookup.
     */
    private Map<String, MenuItem> itemMap = new HashMap<String, MoreSelectView.MenuItem>();
    private FaceCommonCallBack<MenuItem> callBack;

    public void setCallBack(FaceCommonCallBack<MenuItem> callBack) {
        this.callBack = callBack;
    }

    /**
     * Throws if no menu keys are configured. loadItems runs before initView, so adapter is still
     * null during loading.
     */
    public MoreSelectView(Context context) throws Exception {
        super(context);
        this.context = context;
        loadItems();
        initView();
    }

    /**
     * 加载能够展示的item
     *
     * @throws Exception
     */
    private void loadItems() throws Exception {
        String[] array = SdkConfig.getInstance().getMenuKeys();
        if (array == null) {
            throw new Exception("没有配置selectmore");
        }
        initItems();
        // Keys with no entry in itemMap are skipped. A key repeated in the config adds the same
        // entry once per occurrence.
        for (String s : array) {
            if (itemMap.containsKey(s)) {
                MenuItem item = itemMap.get(s);
                if (item != null) {
                    // Logout is shown only when already logged in. Otherwise it is marked pending
                    // so updateLogoutItem can show it after login.
                    if(item==logoutItem && !KeplerApiManager.getWebViewService().isKeplerLogined()) {
                        logoutPending = true;
                    } else {
                        items.add(item);
                        item.inList = true;
                    }
                }
            }
        }

    }

    /**
     * True only when the config lists logout and the user was not logged in at construction;
     * updateLogoutItem does nothing to the list otherwise.
     */
    private boolean logoutPending;
    private void initItems() {
        itemMap.put("1", new MenuItem(1, "订单中心",
                R.drawable.seclect_item_orderlist, SdkConfig.getInstance()
                .getOrderUrl()));
        itemMap.put("2", new MenuItem(2, "最近浏览",
                R.drawable.seclect_item_history, SdkConfig.getInstance().historyUrl));
        itemMap.put(
                "3",
                new MenuItem(3, "搜索", R.drawable.seclect_item_serch,
                        SdkConfig.getInstance().searchUrl));
        itemMap.put(
                "4",
                new MenuItem(4, "消息",
                        R.drawable.seclect_item_no_has_message, SdkConfig
                        .getInstance().messageUrl));
        logoutItem = new MenuItem(5, "退出登录", R.drawable.seclect_item_logout,
                null);
        itemMap.put(
                "5",
                logoutItem);
    }

    private MenuItem logoutItem;

    /**
     * Adds logout on login and removes it on logout, using inList so neither happens twice. Logout
     * is appended, so it lands after the other entries. Pass shouldRefresh false to defer the
     * redraw to a later refresh call.
     */
    public void updateLogoutItem(String url,boolean shouldRefresh) {
        if(logoutPending) {
            if(KeplerApiManager.getWebViewService().isKeplerLogined()) {
                if(!logoutItem.inList) {
                    items.add(logoutItem);
                    logoutItem.inList = true;
                }
            } else {
                if(logoutItem.inList) {
                    items.remove(logoutItem);
                    logoutItem.inList = false;
                }
            }
        }

        if(shouldRefresh)refresh();
    }

    /**
     * Safe to call before the adapter exists, since it does nothing then.
     */
    public void refresh() {
        if(adapter!=null) {
            adapter.notifyDataSetChanged();
        }
    }

    public final class MenuItem {
        public int id;
        public String title;
        public int iconRes;
        public String url;
        /**
         * Marks whether this entry is currently in items.
         */
        public boolean inList;

        public MenuItem(int id, String title, int iconRes, String url) {
            super();
            this.title = title;
            this.id = id;
            this.iconRes = iconRes;
            this.url = url;
        }

    }

    private class MenuAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public MenuAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler uses the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.v("MyListViewBase", "getView " + position + " " + convertView);

            ViewHolder holder;
            // Rows are reused: a fresh row is inflated and its views cached in a ViewHolder tag,
            // while a recycled row gets its holder back from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.more_select_item, null);
                holder = new ViewHolder();

                holder.titleView = convertView
                        .findViewById(R.id.more_select_item_text);
                holder.iconView = convertView
                        .findViewById(R.id.more_select_item_image);

                convertView.setTag(holder);
            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            MenuItem item = items.get(position);

            holder.titleView.setText(item.title);
            holder.iconView.setImageResource(item.iconRes);

            return convertView;
        }

    }

    public final class ViewHolder {
        public TextView titleView;
        public ImageView iconView;
    }

    /**
     * 初始化实际的view
     */
    private void initView() {
        listView = new ListView(context);
        adapter = new MenuAdapter(context);
        listView.setAdapter(adapter);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos,
                                    long id) {
                // pos indexes items directly, so items must not change between the redraw and the
                // tap without a refresh.
                MenuItem item = items.get(pos);
                if (callBack != null && item != null) {
                    callBack.callBack(item);
                }
            }
        });
        addView(listView);
    }

}

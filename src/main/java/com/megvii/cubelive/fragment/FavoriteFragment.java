/*
 * Lists the current user's named favorites and lets the user create, rename, delete, edit and play
 * them. Each favorite is a group of device channels stored as text lines in a shared favorites
 * file, in the form username&favoriteName&did$channel, one line per channel. loadFavoriteNames
 * rebuilds favoriteNames from the file, and every change is followed by that call and
 * notifyDataSetChanged. Creating a favorite keeps the typed name in currentFavoriteName and opens
 * ChooseFavoriteActivity; onActivityResult then writes one line per returned channel. Playing
 * loads one favorite's lines, replaces the live view list in FList and refreshes the menu.
 */
package com.megvii.cubelive.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.gcd10000.global.FList;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.megvii.cubelive.R;
import com.megvii.cubelive.activity.ChooseFavoriteActivity;
import com.megvii.cubelive.activity.FavoriteDetailActivity;
import com.megvii.cubelive.activity.MainActivity;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.FavoDidChannel;
import com.megvii.cubelive.util.AccountStore;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.RecordFileWriter;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.view.FavoriteDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoriteFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Modes of showFavoriteDialog: a new name starts channel selection, and a rename rewrites the
     * entry's prefix.
     */
    private static final int MODE_NEW = 0;
    private static final int MODE_RENAME = 1;
    /**
     * The current account, set in initViews; every line read is filtered by it and every line
     * written starts with it.
     */
    private String username = "";
    private SharedPreferences preferences;
    private SlidingMenu slidingMenu;
    /**
     * Request codes 10 and 11 tell onActivityResult whether channels were picked or a favorite was
     * edited.
     */
    private static final int REQUEST_CHOOSE_CHANNELS = 10;
    /**
     * Distinct names of this user's favorites, in file order; backs the adapter and the
     * duplicate-name check.
     */
    private List<String> favoriteNames = new ArrayList<>();
    /**
     * Set when a new name is entered or a row is tapped. onActivityResult reads it, and
     * playFavoriteChannels saves it as the last played favorite.
     */
    private String currentFavoriteName = "";
    private Map<String, List<FavoDidChannel>> entities = new HashMap<>();


    /**
     * Rebuilds favoriteNames. A line counts only when it splits into more than two &-fields and
     * its first field is the username. For example, user1&Home&DEV01$1 and user1&Home&DEV02$3 add
     * Home once, while a bare user1&Home adds nothing.
     */
    void loadFavoriteNames() {
        favoriteNames.clear();
        String content = RecordFileWriter.readAll(getActivity(), RecordFileWriter.favoriteFile);
        String[] favoriteItems = content.split("\n");
        for (int i = 0; i < favoriteItems.length; i++) {
            String favoriteItem = favoriteItems[i];
            if (favoriteItem.split("&").length <= 2) {
                continue;
            }
            if (username.equals(favoriteItem.split("&")[0])) {
                String name = favoriteItem.split("&")[1];
                if (!favoriteNames.contains(name))
                    favoriteNames.add(favoriteItem.split("&")[1]);
            }
        }
    }

    /**
     * Sends clicks of the two title-bar buttons to onClick; it needs the buttons that createView
     * found.
     */
    private void setListeners() {
        rightButton.setOnClickListener(this);
        leftBackButton.setOnClickListener(this);
    }

    private ImageView leftBackButton;
    private ImageView rightButton;
    private TextView titleView;

    @Override
    protected void initViews() {
        setListeners();
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        username = AccountStore.getAccount();
        leftBackButton.setBackgroundResource(R.drawable.top_menu_left_selector);
        rightButton.setBackgroundResource(R.drawable.device_add_selector);
        titleView.setText(getString(R.string.collection));
        // The host must be a MainActivity, or the cast throws; the returned menu is what the left
        // button acts on.
        slidingMenu = ((MainActivity) activity).getSlidingMenu();

        // Names are loaded before the adapter is created, so the first bind already shows them.
        loadFavoriteNames();
        adapter = new FavoriteAdapter(activity);
        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Picked channels are written only when the picker returns data. Without data, the typed
        // name leaves no line and so never shows in the list.
        if (requestCode == REQUEST_CHOOSE_CHANNELS) {
            if (data != null) {
                List<ChannelInfo> channelInfos = (List<ChannelInfo>) data.getSerializableExtra("channelInfos");
                String favoriteName = currentFavoriteName;
                for (int i = 0; i < channelInfos.size(); i++) {
                    ChannelInfo channelInfo = channelInfos.get(i);
                    if (channelInfo != null) {
                        // Channels are stored one-based: channel 0 of device DEV01 under Home
                        // becomes user1&Home&DEV01$1.
                        String content = buildFavoriteEntry(username, favoriteName, channelInfo.getDid(), channelInfo.getChannel() + 1 + "");
                        RecordFileWriter.appendLine(activity ,RecordFileWriter.favoriteFile, content);
                    }
                }
            }

            // Both results reload the names, because the file may have changed while another
            // activity was in front.
            loadFavoriteNames();
            adapter.notifyDataSetChanged();
        }else if(requestCode == REQUEST_EDIT_FAVORITE){
            loadFavoriteNames();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // 防止快速双击操作
        if (ClickThrottle.isRapidClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_left_back: {
                if (slidingMenu.isMenuShowing()) {
                    slidingMenu.showContent();
                } else {
                    slidingMenu.showMenu();
                }
            }
            break;
            case R.id.iv_right_back: {
                // Opens an empty name dialog for a new favorite.
                showFavoriteDialog(MODE_NEW, "");
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Reloads when the fragment is shown again, because other screens may have changed the
        // file while it was hidden.
        if (!hidden) {
            loadFavoriteNames();
            adapter.notifyDataSetChanged();
        }
    }

    private ListView listView;

    /**
     * entry is username&name. Its second field is the favorite name, and the whole string is the
     * prefix that rename and delete use to match lines.
     */
    private void showFavoriteOptions(final String entry) {
        final FavoriteDialog dialog = new FavoriteDialog(getActivity(), R.style.CommonDialogStyle, R.layout.dialog_favorite_edit);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        TextView rename = (TextView) dialog.findViewById(R.id.dialog_favo_edit_rename);
        TextView delete = (TextView) dialog.findViewById(R.id.dialog_favo_edit_delete);
        TextView live = (TextView) dialog.findViewById(R.id.dialog_favo_edit_live);
        TextView edit = (TextView) dialog.findViewById(R.id.dialog_favo_edit_edit);

        rename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFavoriteDialog(MODE_RENAME, entry);
                dialog.dismiss();
            }
        });
        delete.setOnClickListener(new DeleteClickListener(FavoriteFragment.this,entry,dialog));
        live.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays this favorite's channels; currentFavoriteName was set when the row was
                // tapped, so it is the name saved as last played.
                List<FavoDidChannel> entities = loadFavoriteChannels(entry.split("&")[1]);
                playFavoriteChannels(entities);
                dialog.dismiss();
            }
        });
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, FavoriteDetailActivity.class);
                intent.putExtra("favoName", entry.split("&")[1]);
                intent.putExtra("username", username);
                // The result comes back as REQUEST_EDIT_FAVORITE and reloads the list.
                startActivityForResult(intent, REQUEST_EDIT_FAVORITE);
                dialog.dismiss();
            }
        });
    }

    private static final int REQUEST_EDIT_FAVORITE = 11;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_favorite, container, false);
        leftBackButton = (ImageView) contentView.findViewById(R.id.iv_left_back);
        rightButton = (ImageView) contentView.findViewById(R.id.iv_right_back);
        titleView = (TextView) contentView.findViewById(R.id.tv_top_title);
        listView = (ListView) contentView.findViewById(R.id.frag_favorite_lv);
        return contentView;
    }

    /**
     * Shared naming dialog: mode chooses between starting a new favorite and renaming the one
     * given by entry.
     */
    private void showFavoriteDialog(final int mode, final String entry) {
        final FavoriteDialog dialog = new FavoriteDialog(getActivity(), R.style.CommonDialogStyle, R.layout.dialog_favorite);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        TextView cancel = (TextView) dialog.findViewById(R.id.dialog_favorite_cacel);
        TextView ok = (TextView) dialog.findViewById(R.id.dialog_favorite_ok);
        final EditText favoText = (EditText) dialog.findViewById(R.id.dialog_favorite_et);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks run in order. A name already in favoriteNames gets a toast. An empty
                // name, or one containing the & separator, is ignored silently and the dialog
                // stays open.
                String text = favoText.getText().toString().trim();
                if (favoriteNames.contains(text)) {
                    ToastUtil.showToast(activity, getString(R.string.collection_tips_file_name_same));
                    return;
                }
                if (text.length() == 0 || text.contains("&")) {
                    return;
                }
                // A new name is not written yet; it waits in currentFavoriteName until channels
                // come back in onActivityResult.
                if (mode == MODE_NEW) {
                    currentFavoriteName = text;
                    Intent intent = new Intent(activity, ChooseFavoriteActivity.class);
                    startActivityForResult(intent, REQUEST_CHOOSE_CHANNELS);
                } else {
                    // prefix keeps the outer entry before the local variable of the same name
                    // hides it. The new prefix keeps the username and swaps in the new name.
                    String prefix = entry + "&";
                    String entry = username + "&" + text + "&";
                    RecordFileWriter.replaceLinePrefix(activity,RecordFileWriter.favoriteFile,prefix,entry);
                }
                dialog.dismiss();
                loadFavoriteNames();
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Builds one file line: user1, Home, DEV01 and 2 give user1&Home&DEV01$2. Fields are not
     * escaped, which is why names containing & are refused before reaching here.
     */
    public static String buildFavoriteEntry(String username, String favoriteName, String did, String channelIndex) {
        StringBuilder stringBuilder = new StringBuilder(username);
        stringBuilder.append("&");
        stringBuilder.append(favoriteName);
        stringBuilder.append("&");
        stringBuilder.append(did);
        stringBuilder.append("$");
        stringBuilder.append(channelIndex);
        return stringBuilder.toString();
    }

    /**
     * With an empty list it returns before clearing, so the current live views stay in place.
     */
    private void playFavoriteChannels(List<FavoDidChannel> entities) {
        if (entities.size() == 0) {
            return;
        }
        FList.getInstance().clearLiveViews();
        String favoName = getString(R.string.device_mycollect_channel);
        for (int i = 0; i < entities.size(); i++) {
            FavoDidChannel entity = entities.get(i);
            DeviceInfo deviceInfo = FList.getInstance().getDeviceInfoById(entities.get(i).did);
            // Channels of devices that FList no longer holds are skipped.
            if (deviceInfo == null) {
                continue;
            }
            String name = "";
            // The title uses the stored one-based number, while ChannelInfo takes it back to
            // zero-based: a stored 2 gives a title ending in 2 and channel index 1. A non-numeric
            // channel makes parseInt throw.
            name = String.format("%s %d", favoName, Integer.parseInt(entity.channel));
            ChannelInfo channelInfo = new ChannelInfo(deviceInfo.getDid(), Integer.parseInt(entity.channel) - 1, false, name, deviceInfo.getNickName(), deviceInfo.getChannelSize());
            FList.getInstance().addLiveViewData(channelInfo);
        }
        FList.getInstance().setDeviceMenegment(true);
        // The menu fragment is looked up by the tag MENU and refreshed only if it is found.
        MenuFragment menuFragment = (MenuFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MENU");
        if (menuFragment != null) {
            menuFragment.refreshSecondItem();
        }
        // commit writes synchronously; favo_name holds the name of the last played favorite.
        preferences.edit().putString("favo_name", currentFavoriteName).commit();
    }

    /**
     * Keeps lines that start with username&favoName and have a third field with a $-separated
     * channel, then sorts the pairs by FavoDidChannel's natural order.
     */
    private List<FavoDidChannel> loadFavoriteChannels(String favoName) {
        List<FavoDidChannel> entities = new ArrayList<>();
        String result = RecordFileWriter.readAll(activity, RecordFileWriter.favoriteFile);
        String[] entityArray = result.split("\n");
        for (int i = 0; i < entityArray.length; i++) {
            String entry = entityArray[i];
            // entry format: username&favoriteName&did$channel
            String entry1 = username + "&" + favoName + "&";
            if (!entry.startsWith(entry1)) {
                continue;
            }
            if (entry.split("&").length <= 2) {
                continue;
            }
            String data = entry.split("&")[2];
            if (!data.contains("$")) {
                continue;
            }
            // $ is a regex metacharacter, so the split uses [$]. DEV01$2 gives DEV01 and 2, while
            // DEV01$ gives a single part and is skipped.
            if (data.split("[$]").length <= 1) {
                continue;
            }
            FavoDidChannel entity = new FavoDidChannel(data.split("[$]")[0], data.split("[$]")[1]);
            entities.add(entity);
        }
        if (entities.size() > 0) {
            Collections.sort(entities);
        }
        return entities;
    }

    FavoriteAdapter adapter;

    class FavoriteAdapter extends BaseAdapter {
        private LayoutInflater inflater;


        public FavoriteAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return favoriteNames.size();
        }

        @Override
        public Object getItem(int position) {
            return favoriteNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows reuse convertView through ViewHolder; the click listener is set on every bind
         * because the name changes with position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            final String name = favoriteNames.get(position);
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_listview_favorite, null);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.item_favorite_name);
                viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.item_favorite_layout);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.nameView.setText(name);

            viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records the tapped favorite before showing its options, so playback and the
                    // saved name refer to this favorite.
                    currentFavoriteName = name;
                    showFavoriteOptions(username + "&" + name);
                }
            });

            return convertView;
        }

        class ViewHolder {
            public TextView nameView;
            public LinearLayout layout;
        }
    }
}

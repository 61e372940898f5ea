/*
 * Shows the channels stored in one user's named favourite group and lets them be added or removed.
 * Groups live as lines of RecordFileWriter.favoriteFile in the form username&favoName&did$channel.
 * loadFavoList reloads favoList from that file, and the inner adapter draws straight from
 * favoList. A long press deletes a line, the right title button opens ChooseFavoriteActivity, and
 * onActivityResult appends the channels it returns; each change ends with a reload and
 * notifyDataSetChanged.
 */
package com.megvii.cubelive.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.R;
import com.megvii.cubelive.fragment.FavoriteFragment;
import com.megvii.cubelive.model.ChannelInfo;
import com.megvii.cubelive.model.DeviceInfo;
import com.megvii.cubelive.model.FavoDidChannel;
import com.megvii.cubelive.util.RecordFileWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 我的-我的收藏-二级界面
 */

public class FavoriteDetailActivity extends BaseActivity implements View.OnClickListener {

    private ImageView leftBackView;
    private ImageView rightBackView;
    private TextView titleView;
    private String favoName;
    /**
     * Request code that ties the ChooseFavoriteActivity result back to onActivityResult.
     */
    private static final int REQUEST_CHOOSE = 1001;
    //我的收藏的文件头
    private String username;
    /**
     * Backing list of the adapter. It is always refilled in place, so the adapter keeps the same
     * reference.
     */
    private List<FavoDidChannel> favoList = new ArrayList<FavoDidChannel>();
    private ListView listView;
    private FavoriteAdapter adapter;

    /**
     * Rebuilds favoList from the file, keeping lines that start with username&favoName& and whose
     * third &-field splits on $ into at least two parts. For example, "user1&Home&D1$2" yields did
     * "D1" and channel "2", while "user1&Home&D1" is skipped. The result is sorted by
     * FavoDidChannel's own ordering, and username and favoName must be set before this runs.
     */
    private void loadFavoList() {
        //1，清空列表
        favoList.clear();
        String fileAll = RecordFileWriter.readAll(this, RecordFileWriter.favoriteFile);
        String[] split = fileAll.split("\n");
        for (int i = 0; i < split.length; i++) {
            String line = split[i];
            //从username&favoName&did$channel中获取数据
            if (line.startsWith(username+"&"+favoName+"&")) {
                String[] did_channel = line.split("&");
                // The length checks keep short or malformed lines from raising an index error on
                // the splits.
                if(did_channel.length>2&&did_channel[2].contains("$")&&line.split("&")[2].split("[$]").length>1) {
                    favoList.add(new FavoDidChannel(line.split("&")[2].split("[$]")[0], line.split("&")[2].split("[$]")[1]));
                }
            }
        }
        if(favoList.size()>0) {
            Collections.sort(favoList);
        }
    }

    @Override
    public void initViews() {
        leftBackView = (ImageView) findViewById(R.id.iv_left_back);
        rightBackView = (ImageView) findViewById(R.id.iv_right_back);
        titleView = (TextView) findViewById(R.id.tv_top_title);
        listView = (ListView) findViewById(R.id.frag_favorite_lv); // 找到对应布局
        //获取上一界面传递过来的参数
        favoName = getIntent().getStringExtra("favoName");
        // Both values form the line prefix used by loadFavoList and by deletes.
        username = getIntent().getStringExtra("username");
        //一定将参数准备好后再进行初始化
        loadFavoList();
        adapter = new FavoriteAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(FavoriteDetailActivity.this).setTitle(getString(R.string.my_file_management_delect_tip)).setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes every line that is exactly this user, group, did and channel, so
                        // duplicate copies of the entry go too, and channel 10 stays when 1 goes.
                        RecordFileWriter.removeLinesWithPrefix(FavoriteDetailActivity.this, RecordFileWriter.favoriteFile, username+"&"+favoName+"&"+favoList.get(position).did +"$"+ favoList.get(position).channel + "\n");
                        // With one entry left before the delete, the group is now empty, so the
                        // list is cleared and the screen closes instead of reloading.
                        if(favoList.size()>1) {
                            loadFavoList();
                        } else {
                            favoList.clear();
                            finish();
                        }
                        adapter.notifyDataSetChanged();
                    }
                }).setNegativeButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

    }

    @Override
    public void initData() {
        titleView.setText(favoName);
        leftBackView.setOnClickListener(this);
        rightBackView.setOnClickListener(this);
        leftBackView.setImageResource(R.drawable.top_back_left_selector);
        rightBackView.setBackgroundResource(R.drawable.top_select_right_selector);
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_favorite);
    }
    /**
     * 从通道选择界面返回后添加所选通道
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for REQUEST_CHOOSE that carry data are handled.
        if(requestCode==REQUEST_CHOOSE&&data!=null) {
            List<ChannelInfo> channelInfos = (List<ChannelInfo>) data.getSerializableExtra("channelInfos");
            for (int i = 0; i < channelInfos.size(); i++) {
                ChannelInfo channelInfo = channelInfos.get(i);
                // Channels are stored one-based as text, so index 0 becomes "1". A channel equal
                // to one already in favoList is not appended again.
                if(!favoList.contains(new FavoDidChannel(channelInfo.getDid(),channelInfo.getChannel()+1+""))) {
                    RecordFileWriter.appendLine(this, RecordFileWriter.favoriteFile, FavoriteFragment.buildFavoriteEntry(username,favoName,channelInfo.getDid(),channelInfo.getChannel()+1+""));
                }
            }
            // Reloading from the file makes the new lines appear sorted with the rest.
            loadFavoList();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_left_back:
                finish();
                break;
            case R.id.iv_right_back: {
                Intent intent =new Intent(this,ChooseFavoriteActivity.class);
                // The current entry count goes to the chooser under "favo_account".
                intent.putExtra("favo_account", favoList.size());
                startActivityForResult(intent, REQUEST_CHOOSE);
            }
            break;
        }
    }


    class FavoriteAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public FavoriteAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return favoList.size();
        }
        public Object getItem(int position) {
            return favoList.get(position);
        }
        public long getItemId(int position) {
            return position;
        }

        /**
         * Shows the stored channel text as the title and, when FList still knows the device, its
         * nickname. iconView is held but never set here.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // General ListView optimization code.
            ViewHolder holder;
            FavoDidChannel devs = favoList.get(position);
            DeviceInfo deviceInfoById = FList.getInstance().getDeviceInfoById(devs.did);
            String name = devs.channel;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_favo_detail, null);
                holder.titleText = (TextView) convertView.findViewById(R.id.item_favo_detail_tv);
                holder.devNameText = (TextView) convertView.findViewById(R.id.item_favo_detail_dev_tv);
                holder.iconView = (ImageView) convertView.findViewById(R.id.iv_dev_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.titleText.setText(name);
            if (deviceInfoById != null) {
                holder.devNameText.setText(deviceInfoById.getNickName());
            } else {
                holder.devNameText.setText("");
            }
            return convertView;
        }

        class ViewHolder {
            public TextView titleText;
            public TextView devNameText;
            public ImageView iconView;
        }
    }

}

/*
 * Presents a list of ways to add a camera (manual entry, QR scan, LAN search and picking a QR
 * image) and routes each result into AddChannalByHandActivity. onCreate fills itemTitles, then
 * initViews builds the adapter over it, then setupViews reads the ch, did and list extras that
 * later calls forward. Scan, search and image results all pass through onActivityResult, which
 * extracts a device id and calls openAddByHand. The screen closes itself when the manual-add
 * activity returns result 10007 or when the resultAction broadcast reaches resultReceiver, which
 * item clicks register and onDestroy unregisters.
 */
package com.megvii.cubelive.activity;

import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.common.HybridBinarizer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welteren.gcd10000.core.entity.ChannalInfo;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.BitmapLuminanceSource;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.util.ToastUtil;
import com.megvii.cubelive.widget.XListView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * 添加摄像头方式选择界面
 *
 */
public class AddChannalActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
	XListView.XListViewListener ,View.OnClickListener {
    private XListView listView;

    private SearchAdapter adapter;
    private Activity activity;

    /**
     * Icons run parallel to itemTitles: getView indexes both with the same adapter position, so
     * the two arrays must keep the same order and length.
     */
    private int[] itemIcons = {R.drawable.add_manual_icon_sel,R.drawable.add_scan_icon_sel,R.drawable.add_network_icon_sel,R.drawable.add_qrcode_icon_sel};

    private String channelId;
    private String did;

    private static final int REQUEST_MANUAL_ADD = 10002;
    /**
     * Lets onDestroy unregister only after registerResultReceiver has run.
     */
    private boolean receiverRegistered = false;
    /**
     * Broadcast action that makes resultReceiver finish this screen.
     */
    private String resultAction = "AddChannalByHandActivity_RET_SET_CODEC_CFG_SUCCESS";

    private ImageView backButton,rightButton;
    private TextView titleView;
    /**
     * Synchronized list backing SearchAdapter; filled once in onCreate before the adapter is
     * attached.
     */
    public List<String> itemTitles = Collections.synchronizedList(new ArrayList<String>());
    public List<ChannalInfo> channelList;
    private static final int REQUEST_SCAN = 1002;//二维码扫码
    private static final int  REQUEST_DID_ADD = 1000;
    private static final int  REQUEST_LAN_SEARCH = 1003;//同一局域网搜索
    private static final int REQUEST_PICK_IMAGE = 0;//打开相册

    private String imagePath = null;


    private void initItemTitles(){
        String[] titles = {getString(R.string.device_list_add_by_manually),
                           getString(R.string.btnScan),
                           getString(R.string.btnSearch),
                           getString(R.string.btnSearchByImage)};
        Collections.addAll(itemTitles, titles);
    }

    private void initViews(){
        listView = (XListView) findViewById(R.id.lv_cha_manager);
        backButton = (ImageView)findViewById(R.id.iv_left_back);
        rightButton = (ImageView)findViewById(R.id.iv_right_back);
        titleView = (TextView)findViewById(R.id.tv_top_title);
        // context and activity both point at this instance; context is assigned before
        // SearchAdapter needs it for its LayoutInflater.
        context = this;
        adapter = new SearchAdapter(context);
        activity = this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 10007 from the manual-add screen closes this screen too.
        if(requestCode == REQUEST_MANUAL_ADD && resultCode == 10007){
            finish();
        }

        //添加二维码扫码返回结果===========================================start
        if(requestCode == REQUEST_SCAN){
            // The scanner reports success with result code 200 and the decoded text in the content
            // extra; empty text shows the add-failed toast.
            if(resultCode == 200){
                if(data != null){
                    String content = data.getStringExtra("content");
                    if(!TextUtils.isEmpty(content)) {
                        openAddByHand(content);
                    } else {
                        ToastUtil.showToast(activity, getString(R.string.dev_add_failed));
                    }
                }
            }
        }
        //添加二维码扫码返回结果===========================================end
        if(requestCode == REQUEST_LAN_SEARCH && resultCode == Activity.RESULT_OK){
            if(data != null ){
                String did = data.getStringExtra("DID");
                if(!TextUtils.isEmpty(did)) {
                    openAddByHand(did);
                } else {
                    ToastUtil.showToast(activity, getString(R.string.dev_add_failed));
                }
            }
        }
        // Checks only for non-null data, not resultCode, before handling the picked image.
        if(requestCode == REQUEST_PICK_IMAGE && data != null){
            // Resolves the pick to a content Uri, then reads its file path from the DATA column; a
            // missing cursor or row leaves imagePath null and leads to the load-error toast.
            Uri selectedImage = getImageUri(data);
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            android.database.Cursor cursor = activity.getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            imagePath = null;
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                imagePath = cursor.getString(columnIndex);
            }
            if (cursor != null) cursor.close();
            Result qrResult = imagePath == null ? null : decodeQrCode(imagePath);
            if (qrResult != null) {
                String qrCode = qrResult.toString();
                // Only the part before the first comma is length-checked: a 20-character id
                // followed by ",x" passes, and openAddByHand still receives the full decoded text,
                // comma part included.
                if(qrCode.contains(",")){
                    String[] content = qrCode.split(",");
                    qrCode = content[0];
                }
                // Accepted id lengths are 17, 19 or 20 characters; any other length shows
                // did_error.
                if (qrCode.length() == 17 || qrCode.length() == 19 || qrCode.length() == 20) {
                    openAddByHand(qrResult.toString());
                } else {
                    ToastUtil.showToast(AddChannalActivity.this, getString(R.string.did_error));
                }
            } else {
                ToastUtil.showToast(activity, getString(R.string.load_two_dimensional_error));
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Throttles repeated taps; only the back button is handled here.
        if(ClickThrottle.isRapidClick()){
            return;
        }
        switch (v.getId()){
            case R.id.iv_left_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_channal);
        // itemTitles must be filled before initViews creates the adapter and setupViews attaches
        // it.
        initItemTitles();
        this.initViews();
        this.setupViews();
    }

    @Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Unregisters once and clears the flag, matching the registration made in onItemClick.
	    if (receiverRegistered) {
	        receiverRegistered = false;
	        unregisterReceiver(resultReceiver);
	      }
		
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions are one past itemTitles indexes: position 1 is manual add, 2 scan, 3 LAN
        // search and 4 image pick, while position 0 returns without registering the receiver.
        if(0 == position){
            return;
        }else if(1 == position){
            Intent intent = new Intent(context, AddChannalByHandActivity.class);
            if(channelId!=null){
                Bundle bundle = new Bundle();
                bundle.putString("ch", channelId);
                bundle.putString("mydid", did);
                // Reads type from the launching intent's extras; this only happens when channelId
                // is set.
                bundle.putString("type",getIntent().getExtras().getString("type"));
                intent.putExtras(bundle);
            }
            startActivityForResult(intent, REQUEST_MANUAL_ADD);
        }else if(2 == position){
            Intent it = new Intent(activity,ScanActivity.class);
            it.putExtra("SCAN_MODE", "QR_CODE_MODE");
            startActivityForResult(it, REQUEST_SCAN);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }else if(3 == position){
            Intent intent = new Intent(context, DeviceLanSearchActivity.class);
            // Passes the known channel list to the LAN search screen, whose DID result returns
            // through REQUEST_LAN_SEARCH.
            intent.putExtra("list",(Serializable)channelList);
              startActivityForResult(intent, REQUEST_LAN_SEARCH);
        } else if(4 == position){
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent,
                    getString(R.string.choose_image)), REQUEST_PICK_IMAGE);
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

        // Registers resultReceiver after every handled click so a success broadcast from the
        // launched flow closes this screen.
        registerResultReceiver();
    }

    /**
     * Always launches with REQUEST_DID_ADD; the device id in params[0] and the ch and mydid values
     * are bundled only when channelId is non-null, otherwise the intent carries no extras.
     */
    private void openAddByHand(String... params){
        Intent intent = new Intent(activity, AddChannalByHandActivity.class);
        if (channelId != null) {
            Bundle bundle = new Bundle();
            bundle.putString("ch", channelId);
            if(params != null && params.length != 0){
                bundle.putString("did", params[0]);
            }
            bundle.putString("mydid", did);
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, REQUEST_DID_ADD);
        activity.overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    private void setupViews(){
        titleView.setText(R.string.search_equipment);
        backButton.setImageResource(R.drawable.top_back_left_selector);
        rightButton.setBackgroundResource(R.drawable.device_add_selector);

        // Pull refresh, load more and auto load are all disabled, which is why onRefresh and
        // onLoadMore are empty.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        listView.setAutoLoadEnable(false);
        listView.setXListViewListener(this);
        listView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        backButton.setOnClickListener(this);
        rightButton.setVisibility(View.INVISIBLE);
        Intent intent = getIntent();
        // ch, did and list are read here, before any item click can forward them.
        if(intent!=null){
            channelId = intent.getStringExtra("ch");
            did = intent.getStringExtra("did");
            channelList=(List<ChannalInfo>)intent.getSerializableExtra("list");
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finishes only for resultAction, the single action in the registered filter.
            if (intent.getAction().equals(resultAction)) {
                finish();
            }
        }
    };

    private Context context;

	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
	    return false;
	}

    /**
     * Sets the flag first, then registers for resultAction on this activity.
     */
    public void registerResultReceiver()
    {
        receiverRegistered = true;
        IntentFilter filter= new IntentFilter();
        filter.addAction(resultAction);
        registerReceiver(resultReceiver, filter);
    }

    private class SearchAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public SearchAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Returns 0 for a null list; otherwise one row per title.
            return itemTitles == null ? 0 : itemTitles.size();
        }

        @Override
        public Object getItem(int position) {
            return itemTitles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            String title = itemTitles.get(position);
            // Inflates search_item only for fresh rows; recycled rows reuse the ViewHolder stored
            // in the view tag.
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.search_item, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.tv_ser_title);
                holder.icon = (ImageView)convertView.findViewById(R.id.iv_dev_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if(holder != null){
                holder.title.setText(title);
                holder.icon.setImageResource(itemIcons[position]);
            }
            return convertView;
        }
    }
    private class ViewHolder {
        TextView title;
        ImageView icon;
    }
    /**
     * For file-scheme image Uris, looks up the MediaStore row whose DATA equals the decoded path
     * and rebuilds a content Uri from its _ID; other Uris, or paths with no match, come back
     * unchanged.
     */
    public Uri getImageUri(Intent data) {
        Uri selectedImage = data.getData();
        String type = data.getType();
        if(selectedImage.getScheme().equals("file") && type != null && type.contains("image/")){
            String path = selectedImage.getEncodedPath();
            if (path != null) {
                path = Uri.decode(path);
                ContentResolver cr = activity.getContentResolver();
                StringBuffer buff = new StringBuffer();
                buff.append("(")
                        .append(MediaStore.Images.ImageColumns.DATA).append("=")
                        .append("?").append(")");
                Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Images.ImageColumns._ID }, buff.toString(), new String[] { path }, null);
                int index = 0;
                // If several rows match, the last one's _ID wins; index stays 0 when none match.
                for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                    index = cur.getInt(cur.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                }
                cur.close();
                if (index != 0) {
                    Uri uri_temp = Uri.parse("content://media/external/images/media/" + index);
                    if (uri_temp != null) {
                        selectedImage = uri_temp;
                    }
                }
            }
        }
        return selectedImage;
    }

    /**
     * Decodes in two passes: the first reads only the image bounds, the second loads a downsampled
     * bitmap for the QR reader.
     */
    private Result decodeQrCode(final String imagePath) {
        Hashtable<DecodeHintType, String> hints = new Hashtable<DecodeHintType, String>();
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int height = options.outHeight;
        // Scales toward a decoded height near 400 px: a 1600 px image gives inSampleSize 4, while
        // any image under 400 px gives 0, which is then raised to 1.
        options.inSampleSize = height / 400;
        if (options.inSampleSize <= 0) {
            options.inSampleSize = 1; // 防止其值小于或等于0
        }
        options.inJustDecodeBounds = false;
        Bitmap scanBitmap = BitmapFactory.decodeFile(imagePath, options);
        // A null bitmap returns null, as does any decode exception below; the caller then shows
        // load_two_dimensional_error.
        if (scanBitmap == null) return null;
        BitmapLuminanceSource source = new BitmapLuminanceSource(scanBitmap);
        // HybridBinarizer turns the luminance source into black and white for QRCodeReader, which
        // decodes with UTF-8 as the character-set hint.
        BinaryBitmap binaryBitmap = new
                BinaryBitmap(new HybridBinarizer(source));
        QRCodeReader reader = new QRCodeReader();
        Result re = null;
        try {
            re =
                    reader.decode(binaryBitmap, hints);
        } catch (Exception e) {
        	LogUtil.reportException(e);
            Log.e("AddChannalActivity", "图片解析异常:"+e.toString());
        }
        return re;
    }
}

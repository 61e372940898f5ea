/*
 * Edits one channel entry of a device and sends it to the device manager as a one-element JSON
 * array, then waits for a broadcast reply. onCreate binds the views, sets up the toolbar,
 * registers the result receiver, builds the protocol popup, and then fills the form from the
 * ChannalInfo and "did" intent extras. Choosing a protocol switches between UID entry (TUTK,
 * ZWP2P) and IP entry (P6S) through applyInputMode, which swaps the input filters, enabled states
 * and layout visibility. On save the form is validated and a loading dialog is shown with a 5 or
 * 10 second timeout. The SET_FRONT_DEVICE_LIST broadcast then dismisses the dialog and either
 * finishes the activity or shows an error toast.
 */
package com.megvii.cubelive.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.welteren.gcd10000.core.entity.ChannalInfo;
import com.welteren.gcd10000.core.global.DevicesManage;
import com.megvii.cubelive.R;
import com.megvii.cubelive.util.AppHelper;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.util.LogUtil;
import com.megvii.cubelive.view.SpinnerPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelEditActivity extends Activity implements View.OnClickListener {

	/**
	 * Message codes for messageHandler: one shows the loading dialog and schedules its timeout,
	 * the other ends a request that got no reply.
	 */
	private final static int MSG_SHOW_LOADING = 100;
	private final static int MSG_LOAD_TIMEOUT = 120;

	private ImageView leftBackView;
	private ImageView rightBackView;
	private TextView titleView;

	private EditText nickNameInput;
	private TextView modeView;
	private TextView protoView;
    private TextView didView;
	private EditText uidInput;
	private EditText ipInput;
	private EditText portInput;
	private EditText userNameInput;
	private EditText securityCodeInput;

    private LinearLayout uidLayout;
    private LinearLayout ipLayout;

	private List<String> protoList;

	private SpinnerPopupWindow<String> protoPopup;

	private Dialog loadingDialog;

	/**
	 * True while the form is in IP entry mode; submitChannel reads it to choose which validation
	 * branch runs.
	 */
	private boolean ipMode = false;

    /**
     * Lets onDestroy unregister resultReceiver only once; unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;

	/**
	 * Set to this activity in bindViews; the dialog and the toasts in the handler and receiver use
	 * it.
	 */
	private Context context;

	/**
	 * Channel number from the ChannalInfo extra; when it is null the request sends ch "0".
	 */
	private String channelNo;

	/**
	 * Device id from the "did" extra, set only when a ChannalInfo extra is present; it is the
	 * target of the save and the uid must differ from it.
	 */
	private String did;

	@Override
	public void onClick(View v) {

		// Ignores the click whenever ClickThrottle.isRapidClick returns true.
		if (ClickThrottle.isRapidClick())
			return;

		switch (v.getId()) {

			case R.id.iv_left_back: {
				finish();
				break;
			}

			case R.id.iv_right_back: {
				submitChannel();
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channal_edit);
		// bindViews must run first because the other three steps use the bound views;
		// loadChannelInfo runs last so its IP-mode choice replaces the UID mode that initUi
		// applied.
		bindViews();
		initUi();
		initProtoList();
		loadChannelInfo();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

        // The flag is cleared first, so a second call does nothing.
        if(receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(resultReceiver);
        }
	}

	private void initProtoList() {

        // protoItemClickListener maps a picked position back through this list, so the order here
        // is the popup order.
        protoList = new ArrayList<String>();
        protoList.add("TUTK");
        protoList.add("ZWP2P");
        protoList.add("P6S");

		protoView.setOnClickListener(protoClickListener);

		protoPopup = new SpinnerPopupWindow<String>(this, protoList, protoItemClickListener);
		protoPopup.setOnDismissListener(popupDismissListener);
	}

	private void bindViews() {

		leftBackView = (ImageView)findViewById(R.id.iv_left_back);
		rightBackView = (ImageView)findViewById(R.id.iv_right_back);
		titleView = (TextView)findViewById(R.id.tv_top_title);

		modeView = (TextView)findViewById(R.id.mode);
		protoView = (TextView)findViewById(R.id.edts);
		nickNameInput = (EditText)findViewById(R.id.edtNickName);
		uidInput = (EditText)findViewById(R.id.edtUID);
		ipInput = (EditText)findViewById(R.id.edtIp);
		portInput = (EditText)findViewById(R.id.edtPort);
		userNameInput = (EditText)findViewById(R.id.edtUserName);
		securityCodeInput = (EditText)findViewById(R.id.edtSecurityCode);

		context = this;

		uidLayout = (LinearLayout)findViewById(R.id.liner_uid);
		ipLayout = (LinearLayout)findViewById(R.id.liner_ip);

        didView =(TextView)findViewById(R.id.textViewtxtDID);
	}

	/**
	 * Reads the form, validates it for the current mode, then shows the loading dialog and sends a
	 * one-entry array with operate "modify". The reply arrives through resultReceiver. Any failed
	 * check shows a toast and returns before anything is sent.
	 */
	private void submitChannel() {

		String nickName = nickNameInput.getText().toString();
		String uid = uidInput.getText().toString().trim();
		String ip = ipInput.getText().toString().trim();
		String port = portInput.getText().toString().trim();
		// mode and proto are lowercased, so the JSON carries values such as "uid" or "tutk" even
		// though the views show upper case.
		String mode = modeView.getText().toString().trim().toLowerCase();

		String proto = protoView.getText().toString().trim().toLowerCase();
		String userName = userNameInput.getText().toString().trim();
		String password = securityCodeInput.getText().toString().trim();
		
		// The port is forced per protocol: ZWP2P and TUTK always use fixed values, while P6S, or
		// any other text, keeps the typed port.
		if(proto.equalsIgnoreCase("ZWP2P")){
			port = "6060";
		}else if(proto.equalsIgnoreCase("TUTK")){
			port = "10000";
		}else if(proto.equalsIgnoreCase("P6S")){
            port = portInput.getText().toString().trim();
        }

		if (TextUtils.isEmpty(nickName)) {
            Toast.makeText(this, getText(R.string.device_add_device_name_empty_tip), Toast.LENGTH_SHORT).show();
			return;
		}

		if (!ipMode) {   //P2P
			if (TextUtils.isEmpty(uid)) {
                Toast.makeText(this, getText(R.string.device_add_did_empty_tip), Toast.LENGTH_SHORT).show();
				return;
			}
			// Both rules must hold: the id is 17 or 19 characters long and splits on '-' into
			// exactly three parts. A 19-character id with only one dash gives two parts and is
			// rejected.
			if (proto.equalsIgnoreCase("ZWP2P") && ((uid.length() != 19 && uid.length() != 17)
					|| uid.split("-").length != 3)) {  //长度19数据格式为ABCDEF-012345-ABCDE
                Toast.makeText(this, R.string.chnnel_did_error, Toast.LENGTH_SHORT).show();
				return;
            }
			// TUTK ids are checked only for a length of exactly 20; their characters are not
			// checked.
			if (proto.equalsIgnoreCase("TUTK") && uid.length() != 20) {
                Toast.makeText(this, R.string.chnnel_did_error, Toast.LENGTH_SHORT).show();
				return;
            }

		} else {         // IP
			// In IP mode the uid is not checked. The port check only matters for P6S, since the
			// other protocols already replaced the port with a fixed value.
			if (TextUtils.isEmpty(ip)) {
                Toast.makeText(this, R.string.ip_infomation, Toast.LENGTH_SHORT).show();
				return;
			}
            if(!isValidIpAddress(ip)){
                Toast.makeText(this, R.string.ip_error, Toast.LENGTH_SHORT).show();
                return;
            }
			if (TextUtils.isEmpty(port)) {
                Toast.makeText(this, R.string.port_infomation, Toast.LENGTH_SHORT).show();
				return;
			}
		}

		if (TextUtils.isEmpty(userName)) {
            Toast.makeText(this, getText(R.string.device_add_please_enter_username), Toast.LENGTH_SHORT).show();
			return;
		}
		/**
		 * 不能用自己设备Did
		 */
		if(did.equals(uid)) {
            Toast.makeText(this, getText(R.string.not_support_addNativeDid), Toast.LENGTH_SHORT).show();
			return;
		}

		// The dialog and its timeout start before the JSON is built; if building throws, only the
		// timeout closes the dialog.
		messageHandler.sendEmptyMessage(MSG_SHOW_LOADING);

		JSONObject jsonObject = new JSONObject();

		try {
			// A missing channel number is sent as "0"; otherwise the stored value is sent as a
			// string.
			if (channelNo == null) {
                jsonObject.put("ch", "0");
			} else {
				jsonObject.put("ch", "" + channelNo);
			}

			jsonObject.put("mode", mode);
			jsonObject.put("operate", "modify");
			jsonObject.put("uid", uid);
			jsonObject.put("proto", proto);
			jsonObject.put("username", userName);
			jsonObject.put("password", password);
			jsonObject.put("ipc_address", ip + "");
			jsonObject.put("port", port);
			// Device name and MAC are always sent empty; the nickname is validated but is not put
			// in the request.
			jsonObject.put("devicename", "");
			jsonObject.put("mac", "");
			
			// The device call takes a list, so the single entry is wrapped in an array.
			JSONArray jsonArray = new JSONArray();
			jsonArray.put(jsonObject);

            saveChannelList(did, jsonArray.toString());

		} catch (JSONException e) {
            LogUtil.reportException(e);
		}
	}

	/**
	 * 加载信息
	 */
	private void loadChannelInfo() {

		Intent intent = getIntent();

		if(intent != null) {
			ChannalInfo channelInfo = (ChannalInfo) intent.getSerializableExtra("channelInfo");

			if(channelInfo != null) {
				String textsss= getString(R.string.Cam);
				// Drops the last character of the R.string.Cam text and puts the rest before the
				// device name; for a five-character text, its first four characters come first.
				String s= textsss.substring(0,textsss.length()-1);
				nickNameInput.setText(s + channelInfo.getDeviceName());
				uidInput.setText(channelInfo.getUID());
				
				// An empty UID means an IP channel. applyInputMode must run before ipInput.setText
				// because the UID-mode filters set by initUi reject any inserted text, and setText
				// passes text through the filters. The port is loaded only when an IP exists;
				// otherwise it keeps the value applyInputMode set.
				if(uidInput.getText().toString().equals("")){
					modeView.setText("IP");
					ipMode = true;
					applyInputMode(ipMode);
					ipInput.setText(channelInfo.getIp());
					if(!ipInput.getText().toString().equals("")){
						portInput.setText(channelInfo.getPort());
					}
				}else{
					modeView.setText("UID");
				
				}
				
				// Setting the protocol text here does not trigger protoItemClickListener, so the
				// mode comes only from the UID check above.
				protoView.setText(channelInfo.getProto());
				if(!TextUtils.isEmpty(channelInfo.getUsername())){
					userNameInput.setText(channelInfo.getUsername());
				}
				securityCodeInput.setText(channelInfo.getPassword());
				// channelNo and did are assigned only here.
				channelNo = channelInfo.getCh();
				did = getIntent().getStringExtra("did");
			}
		}
	}

	private void initUi() {
		leftBackView.setImageResource(R.drawable.top_back_left_selector);
		rightBackView.setBackgroundResource(R.drawable.device_storage_selector);

		titleView.setText(R.string.edit_echannel_by_hand);

		leftBackView.setOnClickListener(this);
		rightBackView.setOnClickListener(this);

		// Starts in UID mode; loadChannelInfo may switch to IP mode later.
		applyInputMode(ipMode);
		
		// Registered here so the receiver is active before any save can send a request.
		registerResultReceiver();
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * 应用输入规则
	 *
     */
	private void applyInputMode(boolean ipMode) {

        if(ipMode) {

            uidInput.setFilters(new InputFilter[]{new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                    //禁止输入和删除
                    if (source.length() < 1) {
                        return dest.subSequence(dstart, dend);
                    }
                    return "";
                }
            }});
            ipInput.setFilters(new InputFilter[]{new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                    return null;
                }
            }});


            portInput.setFilters(new InputFilter[]{new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    return null;
                }
            }});
            uidInput.setEnabled(false);
            ipInput.setEnabled(true);
            portInput.setEnabled(true);
            uidLayout.setVisibility(View.GONE);
            ipLayout.setVisibility(View.VISIBLE);
			// Entering IP mode always resets the port to this value and overwrites what was typed;
			// loadChannelInfo sets the stored port after this call.
			portInput.setText("6060");

        } else {

            // UID mode locks the IP and port fields but keeps their old text, so submitChannel
            // still reads those values.
            uidInput.setFilters(new InputFilter[]{new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

                    return null;
                }
            }});

            ipInput.setFilters(new InputFilter[]{new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    //禁止输入和删除
                    if (source.length() < 1) {
                        return dest.subSequence(dstart, dend);
                    }
                    return "";
                }
            }});
            portInput.setFilters(new InputFilter[]{new InputFilter() {
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    //禁止输入和删除
                    if (source.length() < 1) {
                        return dest.subSequence(dstart, dend);
                    }
                    return "";
                }
            }});

            uidInput.setEnabled(true);
            ipInput.setEnabled(false);
            portInput.setEnabled(false);
            uidLayout.setVisibility(View.VISIBLE);
            ipLayout.setVisibility(View.GONE);
        }
	}

    /**
     * Passes the JSON and "all" to DevicesManage for this device; the outcome comes back through
     * the SET_FRONT_DEVICE_LIST broadcast.
     */
    private void saveChannelList(String did, String content) {
        DevicesManage.getInstance().setChanelList(did, "all", content);
    }

	/**
	 * 设置资源ID
	 * @param resoureId
	 */
	private void setProtoIcon(int resoureId) {
		Drawable drawable = getResources().getDrawable(resoureId);
		// setCompoundDrawables draws with the drawable's current bounds, so they must be set
		// first.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		protoView.setCompoundDrawables(null, null, drawable, null);
	}

	/**
	 * 设置资源ID
	 * @param resoureId
	 */
	private void setModeIcon(int resoureId) {
		Drawable drawable = getResources().getDrawable(resoureId);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		modeView.setCompoundDrawables(null, null, drawable, null);
	}

    public void registerResultReceiver() {
        // The flag is set before registering so onDestroy knows to unregister.
        receiverRegistered = true;
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.welteren.gcd10000.SET_FRONT_DEVICE_LIST");
        registerReceiver(resultReceiver, mFilter);
    }

    /**
     * Always dismisses the loading dialog. "ok" finishes the activity with a success toast, three
     * known error strings each map to a toast, and any other result shows nothing. The "result"
     * extra must be present because equals is called on it.
     */
    BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.welteren.gcd10000.SET_FRONT_DEVICE_LIST")) {
				AppHelper.dismissDialog(loadingDialog);
                String result = intent.getStringExtra("result");
                if (result.equals("ok")) {
                    //保存成功
                    finish();
                    Toast.makeText(ChannelEditActivity.this.context, R.string.device_liveview_modify_success, Toast.LENGTH_LONG).show();
                } else if (result.equals("auth failure")) {
                    Toast.makeText(ChannelEditActivity.this.context, R.string.channel_validation_errors, Toast.LENGTH_LONG).show();
                } else if (result.equals("invalid command")) {
                    Toast.makeText(ChannelEditActivity.this.context, R.string.Wrong_channel_number, Toast.LENGTH_LONG).show();
                } else if (result.equals("other error")) {
                    Toast.makeText(ChannelEditActivity.this.context, R.string.device_liveview_modify_fail, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

	/**
	 * 处理消息
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			switch (msg.what) {

				case MSG_SHOW_LOADING: {

					if (loadingDialog == null) {
						loadingDialog = new Dialog(context, R.style.CommonDialogStyle);
						loadingDialog.setContentView(R.layout.dialog_layout);
						loadingDialog.getWindow().setBackgroundDrawableResource(R.color.cache);
						loadingDialog.setCancelable(false);
					}
					loadingDialog.show();
					messageHandler.removeCallbacksAndMessages(null);
					// P6S gets 10 seconds and every other protocol 5. The exact match on "P6S"
					// relies on the upper-case text that the popup puts in protoView.
					if (protoView.getText().toString().equals("P6S")) {
						messageHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Only sends the timeout while the dialog is still showing, which
								// means no reply has dismissed it yet.
								if(loadingDialog.isShowing())	
									messageHandler.sendEmptyMessage(MSG_LOAD_TIMEOUT);
							}
						}, 10 * 1000);
					} else {
						messageHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if(loadingDialog.isShowing())	
									messageHandler.sendEmptyMessage(MSG_LOAD_TIMEOUT);
							}
						}, 5 * 1000);
					}
					break;
				}

				case MSG_LOAD_TIMEOUT: {
					// The receiver may dismiss the dialog between posting and handling, so it is
					// checked again before the timeout toast.
					if(loadingDialog.isShowing()) {
                        Toast.makeText(context, R.string.channel_request_timeout, Toast.LENGTH_LONG).show();
						AppHelper.dismissDialog(loadingDialog);
					}
					break;
				}
			}
		}
	};
	
	/**
	 * Cuts out the first occurrence of target. For s "ab-cd-ef" and target "-", start is 2, so the
	 * result is "ab" + "cd-ef" = "abcd-ef". target must occur in s.
	 */
	public  String removeFirstOccurrence(String s, String target) {
	    int start = s.indexOf(target);
	    int length = target.length();
	    int sLength = s.length();
	    return s.substring(0,start)+s.substring(start+length,sLength);
	}

	/**
	 * 协议选择监听
	 */
	private View.OnClickListener protoClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			// Opens the popup under protoView at the same width and turns the arrow up;
			// popupDismissListener turns it back down.
			if (view.getId() == R.id.edts) {
				protoPopup.setWidth(protoView.getWidth());
				protoPopup.showAsDropDown(protoView);
				setProtoIcon(R.drawable.icon_up);
			}
		}
	};

	/**
	 * 协议类型表设置监听
	 */
	private AdapterView.OnItemClickListener protoItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			protoPopup.dismiss();
			protoView.setText(protoList.get(position));

			// The picked text sets the mode: TUTK and ZWP2P select UID entry, P6S selects IP
			// entry, and both UID protocols use the same label.
			if (protoView.getText().toString().trim().equals("TUTK") 
					|| protoView.getText().toString().trim().equals("ZWP2P")) {
				ipMode = false;
				applyInputMode(ipMode);
                if (protoView.getText().toString().trim().equals("TUTK")) {
                    didView.setText(getString(R.string.device_add_did));
                } else if (protoView.getText().toString().trim().equals("ZWP2P")) {
                    didView.setText(getString(R.string.device_add_did));
                }

			} else if (protoView.getText().toString().trim().equals("P6S")) {
				ipMode = true;
				applyInputMode(ipMode);
			}
		}
	};

	/**
	 * 表单消失监听
	 */
	private PopupWindow.OnDismissListener popupDismissListener = new PopupWindow.OnDismissListener() {

		@Override
		public void onDismiss() {
			setProtoIcon(R.drawable.icon_down);
		}
	};
	
	 public boolean isValidIpAddress(final String ipAddress) {  
	        if (ipAddress.length() < 7 
	                || ipAddress.length() > 15 || "".equals(ipAddress)) {  
	            return false;  
	        }
	        /**
	         * 判断IP格式和范围 
	         */
	        String rexp = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
	        Pattern pat = Pattern.compile(rexp);  
	        Matcher mat = pat.matcher(ipAddress);  
	        boolean ipAddress1 = mat.find();
	        
	        if (ipAddress1) {
	            //分割IP地址，判断是否每一个都在0到255范围
	            String[] array = ipAddress.split("\\.");  
	            if (array.length == 4) {  
	                try {  
	                    for (String s : array) {  
	                        if (Integer.parseInt(s) < 0 
	                                || Integer.parseInt(s) > 255) {  
	                            return false;  
	                        }
	                    }
	                } catch (Exception e) {  
	                    // A part that does not parse as an integer is reported and treated as
	                    // invalid.
	                    LogUtil.reportException(e);
	                    return false;  
	                }
	            } else {  
	                return false;  
	            }  
	        }  
	        return ipAddress1;  
	    }
}

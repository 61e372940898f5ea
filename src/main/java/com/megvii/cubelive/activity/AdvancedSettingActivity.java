/*
 * Drives the advanced-settings screen for one device: it shows placeholder device-info fields,
 * opens channel settings, confirms SD-card formatting and changes the device password in a dialog.
 * initContent sets the layout, initViews finds the header views and initData then wires everything
 * else, so those calls must come in that order. The password dialog keeps the new password and a
 * changed flag in static fields. finishWithResult reads them, writes the device through
 * DatabaseHelper and returns need_reconnect, change_password and new_password extras to the
 * caller.
 */
package com.megvii.cubelive.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.megvii.cubelive.R;
import com.welteren.gcd10000.global.FList;
import com.megvii.cubelive.db.DatabaseHelper;
import com.megvii.cubelive.util.ClickThrottle;
import com.megvii.cubelive.model.DeviceInfo;

/**
 * @Description: 高级设置
 */
public class AdvancedSettingActivity extends BaseActivity implements OnClickListener{
	private LinearLayout formatPanel;
	private LinearLayout deviceInfoPanel;
	private Button modifyPasswordButton;
	private Button channelSettingsButton;
	private Button formatSdCardButton;
	private Button okButton;
	private Button cancelButton;
	private ImageView leftBackButton;
	private ImageView rightBackButton;
	private TextView titleText;

	private Spinner channelSpinner;
	private int selectedChannel = -1;

	private TextView modelText;
	private TextView vendorText;
	private TextView versionText;
	private TextView totalSizeText;
	private TextView freeSizeText;
	
	/**
	 * Static, so it is shared by every instance of this activity in the process. initData seeds it
	 * with the device's current password, and the password dialog replaces it.
	 */
	private static String devicePassword = null;
	private DeviceInfo device;
	private DeviceInfo pendingDevice;
	/**
	 * Static like devicePassword; once set by the password dialog it decides both the database
	 * write and the result code in finishWithResult.
	 */
	private static boolean passwordChanged = false;
	/**
	 * Puts the retrieving placeholder in bold italic into all five info fields. It needs the
	 * TextViews found in initData first, or the calls hit null fields.
	 */
	private void showRetrievingInfo(){
		modelText.setText(getText(R.string.tips_wifi_retrieving));
		versionText.setText(getText(R.string.tips_wifi_retrieving));
		vendorText.setText(getText(R.string.tips_wifi_retrieving));
		totalSizeText.setText(getText(R.string.tips_wifi_retrieving));
		freeSizeText.setText(getText(R.string.tips_wifi_retrieving));
		modelText.setTypeface(null, Typeface.BOLD_ITALIC);
		versionText.setTypeface(null, Typeface.BOLD_ITALIC);
		vendorText.setTypeface(null, Typeface.BOLD_ITALIC);
		totalSizeText.setTypeface(null, Typeface.BOLD_ITALIC);
		freeSizeText.setTypeface(null, Typeface.BOLD_ITALIC);
	}

	private OnClickListener channelSettingsListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// The spinner's position is 0-based, so picking the third entry sends 2. With no item
			// selected, Spinner reports INVALID_POSITION, which is -1.
			int channel = channelSpinner.getSelectedItemPosition();
			Bundle bundle = new Bundle();
			bundle.putString("dev_uuid" , device.UUID);
			bundle.putString("dev_uid"  , device.getDid());
			bundle.putInt("selectchannel",channel);
			Intent intent = new Intent();
			intent.setClass(AdvancedSettingActivity.this, ChannelSettingsActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};
	
	private OnClickListener formatSdCardListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// Asks for confirmation with a warning icon and OK and Cancel buttons before any
			// formatting.
			new AlertDialog.Builder(
					AdvancedSettingActivity.this).setIcon(
					android.R.drawable.ic_dialog_alert).
					setTitle(getText(R.string.tips_warning)).
					setMessage(getText(R.string.tips_format_sdcard_confirm)).
					setPositiveButton(getText(R.string.common_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

								}
							}).
					setNegativeButton(getText(R.string.common_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

								}
							}).
					show();
		}
	};
	
	private OnClickListener okListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// The OK button takes the saving path; the cancel listener below takes the discarding
			// path.
			finishWithResult(true);
		}
	};
	
	private OnClickListener cancelListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			finishWithResult(false);	
		}
	};

	private OnClickListener modifyPasswordListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// Builds the dialog with a themed context, then inflates the custom layout through the
			// dialog's own inflater so the view matches that theme.
			AlertDialog.Builder builder = 
					new AlertDialog.Builder(new ContextThemeWrapper(AdvancedSettingActivity.this, R.style.AppTheme));
			final AlertDialog dlg = builder.create();
			
			dlg.setTitle(R.string.dialog_ModifySecurityCode);
			dlg.setIcon(android.R.drawable.ic_menu_more);
			LayoutInflater inflater = dlg.getLayoutInflater();
			View dlgview = inflater.inflate(R.layout.modify_security_code, null);
			dlg.setView(dlgview);
			
			final EditText oldPasswordEdit = (EditText)dlgview.findViewById(R.id.edtOldPassword);
			final EditText newPasswordEdit = (EditText)dlgview.findViewById(R.id.edtNewPassword);
			final EditText confirmPasswordEdit = (EditText)dlgview.findViewById(R.id.edtConfirmPassword);

			Button okButton = (Button)dlgview.findViewById(R.id.btnOK);
			Button cancelButton = (Button)dlgview.findViewById(R.id.btnCancel);
			
			okButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					String oldPassword = oldPasswordEdit.getText().toString();
					String newPassword = newPasswordEdit.getText().toString();
					String confirmPassword = confirmPasswordEdit.getText().toString();
					// The check ignores case, so "Admin" matches a stored "admin". On a mismatch
					// only a toast appears, and the dialog stays open for another try.
					if(!oldPassword.equalsIgnoreCase(device.getPassWord())){
						Toast.makeText(AdvancedSettingActivity.this,
								getText(R.string.tips_old_password_is_wrong).toString(), 
								Toast.LENGTH_SHORT).show();
					}
					else{
						// New and confirm values must match exactly, including case.
						if(!newPassword.equals(confirmPassword)){
							Toast.makeText(AdvancedSettingActivity.this,
									getText(R.string.tips_new_passwords_do_not_match).toString(), 
									Toast.LENGTH_SHORT).show();
						}
						else{
							if(device != null) {
								devicePassword = newPassword;
							}

							// Dismissing the dialog saves nothing yet; the flag only takes effect
							// when finishWithResult runs.
							passwordChanged = true;
							dlg.dismiss();
						}
					}
				}
			});
			
			cancelButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
			
			dlg.show();
			Display display = getWindowManager().getDefaultDisplay();
	        int dlgwidth  = display.getWidth();		
	        int dlgheight = display.getHeight();		
			// The size is set after show() so it applies to the live window: full screen width and
			// two thirds of the height, for example 1080 by 1920 becomes 1080 by 1280.
			dlg.getWindow().setLayout(dlgwidth, dlgheight * 2 / 3);
		}
	};


	@Override
	public void initData() {
		leftBackButton.setBackgroundResource(R.drawable.top_menu_left_selector);
		rightBackButton.setBackgroundResource(R.drawable.device_storage_selector);
		titleText.setText(getString(R.string.txtAdvancedSetting));

		Intent intent =  this.getIntent();
		Bundle bundle = intent.getExtras();
		bundle.getString("dev_uuid");
		this.device = FList.getInstance().getDeviceInfoById(bundle.getString("dev_uid"));
		// Seeding the static password here means new_password in the result holds the current
		// password when it has not changed.
		this.devicePassword = this.device.getPassWord();
		passwordChanged = false;


		formatPanel = (LinearLayout)this.findViewById(R.id.panelFormatSDCard);
		deviceInfoPanel = (LinearLayout)this.findViewById(R.id.panelDeviceInfo);
		
		modifyPasswordButton = (Button)this.findViewById(R.id.btnModifySecurityCode);
		formatSdCardButton = (Button)this.findViewById(R.id.btnFormatSDCard);
		channelSettingsButton = (Button)this.findViewById(R.id.btnChannelSettings);
		okButton = (Button)this.findViewById(R.id.btnOK);
		cancelButton = (Button)this.findViewById(R.id.btnCancel);


		modelText = (TextView)this.findViewById(R.id.txtDeviceModel);
		versionText = (TextView)this.findViewById(R.id.txtDeviceVersion);
		vendorText = (TextView)this.findViewById(R.id.txtVenderName);
		totalSizeText = (TextView)this.findViewById(R.id.txtStorageTotalSize);
		freeSizeText = (TextView)this.findViewById(R.id.txtStorageFreeSize);
		
		channelSpinner = (Spinner)this.findViewById(R.id.spinChannelSelect);

		// One entry per channel of the device, so the first entry is channel 0.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (int i = 1; i <= device.getChannelSize(); i++) {
			adapter.add(getString(R.string.device_mycollect_channel) + " " + i);
		}
		channelSpinner.setAdapter(adapter);
		
		channelSettingsButton.setOnClickListener(channelSettingsListener);
		modifyPasswordButton.setOnClickListener(modifyPasswordListener);
		formatSdCardButton.setOnClickListener(formatSdCardListener);
		okButton.setOnClickListener(okListener);
		cancelButton.setOnClickListener(cancelListener);

		// Must run after the info TextViews above are found.
		showRetrievingInfo();

		leftBackButton.setOnClickListener(this);
		rightBackButton.setOnClickListener(this);
	}

	@Override
	public void initViews() {
		leftBackButton = (ImageView) findViewById(R.id.iv_left_back);
		rightBackButton = (ImageView) findViewById(R.id.iv_right_back);
		titleText = (TextView) findViewById(R.id.tv_top_title);
	}

	@Override
	public void onClick(View v) {
		/** 防止快速点击 **/
		if (ClickThrottle.isRapidClick()) {
			return;
		}
		int id = v.getId();
		switch (id) {
		// The left header button discards and the right one saves, the same as Cancel and OK.
		case R.id.iv_left_back:
			finishWithResult(false);
			break;
		case R.id.iv_right_back:
			finishWithResult(true);
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 4 is KeyEvent.KEYCODE_BACK. The key is still passed to super afterwards, which also
		// handles back.
		if (keyCode == 4) {
			finishWithResult(false);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Both updates below can run, so saving after a password change writes the device twice.
	 * Example: cancelling after a password change still gives need_reconnect true, change_password
	 * true and RESULT_OK.
	 */
	private void finishWithResult(boolean result){
		if(result) {
			DatabaseHelper dbHelper = new DatabaseHelper(this);
			
			dbHelper.updateDevice(device.DBID, device.getDid(), device.getNickName(), "", "", 
					"admin", device.getPassWord(), device.EventNotification, device.getChannelIndex());
			
		}

		if(passwordChanged){
			
			// Inside this branch the flag is always true, so the ternary always picks
			// devicePassword.
			device.setPassWord(passwordChanged?devicePassword:device.getPassWord());
			
			DatabaseHelper dbHelper = new DatabaseHelper(this);
			
			dbHelper.updateDevice(device.DBID, device.getDid(), device.getNickName(), "", "", 
					"admin", device.getPassWord(), device.EventNotification, device.getChannelIndex());
			
		}
		
		boolean needReconnect = result || this.passwordChanged;
		
		
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putBoolean("need_reconnect", needReconnect);
		bundle.putBoolean("change_password", passwordChanged);
		bundle.putString("new_password", AdvancedSettingActivity.devicePassword);
		intent.putExtras(bundle);
		// Returns RESULT_CANCELED only when nothing was saved and the password did not change.
		this.setResult(result || passwordChanged?Activity.RESULT_OK:Activity.RESULT_CANCELED, intent);
		this.finish();
	}
	
	private String ipToString(int ip){
		byte[] buf = new byte[4];
		StringBuffer sb = new StringBuffer();
		
		buf[3] = (byte)ip;
		buf[2] = (byte)(ip>>>8);
		buf[1] = (byte)(ip>>>16);
		buf[0] = (byte)(ip>>>24);
		
		// Masking with 0xFF prints each byte as 0 to 255; without it, 0xC0 would print as -64.
		sb.append(buf[0]&0xFF).append('.').append(buf[1]&0xFF)
			.append('.').append(buf[2]&0xFF).append('.').append(buf[3]&0xFF);
		
		return sb.toString();
	}

	@Override
	public void initContent(Bundle savedInstanceState) {
		// Keeps the screen on while this activity is showing. setContentView must run before any
		// findViewById in initViews or initData.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_advanced_setting);
	}
	
	/**
	 * Reads a zero-terminated byte buffer: it copies bytes until the first 0, or to the end when
	 * there is none. For example, {'A','B',0,'C'} gives "AB". Each byte becomes one char, so only
	 * bytes below 0x80 map to their ASCII characters.
	 */
	private static String bytesToString(byte[] buf){
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<buf.length;++i){
			if(buf[i] != 0)
				sb.append((char)buf[i]);
			else
				break;
		}
		
		return sb.toString();
	}
}

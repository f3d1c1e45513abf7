/*
 * Lets the user change a device's name, icon and password, and reports the changes back through
 * the activity result. The device arrives as a serialized Device under the "device" extra. Click
 * handlers open the input panels and set the iconChange, isNameChange and isPasdChange flags; any
 * of them also reveals the final confirm button. A picked or captured picture is compressed on a
 * worker thread and shown when the handler receives COMPRESS_COMPLETE. On final confirm, an online
 * remote device's changes are uploaded first, and the screen closes itself only when the handler
 * reports success; local or offline devices get the result intent and close at once.
 */
package com.valletor.newiot;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.valletor.newiot.bean.Device;
import com.valletor.newiot.bean.User;
import com.valletor.newiot.dialog.MyProgressDialog;
import com.valletor.newiot.util.StringUtil;
import com.valletor.newiot.util.UIUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModifyNameIconAct extends ActionBarActivity
		implements View.OnClickListener {

	private Device device;
	/**
	 * Null means the default icon for devType is shown; a value starting with "http" is fetched
	 * over the network, anything else is read as a local file by IotApplication.getBitmap.
	 */
	private String iconPaht;
	private String name;
	private String mac;
	private int devType;
	/**
	 * Snapshot of state == 1 taken in onCreate, used to refuse name and password edits on offline
	 * devices.
	 */
	private boolean isOnline;

	private IotApplication application;

	private MyProgressDialog pDialog;
	private ScrollView sv;

	private RelativeLayout rlModifyNameInput;
	private LinearLayout llModifyPasdInput;

	private ImageView ivBg;
	private ImageView ivIcon;
	private TextView tvMac;
	private TextView tvName;
	private EditText etName;
	private Button btnModifyConfirm;
	private EditText etOld;
	private EditText etNewPasd1;
	private EditText etNewPasd2;

	/**
	 * These three flags decide which extras localOption writes and which fields remoteOption
	 * sends; once set to true they are never cleared.
	 */
	private boolean iconChange = false;
	private String newName;
	private boolean isNameChange = false;
	private boolean isPasdChange = false;

	private String oldPasd;
	private String newPasd;

	public final int REQUEST_CODE_GALLERY = 0x0;
	public final int REQUEST_CODE_TAKE_PHOTO = 0x1;
	public static final int COMPRESS_COMPLETE = 0x2;
	/**
	 * Shares the value 0x1 with REQUEST_CODE_TAKE_PHOTO, but one is a handler message code and the
	 * other an activity request code, so they never meet.
	 */
	public static final int MODIFY_UPLOAD_REMOTE_DEV = 0x1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_modify_icon_name);
		application = (IotApplication) getApplication();
		device = (Device) getIntent().getSerializableExtra("device");

		iconPaht = device.getIconNPath();
		name = device.getName();
		mac = device.getMac();
		devType = device.getType();
		isOnline = device.getState() == 1;

		// init action bar
		ActionBar actionBar = getSupportActionBar();
		View view = LayoutInflater.from(this).inflate(R.layout.layout_action_bar_custom_view, null);
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_action_bar_title);
		tvTitle.setText(R.string.dev_info);
		// Centres the inflated title view in the action bar instead of using the plain title text.
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		actionBar.setCustomView(view, lp);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(R.string.back);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_item_sel));

		sv = (ScrollView) findViewById(R.id.personalScrollView);
		ivBg = (ImageView) findViewById(R.id.iv_dev_bg);
		pDialog = new MyProgressDialog(this, R.style.ProgressBarStyle);
		rlModifyNameInput = (RelativeLayout) findViewById(R.id.rl_modify_name_input);
		ivIcon = (ImageView) findViewById(R.id.iv_dev_icon);
		tvMac = (TextView) findViewById(R.id.tv_dev_mac);
		tvName = (TextView) findViewById(R.id.tv_dev_name);
		etName = (EditText) findViewById(R.id.et_modify_name);
		btnModifyConfirm = (Button) findViewById(R.id.btn_modify_confirm);
		llModifyPasdInput = (LinearLayout) findViewById(R.id.ll_modify_pasd_input);
		etOld = (EditText) findViewById(R.id.et_modify_old_pasd);
		etNewPasd1 = (EditText) findViewById(R.id.et_modify_new_pasd1);
		etNewPasd2 = (EditText) findViewById(R.id.et_modify_new_pasd2);

		tvName.setText(name);
		tvMac.setText(mac);
		if (iconPaht == null) {
			ivIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), IotApplication.devTypeIcon(devType)));
		} else {
			getBitmap(iconPaht, this);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (android.R.id.home == item.getItemId()) {
			ModifyNameIconAct.this.finish();
			ModifyNameIconAct.this.overridePendingTransition(0, android.R.anim.fade_out);
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		ModifyNameIconAct.this.overridePendingTransition(0, android.R.anim.fade_out);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 获取图片路径回调
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or camera gives RESULT_OK false or null data, so nothing changes and
		// the confirm button stays as it was.
		if (resultCode == RESULT_OK && data != null) {
			Bitmap bitmap = null;
			switch (requestCode) {
			case REQUEST_CODE_GALLERY:

				Uri uri = data.getData();
				// Turns the gallery content URI into a file path through the MediaStore DATA
				// column, so the picture can be decoded with BitmapFactory.decodeFile.
				String[] filePahtColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = this.getContentResolver().query(uri, filePahtColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePahtColumn[0]);// 返回当前光标在第几列
				String picPath = cursor.getString(columnIndex);
				cursor.close();
				bitmap = BitmapFactory.decodeFile(picPath);
				pDialog.show();
				compressPic(mac, bitmap, this);
				iconChange = true;
				break;

			case REQUEST_CODE_TAKE_PHOTO:
				// The camera intent was started without an output file, so the picture comes back
				// as the bitmap in the "data" extra.
				bitmap = (Bitmap) data.getExtras().get("data");
				pDialog.show();
				compressPic(mac, bitmap, this);
				iconChange = true;
				break;
			default:
				break;
			}
			if (iconChange)
				btnModifyConfirm.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs off the UI thread because saving and re-reading the picture touch storage. The result
	 * bitmap goes back through handler, so ivIcon is only touched on the main thread. The cached
	 * name mac + ".jpg" is the same name that localOption and remoteOption later refer to.
	 */
	private void compressPic(final String mac, final Bitmap bitmap, final Context context) {
		new Thread() {
			@Override
			public void run() {
				String path = IotApplication.saveBitmapToSdcard(mac, bitmap, context);
				Bitmap catchBitmap = IotApplication.saveToCatch(path, mac + ".jpg", context);
				Message msg = handler.obtainMessage(COMPRESS_COMPLETE, catchBitmap);
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Created while the activity is being constructed on the main thread, so handleMessage runs
	 * there. It serves both the compress thread and the upload started by remoteOption.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// MODIFY_UPLOAD_REMOTE_DEV is the code handed to upload in remoteOption.
			// Its obj is read as an Object[] whose first element is an Integer, where 1 means
			// success. A null obj counts as failure.
			if (msg.what == MODIFY_UPLOAD_REMOTE_DEV) {
				pDialog.dismiss();
				Object[] objs = (Object[]) msg.obj;
				if (objs == null) {
					UIUtil.toastShow(ModifyNameIconAct.this, R.string.modify_fail);
					return;
				}
				// Unboxes the Integer; for example objs = {1} finishes the screen with the result
				// already set by localOption, and {0} only shows the failure toast and leaves the
				// screen open.
				boolean succ = (Integer) objs[0] == 1;
				if (succ) {
					UIUtil.toastShow(ModifyNameIconAct.this, R.string.modify_succ);
					ModifyNameIconAct.this.finish();
					ModifyNameIconAct.this.overridePendingTransition(0, android.R.anim.fade_out);
				} else {
					UIUtil.toastShow(ModifyNameIconAct.this, R.string.modify_fail);
				}
			}

			// Dismisses the dialog that onActivityResult showed before compressPic started.
			if (msg.what == COMPRESS_COMPLETE) {
				pDialog.dismiss();
				Bitmap bitmap = (Bitmap) msg.obj;
				ivIcon.setImageBitmap(bitmap);
			}
		}
	};

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.rl_modify_name:
			if (!isOnline) {
				UIUtil.toastShow(this, R.string.device_offline_option);
				break;
			}
			if (View.GONE == rlModifyNameInput.getVisibility()) {
				rlModifyNameInput.setVisibility(View.VISIBLE);
			} else
				rlModifyNameInput.setVisibility(View.GONE);
			break;
		case R.id.btn_modify_name_confirm:
			newName = etName.getText().toString();
			if (StringUtil.isEmpty(newName)) {
				UIUtil.toastShow(this, R.string.inpue_dev_name);
				break;
			}
			UIUtil.hideInputMethodWindow(this);
			rlModifyNameInput.setVisibility(View.GONE);
			// Compares against the name the screen opened with, so typing that same name again
			// flags nothing new.
			if (!name.equals(newName)) {
				isNameChange = true;
				tvName.setText(newName);
				btnModifyConfirm.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.rl_sel_gallery:
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, REQUEST_CODE_GALLERY);
			break;
		case R.id.rl_take_pho:
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
			break;
		case R.id.rl_modify_pasd:
			if (!isOnline) {
				UIUtil.toastShow(this, R.string.device_offline_option);
				break;
			}
			if (View.GONE == llModifyPasdInput.getVisibility()) {
				llModifyPasdInput.setVisibility(View.VISIBLE);
			} else
				llModifyPasdInput.setVisibility(View.GONE);
			break;
		case R.id.btn_modify_pasd_confirm:
			// check returns 0 when the input passes, so any value other than 1 marks the password
			// as changed and stores newPasd.
			int flag = check();
			if (flag != 1) {
				isPasdChange = true;
				UIUtil.hideInputMethodWindow(this);
				llModifyPasdInput.setVisibility(View.GONE);
				btnModifyConfirm.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.btn_modify_confirm:
			// 修改远程设备的图标和名字
			if (!device.isLocal() && device.getState() == 1)
				remoteOption();
			// 添加参数到intent
			localOption();
			// 本地或离线设备直接返回
			if (device.isLocal() || device.getState() != 1) {
				ModifyNameIconAct.this.finish();
				ModifyNameIconAct.this.overridePendingTransition(0, android.R.anim.fade_out);
			}
			break;
		}
	}

	/**
	 * Only records the result, and never finishes the activity; the caller or the handler closes
	 * it. "name_change" is always written, while "pasd_change" and both passwords appear only
	 * after a passing check. "icon_path" is just the file name mac + ".jpg", not a full path.
	 */
	private void localOption() {
		// put the changes into the result intent
		Intent intent = new Intent();
		if (isNameChange)
			intent.putExtra("dev_name", newName);
		if (iconChange)
			intent.putExtra("icon_path", mac + ".jpg");
		intent.putExtra("name_change", isNameChange);
		if (isPasdChange) {
			intent.putExtra("pasd_change", isPasdChange);
			intent.putExtra("dev_old_pasd", oldPasd);
			intent.putExtra("dev_new_pasd", newPasd);
		}
		setResult(RESULT_OK, intent);
	}

	/**
	 * Does nothing, not even the dialog, when no user is logged in. Otherwise it sends the account
	 * credentials plus only the changed fields, and the reply arrives as MODIFY_UPLOAD_REMOTE_DEV
	 * on handler.
	 */
	private void remoteOption() {
		if (IotApplication.user != null) {
			pDialog.show();
			User user = IotApplication.user;
			Map<String, String> params = new HashMap<String, String>();
			params.put("account", user.getAccount());
			params.put("password", user.getPasd());
			// Strips the dashes, for example "AA-BB-CC" becomes "AABBCC".
			params.put("mac", mac.replace("-", ""));
			if (isNameChange)
				params.put("name", newName);
			if (isPasdChange)
				params.put("pass", newPasd);

			Map<String, File> files = new HashMap<String, File>();
			if (iconChange) {
				// Points at mac + ".jpg" in the app's files directory, the same name compressPic
				// gave saveToCatch.
				String filePath = getFilesDir().getAbsolutePath() + "/" + mac + ".jpg";
				File imgFile = new File(filePath);
				files.put("img", imgFile);
			}
			IotApplication application = (IotApplication) getApplication();
			application.upload(params, files, this, handler, MODIFY_UPLOAD_REMOTE_DEV);
		}
	}

	private void getBitmap(final String fileName, final Context context) {
		if (fileName.startsWith("http")) {// for download file from internet
			// Volley scales the download to at most 200 by 200 pixels in RGB_565 and delivers it
			// on the main thread; on error a placeholder drawable is shown instead.
			ImageRequest imageRequest = new ImageRequest(fileName, new Response.Listener<Bitmap>() {
				@Override
				public void onResponse(Bitmap response) {
					ivIcon.setImageBitmap(response);
				}
			}, 200, 200, Bitmap.Config.RGB_565, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					ivIcon.setImageResource(R.drawable.loading_more);
				}
			});
			application.getVolleyManager().getRequestQuene().add(imageRequest);

		} else {// for read local file
			ivIcon.setImageBitmap(IotApplication.getBitmap(fileName, context));
		}
	}

	// 校验输入框的合法性, 返回0表示通过, 1表示不通过
	public int check() {
		// Starts at 1 (failed) and only becomes 0 once every field is filled, both new entries
		// match and both passwords fit in 5 bytes. oldPasd is stored as soon as it is non-empty, even if a later check fails.
		int flag = 1;
		// This local shadows the field; the field is only written inside the else branch below.
		String oldPasd = etOld.getText().toString();
		String pasd1 = etNewPasd1.getText().toString();
		String pasd2 = etNewPasd2.getText().toString();

		if (StringUtil.isEmpty(oldPasd)) {
			UIUtil.toastShow(this, R.string.pleaseinputpassword);
		} else {
			this.oldPasd = oldPasd;
			if (StringUtil.isEmpty(pasd1)) {
				UIUtil.toastShow(this, R.string.pleaseinputpassword);
			} else {
				if (StringUtil.isEmpty(pasd2)) {
					UIUtil.toastShow(this, R.string.pleaseinputpassword);
				} else {
					if (!pasd1.equals(pasd2)) {
						UIUtil.toastShow(this, R.string.passwderror2);
					} else if (oldPasd.getBytes().length > 5 || pasd1.getBytes().length > 5) {
						// the box's password command holds 5 bytes of each password
						UIUtil.toastShow(this, R.string.dev_pwd_max_5);
					} else {
						newPasd = pasd1;
						flag = 0;
					}
				}
			}
		}
		return flag;
	}
}

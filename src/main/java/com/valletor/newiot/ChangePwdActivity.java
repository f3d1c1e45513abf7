/*
 * Changes the logged-in user's password. checkFrom() reads the three fields into originalStr,
 * newStr and repeatStr and validates them; only then does onClick send them, together with the
 * user's current profile fields, to "User/edit". On a success status, the shared
 * IotApplication.user is updated with the new password and the submitted profile values, and the
 * screen closes. Any other outcome leaves it open with a toast, and the back image simply finishes
 * the screen.
 */
package com.valletor.newiot;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valletor.newiot.bean.User;
import com.valletor.newiot.dialog.MyProgressDialog;
import com.valletor.newiot.net.UrlUtil;
import com.valletor.newiot.util.JsonUtil;
import com.valletor.newiot.util.StringUtil;
import com.valletor.newiot.util.UIUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * user change pwd a new activity
 */
public class ChangePwdActivity extends Activity implements View.OnClickListener {

	/**
	 * Tag under which the edit request is queued.
	 */
	public static final String TAG = "ChangePwdActivity";
	private EditText originalPwd;
	private EditText newPwd;
	private EditText repeatPwd;
	private Button btnSave;
	private ImageView ivBack;
	private MyProgressDialog dialog;
	private String originalStr;
	private String newStr;
	private String repeatStr;
	private IotApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_pwd);
		application = (IotApplication) getApplication();
		initView();
	}

	private void initView() {
		originalPwd = (EditText) findViewById(R.id.original_pwd);
		newPwd = (EditText) findViewById(R.id.new_pwd);
		repeatPwd = (EditText) findViewById(R.id.repeat_pwd);
		btnSave = (Button) findViewById(R.id.pwd_save);
		ivBack = (ImageView) findViewById(R.id.add_car_back_btn);
		btnSave.setOnClickListener(this);
		ivBack.setOnClickListener(this);
		dialog = new MyProgressDialog(this, R.style.ProgressBarStyle);
	}

	/**
	 * All three values are trimmed first. Both passwords need at least 5 characters, so "abcd"
	 * fails and "abcde" passes, and the repeated entry must equal the new one exactly. The first
	 * failing rule picks the single message shown.
	 */
	private boolean checkFrom() {
		boolean isRight = false;
		originalStr = originalPwd.getText().toString().trim();
		newStr = newPwd.getText().toString().trim();
		repeatStr = repeatPwd.getText().toString().trim();
		if (originalStr.length() < 5) {
			UIUtil.toastShow(this, R.string.original_pwd_error);
		} else if (newStr.length() < 5) {
			UIUtil.toastShow(this, R.string.new_pwd_error);
		} else if (!newStr.equals(repeatStr)) {
			UIUtil.toastShow(this, R.string.new_pwd_not_match);
		} else {
			isRight = true;
		}
		return isRight;
	}

	@Override
	public void onClick(View v) {
		if (v == btnSave) {
			if (!checkFrom()) {
				return;
			}
			dialog.show();
			User user = IotApplication.user;
			// Profile fields are resent as they stand on the current user object, with the numeric
			// id sent as a decimal string.
			modifyAccount(user.getAccount(), originalStr, newStr,
					String.valueOf(user.getId()), user.getNickName(),
					user.getEmail(), user.getName(), user.getTel(),
					user.getAddress(), user.getRemark());
		}
		if (v == ivBack) {
			finish();
		}
	}

	/**
	 * modify account info
	 */
	private void modifyAccount(String account, String pasd, String newPasd,
			String id, String nickName, String email, String name, String tel,
			String address, String remark) {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		// The account and both passwords are trimmed again here, while the profile values are sent
		// untouched.
		hashMap.put("account", account.trim());
		hashMap.put("password", pasd.trim());
		hashMap.put("id", id);
		hashMap.put("nickname", nickName);
		hashMap.put("email", email);
		hashMap.put("name", name);
		hashMap.put("tel", tel);
		hashMap.put("address", address);
		hashMap.put("remark", remark);
		hashMap.put("newpassword", newPasd.trim());

		String url = UrlUtil.URL_HOME + "User/edit";
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url,
				new JSONObject(hashMap), new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						dialog.dismiss();
						// decodeJson returns null for an unreadable reply, and a status of 1 in
						// obj[0] means success.
						Object[] obj = JsonUtil.decodeJson(response.toString());
						if (obj == null) {
							UIUtil.toastShow(ChangePwdActivity.this,
									R.string.modify_fail);
						} else {
							if (1 == (Integer) obj[0]) {
								//修改成功后的操作
								User user = IotApplication.user;
								// pasd now holds the StringUtil.MD5 digest of the new password and
								// pasdNormal its plain text, which checkFrom already trimmed.
								user.setPasd(StringUtil.MD5(newPasd.trim()));
								user.setPasdNormal(newPasd);
								// Profile values are written back exactly as sent, so the
								// in-memory user matches the request.
								user.setAddress(address);
								user.setEmail(email);
								user.setName(name);
								user.setNickName(nickName);
								user.setRemark(remark);
								user.setTel(tel);
								UIUtil.toastShow(ChangePwdActivity.this, R.string.changepwdsucc);
								finish();
								overridePendingTransition(0, android.R.anim.fade_out);
							} else {
								UIUtil.toastShow(ChangePwdActivity.this,
										R.string.modify_fail);
							}
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						dialog.dismiss();
						// Transport failures show net_error, while server rejections above show
						// modify_fail.
						UIUtil.toastShow(ChangePwdActivity.this,
								R.string.net_error);
					}
				}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("Accept", "application/json");
				map.put("Content-Type", "application/json; charset=UTF-8");
				return map;
			}
		};
		// The first timeout is 10 seconds and doubles on each of up to 3 retries.
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 3, 1.0f));
		application.getVolleyManager().addToRequestQuene(request, TAG);
	}

}

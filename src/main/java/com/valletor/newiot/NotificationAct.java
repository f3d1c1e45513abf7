/*
 * Runs a feedback chat screen whose message list starts with one local greeting and then grows
 * from two sources: history fetched once from the server, and messages the user sends. onCreate
 * builds the list and adapter, then calls feedList, which posts the user's account and password to
 * Feedback/feedList and appends the parsed entries. The send button calls feedBack, which posts to
 * Feedback/add, and at once adds the typed text to the list without waiting for the reply. Both
 * requests are queued under TAG, and onStop cancels them together.
 */
package com.valletor.newiot;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valletor.newiot.adapter.NotificationChatAdapter;
import com.valletor.newiot.bean.NotificationChat;
import com.valletor.newiot.bean.User;
import com.valletor.newiot.dialog.MyProgressDialog;
import com.valletor.newiot.net.UrlUtil;
import com.valletor.newiot.util.JsonUtil;
import com.valletor.newiot.util.StringUtil;
import com.valletor.newiot.util.UIUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class NotificationAct extends ActionBarActivity {
	/**
	 * Shared by both request methods so that the single cancel call in onStop removes every
	 * pending request from this screen.
	 */
	public static final String TAG = "notification_act" ;
	private ListView lv ;
	private EditText etSend ;
	private Button btnSend ;
	/**
	 * Backing list of the adapter, changed on the main thread by the send handler and the feedList
	 * response; each change is followed by notifyDataSetChanged.
	 */
	private List<NotificationChat> list ;
	private NotificationChatAdapter adapter ;
	private MyProgressDialog pDialog ;
	private User user ;
	private IotApplication application ;
	/**
	 * One formatter stamps both the greeting and every sent message, so all local entries share
	 * the "yyyy-MM-dd HH:mm:ss" pattern.
	 */
	private SimpleDateFormat format ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_notification);
		application = (IotApplication) getApplication() ;
		// Taken from a static field and not checked for null; getAccount is called on it a few
		// lines below and again in the click handler.
		user = IotApplication.user ;
		// Inflated with no parent, so the WRAP_CONTENT LayoutParams passed to setCustomView give
		// its size, and Gravity.CENTER centres it in the bar.
		View view = LayoutInflater.from(this).inflate(R.layout.layout_action_bar_custom_view, null) ;
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_action_bar_title) ;
		tvTitle.setText(R.string.Notification);
		ActionBar actionBar = getSupportActionBar() ;
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER) ;
		actionBar.setCustomView(view, lp);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle(R.string.back);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_item_sel));
		
		lv = (ListView) findViewById(R.id.lv_notification) ;
		etSend = (EditText) findViewById(R.id.et_notification_msg_input);
		btnSend = (Button) findViewById(R.id.btn_notification_send) ;

		pDialog = new MyProgressDialog(this, R.style.ProgressBarStyle) ;
		
		list = new ArrayList<NotificationChat>() ;
		format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") ;
		NotificationChat nc = new NotificationChat( );
		Date date = new Date();
		nc.setDate(format.format(date));
		// Only the language code "zh" selects the Chinese greeting; every other language gets the
		// English one.
		if(Locale.getDefault().getLanguage().equals("zh")){
			nc.setMsg("您的任何反馈都会有助于我们成长");
		}else{
			nc.setMsg("Your feedback will help us grow any.");
		}
		// Type 1 marks the local greeting; messages the user types are added with type 0 in the
		// click handler.
		nc.setType(1);
		list.add(nc);
		adapter = new NotificationChatAdapter(this, list) ;
		lv.setAdapter(adapter);
		// Runs after the greeting is in the list, so server entries are appended below it. This is
		// the only call, so history is fetched once per creation.
		feedList(user.getAccount(), user.getPasd()) ;
		
		btnSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String msg = etSend.getText().toString() ;
				// Empty input only shows a toast; nothing is sent and nothing is added to the
				// list.
				if(StringUtil.isEmpty(msg)){
					UIUtil.toastShow(NotificationAct.this, R.string.input_feed_back);
				}else{
					// The message is shown locally right away, whatever the request later returns;
					// a failed send shows only a toast, and the entry stays.
					feedBack(msg, NotificationAct.this.user.getAccount(), NotificationAct.this.user.getPasd());
					etSend.setText("");
					NotificationChat nc = new NotificationChat( );
					Date date = new Date();
					nc.setDate(format.format(date));
					nc.setMsg(msg);
					nc.setType(0);
					list.add(nc);
					adapter.notifyDataSetChanged();
					// Scrolls to the message just added; list.size()-1 is at least 1 because the
					// greeting is always at index 0.
					lv.setSelection(list.size()-1);
				}
			}
		});
	}
	/**
	 * 获取反馈信息
	 * @param account
	 * @param pasd
	 */
	private void feedList(String account,String pasd){
		// Posts the credentials as a JSON body. On status 1, objs[2] is read as a string, parsed
		// into chat entries, and appended after whatever is already in the list.
		final HashMap<String, String> params = new HashMap<String, String>() ;
		params.put("account", account) ;
		params.put("password", pasd) ;
		final String url = UrlUtil.URL_HOME+"Feedback/feedList";
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
				url,
				new JSONObject(params),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						pDialog.dismiss() ;
						System.out.println("response------->"+response.toString());
						// A null result from decodeJson means an unreadable reply and gives the
						// data_error toast. Otherwise objs[0] is taken as an Integer status.
						Object[] objs = JsonUtil.decodeJson(response.toString()) ;
						if(objs == null){
							UIUtil.toastShow(NotificationAct.this, R.string.data_error);
						}else{
							int status = (Integer) objs[0] ;
							// Any status other than 1 leaves the list unchanged and shows no
							// message.
							if(1 == status){
								String msg = (String)objs[2];
								List<NotificationChat> listcaht = NotificationChat.parser(msg);
								list.addAll(listcaht);
								adapter.notifyDataSetChanged();
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						pDialog.dismiss() ;
						UIUtil.toastShow(NotificationAct.this, R.string.net_error);
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/json");
				headers.put("Content-Type", "application/json; charset=UTF-8");
				return headers;
			}
		};

		// 10000 ms initial timeout, up to 3 retries, default backoff multiplier.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
				3,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		application.getVolleyManager().addToRequestQuene(jsonObjectRequest,
				TAG);
	}
	
	@Override
	protected void onStop() {
		// Cancelling here stops late responses from changing the list after the screen leaves the
		// foreground. Because feedList runs only in onCreate, a fetch cancelled here is not
		// repeated when the user returns.
		application.getVolleyManager().cancelAllSepcialRequests(TAG);
		super.onStop();
	}
	
	/**
	 * 发送反馈信息
	 */
	private void feedBack(String feedBack ,String account ,String pasd){
		// Sends msg with the credentials. The reply is only checked for failure: a status other
		// than 1 shows feedback_nomessagefail, and success is silent.
		final HashMap<String, String> params = new HashMap<String, String>() ;
		final String url = UrlUtil.URL_HOME+"Feedback/add";
		params.put("account", account) ;
		params.put("password", pasd) ;
		params.put("msg", feedBack) ;
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
				url,
				new JSONObject(params),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						pDialog.dismiss() ;
						System.out.println("response------->"+response.toString());
						Object[] objs = JsonUtil.decodeJson(response.toString()) ;
						if(objs == null){
							UIUtil.toastShow(NotificationAct.this, R.string.data_error);
						}else{
							int status = (Integer) objs[0] ;
							if(1 != status){
								UIUtil.toastShow(NotificationAct.this, R.string.feedback_nomessagefail);
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						pDialog.dismiss() ;
						UIUtil.toastShow(NotificationAct.this, R.string.net_error);
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/json");
				headers.put("Content-Type", "application/json; charset=UTF-8");
				return headers;
			}
		};

		// Same timeout and retry settings as feedList.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
				3,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		application.getVolleyManager().addToRequestQuene(jsonObjectRequest,
				TAG);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The up arrow finishes with no enter animation (0) and a fade-out exit, matching
		// onBackPressed below.
		switch (item.getItemId()) {


		case android.R.id.home:

			finish();
			overridePendingTransition(0, android.R.anim.fade_out);// 出场动画

			break;

		default:
			break;
		}
		// Returns true for every item, including ones not handled in the switch.
		return true;
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();

		overridePendingTransition(0, android.R.anim.fade_out);// 出场动画
	}
}

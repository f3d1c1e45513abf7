/*
 * Shows a list of news items fetched from the server and opens a detail screen for the tapped
 * item. onCreateView binds the adapter to this fragment's list field, shows a progress dialog and
 * starts loadNews. The load's callbacks dismiss the dialog, append the parsed items and refresh
 * the adapter. onStop clears the adapter and asks the Volley manager to cancel requests under this
 * fragment's tag.
 */
package com.valletor.newiot;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valletor.newiot.adapter.NewsAdapter;
import com.valletor.newiot.bean.News;
import com.valletor.newiot.dialog.MyProgressDialog;
import com.valletor.newiot.net.UrlUtil;
import com.valletor.newiot.util.JsonUtil;
import com.valletor.newiot.util.UIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 新闻界面
 * 
 */
public class NewsFragment extends Fragment {
	private ListView lv;
	/**
	 * The adapter and the click handler share this list, and click positions index it directly.
	 */
	private List<News> list = new ArrayList<News>();
	private NewsAdapter adapter;
	private IotApplication application;
	private final String TAG = "news_fragment";
	private MyProgressDialog pDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Taken in onCreate so it is ready before onCreateView calls loadNews.
		application = (IotApplication)getActivity().getApplication();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_news, container, false);
		lv = (ListView)view.findViewById(R.id.lv_fragment_news);
		pDialog = new MyProgressDialog(getActivity(), R.style.ProgressBarStyle);
		// Shown before the request is queued; both the success and error callbacks dismiss it.
		pDialog.show();
		adapter = new NewsAdapter(getActivity(), list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int positon, long id) {
				//打开新闻详情页面
				Intent intent = new Intent(getActivity(), NewsProductDetailInfoAct.class);
				// Passes the tapped item's detail URL to the detail activity under the key
				// "info_url".
				intent.putExtra("info_url", list.get(positon).getDetailUrl());
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.anim_scal_enter, 0);
			}
		});
		loadNews();
		return view;
	}
	
	public void loadNews(){
		// POST to the news endpoint relative to the current URL_HOME.
		String url = UrlUtil.URL_HOME + "Index/newslist";
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						pDialog.dismiss();
						System.out.println("response------->"+response.toString());
						Object[] objects = JsonUtil.decodeJson(response.toString());
						if (objects == null) {
							UIUtil.toastShow(NewsFragment.this.getActivity(),
									R.string.data_error);
						} else {
							// Status 1 means success and element 2 holds the news payload text.
							if (1 == (Integer) objects[0]) {
								List<News> newsList = News
										.parser((String) objects[2]);
								// Items are appended, not replaced, so a repeated load adds to
								// whatever the list already holds.
								list.addAll(newsList);
								adapter.notifyDataSetChanged();
							} else {
								UIUtil.toastShow(NewsFragment.this.getActivity(),
										R.string.loading_fail);
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						pDialog.dismiss();
						UIUtil.toastShow(NewsFragment.this.getActivity(),
								R.string.net_error);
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
		// 10-second timeout, up to 3 retries, same timeout each time.
		request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 3, 1.0f));
		application.getVolleyManager().addToRequestQuene(request, TAG);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Runs when the fragment stops; cancelling the tagged requests keeps late responses from
		// updating a screen that is no longer visible.
		adapter.clear();
		application.getVolleyManager().cancelAllSepcialRequests(TAG);
	}
	
}

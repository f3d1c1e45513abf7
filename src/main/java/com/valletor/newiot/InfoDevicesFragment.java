/*
 * List fragment that asks the server for a product list each time its view is created and shows it
 * through InfoDeviceAdapter. Parsed items are appended to the list field the adapter was built
 * with, and tapping a row opens NewsProductDetailInfoAct with that item's detail URL. Requests are
 * tagged with TAG so onStop can cancel them.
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
import com.valletor.newiot.adapter.InfoDeviceAdapter;
import com.valletor.newiot.bean.InfoDevice;
import com.valletor.newiot.dialog.MyProgressDialog;
import com.valletor.newiot.net.UrlUtil;
import com.valletor.newiot.util.JsonUtil;
import com.valletor.newiot.util.UIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class InfoDevicesFragment extends Fragment{
	private ListView lv;
	private final String TAG="news_fragment";
	private IotApplication application;
	private MyProgressDialog pDialog;
	private InfoDeviceAdapter adapter;
	/**
	 * Shared with the adapter: loadProducts appends to it and the click listener reads from it by
	 * position, so both must use this same instance.
	 */
	private List<InfoDevice> list=new ArrayList<>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application=(IotApplication)getActivity().getApplication();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_news, container,false);
		lv=(ListView)view.findViewById(R.id.lv_fragment_news);
		pDialog=new MyProgressDialog(getActivity(),R.style.ProgressBarStyle);
		adapter=new InfoDeviceAdapter(getActivity(), list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int positon,
					long id) {
				Intent intent=new Intent(getActivity(),NewsProductDetailInfoAct.class);
				// Reads the item at the clicked row position and passes its detail URL under the
				// key info_url.
				intent.putExtra("info_url", list.get(positon).getDetailUrl());
				getActivity().startActivity(intent);
				getActivity().overridePendingTransition(R.anim.anim_scal_enter, 0);
			}
		});
		// Called on every view creation, so returning to this fragment sends a new request.
		loadProducts();
		return view;
	}
	
	
	/*
	 * 从网络获取数据
	 */
	public void loadProducts(){		
		String url=UrlUtil.URL_HOME+"Index/productlist";
		
		// A null body sends a POST with no JSON payload; only the headers below go with it.
		JsonObjectRequest request=new JsonObjectRequest(Request.Method.POST, url, null,
					new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					pDialog.dismiss();//关闭进度条窗口
					System.out.println("response------->"+response.toString());
					Object[] os=JsonUtil.decodeJson(response.toString());
					if(os==null){
						UIUtil.toastShow(getActivity(), R.string.data_error);
						return;
					}
					int flag=(Integer)os[0];
					if(flag==1){//表示获取数据成功
						// os[2] holds the product array as a JSON string, and the parsed items are
						// added to what the list already holds rather than replacing it.
						List<InfoDevice> infoDevList=InfoDevice.parser((String)os[2]);//将InfoDeviceJSON转换成infoDevice
						list.addAll(infoDevList);
						adapter.notifyDataSetChanged();						
					}else{
						UIUtil.toastShow(getActivity(), R.string.loading_fail);		
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					pDialog.dismiss();
					UIUtil.toastShow(getActivity(), R.string.net_error);
				
				}
			}){
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					HashMap<String,String> headers=new HashMap<>();
					headers.put("Accept", "application/json");  
			        headers.put("Content-Type", "application/json; charset=UTF-8");  
					return headers;
				}	
		};
		// 10 s per attempt, up to three retries, with the timeout not growing between attempts.
		request.setRetryPolicy(new DefaultRetryPolicy(10*1000,3,1.0f));//设置超时时间
		application.getVolleyManager().addToRequestQuene(request,TAG);
	}
	
	@Override
	public void onStop(){
		super.onStop();
		// Runs after super.onStop; requests still pending under TAG are cancelled here so their
		// listeners do not fire while the fragment is stopped.
		adapter.clear();
		application.getVolleyManager().cancelAllSepcialRequests(TAG);
	}

}

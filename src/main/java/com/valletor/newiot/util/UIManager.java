/*
 * Builds and updates the lists behind adapters that show output, input, PWM and register sources.
 * Each init method clears its list, adds size new entries stamped with mac and notifies the
 * adapter. The refresh methods then copy values onto the existing entries by index, and only
 * refreshName and refreshAllOutOpenClose notify the adapter themselves.
 */
package com.valletor.newiot.util;

import android.content.Context;
import android.widget.BaseAdapter;

import com.valletor.newiot.bean.SourceBase;
import com.valletor.newiot.bean.SourceIn;
import com.valletor.newiot.bean.SourceOut;
import com.valletor.newiot.bean.SourcePWM;
import com.valletor.newiot.bean.SourceReg;

import java.util.ArrayList;
import java.util.List;

public class UIManager
{
	public static void initSourceOutAdapter(Context context, List<SourceOut> list, int size, String mac,
			BaseAdapter adapter)
	{
		// Clearing first makes repeated calls replace the entries rather than append to them, and
		// a size of 0 leaves the list empty.
		list.clear();
		for (int i = 0; i < size; i++)
		{
			SourceOut sourceout = new SourceOut();
			sourceout.setMac(mac);
			list.add(sourceout);
		}
		adapter.notifyDataSetChanged();
	}

	public static void initSourceInAdapter(Context context, List<SourceIn> list, int size, String mac,
			BaseAdapter adapter)
	{
		list.clear();
		for (int i = 0; i < size; i++)
		{
			SourceIn sourcein = new SourceIn();
			sourcein.setMac(mac);
			list.add(sourcein);
		}
		adapter.notifyDataSetChanged();
	}

	public static void initSourcePWMAdapter(Context context, List<SourcePWM> list, int size, String mac,
			BaseAdapter adapter)
	{
		list.clear();
		for (int i = 0; i < size; i++)
		{
			SourcePWM sourcepwm = new SourcePWM();
			sourcepwm.setMac(mac);
			list.add(sourcepwm);
		}
		adapter.notifyDataSetChanged();
	}

	public static void initSourceRegAdapter(Context context, List<SourceReg> list, int size, String mac,
			BaseAdapter adapter)
	{
		list.clear();
		for (int i = 0; i < size; i++)
		{
			SourceReg sourcereg = new SourceReg();
			sourcereg.setMac(mac);
			list.add(sourcereg);
		}
		adapter.notifyDataSetChanged();
	}

	// 刷新输出源状态
	public static void refreshOutState(String state, List<SourceOut> list)
	{
		System.out.println("list out size------------------>" + list.size());
		for (int i = 0; i < list.size(); i++)
		{
			// Each entry reads the character at its own position, so "101" sets states 1, 0, 1,
			// any character other than 1 gives 0, and a string shorter than the list throws
			// StringIndexOutOfBoundsException.
			String s = state.substring(i, i + 1);
			if ("1".equals(s))
			{
				list.get(i).setState(1);
			}
			else
			{
				list.get(i).setState(0);
			}
		}
	}

	// 刷新输入源状态
	public static void refreshInState(String state, List<SourceIn> list)
	{
		for (int i = 0; i < list.size(); i++)
		{
			String s = state.substring(i, i + 1);
			if ("1".equals(s))
			{
				list.get(i).setState(1);
			}
			else
			{
				list.get(i).setState(0);
			}
		}
	}

	// 刷新pwm状态
	public static void refreshPWMState(ArrayList<int[]> value, List<SourcePWM> list)
	{
		for (int i = 0; i < list.size(); i++)
		{
			// Index 0 goes to zkb and index 1 to frequency, and value needs at least as many
			// arrays as the list has entries.
			int[] valuepwm = value.get(i);

			list.get(i).setFrequency(valuepwm[1]);
			list.get(i).setZkb(valuepwm[0]);
		}
	}

	// 刷新reg状态
	public static void refreshRegtate(float[] value, List<SourceReg> list)
	{
		for (int i = 0; i < list.size(); i++)
		{
			list.get(i).setRegValue(value[i]);
		}
	}

	/** 刷新源名称显示 */
	public static void refreshName(Object object, List<String[]> names, BaseAdapter adapter)
	{
		// This is an unchecked cast, so the elements must be SourceBase instances or the calls
		// below throw ClassCastException.
		List<SourceBase> list = (List<SourceBase>) object;
		for (int i = 0; i < list.size(); i++)
		{
			String[] name = names.get(i);
			// Only name[2] (the display name) and name[0] (parsed as an int icon) are read, and a
			// non-numeric name[0] throws NumberFormatException.
			list.get(i).setName(name[2]);
			list.get(i).setsIcon(Integer.parseInt(name[0]));

		}
		adapter.notifyDataSetChanged();
	}

	// 刷新所有输出源状态
	public static void refreshAllOutOpenClose(BaseAdapter adapter, List<SourceOut> list,int zhuangtai)
	{
		for (SourceOut sr:list)
		{
			sr.setState(zhuangtai);
		}
		adapter.notifyDataSetChanged();
	}

}

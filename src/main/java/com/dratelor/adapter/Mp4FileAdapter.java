/*
 * Lists File objects by name, reusing the device row layout with its number and IP columns hidden.
 * setData keeps the given array itself, and the count, the items and the rows all read it, so it
 * must be set before the list first asks for a count.
 */
package com.dratelor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvevel.ihawk.hd.R;

import java.io.File;

public class Mp4FileAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater inflater;
	
	private File[] fileArray;
	
	public Mp4FileAdapter(Context mContext) {
		this.mContext = mContext;
		inflater = (LayoutInflater)this.mContext.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Replaces the previous array; no copy is made, so later changes to the caller's array show up
	 * here.
	 */
	public void setData(File[] fileArray) {
		this.fileArray = fileArray;
	}
	
	@Override
	public int getCount() {
		return fileArray.length;
	}

	@Override
	public Object getItem(int position) {
		return fileArray[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FileHolder hold;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.device_item325, null);
			hold = new FileHolder();
			hold.listNo = (TextView) convertView.findViewById(R.id.listno);
			hold.deviceNo = (TextView) convertView.findViewById(R.id.deviceno);
			hold.deviceIP = (TextView) convertView.findViewById(R.id.deviceip);
			convertView.setTag(hold);
		} else {
			hold = (FileHolder) convertView.getTag();
		}
		// Visibility is set on every bind, so both columns are hidden whether the row is new or
		// recycled.
		hold.listNo.setVisibility(View.GONE);
		hold.deviceNo.setText(fileArray[position].getName());
		hold.deviceIP.setVisibility(View.GONE);
		return convertView;
	}

	class FileHolder {
		TextView listNo;
		TextView deviceNo;
		TextView deviceIP;
	}
	
}

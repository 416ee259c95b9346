/*
 * Shows Device objects as rows with a one-based number, the device's full number and its IP.
 * setData fills the list that the adapter callbacks read, so it must run before the list first
 * asks for a count. getView reuses rows through a holder kept in the view tag.
 */
package com.dratelor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvevel.ihawk.hd.R;
import com.dratelor.beans.Device;
import com.dratelor.demo.BaseActivity;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {
	private LayoutInflater inflater;

	private ArrayList<Device> devList;
	private BaseActivity activity;

	public DeviceListAdapter(BaseActivity activity) {
		this.activity = activity;
		inflater = (LayoutInflater) this.activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Appends rather than replaces, so a second call keeps the earlier devices; the list is
	 * created on the first call.
	 */
	public void setData(ArrayList<Device> devices){
		if(devList == null){
			devList = new ArrayList<Device>();
		}
		devList.addAll(devices);
	}
	
	@Override
	public int getCount() {
		return devList.size();
	}

	@Override
	public Object getItem(int position) {
		return devList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceHolder hold;
		// Only a new row is inflated and searched for its three text views; a recycled row gets
		// its holder back from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.device_item325,
					null);
			hold = new DeviceHolder();
			hold.listNo = (TextView) convertView.findViewById(R.id.listno);
			hold.deviceNo = (TextView) convertView.findViewById(R.id.deviceno);
			hold.deviceIP = (TextView) convertView.findViewById(R.id.deviceip);

			convertView.setTag(hold);
		} else {
			hold = (DeviceHolder) convertView.getTag();
		}

		// Position 0 shows "1".
		hold.listNo.setText((position + 1) + "");
		hold.deviceNo.setText(devList.get(position).getFullNo());
		hold.deviceIP.setText(devList.get(position).getIp());
		return convertView;
	}

	class DeviceHolder {
		TextView listNo;
		TextView deviceNo;
		TextView deviceIP;
	}

}

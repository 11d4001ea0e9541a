/*
 * Shows the cameras found on the LAN, one row per list entry. Each row shows the camera name and
 * its id, or its IP when there is no id. The entry's flag value picks the name colour and the
 * selection icon. Tapping a row's wireless-settings icon opens the WirelessSetting activity for
 * that camera, and its result comes back to the hosting activity under
 * G.REQUESTCODE_LANFINDER_WIRELESS_SETTING.
 */
package utility.collection;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldevo.SDK.NCSLANDAPCamInfo;

import java.util.List;

import welrilix.trendnet.R;
import welrilix.trendnet.WirelessSetting;

import utility.misc.G;

public class LanFinderCameraListAdapter extends BaseAdapter
{
	Activity m_actv = null;
	/**
	 * The caller's list is kept by reference, so count and rows follow whatever it holds when the
	 * view asks.
	 */
	private final List<NCSLANDAPCamInfo> camInfoList;
	
	public LanFinderCameraListAdapter(Activity actv, List<NCSLANDAPCamInfo> camInfo)
	{
		m_actv = actv;
		camInfoList = camInfo;
	}
	
	public int getCount()
	{
		return camInfoList.size();
	}

	public Object getItem(int position)
	{
		return camInfoList.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View v = View.inflate(m_actv, R.layout.lanfinderlistraw, null);
        TextView tv = (TextView) v.findViewById(R.id.IDC_LANFINDER_LW_NAME);
        tv.setText(camInfoList.get(position).CameraName);
		// Flag 2 greys the name and shows the disabled tick. Flag 1 shows the selected tick, and
		// flag 3 hides the icon. Any other value keeps the layout's default icon.
		if (camInfoList.get(position).flag==2)
        	tv.setTextColor(Color.GRAY);
        TextView tv1 = (TextView) v.findViewById(R.id.IDC_LANFINDER_LW_IP);
        if(camInfoList.get(position).id!=null)
    	    tv1.setText(camInfoList.get(position).id);
        else
        	tv1.setText(camInfoList.get(position).szCamIP);
        tv1.setTextColor(Color.GRAY);
        
		ImageView iv = (ImageView) v.findViewById(R.id.IDC_IV_LANFINDER_SELECTICON);
		if (camInfoList.get(position).flag==1)
			iv.setImageResource(R.drawable.ok_selected);
        else if (camInfoList.get(position).flag==2)
        	iv.setImageResource(R.drawable.ok_disable);
        else if (camInfoList.get(position).flag==3)
        	iv.setVisibility(View.INVISIBLE);
		
		// The name is captured when the row is built. The id and fixedIndex are read from the list
		// by position only when the icon is clicked.
		final String cameraname = camInfoList.get(position).CameraName; 
		
		ImageView iv1 = (ImageView) v.findViewById(R.id.IDC_IV_LANFINDER_WIRELESS_SETTING);
		iv1.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View arg0) 
			{
			    Intent intent = new Intent();
				intent.setClass(m_actv, WirelessSetting.class);
				Bundle b = new Bundle();
				b.putString("cameraname", cameraname);
				b.putString("id", camInfoList.get(position).id);
				b.putInt("fixedIndex", camInfoList.get(position).fixedIndex);
				intent.putExtras(b);
			    // The result arrives in the activity's onActivityResult with this request code.
			    m_actv.startActivityForResult(intent, G.REQUESTCODE_LANFINDER_WIRELESS_SETTING);
			}
		});
		return v;
	}
}

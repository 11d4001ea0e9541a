/*
 * Shows a wireless site-survey result, one row per access point, with its SSID and a signal icon
 * chosen by strength. The list is the array passed in, and it is read on every call.
 */
package utility.collection;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldevo.SDK.NCSWirelessSiteSurInfo;

import welrilix.trendnet.R;

public class SiteSurvayList extends BaseAdapter {

	NCSWirelessSiteSurInfo[] m_SiteList;
	Context m_actv = null;

	public SiteSurvayList(Context context, NCSWirelessSiteSurInfo[] list) {
		m_actv = context;
		m_SiteList = list;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = View.inflate(m_actv, R.layout.site_survay_listraw, null);		
		TextView tv = (TextView) v.findViewById(R.id.text1);	
		tv.setSingleLine();		
		tv.setText(m_SiteList[position].SSID);		
		ImageView iv = (ImageView) v.findViewById(R.id.text2);
		// Strength is split into bands of 20: 80 and above gives wifi_01, and each lower band
		// gives the next icon down to wifi_05 for 0–19, so 65 gives wifi_02. A negative value
		// matches no branch and keeps the layout's default icon.
		if(m_SiteList[position].SignalStrength>=80)
		iv.setImageResource(R.drawable.wifi_01);
		else if((m_SiteList[position].SignalStrength>=0)&&(m_SiteList[position].SignalStrength<20))
		iv.setImageResource(R.drawable.wifi_05);
		else if((m_SiteList[position].SignalStrength>=20)&&(m_SiteList[position].SignalStrength<40))
		iv.setImageResource(R.drawable.wifi_04);
		else if((m_SiteList[position].SignalStrength>=40)&&(m_SiteList[position].SignalStrength<60))
		iv.setImageResource(R.drawable.wifi_03);
		else if((m_SiteList[position].SignalStrength>=60)&&(m_SiteList[position].SignalStrength<80))
		iv.setImageResource(R.drawable.wifi_02);
		
		return v;
	}
	@Override
	public int getCount() {
		// Counts only the leading entries that have a non-null SSID and stops at the first null.
		// For {A, B, null, C} the count is 2, and C is never shown.
		int count = 0;
		for(int i=0; i<m_SiteList.length;i++)
		{
			if( m_SiteList[i].SSID!=null)
				count = count+1;
				else
					break;
		}
		return count;
	}
	@Override
	public Object getItem(int position) {

		return m_SiteList[position];
	}
	@Override
	public long getItemId(int position) {	
		return position;
	}

}

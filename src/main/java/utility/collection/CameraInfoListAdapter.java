/*
 * Fills a list view from the shared static CameraInfo.List, one row per camera, showing the
 * friendly name and URL. The row icon depends on the current style mode: in normal mode it is the
 * camera's stored thumbnail, and in the other modes it is a fixed remove or edit image. The three
 * style setters change the mode and call notifyDataSetChanged, so every visible row is rebuilt
 * with the new icon. Row count and contents are read from CameraInfo.List on every call, so
 * changes to that list appear once the adapter is told to refresh.
 */
package utility.collection;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;

import welrilix.trendnet.CameraInfo;
import welrilix.trendnet.R;

import utility.misc.Misc;

public class CameraInfoListAdapter extends BaseAdapter
{
	public static final int LISTSTYLE_NORMAL=7902294;
	public static final int LISTSTYLE_DELETE=7902295;
	public static final int LISTSTYLE_EDIT=7902296;	
	
	Activity m_actv = null;
	/**
	 * Current style mode. The constructor sets it to NORMAL. A value other than the three
	 * constants leaves the icon as the layout's default.
	 */
	private int CameraInfoListStyle=-1;
	
	public CameraInfoListAdapter(Activity actv)
	{
		CameraInfoListStyle=LISTSTYLE_NORMAL;
		m_actv = actv;
	}
	public int getCount()
	{
		return CameraInfo.List.size();
	}

	public Object getItem(int position)
	{
		// Out-of-range positions give null instead of throwing.
		return (position < CameraInfo.List.size())? CameraInfo.List.get(position) : null;
	}

	public long getItemId(int position)
	{
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A fresh row is inflated on every call and convertView is ignored. The method returns
		// null when the position is past the list or the entry is null.
		View v = null;
		if ( position < CameraInfo.List.size() ) {
			CameraInfo ci = CameraInfo.List.get(position);
			if ( ci != null) {
				v = View.inflate(m_actv, R.layout.listviewraw, null);
	
		        ImageView iv = (ImageView) v.findViewById(R.id.IDC_CAMERALISTITEM_ICON);
		        
		        switch(CameraInfoListStyle)
		        {
		        	case LISTSTYLE_NORMAL:
				        SetIconNormal(position, iv);
		        		break;
		        	case LISTSTYLE_DELETE:
		        		iv.setImageResource(R.drawable.remove);
		        		break;
		        	case LISTSTYLE_EDIT:
		        		iv.setImageResource(R.drawable.edit);
		        		break;
		        }
		        
		        TextView tv1 = (TextView) v.findViewById(R.id.IDC_CAMERANAME);
		        tv1.setText(ci.m_strCameraFriendlyName);
		        
		        TextView tv2 = (TextView) v.findViewById(R.id.IDC_LISTITEM_SUBTEXT);
		        tv2.setText(ci.m_strCameraUrl);
			}
		}
		return v;
	}
	/**
	 * Decodes the thumbnail from the app's private files by stored name. A null or empty name
	 * leaves the layout's default icon. A failed decode or any exception falls back to the cctvok
	 * image.
	 */
	private void SetIconNormal(int position, ImageView iv){
		CameraInfo ci = CameraInfo.List.get(position);
        if ( ci.m_strCameraIconFilepath != null && ci.m_strCameraIconFilepath.length() != 0 ) {
        	try {
		        FileInputStream fis = m_actv.openFileInput(ci.m_strCameraIconFilepath);
		        
		        Bitmap bm = BitmapFactory.decodeFileDescriptor(fis.getFD());
		        fis.close();
	        	if ( bm != null ) {
	        	    iv.setImageBitmap(bm);
	        	}
	        	else {
	        		Misc.log(1, "reading thumbnail at \""+ci.m_strCameraIconFilepath+"\" failed");
			        iv.setImageResource(R.drawable.cctvok);
	        	}
        	}
        	catch ( Throwable e ) {
        		// Logs at level 5 the file and line of the third stack frame, together with the
        		// exception text.
        		Misc.log(5, 
        				 String.format("%s(%d) exception: %s", 
        						 e.getStackTrace()[2].getFileName(), e.getStackTrace()[2].getLineNumber(),
        						 e.toString()));
		        iv.setImageResource(R.drawable.cctvok);
        	}
        }
	}
	
	/**
	 * Each setter only switches the mode. notifyDataSetChanged triggers the redraw through
	 * getView.
	 */
	public void SetListlayoutStyle_Normal()
	{
		CameraInfoListStyle = LISTSTYLE_NORMAL;
		this.notifyDataSetChanged();
	}

	public void SetListlayoutStyle_Delete()
	{
		CameraInfoListStyle = LISTSTYLE_DELETE;
		this.notifyDataSetChanged();
	}

	public void SetListlayoutStyle_Edit()
	{
		CameraInfoListStyle = LISTSTYLE_EDIT;
		this.notifyDataSetChanged();
	}
}

/*
 * Turns taps on an image into area ids. At construction the map named by the view's attribute is
 * read from the maps resource into two parallel lists, one of ids and one of rectangles in image
 * pixels. On each finger lift the tap point is carried back through the inverse of the image
 * matrix and tested against those rectangles in order. The first rectangle that holds the point
 * wins, and its id goes to each registered handler.
 */
package utility.ctrl;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

import utility.misc.Misc;
import welrilix.trendnet.R;

/**
 * An ImageView holding an image map: the `map` attribute names a &lt;map&gt; of res/xml/maps.xml
 * whose rectangular &lt;area id=".." coords="left,top,right,bottom"/&gt; entries are given in the
 * image's pixels. A tap inside an area is handed to each added handler with the area's id.
 */
public class PTMap extends ImageView {
	public interface OnImageMapClickedHandler {
		void onImageMapClicked(int id);
	}

	/**
	 * Kept in step with m_areas: index i of each list describes the same area, so loadMap appends
	 * to both for every area it reads.
	 */
	private final List<Integer> m_areaIds = new ArrayList<Integer>();
	private final List<RectF> m_areas = new ArrayList<RectF>();
	private final List<OnImageMapClickedHandler> m_handlers = new ArrayList<OnImageMapClickedHandler>();

	public PTMap(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageMap);
		String mapName = a.getString(R.styleable.ImageMap_map);
		a.recycle();
		if (mapName != null)
			loadMap(mapName);
	}

	/**
	 * Walks every event of the maps resource. inMap turns on at a map whose name matches and off
	 * at any closing map tag, so only that map's areas are added. A coords value with fewer than
	 * four numbers, or with text that is not a number, throws; the catch logs it and stops
	 * reading, and areas added before it stay.
	 */
	private void loadMap(String mapName) {
		XmlResourceParser xpp = getResources().getXml(R.xml.maps);
		try {
			boolean inMap = false;
			for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
				if (event == XmlPullParser.START_TAG && "map".equals(xpp.getName())) {
					inMap = mapName.equals(xpp.getAttributeValue(null, "name"));
				} else if (event == XmlPullParser.START_TAG && inMap && "area".equals(xpp.getName())) {
					String[] c = xpp.getAttributeValue(null, "coords").split(",");
					m_areaIds.add(xpp.getAttributeResourceValue(null, "id", 0));
					m_areas.add(new RectF(Float.parseFloat(c[0].trim()), Float.parseFloat(c[1].trim()),
							Float.parseFloat(c[2].trim()), Float.parseFloat(c[3].trim())));
				} else if (event == XmlPullParser.END_TAG && "map".equals(xpp.getName())) {
					inMap = false;
				}
			}
		} catch (Exception e) {
			Misc.log(5, "PTMap failed to load map %s: %s", mapName, e.getMessage());
		} finally {
			xpp.close();
		}
	}

	public void addOnImageMapClickedHandler(OnImageMapClickedHandler h) {
		if (h != null && !m_handlers.contains(h))
			m_handlers.add(h);
	}

	public void removeOnImageMapClickedHandler(OnImageMapClickedHandler h) {
		m_handlers.remove(h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the lift ends a tap. Other actions still return true, so this view claims the
		// gesture and its later events, the lift among them, keep coming here.
		if (event.getAction() != MotionEvent.ACTION_UP)
			return true;
		// Back from the view's pixels to the image's, through the matrix the ImageView draws with.
		float[] pt = { event.getX() - getPaddingLeft(), event.getY() - getPaddingTop() };
		Matrix inverse = new Matrix();
		getImageMatrix().invert(inverse);
		inverse.mapPoints(pt);
		for (int i = 0; i < m_areas.size(); i++) {
			if (m_areas.get(i).contains(pt[0], pt[1])) {
				// Handlers are called from a copy of the list, so a handler that adds or removes
				// handlers while being called cannot disturb the loop.
				for (OnImageMapClickedHandler h : new ArrayList<OnImageMapClickedHandler>(m_handlers))
					h.onImageMapClicked(m_areaIds.get(i));
				break;
			}
		}
		return true;
	}
}

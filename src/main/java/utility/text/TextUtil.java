package utility.text;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Paints a text on a canvas from (x, y), wrapped into lines that end before the right edge and
 * kept above the bottom edge.
 */
public class TextUtil {
	private final String m_strText;
	private final int m_nLeft, m_nTop, m_nRight, m_nBottom;
	private final int m_nBackColor, m_nTextColor, m_nAlpha, m_nTextSize;
	private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<String> m_lines = new ArrayList<String>();
	private int m_nLineHeight;

	public TextUtil(String text, int left, int top, int right, int bottom, int backColor, int textColor,
			int alpha, int textSize) {
		m_strText = text == null ? "" : text;
		m_nLeft = left;
		m_nTop = top;
		m_nRight = right;
		m_nBottom = bottom;
		m_nBackColor = backColor;
		m_nTextColor = textColor;
		m_nAlpha = alpha;
		m_nTextSize = textSize;
	}

	/** Breaks the text into lines that fit between the left and the right edge. */
	public void InitText() {
		m_paint.setTextSize(m_nTextSize);
		m_paint.setColor(m_nTextColor);
		m_paint.setAlpha(m_nAlpha);
		Paint.FontMetrics fm = m_paint.getFontMetrics();
		m_nLineHeight = (int) Math.ceil(fm.descent - fm.ascent);
		m_lines.clear();
		float width = Math.max(1, m_nRight - m_nLeft);
		for (String paragraph : m_strText.split("\n", -1)) {
			int start = 0;
			do {
				int count = Math.max(1, m_paint.breakText(paragraph, start, paragraph.length(), true, width, null));
				if (start + count > paragraph.length())
					count = paragraph.length() - start;
				// A line that ends inside a word ends at the word's start instead, when it can.
				int space = paragraph.lastIndexOf(' ', start + count);
				if (start + count < paragraph.length() && paragraph.charAt(start + count) != ' ' && space > start)
					count = space + 1 - start;
				m_lines.add(paragraph.substring(start, start + count));
				start += count;
			} while (start < paragraph.length());
		}
	}

	public void DrawText(Canvas canvas) {
		float ascent = -m_paint.getFontMetrics().ascent;
		int y = m_nTop;
		for (String line : m_lines) {
			if (y + m_nLineHeight > m_nBottom)
				break;
			Paint back = new Paint();
			back.setColor(m_nBackColor);
			back.setAlpha(m_nAlpha);
			canvas.drawRect(m_nLeft, y, m_nLeft + m_paint.measureText(line), y + m_nLineHeight, back);
			canvas.drawText(line, m_nLeft, y + ascent, m_paint);
			y += m_nLineHeight;
		}
	}

	public int GetTextLine() {
		return m_lines.size();
	}

	public int GetTextHeight() {
		return m_nLineHeight;
	}
}

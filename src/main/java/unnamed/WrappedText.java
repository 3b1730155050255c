package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text run laid out inside its host element. layoutLines splits it into lines and stores each
 * line's end offset in breakOffsets; paint draws one substring per line.
 */
public class WrappedText extends LayoutNode {
	// bit 1: normalized, bit 2: leading space, bit 4: trailing space
	private byte flags;
	private boolean wrap;
	/**
	 * End index of each laid-out line in text, the last one being text.length(). Empty until
	 * layoutLines has run.
	 */
	private int[] breakOffsets;
	public String text;
	public static final int[] EMPTY_INTS = new int[0];

	public WrappedText(Document owner, String text) {
		this(owner, text, true);
	}

	public WrappedText(Document owner, String text, boolean wrapFlag) {
		breakOffsets = EMPTY_INTS;
		this.owner = owner;
		this.text = text;
		this.wrap = wrapFlag;
	}

	public void onUpdate(boolean incremental) {
		layoutLines(incremental);
	}

	public static final boolean isWhitespace(char c) {
		return c == ' ' || c == '\t' || c == '\n' || c == '\r';
	}

	/**
	 * Runs only once per node, guarded by bit 1. With wrap set, each whitespace run becomes one
	 * space and the leading and trailing runs are dropped, so "  a \n b " becomes "a b". A dropped
	 * run sets bit 2 or 4 when the neighbour check returns false. Without wrap the text is kept as
	 * is.
	 */
	private void normalizeText() {
		if ((flags & 1) != 0) return;
		flags = 1;
		if (!wrap) return;

		int len = text.length();
		StringBuffer sb = new StringBuffer(len);
		boolean inSpace = false;

		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			if (isWhitespace(c)) {
				if (!inSpace) {
					if (i == 0) {
						if (!isLeadingSpaceAllowed())
							flags |= 2;
					} else {
						sb.append(' ');
					}
					inSpace = true;
				}
			} else {
				sb.append(c);
				inSpace = false;
			}
		}

		int outLen = sb.length();
		if (inSpace) {
			if (!isTrailingSpaceAllowed())
				flags |= 4;
			// The trailing run appended one space, unless the whole text was whitespace and outLen
			// is 0.
			if (outLen > 0)
				sb.deleteCharAt(--outLen);
		}

		// A lone newline or tab keeps the length but becomes a space too.
		if (outLen != len || !text.equals(sb.toString())) {
			text = outLen > 0 ? sb.toString() : "";
		}
		// An all-whitespace text keeps its edge flags only when both are set; otherwise it
		// measures as zero width.
		if (text.length() == 0 && (flags & 6) != 6)
			flags = 1;
	}

	/**
	 * True when the previous sibling, or the host if there is none, is an HtmlElement whose
	 * display is not INLINE.
	 */
	private boolean isLeadingSpaceAllowed() {
		LayoutNode prev = previous != null ? previous : host;
		if (prev instanceof HtmlElement) {
			Object disp = ((HtmlElement) prev).style.getValue(CssStyle.PROP_DISPLAY);
			return disp != CssStyle.INLINE;
		}
		return false;
	}

	private boolean isTrailingSpaceAllowed() {
		LayoutNode next = this.next != null ? this.next : host;
		if (next instanceof HtmlElement) {
			Object disp = ((HtmlElement) next).style.getValue(CssStyle.PROP_DISPLAY);
			return disp != CssStyle.INLINE;
		}
		return false;
	}

	/**
	 * When preferred, returns the full width plus any flagged edge spaces. Otherwise returns the
	 * narrowest segment, where each segment runs from a space to the start of the next. For "ab
	 * cd" that is min(width(" cd"), width("ab")), plus a space on the first or last segment when
	 * flagged.
	 */
	public int measureWidth(boolean preferred) {
		normalizeText();
		Font font = host.style.getFont();
		int spaceW = font.charWidth(' ');
		int len = text.length();

		// Flags are 1 or 7 here, so an all-space run counts as one space only when both bits are
		// set.
		if (len == 0)
			return (flags & 6) == 0 ? 0 : spaceW;

		int result;
		if (preferred) {
			result = font.stringWidth(text);
			if ((flags & 2) != 0)
				result += spaceW;
			if ((flags & 4) != 0)
				result += spaceW;
		} else {
			result = 0x7fffffff;
			int end = len;

			for (int i = len; --i >= 0;) {
				char c = text.charAt(i);
				if (isWhitespace(c) || i == 0) {
					int w = font.substringWidth(text, i, end - i);
					if (i == 0) {
						if ((flags & 2) != 0)
							w += spaceW;
					} else if (end == len && (flags & 4) != 0) {
						w += spaceW;
					}
					result = Math.min(result, w);
					end = i;
				}
			}
		}
		return result;
	}

	/**
	 * Only the incremental pass lays out. The document's shared breakList is used as scratch
	 * space, and the result is copied into breakOffsets.
	 */
	public void layoutLines(boolean incremental) {
		if (!incremental)
			return;

		normalizeText();
		int len = text.length();
		if (len == 0) {
			// The one space measureWidth counts for an all-space run, taken after what the line holds.
			if ((flags & 6) != 0 && !owner.currentBox.isEmpty())
				owner.currentBox.consume(host.style.getFont().charWidth(' '));
			return;
		}

		IntList offsets = owner.breakList;
		offsets.clear();

		Font font = host.style.getFont();
		int spaceW = font.charWidth(' ');

		LayoutBox box = firstBox = owner.currentBox;
		boolean leadingSpace = false;
		// Space already used in the box means this text continues a line. That sets leadingSpace,
		// which allows one restart on a fresh line.
		if (box.remaining != box.size) {
			leadingSpace = true;
			if ((flags & 2) != 0)
				box.consume(spaceW);
		}

		// x offset of the first line inside its box; paint adds it.
		startX = box.size - box.remaining;

		int lastBreak = 0;
		int wrapPoint = 0;
		int cursor = 0;
		int remainingAtWrap = box.remaining;
		int remaining = remainingAtWrap;

		while (cursor < len) {
			char c = text.charAt(cursor);
			if (c == ' ') {
				// The break goes after the space, so the space stays at the end of the line.
				// remainingAtWrap holds the width left at that point.
				wrapPoint = cursor + 1;
				remainingAtWrap = remaining;
				leadingSpace = false;
			}

			int cw = font.charWidth(c);
			remaining -= cw;

			if (remaining < 0) {
				if (leadingSpace) {
					// first word does not fit after existing content: restart on the next line
					leadingSpace = false;
					box = firstBox = getRenderer().acquireSpan();
					remainingAtWrap = remaining = box.remaining;
					cursor = 0;
					startX = 0;
					continue;
				}

				// With no space since the last break, the break falls inside the word. If not even
				// one character fits, that character is taken anyway so the loop always advances.
				// Otherwise the break goes before the current character and its width is given
				// back.
				if (wrapPoint == lastBreak) {
					if (cursor == lastBreak) {
						wrapPoint = ++cursor;
					} else {
						wrapPoint = cursor;
						remaining += cw;
					}
					remainingAtWrap = remaining;
				}

				box.extend(font.getHeight(), font.getBaselinePosition());
				// The box keeps the width left at the break, not the width after the overflowing
				// characters.
				box.remaining = remainingAtWrap;

				box = getRenderer().acquireSpan();
				remainingAtWrap = remaining = box.remaining;
				offsets.add(wrapPoint);
				lastBreak = wrapPoint;
				// Characters after the break are measured again on the new line.
				cursor = wrapPoint;
			} else {
				cursor++;
			}
		}

		offsets.add(len);
		box.extend(font.getHeight(), font.getBaselinePosition());
		box.remaining = remaining;
		breakOffsets = offsets.toArray();

		// The trailing space is consumed only after the last line is placed, so it never causes a
		// wrap.
		if ((flags & 4) != 0)
			box.consume(spaceW);
		// Used width of the last box, where following inline content starts.
		endX = box.size - box.remaining;
		lastBox = box;
	}

	public void reset() {
	}
	/**
	 * Starts at firstBox and moves to box.nextLine for each further line. Text is always anchored
	 * at its left.
	 */
	public void paint(Graphics g,boolean fixedLayer) {
		int y;
		LayoutBox box;
		int x;
		int y3;
		Object align;
		int offset = 0;
		g.setFont(host.style.getFont());
		g.setColor(host.style.getInt(CssStyle.PROP_COLOR));
		box = firstBox;

		for (int i = 0; i < breakOffsets.length; i++) {
			if (box == null) break;
			x = box.x;
			if (box == firstBox)
				x += startX;
			y = box.y;
			int anchor = Graphics.BASELINE;
			align = host.style.getValue(CssStyle.PROP_VERTICAL_ALIGN);
			if (host instanceof TableCell) {
				y += box.totalExtent;
			} else if (align == CssStyle.MIDDLE) {
				y += box.totalExtent;
				anchor = Graphics.VCENTER;
			} else if (align == CssStyle.SUB) {
				y += box.totalExtent;
			} else if (align == CssStyle.SUPER) {
				y += box.totalExtent - 2 * box.rightExtent;
			} else if (align == CssStyle.VALIGN_TOP) {
				anchor = Graphics.TOP;
			} else if (align == CssStyle.TEXT_TOP) {
				y += box.totalExtent - box.leftExtent - box.rightExtent;
				anchor = Graphics.TOP;
			} else if (align == CssStyle.VALIGN_BOTTOM || align == CssStyle.TEXT_BOTTOM) {
				y += box.totalExtent;
				anchor = Graphics.BOTTOM;
			} else if (align instanceof Integer) {
				y3 = y + box.totalExtent;
				int val = ((Integer) align).intValue();
				if (val > 0) {
					y = y3 - val;
				} else {
					y = y3 + val * box.totalExtent / 100;
				}
			} else {
				y += box.totalExtent - box.rightExtent;// baseline                
			}
			
			int len = breakOffsets[i] - offset;
			// Keeps the drawSubstring range inside text.
			if (offset + len > text.length())
				len--;
			g.drawSubstring(text, offset, len, x, y , anchor | Graphics.LEFT);
			offset = breakOffsets[i];
			box = box.nextLine;
		}
	}
}

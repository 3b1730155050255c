package unnamed;

import java.util.Vector;

/**
 * Places table rows and cells into a grid of columns. The grid is built once, on first layout or
 * measurement, and reused afterwards.
 */
public class TableLayout extends HtmlElement {

	Vector rows = new Vector();

    private int rowCount;
    private int columnCount;
    private TableCell[][] grid;

    public TableLayout() {
    }

    public TableLayout(Document document) {
        super(document, AttributeNames.ATTR_TABLE);
    }

    private void buildGrid() {
        // Non-zero counts mean the grid already exists. A table with no rows leaves both counts at
        // zero, so the scan runs again on the next call but finds nothing to add.
        if (rowCount > 0 || columnCount > 0) return;

        // This fills rows, rowCount and columnCount, and lifts section children up into the table,
        // so it must run before the grid is allocated.
        collectCells(this);

        //create the matrix
        grid = new TableCell[rowCount][columnCount];
        for (int i = 0; i < rowCount; ++i) {
            HtmlElement row = (HtmlElement)rows.elementAt(i);
            int col = 0;
            for (LayoutNode child = row.firstChild; child != null; child = child.next) {
                if (child instanceof TableCell) {
                    TableCell cell = (TableCell) child;
                    //scroll to first empty entry
                    while (col < columnCount && grid[i][col] != null) {
                        col++;
                    }

                    //do not attempt to fix malformed tables
                    if (col >= columnCount) {
                        // This drops the cell and every later cell in the row; none of them get a
                        // grid slot, row or column.
                        break;
                    }

                    cell.row = i;
                    cell.column = col;
                    // Clamp spans so a cell never reaches past the grid. For example, rowSpan 3
                    // starting at row 3 of 4 becomes 1.
                    cell.rowSpan = Math.min(cell.rowSpan, rowCount - i);
                    cell.colSpan = Math.min(cell.colSpan, columnCount - col);

                    // Slots are filled from the far corner back toward the origin, so grid[i][col]
                    // is written last.
                    for (int r = i + cell.rowSpan - 1; r >= i; --r) {
                        for (int c = col + cell.colSpan - 1; c >= col; --c) {
                            if (grid[r][c] == null) {
                                grid[r][c] = cell;
                            } else {
                                // An occupied slot ends colSpan before column c; the slots left of
                                // it, the origin among them, are still filled.
                                cell.colSpan = c - cell.column;
                            }
                        }
                    }
                }
            }

        }
    }

    protected void relayoutChildren() {
        LayoutBox box = firstBox;
        buildGrid();

        // The table's style width decides its width: zero takes box.size without stretching; a
        // negative value is a percentage of box.size (-50 of 300 gives 150); a positive value is
        // used as is. Both non-zero cases stretch.
        int length = style.getInt(CssStyle.PROP_WIDTH);
        boolean stretch;
        if (length == 0) {
            length = box.size;
            stretch = false;
        } else if (length < 0) {
            length = -length * box.size / 100;
            stretch = true;
        } else stretch = true;
        
        int[] minWidth = new int[columnCount];
        int[] maxWidth = new int[columnCount];
        int[] percent = new int[columnCount];
        boolean[] fixed = new boolean[columnCount];
        int fixedCount = 0;
        Vector cells = new Vector();
        // Single-column cells set per-column min/max widths here. Spanning cells are collected
        // once, at their origin, and handled after every row is seen.
        for (int i = 0; i < rowCount; ++i) {
            //do a first pass, create a bounding reference value so that soft values scale proportionally
            for (int col = 0; col < columnCount; ++col) {
                TableCell cell = grid[i][col];
                // Once a column is fixed, later rows no longer change its width.
                if (cell == null || fixed[col]) {
                    continue;
                }

                if (cell.isSpanning()) {
                    if (cell.isAt(i, col)) {
                        cells.addElement(cell);
                    }
                } else {
                    int fix = cell.style.getInt(CssStyle.PROP_WIDTH);
                    if (fix != 0) {
                        if (fix < 0) {
                            // A percentage is taken from box.size, not from the table width: -25
                            // with box.size 400 gives 100.
                            if (percent[col] == 0) percent[col] = -fix;
                            fix = box.size *  percent[col] / 100;
                        }
                        fixed[col] = true;
                        minWidth[col] = maxWidth[col] = fix;
                        // Each column is counted once, because fixed columns are skipped above.
                        fixedCount++;
                    } else {
                        int minSize = cell.getMinWidth();
                        int maxSize = cell.getPreferredWidth();
                        
                        minWidth[col] = Math.max(minWidth[col], minSize);
                        maxWidth[col] = Math.max(maxWidth[col], maxSize);
                    }
                }
            }

            // When stretching leaves exactly one free column, that column takes whatever width the
            // fixed ones leave, never below zero. Example: length 500 with fixed 120 and 180 gives
            // 200.
            if (stretch && fixedCount >= columnCount - 1 && fixedCount != columnCount) {
                int unused = 0; 
                int usedWidth = 0;
                for (int col = 0; col < columnCount; ++col) {
                    if (!fixed[col]) {
                        unused = col;
                    } else usedWidth += minWidth[col];
                }

                //all other columns clamped, fix unused item
                fixed[unused] = true;
                usedWidth = length - usedWidth;
                if (usedWidth < 0) usedWidth = 0;
                minWidth[unused] = maxWidth[unused] = usedWidth;
                fixedCount = columnCount;
            }
        }
        //now use the default max width which assumes zero space for spanned cells
        //to modify the min / max size if colspan > 1
        //we only consider the table's preferred width, if this cell's preferred width
        //is increased, elastic boxes adapt accordingly

        for (int i = 0, pos = cells.size(); i < pos; ++i) {
            TableCell cell = (TableCell) cells.elementAt(i);
            // Only the shortfall beyond the widths already set by single-column cells is spread
            // over the spanned columns.
            distributeExtra(cell, minWidth, cell.getMinWidth());
            distributeExtra(cell, maxWidth, cell.getPreferredWidth());
        }

        int[] size;
        // With every column fixed, length is ignored and the fixed widths are used as they are.
        if (fixedCount == columnCount) {
            size = minWidth;
        } else {
            int minTotal = 0;
            int maxTotal = 0;
            int remain = 0;
            for (int col = 0; col < columnCount; ++col) {
                int min = minWidth[col];
                int max = maxWidth[col];
                minTotal += min;
                maxTotal += max;
                remain += max - min;
            }

            if (maxTotal <= length) {
                size = maxWidth;

                //TODO add space before or after each cell? add as margin?
                if (stretch) {
                    //distribute rest evenly among non fixed elements
                    int rest = length - maxTotal;
                    int layoutCols = columnCount - fixedCount;
                    // Each free column gets rest divided by the free columns still left, so the
                    // sum equals rest exactly. Rest 10 over 3 columns adds 3, 3 and 4, with the
                    // lowest index getting the most.
                    for (int col = columnCount; col-- > 0; ) {
                        if (!fixed[col]) {
                            int x = rest / layoutCols--;
                            rest -= x;
                            size[col] += x;
                        }
                    }
                } else length = maxTotal;
            } else if (minTotal > length) {
                size = minWidth;
                //the table is too small for the content, we shrink every column proportionally
                int overflow = minTotal - length;
                // The divisor shrinks with each column, so rounding lands on the last one and the
                // cuts add up to the overflow. Overflow 30 over 50, 50, 100 cuts 7, 7 and 16. The
                // minTotal check avoids dividing by zero.
                for (int i = 0; i < columnCount && minTotal != 0; ++i) {
                    int off = overflow * size[i] / minTotal;
                    minTotal -= size[i];
                    size[i] -= off;
                    overflow -= off;
                }
            } else {
                size = minWidth;
                //spread the remaining space in proportion to each column's elasticity (max - min)
                int rest = length - minTotal;
                for (int i = 0; i < columnCount && remain > 0; ++i) {
                    // size is the same array as minWidth, so extra must be read before size[i]
                    // grows. The shrinking remain gives the last elastic column the rounding
                    // remainder, and remain > 0 avoids dividing by zero.
                    int extra = maxWidth[i] - minWidth[i];
                    int add = rest * extra / remain;
                    rest -= add;
                    remain -= extra;
                    size[i] += add;
                }
            }
        }

        // At this point length holds the final table width: stretched, shrunk to content, or as
        // requested.
        box.consume(length);

        Object layoutCell = null, rowCell = null;
        // owner.currentBox is pointed at each cell box while that cell updates, and is restored
        // after the last row.
        LayoutBox previous = owner.currentBox;
        int top = 0;
        for (int row = 0; row < rowCount; ++row) {
            int remWidth = 0;
            int left = 0;
            int maxHeight = 0;

            HtmlElement current = null;
            for (int col = 0; col < columnCount; ++col) {
                TableCell cell = grid[row][col];
                int width = 0;
                if (cell != null && cell.isAt(row, col)) {
                    LayoutBox cellBox;
                    // The width covers every spanned column; colSpan 2 at column 1 adds size[2]
                    // and size[1].
                    for (int i = col + cell.colSpan; i-- > col;) width += size[i];

                    // current keeps the parent of the row's last origin cell; its ancestors get
                    // the row box below.
                    current = cell.host;
                    cellBox = LayoutBox.create(left, top, width);
                    owner.currentBox = cellBox;
                    cell.onUpdate(true);
                    maxHeight = Math.max(maxHeight, cellBox.totalExtent);
                } else if (cell == null || cell.row != row) {
                    width = size[col];
                }
                // This runs for empty and covered slots too, so every column keeps its x position.
                left += width;
            }
            
            //now repeat and vertically align the content, vertical alignment requires
            //correct height propagation of table row that is only known at this point
            for (int i = 0; i < columnCount; ++i) {
                TableCell cell = grid[row][i];

                if (cell != null && cell.isAt(row, i)) {
                    int offset = 0;
                    Object align = cell.style.getValue(CssStyle.PROP_VERTICAL_ALIGN);

                    // Bottom and middle shift the content; any other value leaves it at the top.
                    // For middle, a row height of 40 and a cell height of 25 give an offset of 7.
                    // Every origin cell then takes the full row height.
                    if (align == CssStyle.VALIGN_BOTTOM) {
                        offset = maxHeight - cell.firstBox.totalExtent;
                    } else if (align == CssStyle.MIDDLE) {
                        offset = (maxHeight - cell.firstBox.totalExtent) / 2;
                    }

                    cell.lineBox.originY += offset;
                    cell.firstBox.totalExtent = maxHeight;
                }
            }

            //update row box
            int displace = 0;
            // Only the first row is moved down by its top margin and border, and only the last
            // row is shortened by its bottom margin and border. A border counts only when its style
            // is not NONE.
            if (row == 0) {
                displace = style.getInt(CssStyle.PROP_MARGIN_TOP);
                //add border too
                if (style.getValue(CssStyle.PROP_BORDER_TOP_STYLE) != CssStyle.NONE) {
                    displace += style.getInt(CssStyle.PROP_BORDER_TOP_WIDTH);
                }
            }

            int extent = 0;
            if (row == rowCount - 1) {
                extent = style.getInt(CssStyle.PROP_MARGIN_BOTTOM);
                if (style.getValue(CssStyle.PROP_BORDER_BOTTOM_STYLE) != CssStyle.NONE) {
                    extent += style.getInt(CssStyle.PROP_BORDER_BOTTOM_WIDTH);
                }
            }

            int margin = style.getInt(CssStyle.PROP_MARGIN_LEFT);
            if (style.getValue(CssStyle.PROP_BORDER_LEFT_STYLE) != CssStyle.NONE) {
                margin += style.getInt(CssStyle.PROP_BORDER_LEFT_WIDTH);
            }
            int padding = style.getInt(CssStyle.PROP_MARGIN_RIGHT);
            if (style.getValue(CssStyle.PROP_BORDER_RIGHT_STYLE) != CssStyle.NONE) {
                padding += style.getInt(CssStyle.PROP_BORDER_RIGHT_WIDTH);
            }
            LayoutBox rowBox = LayoutBox.create(margin, top + displace, length - margin - padding);
            rowBox.consume(length - margin - padding);
            rowBox.extendTotal(maxHeight - displace - extent);
            // Every element from the cell's parent up to, but not including, the table gets this
            // row's box.
            for (; current != null && current != this; current = current.host) {
                current.lastBox = rowBox;
                current.firstBox = rowBox;
                current.loadBackgroundImage();
            }

            // Rows stack with no gap, so top ends as the table height.
            top += maxHeight;
        }
        
        box.extendTotal(top);
        owner.currentBox = previous;
    }

    /**
     * Collects visible TR rows, lifts THEAD, TBODY and TFOOT children into the table, and sets
     * columnCount to the largest colSpan sum of any row.
     */
    private void collectCells(HtmlElement root) {
        for (LayoutNode node = root.firstChild; node != null;) {
            boolean skip = true;
            if (node instanceof HtmlElement) {
                HtmlElement element = (HtmlElement) node;
                int type = element.type;

                if (type == AttributeNames.ATTR_TR
                      && element.style.getValue(CssStyle.PROP_DISPLAY) != CssStyle.DISPLAY_NONE) {
                    rows.addElement(element);
                    rowCount++;
                    int cols = 0;
                    for (LayoutNode child = element.firstChild; child != null; child = child.next) {
                        if (child instanceof TableCell) {
                            TableCell cell = (TableCell) child;
                            cell.computeSpans();
                            cols += cell.colSpan;
                        }
                    }

                    columnCount = Math.max(columnCount, cols);
                } else if (type == AttributeNames.ATTR_THEAD
                        || type == AttributeNames.ATTR_TBODY
                        || type == AttributeNames.ATTR_TFOOT) {
                    //move children up
                    LayoutNode nextSibling = element.next;
                    HtmlElement parent = element.host;

                    //remove ourselves
                    parent.removeChild(element);

                    //move all children up
                    LayoutNode firstChild = element.firstChild;
                    if (firstChild != null) {
                        node = firstChild;
                        skip = false;

                        //don't care about next, it is consumed
                        for (LayoutNode ch; (ch = element.firstChild) != null;) {
                            // Moved children go before the old next sibling, which keeps their
                            // order. The loop ends only once element has no first child.
                            parent.insertBefore(ch, nextSibling);
                        }
                    }
                }
            }

            if (skip) {
                node = node.next;
            }
        }
    }

    /**
     * If a spanning cell needs more than its columns already give, the difference is spread over
     * them with the remainder on the last ones: 10 over 3 columns adds 3, 3 and 4.
     */
    private void distributeExtra(TableCell cell, int[] size, int width) {
        int total = 0;
        int start = cell.column;
        int end = start + cell.colSpan;
        for (int col = start; col < end; ++col) {
            total += size[col];
        }

        if (width > total) {
            int left = width - total;
            for (int col = start; col < end; ++col) {
                int add = left / (end - col);
                size[col] += add;
                left -= add;
            }
        }
    }

    //TODO cache size and only update necessary cols as determined by type (min/pref)
    protected int measureWidth(boolean preferred) {
        // Returns the widest row's sum of cell widths, min or preferred; a spanning cell counts
        // once, at its origin.
        buildGrid();
        int max = 0;
        for (int row = 0; row < rowCount; ++row) {
            int total = 0;
            for (int col = 0; col < columnCount; ++col) {
                TableCell cell = grid[row][col];
                if (cell != null && cell.isAt(row, col)) {
                    //TODO include horizontal spacing (+ border)
                    total += preferred ? cell.getPreferredWidth() : cell.getMinWidth();
                }
            }

            max = Math.max(max, total);
        }
        return max;
    }

    public void reset() {
        if (style.getValue(CssStyle.PROP_DISPLAY) == CssStyle.DISPLAY_NONE) {
            //hidden tables are not placed
            return;
        }

        LayoutBox box = firstBox;
        HtmlElement ancestor = null;
        for (int row = 0; row < rowCount; ++row) {

            for (int col = 0; col < columnCount; ++col) {
                TableCell cell = grid[row][col];
                if (cell != null && cell.isAt(row, col)) {
                    ancestor = cell.host;
                    cell.firstBox.place(box.x, box.y);
                    cell.reset();
                }
            }

            // The last origin cell's ancestors, up to the table, are placed at the table origin
            // too.
            for (; ancestor != null && ancestor != this ; ancestor = ancestor.host) {
                ancestor.firstBox.place(box.x, box.y);
            }
        }
    }
}

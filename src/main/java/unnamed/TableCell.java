package unnamed;

/**
 * Represents a TABLE cell (TH, TD).
 */
public class TableCell extends HtmlElement {
  int row;
  int column;
  int colSpan;
  int rowSpan;

  public TableCell() {}

  public TableCell(Document owner, int type) {
    super(owner, type);
  }

  /**
   * Passes 1 as the fallback when COLSPAN or ROWSPAN is absent.
   */
  final void computeSpans() {
    colSpan = getIntAttribute(AttributeNames.ATTR_COLSPAN, 1);
    rowSpan = getIntAttribute(AttributeNames.ATTR_ROWSPAN, 1);
  }

  /**
   * Checks if this cell has COLSPAN or ROWSPAN greater than 1.
   */
  public final boolean isSpanning() {
    return colSpan > 1 || rowSpan > 1;
  }

  /**
   * Checks if this cell is in given (row, column).
   */
  public final boolean isAt(int row, int column) {
    return this.row == row && this.column == column;
  }
}

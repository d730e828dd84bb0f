/*
 * Value describing one markup mark: the tool used, its color and its list of points. The
 * constructor rejects a null tool or points list, and equals, hashCode and toString cover all
 * three fields.
 */
package app.ui;

import java.util.List;

import runtime.Checks;

public final class MarkupItem {
  public final int color;
  public final List points;
  public final MarkupTool tool;
  public MarkupItem(MarkupTool tool, int color, List points) {
    super();
    Checks.checkParamNotNull("tool", tool);
    Checks.checkParamNotNull("points", points);
    this.tool = tool;
    this.color = color;
    this.points = points;
  }
  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof MarkupItem)) return false;
    MarkupItem p = (MarkupItem) other;
    // Tools are enum constants, so comparing references is enough.
    if (tool != p.tool) return false;
    if (color != p.color) return false;
    if (!Checks.areEqual(points, p.points)) return false;
    return true;
  }
  @Override
  public int hashCode() {
    // Uses the usual multiply-by-31 mix over tool, color and points, so items that are equal also
    // hash equal.
    return ((((tool.hashCode() * 31) + Integer.hashCode(color)) * 31) + points.hashCode());
  }
  @Override
  public String toString() {
    return "MarkupItem(tool=" + tool + ", color=" + color + ", points=" + points + ')';
  }
}

/*
 * Lists the five markup tools a MarkupItem can carry: crop, pen, arrow, rectangle and circle.
 */
package app.ui;

public enum MarkupTool {
  CROP,
  PEN,
  ARROW,
  RECT,
  CIRCLE
}

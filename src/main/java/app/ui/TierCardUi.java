/*
 * Holds the views and colors of one tier card: its id, container, radio dot, badge, accent color
 * and active tint. equals compares all six fields, and hashCode mixes the same fields in the same
 * order, so equal holders hash alike.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import runtime.Checks;

public final class TierCardUi {
  public final String tierId;
  public final LinearLayout container;
  public final View radioDot;
  public final TextView badge;
  public final int accentColor;
  public final int activeTint;
  public TierCardUi(String tierId, LinearLayout container, View radioDot, TextView badge, int accentColor, int activeTint) {
    super();
    this.tierId = tierId;
    this.container = container;
    this.radioDot = radioDot;
    this.badge = badge;
    this.accentColor = accentColor;
    this.activeTint = activeTint;
  }
  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof TierCardUi)) return false;
    TierCardUi p = (TierCardUi) other;
    if (!Checks.areEqual(tierId, p.tierId)) return false;
    // Android views do not override equals, so in practice the views match only when they are the
    // same instance.
    if (!Checks.areEqual(container, p.container)) return false;
    if (!Checks.areEqual(radioDot, p.radioDot)) return false;
    if (!Checks.areEqual(badge, p.badge)) return false;
    if (accentColor != p.accentColor) return false;
    if (activeTint != p.activeTint) return false;
    return true;
  }
  @Override
  public int hashCode() {
    // Calls hashCode on tierId and all three views, so each must be non-null here; the constructor
    // does not check them.
    return (((((((((tierId.hashCode() * 31) + container.hashCode()) * 31) + radioDot.hashCode()) * 31) + badge.hashCode()) * 31) + Integer.hashCode(accentColor)) * 31) + Integer.hashCode(activeTint);
  }
  @Override
  public String toString() {
    return "TierCardUi(tierId=" + tierId + ", container=" + container + ", radioDot=" + radioDot + ", badge=" + badge + ", accentColor=" + accentColor + ", activeTint=" + activeTint + ')';
  }
}

/*
 * Function-reference object bound to a MainActivity that formats a number. Mode 0 formats a
 * relative conversation time from a double, and any other mode formats a size in MB from a long.
 * The receiver, owner, name and signature are handed to ReferenceBase.
 */
package app.ui;

import com.cysarel.standalone.MainActivity;

import functions.FloatListener;
import runtime.ReferenceBase;

public final class ValueFormatter extends ReferenceBase implements FloatListener {
  public final int mode;
  public ValueFormatter(Object receiver, Class owner, String name, String signature, int mode) {
    super(receiver, owner, name, signature);
    this.mode = mode;
  }
  @Override
  public final Object invoke(Object value) {
    switch(mode) {
      case 0:
        return ((MainActivity) receiver).formatRelativeConvTime(((Number) value).doubleValue());
      case 1:
        return ((MainActivity) receiver).formatMb(((Number) value).longValue());
      default:
        return ((MainActivity) receiver).formatMb(((Number) value).longValue());
    }
  }
}

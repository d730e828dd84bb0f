/*
 * Defines three shared ChoiceOption constants, each a separate instance built once at class
 * initialization; having no fields, they differ only by identity.
 */
package app.ui;

import common.ThemeColors;

public final class ChoiceOption extends ThemeColors {
  public static final ChoiceOption OPTION_FIRST;
  public static final ChoiceOption OPTION_SECOND;
  public static final ChoiceOption OPTION_THIRD;
  static {
    ChoiceOption o1 = new ChoiceOption();
    OPTION_FIRST = o1;
    ChoiceOption o2 = new ChoiceOption();
    OPTION_SECOND = o2;
    ChoiceOption o3 = new ChoiceOption();
    OPTION_THIRD = o3;
  }
}

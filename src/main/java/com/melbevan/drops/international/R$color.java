package com.melbevan.drops.international;

/**
 * Color resource IDs read through context.getColor by the streak widget.
 */
public abstract class R$color {
  public static int widget_counter_color_inactive = 2131100709;
  
  public static int widget_text_color = 2131100710;
}

package com.melbevan.drops.international;

/**
 * String resource IDs for the widget's streak status messages.
 */
public abstract class R$string {
  public static int widget_streak_no_practice = 2132017789;
  
  public static int widget_streak_no_streak = 2132017790;
  
  public static int widget_streak_practice_done = 2132017791;
}

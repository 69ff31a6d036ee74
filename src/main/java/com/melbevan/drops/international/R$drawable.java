package com.melbevan.drops.international;

/**
 * Drawable resource IDs for widget backgrounds, flame and character images.
 */
public abstract class R$drawable {
  public static int character_completed = 2131230870;
  
  public static int character_no_streak = 2131230871;
  
  public static int character_practice = 2131230872;
  
  public static int flame_active = 2131231019;
  
  public static int no_streak_bg = 2131231237;
  
  public static int streak_no_practice_bg = 2131232922;
  
  public static int streak_practice_bg = 2131232923;
}

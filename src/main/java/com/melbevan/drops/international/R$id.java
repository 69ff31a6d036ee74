package com.melbevan.drops.international;

/**
 * View IDs inside the widget layout targeted by RemoteViews calls.
 */
public abstract class R$id {
  public static int background_gradient = 2131427470;
  
  public static int character_illustration = 2131427538;
  
  public static int flame_icon = 2131427741;
  
  public static int streak_counter = 2131428267;
  
  public static int streak_message = 2131428268;
  
  public static int widget_container = 2131428391;
}

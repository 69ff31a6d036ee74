package com.melbevan.drops.international;

/**
 * Layout resource ID inflated as the widget's RemoteViews.
 */
public abstract class R$layout {
  public static int drops_streak_widget = 2131624001;
}

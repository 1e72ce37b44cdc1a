package io.dranetec.lib.transmitter.model;

import android.widget.RemoteViews;

import java.util.ArrayList;

/**
 * What the host app sets on the location service's foreground notification. A value left unset
 * keeps the default (the app's name and icon).
 */
public class ServiceNotificationParams {

  /**
   * Strings handed back to the intent class under HT_SERVICE_NOTIFICATION_INTENT_EXTRAS_LIST.
   */
  private ArrayList<String> intentExtras;

  private Integer largeIconResId;

  private Integer smallIconResId;

  private Integer smallIconBGColor;

  private String contentTitle;

  private String contentText;

  private RemoteViews remoteViews;

  /**
   * The text of each action button; a click sends it under HT_SERVICE_NOTIFICATION_INTENT_ACTION_TEXT.
   */
  private ArrayList<String> actionTextList;

  public ArrayList<String> getIntentExtras() {
    return intentExtras;
  }

  public void setIntentExtras(ArrayList<String> intentExtras) {
    this.intentExtras = intentExtras;
  }

  public Integer getLargeIconResId() {
    return largeIconResId;
  }

  public void setLargeIconResId(Integer largeIconResId) {
    this.largeIconResId = largeIconResId;
  }

  public Integer getSmallIconResId() {
    return smallIconResId;
  }

  public void setSmallIconResId(Integer smallIconResId) {
    this.smallIconResId = smallIconResId;
  }

  public Integer getSmallIconBGColor() {
    return smallIconBGColor;
  }

  public void setSmallIconBGColor(Integer smallIconBGColor) {
    this.smallIconBGColor = smallIconBGColor;
  }

  public String getContentTitle() {
    return contentTitle;
  }

  public void setContentTitle(String contentTitle) {
    this.contentTitle = contentTitle;
  }

  public String getContentText() {
    return contentText;
  }

  public void setContentText(String contentText) {
    this.contentText = contentText;
  }

  public RemoteViews getRemoteViews() {
    return remoteViews;
  }

  public void setRemoteViews(RemoteViews remoteViews) {
    this.remoteViews = remoteViews;
  }

  public ArrayList<String> getActionTextList() {
    return actionTextList;
  }

  public void setActionTextList(ArrayList<String> actionTextList) {
    this.actionTextList = actionTextList;
  }
}

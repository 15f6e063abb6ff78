package se.torreto.headsetcontrol.enums;

import android.content.Context;

import se.torreto.headsetcontrol.R;

/**
 * The headset buttons. A single-button remote only has PLAY_PAUSE.
 */
public enum Button {

  NEXT(R.string.next),
  PREV(R.string.previous),
  PLAY_PAUSE(R.string.play_pause);

  private final int label;

  Button(final int label) {
    this.label = label;
  }

  public String getLabel(final Context context) {
    return context.getString(label);
  }

}

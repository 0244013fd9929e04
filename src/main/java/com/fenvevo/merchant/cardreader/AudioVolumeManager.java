/*
 * Raises the music stream to its maximum and later lowers it back to the level it found.
 * mUserVolumeValue carries that level from setMaxVolume to restoreVolumeSetting, so a restore only
 * happens after setMaxVolume has saved one. The AudioManager is fetched from the context on first
 * use and cached.
 */
package com.fenvevo.merchant.cardreader;

import android.content.Context;
import android.media.AudioManager;

public class AudioVolumeManager {
  private final Context mContext;
  private AudioManager mAudioManager;
  /**
   * -1 means no level has been saved, and restoreVolumeSetting does nothing while it holds.
   */
  private int mUserVolumeValue = -1;

  public AudioVolumeManager(Context context) {
    mContext = context;
  }

  public void setMaxVolume() {
    int currentVolume = getCurrentVolume();
    int maxVolume = getMaxVolume();
    // Saves and raises only when below maximum; if already at maximum, any earlier saved level is
    // kept.
    if (currentVolume < maxVolume) {
      mUserVolumeValue = currentVolume;

      AudioManager audioManager = getAudioManager();
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
    }
  }

  public void restoreVolumeSetting() {
    AudioManager audioManager = getAudioManager();

    int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    // Restores only to lower the stream, so a user who turned it down meanwhile is left alone.
    // Example: saved 5, current 15 goes back to 5; current 3 is untouched.
    if (mUserVolumeValue >= 0 && currentVolume > mUserVolumeValue) {
      new StringBuilder().append("Restoring volume to ").append(mUserVolumeValue);
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mUserVolumeValue, 0);
    }
  }

  protected AudioManager getAudioManager() {
    if (mAudioManager == null) {
      mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }
    return mAudioManager;
  }

  public int getCurrentVolume() {
    return getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
  }

  public int getMaxVolume() {
    return getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
  }

  public boolean isMaxVolume() {
    return getMaxVolume() == getCurrentVolume();
  }
}

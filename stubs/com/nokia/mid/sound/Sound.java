package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

/**
 * Stand-in for the phone maker's sound API, which no package registry serves. Only what
 * SoundManager uses: WAV data is played through Java's sound API; tone data is kept and not
 * played, SoundManager plays its tunes through the tone device instead.
 */
public class Sound
{
  public static final int FORMAT_TONE = 1;
  public static final int FORMAT_WAV = 2;

  private final byte[] data;
  private final int type;

  public Sound(final byte[] data, final int type)
  {
    this.data = data;
    this.type = type;
  }

  /**
   * Plays the sound loop times.
   */
  public void play(final int loop)
  {
    if (type != FORMAT_WAV)
    {
      return;
    }
    try
    {
      final Clip clip = AudioSystem.getClip();
      clip.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(data)));
      clip.loop(loop - 1);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e.toString());
    }
  }
}

package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;

import org.microemu.midp.media.audio.PCTone;
import org.microemu.midp.media.audio.PCTonePlayer;

/**
 * Stand-in for the phone's tone device, which MicroEmulator 2.0.4 lacks: its own Manager has no
 * "device://tone" player, and its PCTonePlayer has no VolumeControl. This class comes before
 * MicroEmulator's on the class path and holds only what is called: createPlayer hands out a
 * PCTonePlayer that also answers "VolumeControl", and playTone, which that player plays its notes
 * through, hands on to MicroEmulator's PCTone.
 */
public final class Manager
{
  private static final PCTone pcTone = new PCTone();

  /**
   * A tone player for "device://tone", else null, as MicroEmulator's own Manager answers.
   */
  public static Player createPlayer(String locator)
  {
    if (!"device://tone".equals(locator))
    {
      return null;
    }
    return new PCTonePlayer()
    {
      private final VolumeControl volume = new VolumeControl()
      {
        private int level = 100;
        private boolean muted = false;

        public void setMute(boolean mute)
        {
          muted = mute;
        }

        public boolean isMuted()
        {
          return muted;
        }

        public int setLevel(int value)
        {
          level = Math.max(0, Math.min(100, value));
          return level;
        }

        public int getLevel()
        {
          return level;
        }
      };

      public Control getControl(String type)
      {
        return "VolumeControl".equals(type) ? volume : super.getControl(type);
      }
    };
  }

  public static synchronized void playTone(int note, int duration, int volume) throws MediaException
  {
    pcTone.play(note, duration, volume);
  }
}

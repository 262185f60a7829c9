import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

public class SoundManager
{
  private boolean samplesLoaded = false;
  public Hashtable sounds = new Hashtable();
  public boolean enabled = true;
  public boolean active = true;
  public boolean paused = false;
  private Player player;
  private ToneControl toneControl;

  /**
   * Decodes hex text two characters per byte, the first as the high nibble, so "1F" gives 1*16+15
   * = 31; only digits and uppercase A-F map correctly.
   */
  private byte[] hexToBytes(final byte[] hexBytes)
  {
    final String hex = new String(hexBytes);
    final byte[] bytes = new byte[hex.length() / 2];
    for (int i=0; i<hex.length(); i+=2)
    {
      final char c1 = hex.charAt(i+1);
      final int b1 = (c1 >= '0') && (c1 <= '9') ? c1 - '0' : c1 - 'A' + 10;
      final char c2 = hex.charAt(i);
      final int b2 = (c2 >= '0') && (c2 <= '9') ? c2 - '0' : c2 - 'A' + 10;
      bytes[i / 2] = (byte)(b2 * 16 + b1);
    }
    return bytes;
  }

  /**
   * Load the list of sounds from the resource-file
   */
  private boolean loadSounds(final String name, final int type)
  {
    // Counts entries that decoded, so the result is true only when at least one sound was stored.
    int loaded = 0;
    DataInputStream dis = null;
    // Each entry is a 20-byte name, padded and trimmed on use, then an int length and that many
    // data bytes, after a leading int count.
    final int nameLength = 20;
    final byte[] nameArray = new byte[nameLength];
    try
    {
      dis = new DataInputStream(getClass().getResourceAsStream(name));
      final int soundCount = dis.readInt();
      for (int i=0; i<soundCount; i++)
      {
        try
        {
          int totalRead = 0;
          // A single read may return fewer bytes than asked, so keep reading until the name field
          // is full.
          do
          {
            final int read = dis.read(nameArray, totalRead, nameLength - totalRead);
            totalRead += read;
          } while (totalRead < nameLength);
          final int incomeSize = dis.readInt();
          final byte[] soundArray = new byte[incomeSize];
          totalRead = 0;
          do
          {
            final int read = dis.read(soundArray, totalRead, incomeSize - totalRead);
            totalRead += read;
          } while (totalRead < incomeSize);
          // Tone data is stored as hex text and must be decoded first
          sounds.put(new String(nameArray).trim(), new Sound(type == Sound.FORMAT_TONE ? hexToBytes(soundArray) : soundArray, type));
          loaded++;
        }
        catch (Exception ex)
        {
          // A bad entry is recorded and skipped so the remaining entries are still tried.
          MainApp.error = ex.toString();
        }
      }
    }
    catch (Exception e)
    {
      return false;
    }
    finally
    {
      try
      {
        dis.close();
      }
      catch (final Exception e)
      {
      }
    }
    return loaded > 0;
  }

  public SoundManager()
  {
    samplesLoaded = loadSounds("wav.res", Sound.FORMAT_WAV);
    // The tone player is set up only when no sample sounds loaded.
    if (!samplesLoaded)
    {
      try
      {
        /** Create a new Player */
        player = Manager.createPlayer("device://tone");
        // Explicitly reserve resources for the player
        player.realize();
        toneControl = (ToneControl) player.getControl("ToneControl");
      }
      catch (final Exception e)
      {
      }
    }
  }

  public void play(final String name, final boolean restart)
  {
    if (!enabled)
    {
      return;
    }
    try
    {
      // Samples are kept under name + ".wav", tone sequences under the bare name, so callers
      // pass the bare name.
      if (samplesLoaded)
      {
        ((Sound)sounds.get(name + ".wav")).play(1);
      }
      else
      {
        if (player != null)
        {
          /** Check if the player is in a running state and stop the player if it is */
          if (player.getState() == Player.STARTED)
          {
            player.stop();
          }
          /** Check if the player is in a prefetched state and deallocate if it is */
          if (player.getState() == Player.PREFETCHED)
          {
            player.deallocate();
          }
          /** Close the player if it is realized or unrealized */
          if (player.getState() == Player.REALIZED)
          {
            player.close();
          }
          else if (player.getState() == Player.UNREALIZED)
          {
            player.close();
          }
        }
        /** Create a new Player */
        player = Manager.createPlayer("device://tone");
        // Explicitly reserve resources for the player
        player.realize();
        ((VolumeControl)player.getControl("VolumeControl")).setLevel(100);
        toneControl = (ToneControl) player.getControl("ToneControl");
        final byte[] sound = (byte[])sounds.get(name);
        toneControl.setSequence(sound);
        player.prefetch();
        player.start();
      }
    }
    catch (final Exception e)
    {
        // Failures are recorded rather than thrown, so a sound problem never stops the caller.
        MainApp.error = "playSound:" + e.toString();
    }
  }
}

/*
 * Plays one sound resource named by an XML node's src and type attributes. A type containing midi
 * uses a media Player; any other type uses a Sound built from a length-prefixed byte resource.
 * Each play call creates a fresh Player or Sound and stop closes or releases it, so stop is what
 * frees the object from the previous play. isPlaying reports the current object's state, while
 * prepare and init do nothing.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/* package (dev) */ class SoundPlayer
{
    String resourceName;
    String mimeType;
    /**
     * Set false when the node has no src; SoundManager discards such players.
     */
    boolean loaded;

    static GameScreen owner;
    
    // MIDI player
    private Player player = null;
    private VolumeControl volumeControl = null;
    
    // Sample player
    private Sound sound;
    
    // Typy plejera
    boolean midi = true;

    /* package (dev) */ static void setOwner(GameScreen owner_)
    {
        owner = owner_;
    }

    /* package (dev) */ SoundPlayer(XmlNode node) throws Exception
    {
        if (node.hasAttribute("src"))
        {
            resourceName = node.getAttr("src");
            mimeType = node.getAttr("type");
            loaded = true;
            init();
            // Any type without midi selects the sampled path.
            midi = mimeType.indexOf("midi") >= 0;
        }
        else
        {
            resourceName = null;
            mimeType = null;
            loaded = false;
            return;
        }
    }

    /* package (dev) */ void play(int volume, boolean loop) throws Exception
    {
        if (midi)
            playMidi(volume, loop);
        else
            playSampled(volume, loop);
    }

    /* package (dev) */ void stop() throws Exception
    {
        if (midi)
            stopMidi();
        else
            stopSampled();
    }

    /* package (dev) */ void prepare() throws Exception
    {
        // Nothing to prepare.
    }

    /* package (dev) */ boolean isPlaying() throws Exception
    {
        if (midi)
            return isMidiPlaying();
        else
            return isSamplePlaying();
    }

    private void init() throws Exception
    {
        // Nothing is preloaded.
    }

    // MIDI ----------------------------------------------------------------------

    private void playMidi(int volume, boolean loop) throws Exception
    {
        if (resourceName == null)
        {
            return;
        }

        InputStream in = null;
        try
        {
            in = getClass().getResourceAsStream(resourceName);
            // A new Player is created from the resource stream on every call; only stopMidi closes
            // an earlier one.
            player = Manager.createPlayer(in, mimeType);
            player.realize();

            // get volume control for player
            volumeControl = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl");

            if (loop)
            {
                // -1 loops until stopped and 1 plays once.
                player.setLoopCount(-1);
            }
            else
            {
                player.setLoopCount(1);
            }

            // volume is passed directly as the 0-100 level.
            volumeControl.setLevel(volume);

            player.start();
        }
        catch (Exception m)
        {
        }
        finally
        {
            try
            {
                in.close();
                in = null;
            }
            catch (Exception zin)
            {
            }

            // The stream is closed whether or not playback started, and a garbage collection is
            // requested to free memory used while loading.
            System.gc();
        }
    }

    private void stopMidi() throws Exception
    {
        try
        {
            // Stop is attempted only on a started player, but closeMidi runs regardless, so a
            // realized but unstarted player is also released.
            if (isMidiPlaying())
                player.stop();
        }
        catch (Exception e)
        {
        }

        closeMidi();
    }

    private void closeMidi() throws Exception
    {
        // Close old player - it should be stopped when we get to this point.
        try
        {
            if (volumeControl != null)
            {
                volumeControl = null;
            }

            if (player != null)
            {
                player.close();
                player = null;
            }
        }
        catch (Exception c)
        {
        }
    }

    private boolean isMidiPlaying() throws Exception
    {
        if (player == null)
        {
            return false;
        }

        try
        {
            // Only the STARTED state counts as playing; a non-looping player that reaches the end
            // leaves that state, which lets SoundManager drop finished one-shots.
            if (player.getState() != Player.STARTED)
            {
                return false;
            }
        }
        catch (Exception s)
        {
            return false;
        }

        return true;
    }

    // SAMPLED -----------------------------------------------------------------------

    private void playSampled(int volume, boolean loop) throws Exception
    {
        // Load
        InputStream sIn = null;
        DataInputStream in = null;
        byte[] data = null;
        try
        {
            sIn = getClass().getResourceAsStream(resourceName);
            in = new DataInputStream(sIn);
            // The resource begins with a two-byte big-endian length followed by that many data
            // bytes; for example, a length of 16 is followed by 16 bytes.
            short dataLength = in.readShort();
            data = new byte[dataLength];
            for (int i = 0; i < dataLength; i++)
            {
                data[i] = in.readByte();
            }
        }
        catch (Exception f)
        {
            // On a read failure nothing plays, and the finally block still runs.
            return;
        }
        finally
        {
            try
            {
                // Closing the data stream closes the resource stream under it; in may be null here.
                in.close();
            }
            catch (Exception zin)
            {
            }
        }

        try
        {
            sound = new Sound(data, 1);
            // Gain is set before play so the sound starts at the requested volume.
            setVolume(volume);
            // 0 plays forever
            sound.play(loop ? 0 : 1);
        }
        catch (Exception se)
        {
        }
    }

    private void stopSampled() throws Exception
    {
        try
        {
            if (isSamplePlaying())
                sound.stop();
        }
        catch (Exception e)
        {
        }

        // releaseSound runs even if the sound was not playing, which drops the reference so
        // isSamplePlaying then reports false.
        releaseSound();
    }
    
    private void releaseSound() throws Exception
    {
        // Release old sound - it should be stopped when we get to this point.
        try
        {
            sound.release();
            sound = null;
        }
        catch (Exception c)
        {
        }
    }

    // 0...100
    void setVolume(int volume)
    {
        try
        {
            // Maps 0-100 onto 0-255, so volume 50 gives 12750 / 100 = 127.
            sound.setGain((volume * 255) / 100);
        }
        catch (Exception e)
        {
        }
    }

    public boolean isSamplePlaying()
    {
        if (sound == null)
        {
            return false;
        }

        // Only SOUND_PLAYING counts; a stopped or finished sound reports false.
        if (sound.getState() == Sound.SOUND_PLAYING)
        {
            return true;
        }

        return false;

    }
}

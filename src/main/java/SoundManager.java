/* package (dev) */ class SoundManager
{
    static GameScreen owner;
    
    // Set of sound players
    static SoundPlayer[] current = new SoundPlayer[4];
    static SoundPlayer[] previous = new SoundPlayer[4];

    static boolean enabled;
    static int flags;
    
    static int volume;
    static int defaultVolume;
    /**
     * Tracks 0 and 1 play if either flag bit is set. Track 2 needs bit value 1 and track 3 needs
     * bit value 2.
     */
    static int[] channelMask = new int[] { 3, 3, 1, 2 };
    static int[] volumes = new int[4];

    /* package (dev) */ SoundManager() throws Exception
    {
    }
    
    /* package (dev) */ static void init(GameScreen owner_)
    {
        owner = owner_;
        
        volumes[0] = volume;
        volumes[1] = volume;
        // Track 2 takes defaultVolume; the other tracks take volume.
        volumes[2] = defaultVolume;
        volumes[3] = volume;

        for (int i = 0; i < 4; i++)
        {
            current[i] = null;
            previous[i] = null;
        }
    }

    /* package (dev) */ static void process() throws Exception
    {
        // One-shot requests are dropped while sound is disabled. Looping requests on tracks 1 and
        // 3 stay queued.
        if (!enabled)
        {
            current[0] = null;
            current[2] = null;
            return;
        }

        try
        {
            // Stops at the first track that handled something.
            for (int i = 0; i < 4; i++)
            {
                if (checkNext(i))
                    break;

                if (checkCurrent(i))
                    break;
            }            

            // One-shot requests not served in this call are discarded, so they never play late.
            current[0] = null;
            current[2] = null;
            
        }
        catch (Exception e)
        {
            throw new ContextException(e, "devSoundManager:process");
        }
    }

    // Restores the per-track volumes from the current settings.
    /* package (dev) */ static void resetVolumes()
    {
        volumes[0] = volume;
        volumes[1] = volume;
        volumes[2] = defaultVolume;
        volumes[3] = volume;        
    }

    /* package (dev) */ static void setTrack1(SoundPlayer next)
    {
        current[1] = next;
    }
        
    /* package (dev) */ static void setTrack3(SoundPlayer next)
    {
        current[3] = next;
    }
    
    /* package (dev) */ static void setTrack0(SoundPlayer next)
    {
        current[0] = next;
    }
    
    /* package (dev) */ static void setTrack2(SoundPlayer next) throws Exception
    {
        current[2] = next;
    }
    
    // Stops every player that is currently assigned to a track.
    /* package (dev) */ static void stopAll()
    {
        try
        {
            for (int i = 0; i < 4; i++)
            {
                if (previous[i] != null)
                {
                    previous[i].stop();
                }
            }
        }
        catch(Exception e)
        {
        } 
    }

    /* package (dev) */ static boolean checkNext(int track) throws Exception
    {
        try
        {        
            switch (track)
            {
                case 0:
                case 2:
                    // Nothing queued - do nothing
                    if (current[track] == null)
                        return false;

                    // A player built without a src has loaded false and is discarded.
                    if (!current[track].loaded)
                    {
                        current[track] = null;
                        return false;
                    }

                    // Start "to" (non-looping!)
                    if (((flags & channelMask[track]) != 0) && (volumes[track] > 0))
                    {
                        stopAll();
                        
                        // Play "to" (never loop "to").
                        previous[track] = current[track];
                        current[track] = null;
                        previous[track].play(volumes[track], false);
                    }
                    else
                    {
                        current[track] = null;
                        previous[track] = null;
                    }
                    // Returns true even when muted, so process handles nothing else in this call.
                    return true;

                case 1:
                case 3:
                    // "Next" is same as "from" - do nothing
                    if (current[track] == previous[track])
                    {
                        return false;
                    }

                    if (current[track] != null)
                    {
                        if (!current[track].loaded)
                        {
                            // An unloaded replacement is ignored, and the track keeps its current
                            // player.
                            current[track] = previous[track]; // return back
                            return false;
                        }
                    }

                    // Stop "from" (if any).
                    stopAll(); // (!) previous != current at this point, otherwise earlier "return false".
                    // May become null, which leaves this track silent.
                    previous[track] = current[track];

                    // Start "to"
                    if ((current[track] != null) && (volumes[track] > 0) && ((flags & channelMask[track]) != 0))
                    {
                        stopAll();
                        previous[track].play(volumes[track], true);
                    }

                    return true;
                default:
                    return false;
            }
        }
        catch (Exception e)
        {
            throw new ContextException(e, "checkNext");
        }        
    }
    
    /* package (dev) */ static boolean checkCurrent(int track) throws Exception
    {
        // Nothing is running.
        try
        {
            if (previous[track] == null)
            {
                return false;
            }

            switch (track)
            {
                case 0:
                case 2:
                    // A masked one-shot breaks to the shared mask check below, which returns
                    // false.
                    if ((flags & channelMask[track]) == 0)
                        break;

                    previous[track].prepare();
                    // Returning true while a one-shot plays keeps process from restarting any
                    // later track until it ends.
                    if (previous[track].isPlaying())
                        return true;

                    // Playback has ended: stop and drop the player.
                    previous[track].stop();
                    previous[track] = null;
                    return false;

                case 1:
                case 3:
                    break;
                default:
                    return false;
            }

            if ((flags & channelMask[track]) == 0)
                return false;

            previous[track].prepare();
            // Restarts a loop that another track's stopAll interrupted, unless its volume is 0.
            if (!previous[track].isPlaying() && (volumes[track] > 0))
            {
                stopAll();
                previous[track].play(volumes[track], true);
            }

            return true;
        }
        catch (Exception e)
        {
            throw new ContextException(e, "checkCurrent");
        }
    }
}

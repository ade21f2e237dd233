/* package (dev) */ class SoundManager
{
    static GameScreen owner;
    
    // Set of sound players
    static SoundPlayer[] queued = new SoundPlayer[4];
    /**
     * Four tracks, each with a requested player in queued and the one last started in playing;
     * process moves players from the first array to the second.
     */
    static SoundPlayer[] playing = new SoundPlayer[4];

    static boolean enabled;
    static int flags;
    
    static int volume;
    static int defaultVolume;
    /**
     * flags is ANDed with each track's mask, and a track plays only when the result is non-zero.
     * With flags 1, tracks 0, 1 and 2 may play but track 3 may not.
     */
    static int[] channelMask = new int[] { 3, 3, 1, 2 };
    /**
     * Per-track volumes: tracks 0, 1 and 3 take volume and track 2 takes defaultVolume, copied
     * when init or resetVolumes runs.
     */
    static int[] volumes = new int[4];

    /* package (dev) */ SoundManager() throws Exception
    {
    }
    
    /* package (dev) */ static void init(GameScreen owner_)
    {
        owner = owner_;
        
        // Values are copied here, so a later change to volume takes effect only after
        // resetVolumes.
        volumes[0] = volume;
        volumes[1] = volume;
        volumes[2] = defaultVolume;
        volumes[3] = volume;

        for (int i = 0; i < 4; i++)
        {
            queued[i] = null;
            playing[i] = null;
        }
    }

    /* package (dev) */ static void process() throws Exception
    {
        // When sound is disabled, one-shot requests on tracks 0 and 2 are discarded, while
        // requests on tracks 1 and 3 stay queued for a later call.
        if (!enabled)
        {
            queued[0] = null;
            queued[2] = null;
            return;
        }

        try
        {
            // Stops at the first track that handled something.
            for (int i = 0; i < 4; i++)
            {
                // Each track first tries its queued request, then its running player. The first
                // track that reports work ends this pass, so lower-numbered tracks take priority
                // and higher ones wait for a later call.
                if (checkNext(i))
                    break;

                if (checkCurrent(i))
                    break;
            }            

            // One-shot requests are dropped after every pass, including one that a lower track
            // ended early, so they must be queued again to be tried.
            queued[0] = null;
            queued[2] = null;
            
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
        queued[1] = next;
    }
        
    /* package (dev) */ static void setTrack3(SoundPlayer next)
    {
        queued[3] = next;
    }
    
    /* package (dev) */ static void setTrack0(SoundPlayer next)
    {
        queued[0] = next;
    }
    
    /* package (dev) */ static void setTrack2(SoundPlayer next) throws Exception
    {
        queued[2] = next;
    }
    
    // Stops every player that is currently assigned to a track.
    /* package (dev) */ static void stopAll()
    {
        try
        {
            for (int i = 0; i < 4; i++)
            {
                if (playing[i] != null)
                {
                    playing[i].stop();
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
            // Tracks 0 and 2 carry one-shot sounds and tracks 1 and 3 carry looping ones; any
            // other number does nothing.
            switch (track)
            {
                case 0:
                case 2:
                    // Nothing queued - do nothing
                    if (queued[track] == null)
                        return false;

                    // A player built without a src attribute is not loaded and is simply
                    // discarded.
                    if (!queued[track].loaded)
                    {
                        queued[track] = null;
                        return false;
                    }

                    // Start "to" (non-looping!)
                    if (((flags & channelMask[track]) != 0) && (volumes[track] > 0))
                    {
                        stopAll();
                        
                        // Play "to" (never loop "to").
                        playing[track] = queued[track];
                        queued[track] = null;
                        playing[track].play(volumes[track], false);
                    }
                    else
                    {
                        queued[track] = null;
                        playing[track] = null;
                    }
                    return true;

                case 1:
                case 3:
                    // "Next" is same as "from" - do nothing
                    if (queued[track] == playing[track])
                    {
                        return false;
                    }

                    if (queued[track] != null)
                    {
                        if (!queued[track].loaded)
                        {
                            // An unloaded request is reverted to the current player, so the loop
                            // that is already running keeps going.
                            queued[track] = playing[track]; // return back
                            return false;
                        }
                    }

                    // Stop "from" (if any).
                    stopAll(); // (!) playing != queued at this point, otherwise earlier "return false".
                    // A null request here clears playing, which ends the loop without starting
                    // anything.
                    playing[track] = queued[track];

                    // Start "to"
                    if ((queued[track] != null) && (volumes[track] > 0) && ((flags & channelMask[track]) != 0))
                    {
                        stopAll();
                        playing[track].play(volumes[track], true);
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
            if (playing[track] == null)
            {
                return false;
            }

            switch (track)
            {
                case 0:
                case 2:
                    // With the channel off, the one-shot is left in place and falls through to the
                    // shared mask check below, which returns false.
                    if ((flags & channelMask[track]) == 0)
                        break;

                    playing[track].prepare();
                    if (playing[track].isPlaying())
                        return true;

                    // Playback has ended: stop and drop the player.
                    playing[track].stop();
                    playing[track] = null;
                    return false;

                case 1:
                case 3:
                    break;
                default:
                    return false;
            }

            if ((flags & channelMask[track]) == 0)
                return false;

            playing[track].prepare();
            // A looping track that is no longer playing is restarted after stopping all others;
            // the method reports true whether or not a restart happened.
            if (!playing[track].isPlaying() && (volumes[track] > 0))
            {
                stopAll();
                playing[track].play(volumes[track], true);
            }

            return true;
        }
        catch (Exception e)
        {
            throw new ContextException(e, "checkCurrent");
        }
    }
}

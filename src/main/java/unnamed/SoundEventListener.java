package unnamed;

/**
 * Told when a sound finished loading, starts or finishes playing, or fails.
 */
public interface SoundEventListener {

    public void onSoundError(String soundUrl, int soundId, String error);

    /**
     * Carries no soundId, unlike the other callbacks; only the URL tells which sound loaded.
     */
    public void onSoundFinishedLoading(String soundUrl);

    public void onSoundFinishedPlaying(String soundUrl, int soundId);

    public void onSoundStartsPlaying(String soundUrl, int soundId, int loops);

}

/*
 * Passes SoundManager's sound events on to the manager's listener, and skips the listener while it
 * is null. The start and finish events also drive repeat playback, using the count of loops left
 * for each sound id in manager.remainingLoops.
 */
package unnamed;

class SoundEventForwarder implements SoundEventListener {

	final SoundManager manager;
	
	SoundEventForwarder( final SoundManager manager ) {
		this.manager = manager;
	}
	@Override
	public void onSoundError( final String soundUrl, int soundId, final String error ) {
		if ( manager.listener != null ) {
			manager.listener.onSoundError( soundUrl, soundId, error );
		}
	}

	@Override
	public void onSoundFinishedLoading( final String soundUrl ) {
		if ( manager.listener != null ) {
			manager.listener.onSoundFinishedLoading( soundUrl );
		}
	}

	@Override
	public void onSoundFinishedPlaying( final String soundUrl, int soundId ) {

		// If loops remain, a new playback of the same URL starts with that count instead of
		// reporting completion, so the listener hears of the finish only after the last
		// repetition.
		if ( manager.hasLoopsLeft( soundId ) ) {
			manager.playSound( soundUrl, manager.getRemainingLoops( soundId ) );
		} else if ( manager.listener != null ) {
			manager.listener.onSoundFinishedPlaying( soundUrl, soundId );
		}
	}

	@Override
	public void onSoundStartsPlaying( final String soundUrl, int soundId, final int loops ) {

		// Any old count for this id is dropped first. A count of zero or less stores nothing, so
		// hasLoopsLeft then reports false.
		synchronized ( manager.remainingLoops ) {
			if ( manager.remainingLoops.containsKey( soundId ) ) {

				manager.remainingLoops.remove( soundId );
			}

			if ( loops > 0 ) {
				manager.remainingLoops.put( soundId, loops );
			}
		}

		if ( manager.listener != null ) {
			manager.listener.onSoundStartsPlaying( soundUrl, soundId, loops );
		}
	}
}

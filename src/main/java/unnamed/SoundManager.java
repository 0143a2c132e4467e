/*
 * Plays, pauses, stops and caches sounds given by URL, using a pool of at most ten MediaPlayer
 * instances. playSound hands out an increasing sound id at once, then prepares and starts the
 * player on a new thread. It records the sound in playersById, soundIdsByUrl and playingIds, which
 * the pause, resume and stop methods later read. cacheSound copies a sound into the app cache
 * directory on worker threads queued by enqueueTask, so later playSound calls can read the local
 * file. Player events go through a SoundEventForwarder, which also replays sounds that have loops
 * left.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

public class SoundManager {

	private final Activity activity;

	public SoundManager( final Activity activity, final SoundEventListener listener ) {

		this.activity = activity;
		this.listener = listener;

	}

	/**
	 * Maps a sound id to the player currently assigned to it. It is also the lock that serializes
	 * player setup, stopping, pausing and resuming.
	 */
	private final Map<Integer, MediaPlayer> playersById = new HashMap<Integer, MediaPlayer>();

	private final int maxPlayers = 10;

	/**
	 * Holds every created player so releaseAll can release them; it is filled by the first ten
	 * sound ids.
	 */
	private final List<MediaPlayer> playerPool = new ArrayList<MediaPlayer>( maxPlayers );

	/**
	 * Raised under the method lock in playSound and never reset, so ids keep growing from 1.
	 */
	private int soundIdCounter = 0;

	private static final String TAG = SoundManager.class.getSimpleName();

	/**
	 * Every sound id started for a URL, read by stopByUrl to stop them together.
	 */
	private final Map<String, List<Integer>> soundIdsByUrl = new HashMap<String, List<Integer>>();

	/**
	 * Synchronized because cache worker threads write it while player setup threads read it.
	 */
	private final Map<String, String> cachedFilePaths = Collections.synchronizedMap( new HashMap<String, String>() );

	/**
	 * Ids whose player has started and has neither completed nor failed. pauseAll and resumeAll
	 * walk this list.
	 */
	private final List<Integer> playingIds = new ArrayList<Integer>();

	/**
	 * Cache tasks waiting for a free download slot; runNextTask starts the oldest first.
	 */
	private final List<Runnable> pendingTasks = new ArrayList<Runnable>();

	private static final int MAX_CONCURRENT_DOWNLOADS = 3;

	private Integer activeDownloads = 0;

	final HashMap<Integer, Integer> remainingLoops = new HashMap<Integer, Integer>();

	final private SoundEventListener forwarder = new SoundEventForwarder( this );

	final SoundEventListener listener;

	private InputStream openAssetStream( final Context appContext, final String assetPath ) throws IOException {
		String correctPath = assetPath;
		if (assetPath.contains("/android_asset/")) {
			correctPath = assetPath.substring(assetPath.indexOf("/android_asset/") + "/android_asset/".length());
		}
		return appContext.getAssets().open( correctPath );
	}

	/**
	 * Either starts the task on its own thread or parks it. Each task must call runNextTask when
	 * done, so the count drops and a parked task can start.
	 */
	private void enqueueTask( final Runnable task ) {

		synchronized ( this.activeDownloads ) {
			synchronized ( pendingTasks ) {
				// Tasks start immediately while fewer than 3 run, so at most three run at once;
				// later ones wait for runNextTask.
				if ( activeDownloads >= MAX_CONCURRENT_DOWNLOADS ) {

					pendingTasks.add( task );
				} else {
					this.activeDownloads++;
					final Thread thread = new Thread( task );
					thread.start();

				}
			}
		}
	}

	/**
	 * Returns the new id before the player is ready, and setup errors arrive later through
	 * onSoundError. A negative loops value loops endlessly. Counts 0 and 1 both play once, and 3
	 * plays three times in all, each repetition under a new id.
	 */
	final synchronized int playSound(final String absoluteSoundUrl, final int loops ) {

		soundIdCounter++;

		/*
		 * create auxiliary object pointer to ensure synchronization of downloading and playing content
		 */
		final Integer soundId = soundIdCounter;

		synchronized ( soundId ) {

			/*
			 * prepare and play the sound asynchronously
			 */
			Runnable r = new Runnable() {

				@Override
				public void run() {

					/*
					 * player setup is serialized on playersById
					 */
					synchronized ( playersById ) {

						try {

							/*
							 * the first sound ids get new players, later ones reuse the player at index
							 * (soundId - 1) % maxPlayers and reset it, even if it is currently playing
							 */
							final MediaPlayer mp;
							// Example: ids 1 to 10 each create a player, and id 13 reuses pool
							// index (13 - 1) % 10 = 2, the third player in the pool.
							if ( soundId.intValue() - 1 < maxPlayers ) {
								mp = new MediaPlayer();
								playerPool.add( mp );
							} else {

								final int reusedPlayerIndex = ( soundId.intValue() - 1 ) % maxPlayers ;
								mp = playerPool.get( reusedPlayerIndex  );
								// The player no longer belongs to the sound id it played before.
								playersById.values().remove( mp );

								/* for the case that we're reusing an existing player, we have to stop it */
								mp.reset();
							}

							// A cached copy wins over the URL. If its file is missing or opening
							// it fails, this flag stays false and the sound is read from its URL
							// instead.
							boolean hasPlayFromCache = false;
							/* check if sound is cached */
							if ( cachedFilePaths.containsKey( absoluteSoundUrl ) ) {
								try {

									/* load buffered music and set it as dataSource */
									String cacheFilePath = cachedFilePaths.get( absoluteSoundUrl );
									File preparedCacheFile = new File( cacheFilePath );
									FileInputStream fis = null;
									if ( preparedCacheFile.exists() && preparedCacheFile.isFile() ) {
										fis = new FileInputStream( preparedCacheFile );
										mp.setDataSource( fis.getFD() );
										// The player keeps its own copy of the descriptor.
										fis.close();
										hasPlayFromCache = true;
									} 
								} catch( Exception e ) {
									e.printStackTrace();
								}								
							}							

							if ( !hasPlayFromCache ) {

								final URL url = new URL( absoluteSoundUrl );

								// Other URLs go to MediaPlayer as a string. Assets must go through
								// an AssetFileDescriptor with its start offset and length.
								if ( !ImageUtil.isLocalAsset( url ) ) {
									/*
									 * no asset: use the url directly
									 */
									mp.setDataSource( absoluteSoundUrl );
								} else {

									/*
									 * load media from asset and use openFd-method
									 */
									final AssetFileDescriptor
										descriptor = activity.getAssets().openFd( stripAssetPrefix( url.toString() ) );

									mp.setDataSource( descriptor.getFileDescriptor(), descriptor.getStartOffset(),
											descriptor.getLength() );
									descriptor.close();
								}
							}

							// Negative loops means endless looping, so no completion event comes
							// and no start event is forwarded.
							mp.setLooping( loops < 0 );
							// prepare blocks until the source is ready, which is why setup runs on
							// a separate thread.
							mp.prepare();

							/* remember soundId */
							playersById.put( soundId, mp );

							/* remember soundIds per 'absoluteSoundUrl', too */
							if ( !soundIdsByUrl.containsKey( absoluteSoundUrl ) ) {
								soundIdsByUrl.put( absoluteSoundUrl, new ArrayList<Integer>() );
							}
							soundIdsByUrl.get( absoluteSoundUrl ).add( soundId );

							mp.start();

							// loops - 1 is the number of repetitions that follow this one. For
							// play's count of 1 that is 0, so nothing is stored.
							if ( loops >= 0 ) {

								forwarder.onSoundStartsPlaying( absoluteSoundUrl, soundId, loops - 1 );
							}

							playingIds.add( soundId );

							// On a player error the id leaves playingIds and the player is reset.
							// Returning true tells MediaPlayer the error was handled, so no
							// completion callback follows.
							mp.setOnErrorListener( new MediaPlayer.OnErrorListener() {

								@Override
								public boolean onError( final MediaPlayer errorMp, final int what, final int extra ) {
									{

										synchronized ( playingIds ) {
											playingIds.remove( soundId );

											/*
											 * try to reset if error occurs so that next start can
											 * succeed
											 */
											errorMp.reset();

											// The error report is posted to the UI thread, unlike
											// the setup failure in the catch below, which is
											// reported from the worker thread.
											activity.runOnUiThread( new Runnable() {

												@Override
												public void run() {

													forwarder.onSoundError( absoluteSoundUrl, soundId, what + ", " + extra );

												}
											} );
										}
										return true;
									}
								}
							} );

							// On completion the forwarder runs on the UI thread and either starts
							// the next repetition or reports the end.
							mp.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {

								@Override
								public void onCompletion( final MediaPlayer player ) {

									synchronized ( playingIds ) {
										playingIds.remove( soundId );

										activity.runOnUiThread( new Runnable() {

											@Override
											public void run() {
												forwarder.onSoundFinishedPlaying( absoluteSoundUrl, soundId );
											}
										} );
									}
								}
							} );
						} catch( Exception e ) {
							e.printStackTrace();
							// Any setup failure, such as a bad URL or a failing prepare, is
							// reported with the exception message. A failure before prepare
							// completes leaves the id out of playersById and playingIds.
							forwarder.onSoundError( absoluteSoundUrl, soundId, e.getMessage() );
						}
					}
				}
			};

			final Thread thread = new Thread( r );
			thread.start();

			return soundId;
		}
	}

	boolean hasLoopsLeft( int soundId ) {

		return getRemainingLoops( soundId ) > 0;
	}

	/**
	 * Returns 0 for ids with no stored count, which covers looping sounds and last repetitions.
	 */
	int getRemainingLoops( int soundId ) {
		if ( remainingLoops != null && remainingLoops.containsKey( soundId ) ) {
			return remainingLoops.get( soundId );
		}
		return 0;
	}

	/**
	 * Frees the slot held by the finishing task, then starts the oldest parked task on a new
	 * thread without raising the count again.
	 */
	private void runNextTask() {
		synchronized ( this.activeDownloads ) {
			synchronized ( pendingTasks ) {
				this.activeDownloads--;
				if ( pendingTasks.size() > 0 ) {

					Runnable task = pendingTasks.get( 0 );
					final Thread thread = new Thread( task );
					thread.start();
					pendingTasks.remove( 0 );
				}
			}
		}
	}

	/**
	 * Reads the whole sound into memory, then writes it to a .tmp file named after the current
	 * time and the caching thread, which no other cache task shares. The recorded path is used by
	 * later playSound calls.
	 */
	public synchronized void cacheSound( final String absoluteSoundUrl ) {

		Log.i( TAG, "cache Sound: " + absoluteSoundUrl );

		Runnable cacheRunnable = new Runnable() {

			@Override
			public void run() {
				try {
					final String directory = activity.getCacheDir().getAbsolutePath();
					final String uniqueFileName = System.currentTimeMillis() + "-" + Thread.currentThread().getId() + ".tmp";
					final String filePath = directory + File.separator
							+ uniqueFileName;

					File outFile = new File( filePath );

					URL url = new URL( absoluteSoundUrl );

					// connect

					InputStream connectionIs = null;

					// Assets are opened through the AssetManager; every other URL through a
					// URLConnection.
					if ( ImageUtil.isLocalAsset( url ) ) {

						/*
						 * read sound from assets
						 */
						connectionIs = openAssetStream( activity, url.toString() );

					} else {
						URLConnection ucon = url.openConnection();

						connectionIs = ucon.getInputStream();
					}

					BufferedInputStream inStream = new BufferedInputStream( connectionIs );

					// The buffer starts at 50 bytes and grows while the whole sound is read one
					// byte at a time.
					ByteArrayBuffer baf = new ByteArrayBuffer( 50 );

					int current = 0;

					try {
						while ( ( current = inStream.read() ) != -1 ) {
							baf.append( (byte) current );
						}
					} finally {
						inStream.close();
					}

					FileOutputStream fos = new FileOutputStream( outFile );

					try {
						fos.write( baf.toByteArray() );
					} finally {
						fos.close();
					}

					// The path is published only after the file is fully written, so playSound
					// cannot pick up a partly written file.
					cachedFilePaths.put( absoluteSoundUrl, filePath );

					forwarder.onSoundFinishedLoading( absoluteSoundUrl );

				} catch ( Exception e ) {
					// Failures are reported with sound id -1, since no playback is involved.
					forwarder.onSoundError( absoluteSoundUrl, -1, e.getMessage() );
				}

				// Runs after success and failure alike, because the catch above takes every
				// exception.
				runNextTask();
			}
		};

		enqueueTask( cacheRunnable );
	}

	/**
	 * strips everything up to and including /android_asset/ from the given path, if it contains it
	 */
	private String stripAssetPrefix( final String filePath ) {
		String resultingPath = filePath;

		if ( filePath.contains( "/android_asset/" ) ) {
			resultingPath = filePath.substring( ( filePath.indexOf( "/android_asset/" ) + "/android_asset/".length() ) );
		}

		return resultingPath;
	}

	/**
	 * Plays the URL once; the returned id can be passed to stopSound.
	 */
	public int play( final String url ) {
		return playSound( url, 1 );
	}

	public int playWithLoops( final String url, final int loops ) {
		return playSound( url, loops );
	}

	/**
	 * Ids whose player was removed by stopSound or stopByUrl map to null here and are skipped.
	 */
	public void resumeAll() {
		synchronized ( playersById ) {
			// playingIds' own lock keeps finishing sounds from changing it meanwhile.
			synchronized ( playingIds ) {
				for ( final Integer id : playingIds ) {
					final MediaPlayer player = playersById.get( id );

					if ( player != null ) {
						if ( player.isPlaying() == false ) {
							player.start();
						}
					}
				}
			}
		}
	}

	/**
	 * Unknown ids do nothing. The id is dropped only from playersById, so it stays in playingIds
	 * and soundIdsByUrl, and no event reaches the listener.
	 */
	public void stopSound( final int withId ) {

		synchronized ( playersById ) {
			if ( playersById == null ) {
				return;
			}
			final MediaPlayer mediaPlayer = playersById.get( withId );
			if ( mediaPlayer != null ) {

				if ( mediaPlayer.isPlaying() ) {
					mediaPlayer.stop();
				}
				playersById.remove( withId );
			}

		}
	}

	/**
	 * Loops until stopped. Because the player's looping flag is set, neither start nor finish
	 * events reach the listener.
	 */
	public int playLooping( final String url ) {
		return playSound( url, -1 );
	}

	/**
	 * Pauses only players that are playing and leaves their ids in playingIds, so resumeAll can
	 * start them again.
	 */
	public void pauseAll() {

		synchronized ( playersById ) {

			synchronized ( playingIds ) {
				for ( final Integer id : playingIds ) {
					final MediaPlayer player = playersById.get( id );

					if ( player != null ) {
						if ( player.isPlaying() ) {
							player.pause();
						}
					}
				}
			}

		}

	}

	/**
	 * Releases every pooled player and clears the id-to-player links. The id counter, playingIds
	 * and soundIdsByUrl are left as they are.
	 */
	public void releaseAll() {
		synchronized ( playerPool ) {
			for ( MediaPlayer mediaPlayer : playerPool ) {
				if ( mediaPlayer != null && mediaPlayer.isPlaying() ) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
			}
			playerPool.clear();
		}

		synchronized ( playersById ) {

			playersById.clear();
		}
	}

	/**
	 * Stops and resets every player recorded for the URL, then forgets the URL. Ids whose player
	 * was reused for another sound are already gone from playersById and are skipped.
	 */
	public void stopByUrl( final String absoluteSoundUrl ) {

		synchronized ( playersById ) {

			if ( soundIdsByUrl == null ) {
				return;
			}

			if ( soundIdsByUrl.containsKey( absoluteSoundUrl ) == false ) {
				return;
			}

			final List<Integer> allById = soundIdsByUrl.get( absoluteSoundUrl );

			if ( allById == null ) {
				return;
			}

			for ( Integer id : allById ) {

				final MediaPlayer mp = playersById.get( id );

				if ( mp != null ) {
					if ( mp.isPlaying() ) {
						mp.stop();
					}
					mp.reset();
					playersById.remove( id );
				}
			}
			soundIdsByUrl.remove( absoluteSoundUrl );
		}
	}
}

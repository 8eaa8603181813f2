/*
 * Receives hardware media-key broadcasts and media-session button events, and forwards the
 * supported key codes to WDService by retargeting the same intent. It also owns a process-wide
 * MediaSession and a MediaPlayer that plays the raw silence resource. getInstance builds the
 * single shared instance, and init prepares the PendingIntent and the session.
 * registerMediaSession activates the session and publishes a playing state, and
 * unRegisterMediaSession publishes stopped before deactivating it. Session play, pause and stop
 * callbacks drive playMusic, which moves the player between the MUSIC_* values in musicState and
 * mirrors each change into the session's PlaybackState.
 */
package ar.com.wd.wdservice;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;

public class MediaButtonReceiver extends BroadcastReceiver {
    public final static String TAG = "MediaButtonReceiver";
    public final static boolean DEBUGGABLE = false;
    
    /**
     * Values for musicState and setMusicState: PAUSE maps to paused, START to playing, STOP and
     * END to stopped, and STANDBY only turns off the session's media button receiver.
     */
    public static final int MUSIC_START = 0;
    public static final int MUSIC_PAUSE = 1;
    public static final int MUSIC_STOP = 2;
	public static final int MUSIC_END = 3;
	public static final int MUSIC_STANDBY = 4;

    /**
     * These are static, so the receiver the system creates for each broadcast and the one from
     * getInstance share the same session and callback.
     */
    public static volatile MediaSession mSession = null;
    public static volatile MediaSessionCallback mediaSessionCallback = null;
    public static volatile MediaButtonReceiver mediaButtonReceiver = null;

    /**
     * From Android 12 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
     * there; FLAG_UPDATE_CURRENT replaces the extras of an existing matching intent.
     */
    public final static int piFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
    public static volatile PendingIntent pendingIntentReceiver = null;
	public static boolean pendindIntentEnable = false;
	/**
	 * Set by releaseMediaSession so the next initMediaSession builds a fresh session even though
	 * mSession is still non-null.
	 */
	public static boolean mustRenew = false;
	
    public Context context = null;
    public AudioManager am = null;
	public volatile AudioAttributes AUDIO_ATTRIBUTES = null;
	PlaybackState.Builder pStateBuilder = null;
    
	public MediaPlayer mediaPlayer = null;
	public boolean musicLoopEnable = true;
	/**
	 * Tracks the player: STOP means prepareAsync is needed before start, PAUSE means start can
	 * resume directly, START means started, and END means the player was released.
	 */
	public int musicState = MUSIC_STOP;
	
	/**
	 * Only ACTION_MEDIA_BUTTON with a supported key is forwarded, and both key-down and key-up
	 * events pass through because the event's action is not checked; any exception is swallowed.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	
		if(intent==null || context == null) return;
		
		try {
			
			final String action = intent.getAction();
			if(action==null) return;
			
		        if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {
		        	
		            final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		            if (event != null) {
		                int keycode = event.getKeyCode();
		                if (keycode == KeyEvent.KEYCODE_MEDIA_STOP || keycode == KeyEvent.KEYCODE_HEADSETHOOK || 
		                		keycode == KeyEvent.KEYCODE_MEDIA_PAUSE || keycode == KeyEvent.KEYCODE_MEDIA_PLAY ||
		                		keycode == KeyEvent.KEYCODE_MEDIA_NEXT || keycode == KeyEvent.KEYCODE_MEDIA_PREVIOUS ||
		                		keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
		                    
		            		// The incoming intent itself, with its action and KeyEvent extra, is
		            		// retargeted at WDService and handed to
		            		// WDApplication.startServiceCommand.
		            		intent.setClassName(context, WDService.class.getName());
		            		WDApplication.startServiceCommand(context,intent);
		                } 
		            }
		        }

				// For an ordered broadcast, aborting keeps lower-priority receivers from also
				// getting it; this runs for every action, not only media buttons.
				if (isOrderedBroadcast()) abortBroadcast();

		} catch (Exception e) {
		}
		
	}

    /**
     * Button events take the same forwarding path as onReceive, while transport-control commands
     * (play, pause, stop) drive the local player through playMusic.
     */
    private class MediaSessionCallback extends MediaSession.Callback {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
        	
        	try {
                if (mediaButtonEvent != null && Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                	
                    final KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (event != null) {
                        int keycode = event.getKeyCode();
                        if (keycode == KeyEvent.KEYCODE_MEDIA_STOP || keycode == KeyEvent.KEYCODE_HEADSETHOOK || 
    		                		keycode == KeyEvent.KEYCODE_MEDIA_PAUSE || keycode == KeyEvent.KEYCODE_MEDIA_PLAY ||
    		                		keycode == KeyEvent.KEYCODE_MEDIA_NEXT || keycode == KeyEvent.KEYCODE_MEDIA_PREVIOUS ||
    		                		keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        	
                    		mediaButtonEvent.setClassName(context, WDService.class.getName());
                    		WDApplication.startServiceCommand(context,mediaButtonEvent);
                        }
                    }
                    
                }
                
        	} catch (Exception e) {

        	}
            // Returning true reports the event handled even when it was ignored or failed, and
            // because super is not called the default mapping of keys to onPlay, onPause and
            // onStop is skipped.
            return true;
        }
        
        @Override
        public void onPlay() {
        	
            super.onPlay();
            
            playMusic(MUSIC_START);
            
        } 
        
        @Override
        public void onPause() {
        	
            super.onPause();

            playMusic(MUSIC_PAUSE);
            
        }
        
        @Override
        public void onStop() {
        
        	super.onStop();            

            playMusic(MUSIC_STOP);
        
        }
        
    };
    
    /**
     * Lazily creates and initializes the shared instance; the context is used only on the first
     * call, and removeMediaReceivers clears the instance so a later call builds a new one.
     */
    public static MediaButtonReceiver getInstance(Context context) {
    	
    	if(mediaButtonReceiver==null) {
    		mediaButtonReceiver = new MediaButtonReceiver();
    		mediaButtonReceiver.init(context);
    	}

    	return mediaButtonReceiver;
    }
    
    public void init(Context context) {
    	
		this.context = context;
		
		this.am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		
    	ComponentName mediaReceiver = new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName());

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mediaReceiver);
        
        // Request code 0 with this explicit component; it is the session's media button receiver
        // before Android 12.
        this.pendingIntentReceiver = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, piFlag);
        
		initMediaSession();

    }
    
	public void registerMediaReceivers() {
		
		try {
			registerMediaSession();
			
		} catch (Exception e) {
		}
		
	}

	public void unRegisterMediaReceivers() {

		try {
			unRegisterMediaSession();
			
		} catch (Exception e) {
		}
				
	}
	
	/**
	 * setPlaybackState and setMusic are layers over setMusicState, each adding its own exception
	 * guard; all three take MUSIC_* values, not PlaybackState constants.
	 */
	public void setPlaybackState(int state) {
		try {
			setMusicState(state);
			
		} catch (Exception e) {
		}
	}
	
	public void setMusic(int state) {
		try {
			setPlaybackState(state);
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * Releases the player, deactivates the session, then releases it and clears the statics; the
	 * finally block clears the PendingIntent and shared instance even if an earlier step throws.
	 */
	public void removeMediaReceivers() {
		try {
			endMP();
			
	        unRegisterMediaReceivers();
	        
	        if (mSession != null) {
	        	mSession.setCallback(null);
	        	mSession.release();
	        	mSession = null;
	        }
	        
		} catch (Exception e) {
		} finally {
			pendingIntentReceiver = null;
			mediaButtonReceiver = null;
		}
	}

	/**
	 * A PlaybackState is published only while the session is active, so calls before
	 * registerMediaSession or after unRegisterMediaSession do nothing, except STANDBY.
	 */
	public void setMusicState(int state) {
		
		try {
	        if (mSession != null) {
	        	
	        	// Unrecognized values keep this default and publish playing.
	        	int playbackState = PlaybackState.STATE_PLAYING;

	        	switch(state) {
	        		// STANDBY clears the media button receiver and publishes no state.
	        		case MUSIC_STANDBY:
						setMediaButtonReceiver(false);
	        			return;
	        			
	        		case MUSIC_PAUSE:
	        			playbackState = PlaybackState.STATE_PAUSED;
	        			break;

					case MUSIC_START:
	        			playbackState = PlaybackState.STATE_PLAYING;
	        			break;
						
	        		case MUSIC_STOP:
	        		case MUSIC_END:
	        			playbackState = PlaybackState.STATE_STOPPED;
	        			break;	        			

	        	}
	    
	        	if(mSession.isActive()) {
	        		setplaybackState(playbackState);
	        	}
	        }
	        
		} catch (Exception e) {
		}
	}	
	
	/**
	 * Takes a PlaybackState.STATE_* value, unlike setPlaybackState, which takes MUSIC_*; the
	 * builder is created here if initMediaSession has not made it.
	 */
	public void setplaybackState(int state) {
		
		try {
			if(pStateBuilder==null) {
				pStateBuilder = new PlaybackState.Builder()
						.setActions(	PlaybackState.ACTION_PLAY_PAUSE | 
										PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP |
										PlaybackState.ACTION_PLAY | 
										PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS);
			}
			
			// Position is reported as unknown with speed 1, stamped with elapsedRealtime as
			// PlaybackState expects.
			PlaybackState playbackstateNew = pStateBuilder.setState(state, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1, SystemClock.elapsedRealtime()).build();
			if(mSession!=null) mSession.setPlaybackState(playbackstateNew);
			
		} catch (Exception e) {
		}
	}
    
	/**
	 * True only when the session exists, is active and its controller reports STATE_PLAYING; a -1
	 * from getPlaybackState counts as not playing.
	 */
	public boolean isMediaSessionPlaying() {
		
		boolean playing = mSession!=null && mSession.isActive();
		if(playing) {
			if(getPlaybackState()!=PlaybackState.STATE_PLAYING) playing = false;
		} 
		
		return playing;
	}
	
	/**
	 * Reads the state back through the session's own controller; -1 means no session, no
	 * controller or no readable state, since any exception, including one from a missing
	 * PlaybackState, is caught.
	 */
	public int getPlaybackState() {
		
		int playbackState = -1;
		
		try {
			if(mSession!=null) { 
				MediaController mediaPlayerController = getMediaController();
				
			    if(mediaPlayerController!=null) {
			    	playbackState = mediaPlayerController.getPlaybackState().getState();
			    }
	        }
			
		} catch (Exception e) {
		}
		
		return playbackState;
	}

	/**
	 * Android 12 and later take the receiver's ComponentName, and earlier versions take the
	 * PendingIntent from init; false passes null, which removes the receiver from the session.
	 */
	public void setMediaButtonReceiver(boolean enable) {

	        if (mSession != null) {

			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
				mSession.setMediaButtonBroadcastReceiver(enable ? new ComponentName(context.getPackageName(), MediaButtonReceiver.class.getName()) : null);
			else
		        mSession.setMediaButtonReceiver(enable ? pendingIntentReceiver : null);
            
			
	        }
	}
	
	/**
	 * Deactivates and releases the session but leaves mSession pointing at it, so mustRenew is
	 * what makes the next initMediaSession replace it.
	 */
	public void releaseMediaSession() {
		
        if (mSession != null) {
            
			try {
                mSession.setActive(false);
                setMediaButtonReceiver(true);  
                mSession.release();
				
			} catch (Exception e) {
			}                       
            
            mustRenew = true;
		}
	}
	
	AudioAttributes getAudioAttributes() {
		
		if(AUDIO_ATTRIBUTES == null) 
			AUDIO_ATTRIBUTES =
                    new AudioAttributes.Builder()
                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build();			

		return AUDIO_ATTRIBUTES;
	}
	
	/**
	 * Builds the session once, or again after releaseMediaSession, with the callback, local
	 * playback using music attributes, a fresh state builder and no button receiver; a failure
	 * here leaves mustRenew unchanged.
	 */
	public void initMediaSession() {
	        
		try {
			if(mSession == null || mustRenew) {
		        	
				mSession = new MediaSession(context, context.getPackageName()+".MediaButtonReceiver");
		        
				mediaSessionCallback = new MediaSessionCallback();
		        mSession.setCallback(mediaSessionCallback);

		        mSession.setPlaybackToLocal(getAudioAttributes());
		            
	            pStateBuilder = new PlaybackState.Builder()
	                .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP |
	                		PlaybackState.ACTION_PLAY | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS);
	            
	            setMediaButtonReceiver(false);
	            
            	mustRenew = false;
			}
		} catch (Exception e) {
		}            
    
	}

	/**
	 * setActive must come before setMusicState(MUSIC_START), because setMusicState only publishes
	 * to an active session.
	 */
	public void registerMediaSession() throws Exception {
	        
		initMediaSession();
		
	    if (mSession != null) {

			try {
		    
				setMediaButtonReceiver(false);

				mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

				mSession.setCallback(mediaSessionCallback);

				mSession.setActive(true);

				setMusicState(MUSIC_START);

			} catch (Exception e) {
			}

	    }
	    
	}


	/**
	 * STOPPED is published while the session is still active, since setMusicState skips inactive
	 * sessions; the button receiver and flags are dropped before deactivation.
	 */
	public void unRegisterMediaSession() throws Exception {
        if (mSession != null) {

			setMusicState(MUSIC_STOP);

			setMediaButtonReceiver(false);

			mSession.setFlags(0);

			mSession.setActive(false);
		}

	}
	

	/**
	 * This and getMediaController return null when there is no session.
	 */
	public MediaController.TransportControls getMediaControls() {
		
		MediaController.TransportControls mediaPlayercontrols = null;
		
        if (mSession != null) {
        	mediaPlayercontrols = mSession.getController().getTransportControls();
        }			        
        
        return mediaPlayercontrols;
		
	}//getMediaControls
	
	public MediaController getMediaController() {
		
		MediaController mediaPlayercontroller = null;
		
        if (mSession != null) {
        	mediaPlayercontroller = mSession.getController();
        }			        
        
        return mediaPlayercontroller;
		
	}
    
	public boolean isPlaying() {
		
		return mediaPlayer!=null && mediaPlayer.isPlaying();
		     	
	}
	
	/**
	 * Returns a configured but unprepared player, or null if the resource cannot be opened, so
	 * callers must prepare it.
	 */
	public MediaPlayer getMediaPlayer(int rawID) {
		
		// 0 selects the bundled silence resource.
		if(rawID==0) {
			rawID = R.raw.silence;
		}
		
		MediaPlayer mediaPlayer = null;
		
		AssetFileDescriptor fd = null;
		
		try {
			fd = context.getResources().openRawResourceFd(rawID);
			
			if (fd!=null) {
				mediaPlayer = new MediaPlayer();
                
				mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
 		   
			    fd.close();

			    AudioAttributes.Builder builder = new AudioAttributes.Builder();
			    
			    // These speech and voice-communication attributes apply to the player and differ
			    // from the music attributes given to the session.
			    builder.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH);

			    builder.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION);
			    
			    mediaPlayer.setAudioAttributes(builder.build());
			    
			    mediaPlayer.setScreenOnWhilePlaying(false);
			    
			    // A partial wake lock is held while playing so the CPU keeps running with the
			    // screen off; this needs the WAKE_LOCK permission.
			    mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
			    			    
			}
			
		} catch (Exception e) {
			// a player created before the failure is still returned
		} 
		
		return mediaPlayer;
	
	}
	
	/**
	 * Replaces any existing player and prepares the new one asynchronously; musicState stays STOP
	 * until onPrepared starts it and sets START.
	 */
	public void initMP() {
		
		try {
	    	if (mediaPlayer != null) endMP();
	    		
	    	mediaPlayer = getMediaPlayer(0);
             if (mediaPlayer != null) {
            	musicState = MUSIC_STOP;
					
				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

					@Override
					public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
						// Returning true marks the error handled, so MediaPlayer does not follow
						// it with onCompletion.
						musicState = MUSIC_STOP;
    			        return true;
    			    }
	    			    
	    		});
				
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mediaPlayer) {
						if(!WDService.isEnding()) {
							// Looping stays off so each end of the track reaches onCompletion,
							// which decides whether to restart; nothing starts once WDService is
							// ending.
							mediaPlayer.setLooping(false);
							musicState = MUSIC_START;
							mediaPlayer.start();
						}
					}
	    		        	
	    		});
				
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						if(!WDService.isEnding()) {
							// Example: with musicLoopEnable true and state START the track
							// restarts; if paused it rewinds to 0 without playing; any other state
							// stops it and records STOP, so the next START prepares again.
							if(musicLoopEnable && musicState==MUSIC_START) {
								mp.start();
								
							} else {
	    						if(musicState==MUSIC_PAUSE) {
	    							mp.seekTo(0);
	    							
	    						} else {
	    							musicState = MUSIC_STOP;
	    							mp.stop();
	    						}
	    					}
						}
					}
					
				});

				mediaPlayer.prepareAsync();
            }
						    			        
			} catch (Exception e) {
			} 

	}
	
	/**
	 * Releases the player if there is one, then publishes MUSIC_END (stopped, if the session is
	 * active) and sets END even when there was no player.
	 */
	public void endMP() {
		
		try {
	    	if (mediaPlayer != null) {
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
				musicState = MUSIC_END;
			}
			setPlaybackState(MUSIC_END); 
			musicState = MUSIC_END;
	    	
		} catch (Exception e) {
		} 
		
	}
	
	/**
	 * The parameter shadows the field: musicState is the requested value and this.musicState is
	 * the player's current one; only START, PAUSE and STOP act, while END and STANDBY do nothing.
	 */
	public void playMusic(int musicState) {
		
		try {
			
			switch(musicState) {
		
				case MUSIC_START:
					if(mediaPlayer==null) {
						initMP();
						 
					} else {
						if(mediaPlayer!=null && !mediaPlayer.isPlaying()) {
							
							
						    // Example: after MUSIC_STOP the player is stopped, so START calls
						    // prepareAsync and onPrepared later starts it and sets START; after
						    // MUSIC_PAUSE it resumes directly.
						    if(this.musicState == MUSIC_STOP) {
						    	mediaPlayer.prepareAsync();	
						    	
						    } else {
								mediaPlayer.start();
								this.musicState = musicState;
			    			}
							
						} else this.musicState = musicState;
						 
					}
					
    			    // Playing is published at once, even while the player is still preparing.
    			    setplaybackState(PlaybackState.STATE_PLAYING);
					
					break;
									
				case MUSIC_PAUSE:
					if(mediaPlayer!=null) mediaPlayer.pause();
					
					this.musicState = musicState;
				    
				    setplaybackState(PlaybackState.STATE_PAUSED);
	        	
	    		    break;
	    		    
				case MUSIC_STOP:

                    // A paused or completed player is stopped too, so a later start prepares it
                    // again; one already stopped, preparing or in error is left as it is.
                    if(mediaPlayer!=null && this.musicState!=MUSIC_STOP) mediaPlayer.stop();
                    
				    this.musicState = musicState;
				    
				    setplaybackState(PlaybackState.STATE_STOPPED);

					break;
					
			}
							
		} catch (Exception e) {
			// Any failure tears the player down and leaves the state at END.
			endMP();
		}
		
	}
	
}//class

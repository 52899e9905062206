/*
 * Drives one audio screen: it shows a playlist, forwards play, pause, seek and track choices to a
 * bound AudioService, and keeps download and cache state in step through a bound
 * AudioCacheService. The playlist is built directly from string-array resources when it is not
 * expandable; otherwise the Audio609922_PlaylistManager service loads it from a cached JSON file
 * or expands it, and the result comes back as a local broadcast to PlaylistManagerReceiver.
 * onStart binds both services and registers four local broadcast receivers, and onStop saves the
 * playlist, unbinds and unregisters them, so every callback here assumes it runs between those two
 * calls. Shuffle and repeat modes persist in a shared preferences file and are pushed into both
 * the local and the service's playlist. A long-press context menu sets tracks as ringtones through
 * a write-settings and storage permission chain, shares tracks, shows track info and manages
 * downloads.
 */
package com.ixtelix.khadiii.androapp2020;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity serves as click listener for the player buttons and as both track-click and
 * context-menu listener for the PlaylistAdapter, because refreshPlaylistAdapter passes this for
 * all three adapter callbacks.
 */
public class Audio609922 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	/**
	 * Static, so one checker is shared by every instance of this activity; only isParentReachable
	 * uses it.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
	/**
	 * Stays at its default until onToolbarSwatchReady receives a swatch colour other than -1.
	 */
	private int toolbarColor;
	/**
	 * Order matters: the controls stub is inflated and buttons wired before the RecyclerView is
	 * set up, activityIndex and saved state are read next, and only then is the playlist source
	 * chosen, because the cache age picked below depends on the restored dialog flags.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio609922_activity_title);
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the stub does not give the inflated root a new id, so the root keeps the
			// id its own layout declares.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlView = musicControlsStub.inflate();
			if (musicControlView == null)
			musicControlsStub.setVisibility(View.GONE);
		}
		// The buttons are cached in fields; updatePlayPauseButtons also looks them up lazily, so
		// either path may fill them first.
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) this.playButton.setOnClickListener(this);
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(this.pauseButton != null) this.pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);
		this.playlistView = (RecyclerView) findViewById(R.id.recycler);
		this.playlistView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.playlistView.setLayoutManager(this.layoutManager);
		// Finds this activity's position in the activity_000_classes array by comparing the full
		// class name with package plus "." plus each entry. Example: if entry 3 plus the package
		// prefix equals this class name, activityIndex becomes 3; if nothing matches it stays -1.
		// The index feeds ActivityTitles.getTitle when share text falls back to the screen title.
		if (this.activityIndex == -1) {
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String thisClassName = getClass().getName();
			String packageName = getPackageName() + ".";

			int index = -1;
			for (int i = 0; i < classNames.length; i++) {
				if (thisClassName.equals(packageName + classNames[i])) {
					index = i;
					break;
				}
			}
			this.activityIndex = index;
		}
		// restoring becomes true when the track-info dialog was open or a track-info fetch was
		// pending; either case makes the cache age passed below zero instead of a day.
		boolean restoring = false;
		if (savedInstanceState != null) {
			// The keys read here must match the ones written in onSaveInstanceState, including the
			// "LastBad7Html" key used for lastBadHtml.
			restoring = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoring;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null) restoring = true;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// A restored status text is shown at once; updatePlayerUi later leaves it in place
			// until both the playlist and the service are back.
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra yields -1, meaning no track should auto-play; a value of 0 or more
			// is consumed by refreshPlaylistAdapter or playerConnection, whichever runs once the
			// service is bound.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		this.autoPlayPending = false;
		// When the playlist manager is idle, an expandable playlist is requested from the cache
		// and a fixed one is built right here. When the manager is already loading or expanding,
		// no new request is sent; the pending result arrives through PlaylistManagerReceiver, and
		// the spinner is shown only while it expands.
		if (!Audio609922_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms is the maximum cache age on a fresh start;
				// while restoring, 0 is passed as the age limit instead.
				long cacheTimeMillis = (!this.showingTrackInfo && !restoring) ? 24 * 60 * 60 * 1000L : 0L; // cache for 24 hours
				loadPlaylistFromCache(cacheTimeMillis);
			} else {
				// The name given here must match the one in requestPlaylistExpand, and the four
				// arrays must stay parallel, one entry per track in files, titles, descriptions
				// and types.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.playlistName = "Audio609922/playlist_1050423_886711_609922";
				playlistExpander.expandState = Playlist.PlaylistExpander.ExpandState.LOCAL;
				Resources localizedResources = getResources();
				playlistExpander.setTracks(localizedResources.getStringArray(R.array.Audio609922_track_files), localizedResources.getStringArray(R.array.Audio609922_track_titles), localizedResources.getStringArray(R.array.Audio609922_track_descriptions), localizedResources.getStringArray(R.array.Audio609922_track_types));
				playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.activityClassName = getClass().getName();
				this.playlist = playlistExpander.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// Only on a fresh start are the flags recomputed; after recreation the values
				// restored from the bundle are kept so the refresh action survives.
				this.playlistExpandable = this.needRefreshAction = Playlist.isExpandable(this);
			}
			if (Audio609922_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}
		// -1 asks applyThemeColors to take the accent colour from the toolbar theme rather than
		// from a swatch.
		applyThemeColors(-1);
	}

	protected void onDestroy() {
		// Cancels any running track-info fetch and drops the pending item and service reference
		// before the activity is destroyed.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Writes every value onCreate reads back; the dialog's scroll offset is only read live while
	 * the info dialog is showing, otherwise no TrackInfoScrollY entry is written and onCreate
	 * restores it as 0.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Re-reads the playback mode, binds the player and cache services, and registers the four
	 * local receivers. Each step is guarded by a flag or null field so a repeated onStart without
	 * onStop does not bind or register twice.
	 */
	protected void onStart() {
		super.onStart();
		this.streamMode = PodcastPreferences.getPlaybackMode(this);
		// serviceBinding covers the gap between bindService and onServiceConnected, so a second
		// onStart in that gap does not bind again.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent serviceIntent = new Intent("com.ixtelix.khadiii.androapp2020.audio.action.START", null, this, AudioService.class);
			// Player type 0 matches the value the play and play-now intents elsewhere in this
			// class send.
			serviceIntent.putExtra("com.ixtelix.khadiii.androapp2020.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheServiceBound) {
			bindService(new Intent("com.example.androapp2020.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.ixtelix.khadiii.androapp2020.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.ixtelix.khadiii.androapp2020.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.ixtelix.khadiii.androapp2020.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.ixtelix.khadiii.androapp2020.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.ixtelix.khadiii.androapp2020.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
			}
		}
		if (this.ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.ixtelix.khadiii.androapp2020.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ixtelix.khadiii.androapp2020.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(Audio609922_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			playlistFilter.addAction(Audio609922_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
			playlistFilter.addAction(Audio609922_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			playlistFilter.addAction(Audio609922_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			playlistFilter.addAction(Audio609922_PlaylistManager.BROADCAST_ERROR);
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
			}
		}
		if (this.cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.example.androapp2020.AudioCache.broadcast.LOADED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.cacheReceiver = new AudioCacheServiceReceiver();
			this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
		}
		// Usually runs before the service connects and so shows the idle state; playerConnection
		// calls it again once the service is bound.
		updatePlayerUi();
	}

	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved here unless the manager is already saving or expanding,
		// so a save never overlaps one in flight.
		if (this.playlistExpandable && !Audio609922_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Unbinds first and then unregisters receivers and nulls them, so the next onStart sees
		// null fields and registers fresh receivers.
		if (this.cacheServiceBound) {
			unbindService(this.cacheConnection);
			this.cacheServiceBound = false;
		}
		if (this.serviceBound) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		if (this.cacheReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}
		// Cached views are dropped so the next updatePlayerUi or setTrackTitle looks them up
		// again.
		this.trackTitleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onPause() {
		super.onPause();
		// Writes the list scroll position and the player state to this activity's private
		// preferences; refreshPlaylistAdapter reads listIndex back.
		savePlaylistState();
		this.retainingInstance = false;
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	protected void onRestart() {
		super.onRestart();
		// For expandable playlists the manager's stored status decides the refresh: EXPANDED
		// re-expands from resources, SAVED reloads the JSON file with a one-day age limit, and any
		// other status changes nothing.
		if (this.playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio609922_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				requestPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				long cacheTimeMillis = 24 * 60 * 60 * 1000L; // cache for 24 hours
				loadPlaylistFromCache(cacheTimeMillis);
			}
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onUserLeaveHint() {
	}

	public String[] getParentClassNamesArray() {
		// Same array onCreate scans to compute activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * True from showTrackInfo until the info dialog is dismissed with OK or cancelled; saved so
	 * the dialog contents survive recreation.
	 */
	boolean showingTrackInfo;

	int trackInfoScrollY;

	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * The item whose info is being fetched while progress dialog 3 shows; cleared when the fetch
	 * ends, fails or is cancelled.
	 */
	AudioItem pendingTrackInfoItem;

	TrackInfoTask trackInfoTask;

	/**
	 * URI of the live stream whose last info query came back empty; isNewHtml compares against it
	 * so that stream is not queried again.
	 */
	volatile String lastBadHtml;

	/**
	 * Reads REPEAT_MODE from the audio preferences with OFF as the default; the fallback chain of
	 * playlist, service, then OFF only applies when the preferences object is null. An unknown
	 * stored name makes Enum.valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat = null;
		SharedPreferences shared = getAudioPreferences();
		if (shared != null) {
			String repeatName = shared.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeat = Playlist.RepeatMode.valueOf(repeatName);
		}
		if (repeat == null) {
			if (this.playlist != null) {
				repeat = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				repeat = this.audioService.getRepeatMode();
			} else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		return repeat;
	}

	/**
	 * Registered in onStart for the cache LOADED broadcast, which follows the merge started from
	 * cacheConnection.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			// A cache file finished loading or merging after the pass may have run: run it again.
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
				cacheSyncTask = null;
			}
			startCacheSync();
		}
	}

	/**
	 * Id 2 fills the track-info dialog from the trackInfo fields; id 3 starts fetching info for
	 * pendingTrackInfoItem while the progress dialog shows.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title falls back to the track_has_no_title string instead of hiding
					// the section like the other fields.
					textView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
				}
				// Each of the five sections follows the same rule: a null or empty value hides its
				// heading, divider line and text, and a non-empty value shows all three with the
				// text filled in.
				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new description is laid out;
							// scrolling straight away would measure the old content and could
							// clamp the restored offset.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = this.pendingTrackInfoItem;
			if (item != null) {
				// Live streams are queried only if their URI differs from the last one that
				// returned nothing; otherwise empty metadata is shown at once without a network
				// call.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						this.pendingTrackInfoItem = item;
						TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
							public void onTrackInfoLoaded(StreamMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						};
						this.trackInfoTask = new StreamInfoTask(trackInfoListener);
						this.trackInfoTask.execute(new String[] { item.uri });
					} else {
						StreamMetadata metadata = StreamMetadata.empty();
						showTrackInfo(item, metadata);
					}
				} else {
					this.pendingTrackInfoItem = item;
					TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
						public void onTrackInfoLoaded(StreamMetadata metadata) {
							showTrackInfo(item, metadata);
						}
					};
					// Assets are opened relative to the playlist folder. Example: folder "music"
					// and uri "a.mp3" open "music/a.mp3"; a null or empty folder opens "a.mp3"
					// directly.
					if (item.isAsset()) {
						this.trackInfoTask = new AssetInfoTask(trackInfoListener);
						try {
							String itemFileName = item.uri;
							String itemFolderName = this.playlist.folder;
							String assetName;
							if (itemFolderName != null && !"".equals(itemFolderName)) {
								assetName = itemFolderName + "/" + itemFileName;
							} else {
								assetName = itemFileName;
							}
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetName);
							this.trackInfoTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
						} catch (IOException ex) {
							// On an open failure the fetch state is cleared and empty metadata is
							// shown, so the progress dialog is still replaced by the info dialog.
							ex.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									public void run() {
										showTrackInfo(item, StreamMetadata.empty());
									}
								});
							}
						}
					} else {
						this.trackInfoTask = new RemoteInfoTask(trackInfoListener);
						this.trackInfoTask.execute(new String[] { item.uri });
					}
				}
			} else if (this.handler != null) {
				// With no item to fetch, the progress dialog is removed on a later loop pass
				// rather than left spinning.
				this.handler.post(new Runnable() {
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Clears the fetch state at once, then on the handler replaces progress dialog 3 with info
	 * dialog 2. Only null or the very instance StreamMetadata.empty() returns counts as no
	 * metadata, because the comparison is by identity. Artist, album and year are set empty so
	 * their sections are hidden, and the scroll offset restarts at 0.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata info) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					String shoutcastInfo;
					if (info == null || info == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
						// A live stream whose query came back empty is shown at once next time.
						if (item.type.isLiveStream()) lastBadHtml = item.uri;
					} else {
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// Example: title "Radio" and song "Tune" give "Radio", a blank line,
							// then "Tune" when the line separator is a single newline.
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Builds five lines: online or offline status, current listeners against
						// the limit, peak, maximum, and bitrate, each from its string resource.
						shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.listenerLimit) + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private boolean isNewHtml(String htmlURL) {
		// A null URI returns false, so a live stream without a URI goes straight to empty
		// metadata.
		return htmlURL != null && !htmlURL.equals(this.lastBadHtml);
	}

	/**
	 * Asks the manager service to load the JSON file if it is no older than the given age; the
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver turns
	 * NOT_LOADED into an expand request.
	 */
	private void loadPlaylistFromCache(long maxCacheAgeMillis) {
		Intent loadPlaylistIntent = new Intent(Audio609922_PlaylistManager.ACTION_LOAD, null, this, Audio609922_PlaylistManager.class);
		loadPlaylistIntent.putExtra(Audio609922_PlaylistManager.EXTRA_FILENAME, "Audio609922_playlist.json");
		loadPlaylistIntent.putExtra(Audio609922_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxCacheAgeMillis);
		startService(loadPlaylistIntent);
	}

	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining state; onPause clears the flag again.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	protected void onToolbarSwatchReady(int color1, int color2) {
		// -1 means the swatch had no first colour, so the controls keep their background; color2
		// passes through to applyThemeColors, where -1 selects the theme colour.
		if (color1 != -1) {
			this.toolbarColor = color1;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(color2);
	}

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio609922_activity_title);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	private static String getEventPrefix() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Walks the playlist on a background thread and reconciles each cached entry with the files on
	 * storage and with what the player is doing; it returns whether anything changed so
	 * onPostExecute can redraw the list. It reads the activity's playlist and services directly,
	 * so the activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio609922 activity;

		protected final Object doInBackground(Object[] voidParams) {
			String url;
			boolean playingCurrentPlaylist;
			AudioItem currentItem;
			AudioItem item;
			boolean current;
			CacheItem cacheItem;
			boolean mediaFound;
			CacheItem.State cacheState;
			boolean modified = false;
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				String storageState = Environment.getExternalStorageState();
				// Read-only media still counts as mounted because this pass only checks whether
				// files exist.
				boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				boolean allowDownloads = ConnectivityChecker.isDownloadAllowed();
				if (this.activity.audioService != null) {
					// Only when the service plays this same playlist is its current item used;
					// otherwise AudioItem.empty() stands in so no track is treated as current.
					playingCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					if (playingCurrentPlaylist) {
						currentItem = this.activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int count = this.activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						item = this.activity.playlist.getItem(i);
						if (item != null) {
							url = item.uri;
							current = false;
							if (currentItem != null && item.uri != null && currentItem.uri != null) {
								// URIs are normalized and compared without case, so two spellings
								// of the same address count as the current track.
								current = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
							}
							if (this.activity.cacheService.hasItem(url)) {
								cacheItem = this.activity.cacheService.getItem(url);
								// Entries flagged downloaded whose file is gone are unpinned;
								// entries in DOWNLOADED state without the flag are pinned when the
								// file exists and reset to NONE when it does not.
								if (cacheItem.downloaded) {
									if (mediaMounted && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(this.activity.cacheService.getCachePath(cacheItem.fileName));
										mediaFound = file.exists();
									} else {
										mediaFound = false;
									}
									if (!mediaFound) {
										this.activity.cacheService.setItemPinned(url, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									if (mediaMounted && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(this.activity.cacheService.getCachePath(cacheItem.fileName));
										mediaFound = file.exists();
									} else {
										mediaFound = false;
									}

									if (mediaFound) {
										this.activity.cacheService.setItemPinned(url, true);
									} else {
										this.activity.cacheService.setItemStatus(url, CacheItem.State.NONE);
									}
									modified = true;
								}
								cacheState = cacheItem.state;
								// Queued entries start downloading only when downloads are allowed
								// and the item is cacheable and not a live stream; entries marked
								// playing or streaming that are no longer the current track are
								// set to STOPPED.
								if (allowDownloads && cacheState == CacheItem.State.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										this.activity.cacheService.download(item.uri);
									}
								} else if ((cacheState == CacheItem.State.PLAYING || cacheState == CacheItem.State.STREAMING) && (!playingCurrentPlaylist || !current)) {
									this.activity.cacheService.setItemStatus(url, CacheItem.State.STOPPED);
									modified = true;
								}
							}
							// The current track's state then follows the player: STREAMING or
							// PLAYING while playing, PAUSED while paused, and untouched when
							// stopped.
							if (playingCurrentPlaylist && current) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setItemStatus(url, CacheItem.State.STREAMING);
									} else {
										this.activity.cacheService.setItemStatus(url, CacheItem.State.PLAYING);
									}
									modified = true;
								} else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setItemStatus(url, CacheItem.State.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the file checks run, because playing states
					// cannot be judged.
					int count = this.activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						item = this.activity.playlist.getItem(i);
						if (item != null) {
							url = item.uri;
							if (this.activity.cacheService.hasItem(url)) {
								cacheItem = this.activity.cacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (mediaMounted && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(this.activity.cacheService.getCachePath(cacheItem.fileName));
										mediaFound = file.exists();
									} else {
										mediaFound = false;
									}
									if (!mediaFound) {
										this.activity.cacheService.setItemPinned(url, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									if (mediaMounted && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
										File file = new File(this.activity.cacheService.getCachePath(cacheItem.fileName));
										mediaFound = file.exists();
									} else {
										mediaFound = false;
									}
									if (mediaFound) {
										this.activity.cacheService.setItemPinned(url, true);
									} else {
										this.activity.cacheService.setItemStatus(url, CacheItem.State.NONE);
									}
									modified = true;
								}
							}
						}
					}
				}
			}
			return modified;
		}

		protected final void onCancelled() {
		}

		protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean) result;
			// A cancelled pass leaves the adapter alone, since its result may describe a playlist
			// that has already been replaced.
			if (!isCancelled()) {
				if (modified && this.activity.playlistView != null) {
					RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Adopts playlists delivered by the manager service and reacts to its errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;
			if (Audio609922_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)) {
				// Decided before the playlist is replaced: the service is handed the new list only
				// when it is bound and holds no playlist or one that isSameAs the current one, so
				// a different playlist the service is playing is not overwritten.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded playlist takes the modes from preferences, is synced with the
				// service, shown, and saved back to the JSON file; then the player UI refreshes
				// and the time display starts blinking if this playlist is paused.
				Playlist loadedPlaylist = Audio609922_PlaylistManager.getCurrentPlaylist(); // Can be null
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
						if (blinker != null) {
							if (!blinker.running) {
								blinker.handler.postDelayed(blinker.runnable, blinker.interval);
								blinker.running = true;
							}
						}
					}
				}
			} else if (Audio609922_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				requestPlaylistExpand();
			} else if (Audio609922_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio609922_PlaylistManager.getCurrentPlaylist(); // Can be null
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if (!Audio609922_PlaylistManager.BROADCAST_PLAYLIST_SAVED.equals(action)) {
				if (Audio609922_PlaylistManager.BROADCAST_ERROR.equals(action)) {
					String status = intent.getStringExtra(Audio609922_PlaylistManager.EXTRA_STATUS);
					if (status != null) {
						switch (PlaylistStatus.valueOf(status)) {
							case ERROR_LOADING:
							case ERROR_SAVING:
							default:
								break;
							case ERROR_EXPANDING:
								stopRefreshAnimation();
								break;
						}
					}
				}
			}
		}
	}

	// Hands the newly loaded playlist to the audio service, keeping the current track selected where possible.
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// By the time this runs, this.playlist already points at newPlaylist, so the check below
		// compares the incoming list with the service's list. They count as unchanged when they
		// are the same object or when all ten fields compared below are equal.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				Playlist current = this.playlist;
				boolean unchanged = true;
				if (current != servicePlaylist) {
					if (current instanceof Playlist) {
						if (!EqualsUtil.equal(servicePlaylist.title, current.title) || !EqualsUtil.equal(servicePlaylist.id, current.id) || !EqualsUtil.equal(servicePlaylist.ownerClassName, current.ownerClassName) || !EqualsUtil.equal(servicePlaylist.folder, current.folder) || !EqualsUtil.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !EqualsUtil.equal(servicePlaylist.loadMode, current.loadMode) || !EqualsUtil.equal(servicePlaylist.repeatMode, current.repeatMode) || !EqualsUtil.equal(servicePlaylist.expandState, current.expandState) || !EqualsUtil.equal(servicePlaylist.items, current.items) || !EqualsUtil.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
							unchanged = false;
						}
					} else {
						unchanged = false;
					}
				}
				// A changed list that isSameAs rejects is not handed over at all; the service
				// keeps playing its own list.
				if (!unchanged) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the service's current
					// item; otherwise the current item is searched for in the new list, first by
					// equals and then by URI ignoring case. Example: the service plays "A.mp3" and
					// the new list holds "a.mp3" at position 4, so index becomes 4.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						index = -1;
						AudioItem serviceItem = this.audioService.getCurrentItem();
						if (serviceItem != null) {
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (serviceItem.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							if (index == -1) {
								String serviceUri = serviceItem.uri;
								if (newPlaylist.items != null && serviceUri != null) {
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++) {
										if (serviceUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list inherits the player state, so the adapter can mark the playing row
				// correctly.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from the system write-settings screen opened by
		// requestWriteSettingsPermission; if the grant now holds, the remembered ringtone request
		// moves on to the storage permission step, otherwise it is dropped.
		if (requestCode == 50) { // WRITE_SETTINGS
			if (canWriteSettings()) {
				if (this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
					requestStoragePermissionAndSet(this.pendingPermissionRequest, this.pendingPermissionTrack);
				}
			} else {
				this.pendingPermissionRequest = -1;
				this.pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * On connect it makes "audio_cache.dat" the open cache: a different named cache is saved and
	 * unloaded first, a cache open under an empty name leads to openCache with true, and no open
	 * cache leads to openCache with false. Then the per-activity cache file is merged in through
	 * AudioCacheLoader unless it is flagged not found or already current, and a cache sync pass is
	 * started.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			AudioCacheService audioCacheService = cacheService;
			if ("audio_cache.dat".length() > 0) {
				if (audioCacheService.currentCache != null) {
					if (!"audio_cache.dat".equals(audioCacheService.currentFileName)) {
						if (audioCacheService.currentFileName != null && audioCacheService.currentFileName.length() > 0) {
							audioCacheService.saveCache(audioCacheService.currentFileName);
							audioCacheService.unloadCache(audioCacheService.currentFileName);
							audioCacheService.openCache("audio_cache.dat", false);
						} else {
							audioCacheService.openCache("audio_cache.dat", true);
						}
					}
				} else {
					audioCacheService.openCache("audio_cache.dat", false);
				}
			}
			if ("Audio609922_cache.dat".length() > 0) {
				if (!AudioCacheService.isNotFound(audioCacheService, "Audio609922_cache.dat") && !"Audio609922_cache.dat".equals(audioCacheService.currentFileName)) {
					Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
					intent.putExtra("com.example.androapp2020.extra.FILENAME", "Audio609922_cache.dat");
					intent.putExtra("com.example.androapp2020.extra.MERGE_AND_DELETE", true);
					audioCacheService.startService(intent);
				}
			}
			startCacheSync();
		}

		public void onServiceDisconnected(ComponentName arg0) {
			// cacheService itself is kept; only the bound flag and the pending loader are reset.
			cacheServiceBound = false;
			pendingLoader = null;
		}
	};

	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			Intent audioIntent;
			// Play hands this playlist to the service and sends the play action with the current
			// index, or 0 when there is no playlist.
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;

					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					if (this.playlist != null) {
						intent.putExtra("com.ixtelix.khadiii.androapp2020.extra.TRACK_INDEX", this.playlist.getCurrentIndex());
					} else {
						intent.putExtra("com.ixtelix.khadiii.androapp2020.extra.TRACK_INDEX", 0);
					}

					intent.putExtra("com.ixtelix.khadiii.androapp2020.extra.PLAYER_TYPE", 0);
					this.startService(intent);

					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					audioIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(audioIntent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					audioIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(audioIntent);
				}
			} else if (id == R.id.prev) {
				// Prev and next go through the service only when it is playing this playlist;
				// otherwise only the local selection moves and the list is redrawn, without
				// starting playback.
				if (isPlayingCurrentPlaylist()) {
					// Audio is already playing, just change to the previous audio
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					// Audio is already playing, just move ahead
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (this.playlist != null) {
						this.playlist.next(Playlist.Trigger.MANUAL);
						RecyclerView.Adapter adapter = this.playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE; any other mode switches to SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
				// mode.
				switch (repeatMode) {
					case OFF: {
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/**
	 * Context menu group ids, one per action; the menu item id carries the track index. The
	 * ringtone, notification and alarm values also serve as permission request codes, so
	 * onRequestPermissionsResult can tell which sound type was being set.
	 */
	private static final int MENU_BASE_RINGTONE = 1;
	private static final int MENU_BASE_NOTIFICATION_SOUND = 2;
	private static final int MENU_BASE_ALARM_SOUND = 3;
	private static final int MENU_BASE_SHARE = 4;
	private static final int MENU_BASE_INFO = 6;
	private static final int MENU_BASE_PLAY_NOW = 11;
	private static final int MENU_BASE_DOWNLOAD_SELECTED = 12;
	private static final int MENU_BASE_CANCEL_SELECTED = 13;
	private static final int MENU_BASE_SET_AS_CURRENT = 14;
	private static final int MENU_BASE_PLAY_PAUSE = 15;
	private static final int MENU_BASE_PAUSE_SELECTED = 16;
	private static final int MENU_BASE_STOP_SELECTED = 17;
	private static final int MENU_BASE_RESET_POSITION = 18;
	private static final int MENU_BASE_DELETE_SELECTED = 19;

	/**
	 * The sound type and track index of a ringtone request waiting on a permission; -1 in both
	 * means none, and every denial or completion path resets them.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band, 1999)"; a
	 * shareable URI is then appended after a space. An item without a title yields only its URI,
	 * or an empty string when that is missing too, before being wrapped in the listening_to
	 * string.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String itemText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					String metadataInfo = title + " (";
					if (haveArtist) {
						metadataInfo += artist;
						if (haveAlbum) {
							metadataInfo += ", " + album;
						}
						if (haveYear) {
							metadataInfo += ", " + year;
						}
					} else {
						if (haveAlbum) {
							metadataInfo += album;
							if (haveYear) {
								metadataInfo += ", " + year;
							}
						} else {
							if (haveYear) {
								metadataInfo += year;
							}
						}
					}
					title = metadataInfo + ")";
				}
				if (audioItem.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				itemText = title;
			} else {
				String audioURL = audioItem.uri;
				if (audioURL != null && audioURL.length() > 0) {
					itemText = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, itemText);
	}

	private boolean canWriteSettings() {
		// Before Android M apps could write system settings without this grant, so true is
		// returned there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
		// One listener serves both buttons and tells them apart by which; dismissing with back or
		// outside touch goes to the cancel listener instead.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(onCancelListener).create().show();
	}

	private void showToast(String message) {
		// One Toast is reused, so a new message replaces the visible one instead of queueing; null
		// or empty messages show nothing.
		if (message != null && message.length() > 0) {
			if (this.statusToast == null) {
				this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.statusToast != null) {
				this.statusToast.setText(message);
				this.statusToast.show();
			}
		}
	}

	/**
	 * Remembers the request, then asks the user; OK opens the system write-settings screen for
	 * this package with request code 50, which returns in onActivityResult, and any other answer
	 * or a cancel clears the request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int index) {
		this.pendingPermissionRequest = ringtoneType;
		this.pendingPermissionTrack = index;
		String intentText = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.ixtelix.khadiii.androapp2020"));
						startActivityForResult(settingsIntent, 50);
						break;
					}
					default: {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		};
		showConfirmDialog(intentText, listener, onCancelListener);
	}

	/**
	 * Without storage permission it either explains first or asks at once, using the sound type as
	 * request code; with permission already held it maps the menu constant to the matching
	 * RingtoneManager type, sets the sound directly and clears the pending request.
	 */
	private void requestStoragePermissionAndSet(int ringtoneType, int index) {
		this.pendingPermissionRequest = ringtoneType;
		this.pendingPermissionTrack = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String intentText = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Request the permission
								ActivityCompat.requestPermissions(Audio609922.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							}
							default: {
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				};
				showConfirmDialog(intentText, listener, onCancelListener);
			} else {
				// No explanation needed, request the permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// Permission has already been granted, set ringtone now.
			int type;
			switch (ringtoneType) {
				case MENU_BASE_RINGTONE: {
					type = RingtoneManager.TYPE_RINGTONE;
					setRingtone(index, type);
					break;
				}
				case MENU_BASE_NOTIFICATION_SOUND: {
					type = RingtoneManager.TYPE_NOTIFICATION;
					setRingtone(index, type);
					break;
				}
				case MENU_BASE_ALARM_SOUND: {
					type = RingtoneManager.TYPE_ALARM;
					setRingtone(index, type);
					break;
				}
			}
			this.pendingPermissionRequest = -1;
			this.pendingPermissionTrack = -1;
		}
	}

	/**
	 * The track comes from pendingPermissionTrack saved before the request; a denied or empty
	 * result sets nothing, and the pending pair is cleared on every path, including the request
	 * codes passed to super.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int type;
		switch (requestCode) {
			case MENU_BASE_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted, set ringtone now.
					type = RingtoneManager.TYPE_RINGTONE;
					setRingtone(this.pendingPermissionTrack, type);
				}
				break;
			}
			case MENU_BASE_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted, set ringtone now.
					type = RingtoneManager.TYPE_NOTIFICATION;
					setRingtone(this.pendingPermissionTrack, type);
				}
				break;
			}
			case MENU_BASE_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted, set ringtone now.
					type = RingtoneManager.TYPE_ALARM;
					setRingtone(this.pendingPermissionTrack, type);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Clear pending permission info and leave.
		this.pendingPermissionRequest = -1;
		this.pendingPermissionTrack = -1;
	}

	@Override
	public final void onTrackClick(int index) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Items are added with the action as group and the track index as id. Info needs an item,
		// the ringtone entry also needs telephony, and everything after the share entry needs an
		// item. Pause replaces Play only when this track is current in the service's playlist and
		// playing; Stop appears when it is current and not stopped.
		if (this.playlist == null || !this.playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = this.playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_BASE_INFO, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (this.ringtoneAllowed && hasTelephony()) {
			menu.add(MENU_BASE_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (this.notificationAllowed) {
			menu.add(MENU_BASE_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (this.alarmAllowed) {
			menu.add(MENU_BASE_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (this.shareAllowed) {
			menu.add(MENU_BASE_SHARE, index, 0, R.string.audio_context_menu_share);
		}
		if (item == null) return;
		boolean isPlayingThis = isPlayingCurrentPlaylist() && this.playlist.isCurrentIndex(index);
		if (!this.playlist.isCurrentIndex(index)) {
			menu.add(MENU_BASE_SET_AS_CURRENT, index, 0, R.string.audio_context_menu_set_as_current);
		}
		if (isPlayingThis && this.audioService.isPlaying()) {
			menu.add(MENU_BASE_PAUSE_SELECTED, index, 0, R.string.audio_context_menu_pause);
		} else {
			menu.add(MENU_BASE_PLAY_PAUSE, index, 0, R.string.audio_context_menu_play);
		}
		if (isPlayingThis && !this.audioService.isStopped()) {
			menu.add(MENU_BASE_STOP_SELECTED, index, 0, R.string.audio_context_menu_stop);
		}
		// Reset position needs the player bound and either this track current in the service's
		// playlist or a cache service to clear saved progress in.
		if (this.audioService != null && (isPlayingThis || this.cacheService != null)) {
			menu.add(MENU_BASE_RESET_POSITION, index, 0, R.string.audio_context_menu_reset_position);
		}
		// Only cacheable non-live items get download entries: cancel while queued or downloading,
		// delete once cached, otherwise download and play-now.
		if (item.isCacheable() && !item.type.isLiveStream()) {
			CacheItem.State state = this.cacheService != null && this.cacheService.currentCache != null ? this.cacheService.currentCache.getState(item.uri) : CacheItem.State.NONE;
			if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
				menu.add(MENU_BASE_CANCEL_SELECTED, index, 0, R.string.audio_context_menu_cancel_download);
			} else if (this.cacheService != null && this.cacheService.isCached(item.uri)) {
				menu.add(MENU_BASE_DELETE_SELECTED, index, 0, R.string.audio_context_menu_delete_download);
			} else {
				menu.add(MENU_BASE_DOWNLOAD_SELECTED, index, 0, R.string.audio_context_menu_download);
				menu.add(MENU_BASE_PLAY_NOW, index, 0, R.string.audio_context_menu_play_now);
			}
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// -1 means the item carries no track index, so it goes straight to super.
		if (itemId != -1) {
			int groupId = item.getGroupId();
			Intent generatedIntent = null;
			switch (groupId) {
				case MENU_BASE_RINGTONE: {
					// Each sound type first checks the write-settings grant; with it the storage
					// step runs, without it the user is sent to the system screen first.
					if (this.ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(MENU_BASE_RINGTONE, itemId);
						} else {
							requestWriteSettingsPermission(MENU_BASE_RINGTONE, itemId);
						}
						return true;
					}
					break;
				}
				case MENU_BASE_NOTIFICATION_SOUND: {
					if (this.notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(MENU_BASE_NOTIFICATION_SOUND, itemId);
						} else {
							requestWriteSettingsPermission(MENU_BASE_NOTIFICATION_SOUND, itemId);
						}
						return true;
					}
					break;
				}
				case MENU_BASE_ALARM_SOUND: {
					if (this.alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(MENU_BASE_ALARM_SOUND, itemId);
						} else {
							requestWriteSettingsPermission(MENU_BASE_ALARM_SOUND, itemId);
						}
						return true;
					}
					break;
				}
				case MENU_BASE_SHARE: {
					if (this.shareAllowed) {
						int errorId = 0;
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null) {
								String shareText = buildListeningText(audioItem);
								if (shareText.length() == 0) {
									String audioTitle = ActivityTitles.getTitle(this, this.activityIndex);
									shareText = getString(R.string.listening_to, audioTitle);
								}
								generatedIntent = new Intent(Intent.ACTION_SEND);
								generatedIntent.setType("text/plain");
								generatedIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								errorId = R.string.error_could_not_get_selected_item;
							}
						} else {
							errorId = R.string.error_no_playlist;
						}
						if (errorId != 0) {
							Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
						}
						if (generatedIntent != null) {
							startActivity(generatedIntent);
							return true;
						}
					}
					break;
				}
				case MENU_BASE_INFO: {
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null) {
							// Setting the pending item before showDialog(3) matters, because
							// onPrepareDialog reads it to start the fetch.
							this.pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					return true;
				}
				case MENU_BASE_PLAY_NOW: {
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null) {
							if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
								// Play-now downloads the track and lets the cache service start
								// playback afterwards through a PendingIntent carrying the track
								// index, playlist id, manager prefix, title and a nested intent
								// that reloads this playlist's JSON file. Each PendingIntent takes
								// a fresh code from RequestCodeGenerator.
								int requestId = RequestCodeGenerator.next();
								Playlist currentPlaylist = this.playlist;
								String title = audioItem.title;
								Intent playNowIntent = new Intent("com.ixtelix.khadiii.androapp2020.audio.action.PLAY", null, this, AudioService.class);
								playNowIntent.putExtra("com.ixtelix.khadiii.androapp2020.extra.TRACK_INDEX", itemId);
								playNowIntent.putExtra("com.ixtelix.khadiii.androapp2020.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									playNowIntent.putExtra("com.ixtelix.khadiii.androapp2020.extra.PLAYLIST_ID", currentPlaylist.id);
								}

								playNowIntent.putExtra("com.ixtelix.khadiii.androapp2020.extra.PLAYLIST_MANAGER_PREFIX", Audio609922_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playNowIntent.putExtra("com.ixtelix.khadiii.androapp2020.extra.TITLE", title);
								}
								Intent intent = Audio609922_PlaylistManager.createLoadIntent(this, "Audio609922_playlist.json");
								playNowIntent.putExtra("com.ixtelix.khadiii.androapp2020.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), intent, 0));

								PendingIntent pendingPlayNowIntent = PendingIntent.getService(this, requestId, playNowIntent, 0);
								if (pendingPlayNowIntent != null) {
									if (this.cacheService != null) {
										this.cacheService.downloadWithOptions(audioItem.uri, false, true, pendingPlayNowIntent);
									} else {
										Intent startIntent = new Intent("com.example.androapp2020.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										startIntent.putExtra("com.example.androapp2020.extra.FROM_URI", audioItem.uri);
										startIntent.putExtra("com.example.androapp2020.extra.AUTOPLAY", true);
										startIntent.putExtra("com.example.androapp2020.extra.AUTOPLAY_INTENT", pendingPlayNowIntent);
										startService(startIntent);
									}
									getEventPrefix();
									getActivityTitleForAnalytics();
									return true;
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									return true;
								}
							}
						}
					}
					break;
				}
				case MENU_BASE_SET_AS_CURRENT:
				// Both set-as-current and play start the chosen track through playTrack.
				case MENU_BASE_PLAY_PAUSE: {
					playTrack(itemId);
					getEventPrefix();
					getActivityTitleForAnalytics();
					return true;
				}
				case MENU_BASE_PAUSE_SELECTED: {
					// Pause and stop act only when the service plays this playlist and the chosen
					// row is its current track; both zero the start position and turn off
					// auto-resume first.
					if (this.audioService != null && this.playlist != null) {
						boolean playlistIdentical = this.playlist.isSameAs(this.audioService.getPlaylist());
						boolean matchesSelectedIndex = playlistIdentical && this.playlist.isCurrentIndex(itemId);
						if (playlistIdentical && matchesSelectedIndex) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoResume(false);
							Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
							startService(pauseIntent);
							return true;
						}
					}
					break;
				}
				case MENU_BASE_STOP_SELECTED: {
					if (this.audioService != null && this.playlist != null) {
						boolean playlistIdentical = this.playlist.isSameAs(this.audioService.getPlaylist());
						boolean matchesSelectedIndex = playlistIdentical && this.playlist.isCurrentIndex(itemId);
						if (playlistIdentical && matchesSelectedIndex) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoResume(false);
							Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
							startService(stopIntent);
							return true;
						}
					}
					break;
				}
				case MENU_BASE_RESET_POSITION: {
					// For the current track the player also seeks to 0; for any other track only
					// the stored cache progress is zeroed, which needs the cache service.
					if (this.audioService != null && this.playlist != null) {
						boolean positionReset = false;
						if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.startPosition = 0;
							this.audioService.setAutoResume(false);
							this.audioService.seekTo(0);
							if (this.cacheService != null) {
								this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
							}
							positionReset = true;
						} else if (this.cacheService != null) {
							this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
							positionReset = true;
						}
						if (positionReset) {
							RecyclerView.Adapter adapter = this.playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}
				case MENU_BASE_DOWNLOAD_SELECTED: {
					// Goes through the bound cache service when available, otherwise starts the
					// cache service with a download intent without autoplay.
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (this.cacheService != null) {
								this.cacheService.download(audioItem.uri);
								return true;
							}
							Intent downloadIntent = new Intent("com.example.androapp2020.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.example.androapp2020.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.example.androapp2020.extra.AUTOPLAY", false);
							startService(downloadIntent);
							return true;
						}
					}
					break;
				}
				case MENU_BASE_DELETE_SELECTED: {
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null) {
							if (this.cacheService != null) {
								this.cacheService.deleteCachedFile(audioItem.uri);
								return true;
							}
							Intent intentToDrop = new Intent("com.example.androapp2020.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intentToDrop.putExtra("com.example.androapp2020.extra.FROM_URI", audioItem.uri);
							startService(intentToDrop);
							return true;
						}
					}
					break;
				}
				case MENU_BASE_CANCEL_SELECTED: {
					if (this.playlist != null && this.cacheService != null) {
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null) {
							AudioCacheService service = this.cacheService;
							String fromUri = audioItem.uri;
							// Downloads that are queued or in progress are cancelled through the FileDownloader.
							if (service.currentCache != null && fromUri != null && fromUri.length() > 0) {
								CacheItem.State state = service.currentCache.getState(fromUri);
								if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
									Intent cancelIntent = new Intent("com.example.androapp2020.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
									cancelIntent.putExtra("com.example.androapp2020.extra.FROM_URI", fromUri);
									cancelIntent.putExtra("com.example.androapp2020.extra.TIMESTAMP", System.currentTimeMillis());
									cancelIntent.putExtra("com.example.androapp2020.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
									service.startService(cancelIntent);
									return true;
								}
							}
						}
					}
					break;
				}

				default:
					return super.onContextItemSelected(item);
			}
			// Recognized groups that fell through without acting still report the item as handled.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * True when the service holds a playlist isSameAs this one, whether it is playing, paused or
	 * stopped; most player actions here use it as their gate.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Dialog 2 inflates the info layout into trackInfoView, which onPrepareDialog and
	 * onSaveInstanceState read; OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate
	 * progress dialog whose cancel stops a running fetch and removes the dialog so it is built
	 * fresh next time.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				dialog = builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface arg0) {
						showingTrackInfo = false;
					}
				})
						.create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface arg0) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
			}
		}
		return dialog != null ? dialog : super.onCreateDialog(id);
	}

	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	int activityIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlaybackMode streamMode = PlaybackMode.STREAM;
	private Toast statusToast = null;
	private TextView trackTitleView;
	private int accentColor = -536870913;
	private int normalColor = -536870913;
	private boolean serviceBound = false;
	/**
	 * True from the bind call until onStop unbinds; keeps onStart from binding twice.
	 */
	private boolean serviceBinding = false;
	private boolean cacheServiceBound;
	/**
	 * These four flags gate both the context menu entries and their handlers in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on its thread; track-info results are
	 * posted through it before touching dialogs.
	 */
	private final Handler handler = new Handler();
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	private boolean retainingInstance;
	private boolean playlistExpandable;
	private Playlist playlist;
	private boolean autoPlayPending;
	private AudioCacheController pendingLoader;

	private int rotation = -1;
	/**
	 * -1 means no track waits to auto-play.
	 */
	private int autoPlayTrack = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;

	/**
	 * Share is forced into the action bar; the refresh item exists only for expandable playlists,
	 * and a spinner requested before the menu existed is started now.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// This portion is for Share.
		if (this.shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) startRefreshAnimation();
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Ticks the submenu entries that match the shuffle and repeat modes read from preferences,
	 * with unknown repeat modes shown as off.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem subMenuItem;
		MenuItem menuItem;
		int checkedItem;
		// Check the current shuffle mode in the shuffle submenu
		subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				checkedItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(checkedItem);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		// Check the current repeat mode in the repeat submenu
		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					default:
					case OFF: {
						checkedItem = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						checkedItem = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						checkedItem = R.id.repeat_mode_all;
						break;
					}
				}
				menuItem = subMenu.findItem(checkedItem);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		boolean handled = true;
		Playlist.ShuffleMode playlistMode;
		Playlist.RepeatMode repeatMode;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// Scrolls only when the service plays this playlist and is not stopped; otherwise
				// a toast reports no current track.
				if (isPlayingCurrentPlaylist() && !this.audioService.isStopped()) {
					this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.shuffle_mode_on: {
				playlistMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(playlistMode, null);
				// The shuffle entries change the mode silently and still let super see the item.
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(playlistMode, null);
				handled = false;
				break;
			}
			// Repeat entries act only when a playlist exists; otherwise they pass to super.
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before the playlist is rebuilt, so
				// refreshPlaylistAdapter can return to it.
				savePlaylistState();
				requestPlaylistExpand();
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.share: {
				String text = "";
				// Prefers the service's now-playing text, skipping the no_track string, plus the
				// current item's shareable URI; without a prepared player it uses the local
				// current item, and the screen title when both give nothing.
				if (this.audioService != null && this.audioService.isPrepared()) {
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem trackItem = this.audioService.getCurrentItem();
					if (trackItem != null && trackItem.hasShareableUri()) {
						if (text.length() > 0) text += " ";
						text += trackItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = buildListeningText(this.playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					String audioTitle;
					audioTitle = ActivityTitles.getTitle(this, this.activityIndex);
					text = getString(R.string.listening_to, audioTitle);
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}
			default:
				handled = false;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) return true;
			return false;
		}
		return true;
	}

	/**
	 * The item is taken from the adapter's playlist; with no item or no bound service nothing
	 * plays. The service receives this playlist, a zero start position and no auto-resume before
	 * the play action, and trackTitleView is cleared so the next title lookup finds the view
	 * again.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) this.playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
		AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
		if (item != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startPosition = 0;
				this.audioService.setAutoResume(false);
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.ixtelix.khadiii.androapp2020.extra.TRACK_INDEX", index);
				startService(intent);
				this.trackTitleView = null;
				// If the service is not bound yet, it is bound with the same play intent and
				// onServiceConnected refreshes the UI; otherwise the UI refreshes now.
				if (!this.serviceBound) {
					this.serviceBinding = true;
					bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	private void startCacheSync() {
		// One reconciling pass per start, once both the cache service and the playlist are there.
		if (this.cacheService != null && this.playlist != null && this.cacheSyncTask == null) {
			this.cacheSyncTask = new CacheSyncTask();
			this.cacheSyncTask.activity = this;
			this.cacheSyncTask.execute();
		}
	}

	/**
	 * Creates the adapter on first use and swaps the playlist afterwards, scrolls to the position
	 * savePlaylistState stored, then handles pending auto-play once a service is bound.
	 */
	private void refreshPlaylistAdapter() {
		if (this.playlistView == null) return;
		startCacheSync();
		if (this.playlistView.getAdapter() == null) {
			this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
			if (adapter != null) adapter.setPlaylist(this.playlist);
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) this.layoutManager.scrollToPosition(index);

		}
		if (this.playlist != null) {
			if (this.audioService != null) {
				// A requested track plays only when the service is stopped, or paused on another
				// playlist, and is consumed either way; the pending flag plays track 0 under the
				// same rule. With neither set the method returns and the flag stays as it was.
				if (this.autoPlayTrack >= 0) {
					boolean isPlaylistSame = this.playlist.isSameAs(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaylistSame)) {
						playTrack(this.autoPlayTrack);
					}
					this.autoPlayTrack = -1;
				} else if (this.autoPlayPending) {
					boolean isPlaylistSame = this.playlist.isSameAs(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaylistSame)) {
						playTrack(0);
					}
				} else return;
				this.autoPlayPending = false;
			}
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		// Once bound the UI refreshes and blinking starts if this playlist is paused. If the
		// service already holds this playlist, that object becomes the local one so both share it;
		// if the service holds none or an empty one, it receives ours. Pending auto-play then
		// runs, and the icons follow the stored modes.
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
				if (blinker != null) {
					if (!blinker.running) {
						blinker.handler.postDelayed(blinker.runnable, blinker.interval);
						blinker.running = true;
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						// Now refresh the list view.
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(serviceList);
						}
					}
				} else {
					// We need to copy the playlist to the audioService.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	/**
	 * Polls the position once a second while the service plays; a position of -1 is written to the
	 * bar unchanged and shown as 0:00. It stops reposting when playback stops or onStop clears
	 * seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeCurrent(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeCurrent("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Each run flips the current-time view between visible and invisible; the Blinker's handler,
	 * interval and running flag are driven by the paused-state code and by stopBlinking.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				int visibility;
				if (blinkVisible) {
					visibility = View.VISIBLE;
				} else {
					visibility = View.INVISIBLE;
				}
				timeCurrentView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheServiceReceiver cacheReceiver;
	private View trackInfoView;

	/**
	 * Ignores every broadcast unless the service plays this playlist. State changes update the
	 * seek bar, buttons, blinking and title, then redraw the list so row indicators follow.
	 * Position changes move the bar, now-playing changes set the title, and errors show their
	 * message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) return;
			if ("com.ixtelix.khadiii.androapp2020.broadcast.STATE_CHANGED".equals(action)) {
				String stateCode = intent.getStringExtra("com.ixtelix.khadiii.androapp2020.extra.STATE");
				switch (AudioService.State.valueOf(stateCode)) {
					case Stopped: {
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setTimeCurrent("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is cleared unless it already reads the no_track
						// string.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							if (!blinker.running) {
								blinker.handler.postDelayed(blinker.runnable, blinker.interval);
								blinker.running = true;
							}
						}
						break;
					}
					case Preparing: {
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setTimeCurrent("0:00");
						break;
					}
					default:
						break;
				}
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixtelix.khadiii.androapp2020.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.ixtelix.khadiii.androapp2020.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String timeCurrent = TimeFormatter.format(seekPosition);
					setTimeCurrent(timeCurrent);
				}
			} else if ("com.ixtelix.khadiii.androapp2020.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.ixtelix.khadiii.androapp2020.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows no_track; a non-empty one while the player is
				// stopped is blanked when the current title is not already no_track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.State.Stopped) if (statusText != null && !statusText.equals(getString(R.string.no_track))) nowPlaying = "";
				setTrackTitle(nowPlaying);
			} else if ("com.ixtelix.khadiii.androapp2020.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.ixtelix.khadiii.androapp2020.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}


	/**
	 * The seek bar is looked up afresh on every call, since onStop drops it. While the service is
	 * not bound or plays another playlist, everything is reset and disabled.
	 */
	private void updatePlayerUi() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (this.seekBar != null) {
			if (this.audioService == null || !this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				this.setTimeCurrent("0:00");
				this.setTimeTotal("0:00");
				// A status text restored on recreation stays until the playlist and the service are back.
				if (this.statusText == null || (this.audioService != null && this.playlist != null)) this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlinking();
				RecyclerView.Adapter localAdapter = this.playlistView.getAdapter();
				if (localAdapter != null) localAdapter.notifyDataSetChanged();
				return;
			}
			this.seekBar.setEnabled(true);
			// Once prepared, the bar's maximum becomes the duration, the title is filled only when
			// it is unset or shows no_track, and current and total times are written, with -1
			// shown as 0:00; the poller starts only while playing.
			if (audioService.isPrepared()) {
				this.seekBar.setMax(audioService.getDuration());
				if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
					this.setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				String countupText;
				if (pos != -1) {
					this.seekBar.setProgress(pos);
					countupText = TimeFormatter.format(pos);
				} else {
					this.seekBar.setProgress(0);
					countupText = "0:00";
				}
				this.setTimeCurrent(countupText);
				int maxPos = audioService.getDuration();
				countupText = maxPos != -1 ? TimeFormatter.format(maxPos) : "0:00";
				this.setTimeTotal(countupText);
				if (audioService.isPlaying()) {
					this.seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				this.seekBar.setProgress(0);
			}

			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// User drags seek the player only when it plays this playlist, but the time
					// label follows the thumb either way.
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						String timeStr = TimeFormatter.format(progress);
						setTimeCurrent(timeStr);
					}
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Exactly one of play and pause is visible, and pause only when playing is true and the
	 * service plays this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause;
		if (playing && this.isPlayingCurrentPlaylist()) {
			showPause = true;
		} else {
			showPause = false;
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE
		);
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE
				);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void savePlaylistState() {
		if (this.layoutManager != null) {

			// -1 means no row is fully visible, for example in an empty list, so 0 is stored
			// instead.
			int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == -1) firstItem = 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					// commit writes synchronously before onPause returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * The time views are looked up lazily and cached; missing views are skipped silently.
	 */
	private void setTimeCurrent(String timeText) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(timeText);
		}
	}

	private void setTimeTotal(String timeText) {
		if (this.timeTotalView == null) {
			this.timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (this.timeTotalView != null) {
			this.timeTotalView.setText(timeText);
		}
	}

	private void stopBlinking() {
		// Does nothing until the current-time view has been looked up; when it runs it cancels the
		// blink and leaves the time visible.
		if (this.blinker != null && this.timeCurrentView != null) {
			this.blinker.handler.removeCallbacks(this.blinker.runnable);
			this.blinker.running = false;

			this.timeCurrentView.setVisibility(View.VISIBLE
			);
		}
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent(Audio609922_PlaylistManager.ACTION_SAVE, null, this, Audio609922_PlaylistManager.class);
		saveIntent.putExtra(Audio609922_PlaylistManager.EXTRA_FILENAME, "Audio609922_playlist.json");
		// The manager reads the playlist from its static current slot, so it must be set before
		// the service starts.
		Audio609922_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(saveIntent);
	}

	private SharedPreferences getAudioPreferences() {
		// Shared file holding PLAYLIST_MODE and REPEAT_MODE, separate from the per-activity
		// preferences used for the list position.
		return getSharedPreferences("com.ixtelix.khadiii.androapp2020.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as the default; the playlist, service, SEQUENTIAL
	 * fallback applies only when the preferences object is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null) {
			if (this.playlist != null) mode = this.playlist.shuffleMode;
			else if (this.audioService != null) mode = this.audioService.getShuffleMode();
			else mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Success and error both surface the service's message as a toast.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixtelix.khadiii.androapp2020.SetRingtoneService.RINGTONE_SET".equals(action)) {
				showToast(intent.getStringExtra("com.ixtelix.khadiii.androapp2020.SetRingtoneService.MESSAGE"));
			} else if ("com.ixtelix.khadiii.androapp2020.SetRingtoneService.ERROR".equals(action)) {
				showToast(intent.getStringExtra("com.ixtelix.khadiii.androapp2020.SetRingtoneService.MESSAGE"));
			}
		}
	}

	private void stopRefreshAnimation() {
		// Also clears progressWhenReady, so a later onCreateOptionsMenu does not restart the
		// spinner.
		if (this.refreshItem != null) {
			MenuItemCompat.setActionView(this.refreshItem, null);
		}

		this.progressWhenReady = false;
	}

	/**
	 * Places an empty playlist shell with name and modes in the manager's current slot, then
	 * passes only the resource ids of the four arrays so the service reads the tracks itself,
	 * saves to the JSON file afterwards and answers with PLAYLIST_EXPANDED.
	 */
	private void requestPlaylistExpand() {
		Intent expandIntent = new Intent(Audio609922_PlaylistManager.ACTION_EXPAND, null, getApplicationContext(), Audio609922_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.playlistName = "Audio609922/playlist_1050423_886711_609922";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.activityClassName = getClass().getName();
		Audio609922_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		expandIntent.putExtra(Audio609922_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio609922_track_files);
		expandIntent.putExtra(Audio609922_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio609922_track_titles);
		expandIntent.putExtra(Audio609922_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio609922_track_descriptions);
		expandIntent.putExtra(Audio609922_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio609922_track_types);
		expandIntent.putExtra(Audio609922_PlaylistManager.EXTRA_FILENAME, "Audio609922_playlist.json");
		expandIntent.putExtra(Audio609922_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Accepts only the three RingtoneManager types passed in this class; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType) {
		String label = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				label = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				label = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				label = getString(R.string.alarm_sound);
				break;
			}
		}
		if (label == null) {
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return label;
	}

	/**
	 * Needs writable external storage and a valid index; live streams and ringtones on devices
	 * without telephony are refused with a toast. SetRingtoneService does the work and replies
	 * through SetRingtoneReceiver.
	 */
	private void setRingtone(int index, int ringtoneType) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (this.playlist != null) {
				AudioItem selectedItem = null;
				if (this.playlist.isValidIndex(index)) {
					selectedItem = this.playlist.getItem(index);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixtelix.khadiii.androapp2020.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.ixtelix.khadiii.androapp2020.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.ixtelix.khadiii.androapp2020.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String msgToast = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType));
			Toast.makeText(this, msgToast, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The local playlist reshuffles when shuffle turns on. The service's playlist takes a copy of
	 * the local order when the sizes match or it has no items; otherwise it shuffles itself.
	 * Example: a local order of 10 against 10 service items is copied, against 12 items the
	 * service reshuffles. The mode is then shown, stored and toasted.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Reuse the local shuffle order when it fits the service's playlist.
				boolean orderCopied = false;
				if (this.playlist != null && this.playlist.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || this.playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
					// A new list, so later shuffles of either playlist do not change the other's
					// order.
					servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
					orderCopied = true;
				}
				if (!orderCopied) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shuffle keeps the current drawable and takes the accent colour; sequential and any other
	 * mode use the normal colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.normalColor;
					break;
				case SHUFFLE:
					color = this.accentColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Repeat changes go to the service and the local playlist, then to the icon, preferences and
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One-track shows the repeat-one drawable; all-tracks keeps the plain drawable, and the
	 * colorPrimary filter applied in that case is replaced by the accent filter set after the
	 * switch.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int color;
			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.normalColor;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.accentColor;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = this.accentColor;
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Before the menu exists the request is only recorded in progressWhenReady, which is saved
	 * with the instance and honoured by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (this.refreshItem != null) {
			MenuItemCompat.setActionView(this.refreshItem, new ProgressBar(this));
			this.progressWhenReady = false;
		} else {
			this.progressWhenReady = true;
		}
	}

	/**
	 * With -1 the accent comes from the toolbar theme's text colour and stays unchanged if no
	 * theme resolves; any other value is used as the accent. The normal colour is the theme's
	 * inactive variant of the accent, or the accent itself without a theme. Transport buttons and
	 * time texts take the accent, and the shuffle and repeat indicators take the normal colour.
	 */
	private void applyThemeColors(int color) {
		int accentColor;
		int themeResId;
		if (color == -1) {
			themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResId));
				this.accentColor = accentColor;
			}
		} else {
			this.accentColor = color;
		}
		this.normalColor = this.accentColor;
		themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.normalColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeResId), this.accentColor);
		}
		ImageView currentView = (ImageView) findViewById(R.id.play);
		if (currentView != null) {
			currentView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		currentView = (ImageView) findViewById(R.id.pause);
		if (currentView != null) {
			currentView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTitle = (TextView) findViewById(R.id.track_title);
		if (currentTitle != null) {
			currentTitle.setTextColor(this.accentColor);
		}
		currentTitle = (TextView) findViewById(R.id.time_current);
		if (currentTitle != null) {
			currentTitle.setTextColor(this.accentColor);
		}
		currentView = (ImageView) findViewById(R.id.prev);
		if (currentView != null) currentView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		currentView = (ImageView) findViewById(R.id.next);
		if (currentView != null) currentView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		currentView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (currentView != null) currentView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		currentView = (ImageView) findViewById(R.id.indicator_repeat);
		if (currentView != null) currentView.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		currentTitle = (TextView) findViewById(R.id.time_total);
		if (currentTitle != null) {
			currentTitle.setTextColor(this.accentColor);
		}
	}

	/**
	 * Last text sent to the title view; saved and restored with the instance and compared against
	 * no_track to decide when to overwrite it.
	 */
	private String statusText;
	private void setTrackTitle(String statusText) {
		// Stored even when the view is missing, so the text survives until the view is found
		// again.
		this.statusText = statusText;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(statusText);
		}
	}
}

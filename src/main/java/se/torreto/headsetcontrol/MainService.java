/*
 * Keeps headset button handling alive in the background: a receiver registered at maximum priority
 * gets plug, media button, phone state and screen off broadcasts, and from API 21 a MediaSession
 * passes its media button events to that same receiver. onStart and onStartCommand call
 * registerReceiver, and onDestroy undoes what it set up. From API 14, while the UI_MODE preference
 * is non-zero, a Timer tick re-claims the media buttons every two seconds. Other classes reach the
 * service through the static instance and its public fields, such as the phone state flags, hasMic
 * and the cached headset state. The service also saves the music volume for each headset state,
 * reuses one toast and writes button timings to an optional debug list.
 */
package se.torreto.headsetcontrol;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import se.torreto.headsetcontrol.enums.Button;
import se.torreto.headsetcontrol.enums.HeadsetState;
import se.torreto.headsetcontrol.enums.ListItemType;
import se.torreto.headsetcontrol.enums.Pref;
import se.torreto.headsetcontrol.settings.MainSettings;
import se.torreto.headsetcontrol.settings.SettingsAdapter;

public class MainService extends Service {

	/**
	 * Set by onCreate or, before the service is created, by getInstance, which builds a plain
	 * object that the system has not started.
	 */
	private static MainService instance = null;
	private AudioManager audioManager;
	private RemoteControlReceiver receiver;
	public Context context;
	private Toast toast;
	public KeyguardManager.KeyguardLock lock;
	public boolean hasMic;
	public ITelephony telephonyService;

	public final int DELAY_MIN = 250;
	public final int DELAY_MAX = 1000;
	public final int DOUBLECLICK_DELAY_MIN = 100;
	public final int DOUBLECLICK_DELAY_MAX = 1000;
	public ActionHandler handler = new ActionHandler();
	
	// Various phone states
	public boolean isRinging = false; 
	public boolean isCalling = false;
	public boolean isIdle = true;

	/**
	 * Starts as UNCHECKED so that the first getHeadsetState call asks the AudioManager; after that
	 * only setHeadsetState changes it.
	 */
	private HeadsetState headsetState = HeadsetState.UNCHECKED;
	/**
	 * While null, every addDebugMessage call does nothing.
	 */
	public SettingsAdapter debugAdapter = null;
	// Used to present the delay between button events
	private long debugTimestamp = 0;
	private String debugLabel = "";
	public String lastCaller = null;

	public static MainService getInstance()
	{
		if(null == instance)
		{
			instance = new MainService();
		}

		return instance;
	}

	public boolean isNeedingRegisterFix()
	{
		if(Build.VERSION.SDK_INT < REGISTER_FIX)
			return false;
		else
			return true;
	}
	
	public boolean isNeedingSession()
	{
		if(Build.VERSION.SDK_INT < SESSION_FIX)
			return false;
		else
			return true;
	}
	
	public boolean isHandlingLongPress()
	{
		if(Build.VERSION.SDK_INT < LONGPRESS_LIMIT)
			return true;
		else
			return false;
	}

	/**
	 * Returns the cached state and only queries isWiredHeadsetOn, through reflection, while the
	 * state is UNCHECKED. If the method is missing or the call throws, the state becomes UNKNOWN
	 * and stays that way until setHeadsetState changes it.
	 */
	public HeadsetState getHeadsetState(Context context)
	{
		if(headsetState.equals(HeadsetState.UNCHECKED))
		{
			try
			{
				if(null == audioManager)
				{
					audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				}

				final Method isWiredHeadsetOn = AudioManager.class.getMethod("isWiredHeadsetOn");

				try
				{
					if(isWiredHeadsetOn.invoke(audioManager).equals(true))
					{
						headsetState = HeadsetState.PLUGGED;
					}
					else
					{
						headsetState = HeadsetState.UNPLUGGED;
					}
				}
				catch(Exception e)
				{
					headsetState = HeadsetState.UNKNOWN;
				}
			}
			catch(NoSuchMethodException e)
			{
				headsetState = HeadsetState.UNKNOWN;
			}
		}

		return headsetState;
	}

	public void setHeadsetState(Context context, HeadsetState state, boolean hasMic, boolean isFirstInit)
	{
		if(!headsetState.equals(state))
		{
			// The volume is saved under the state being left, before headsetState changes, so the
			// level is stored for the old headset state.
			saveVolume(context);
			headsetState = state;
			// hasMic is only updated when the state actually changes; a repeated report of the
			// same state keeps the old value.
			this.hasMic = hasMic;
		}
	}

	public void saveVolume(Context context)
	{
		Pref pref = null;
		// getHeadsetState may resolve an UNCHECKED state here first. UNKNOWN returns without
		// storing anything, because no preference matches it.
		switch(getHeadsetState(context))
		{
			case UNCHECKED:
			case UNKNOWN: return;

			case PLUGGED: pref = Pref.VOL_PLUGGED; break;
			case UNPLUGGED: pref = Pref.VOL_UNPLUGGED; break;
			
			default: break;
		}
		if(audioManager == null)
			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		PrefManager.getInstance(context).setPrefInt(pref, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/**
	 * Adds a row only when the button and direction differ from the last row, so repeated events
	 * with the same title are dropped. Example: a down at 5000 is the first row and gets "0ms"; an
	 * up at 5180 gets "+180ms"; a down at 7000 has a delay of 1820 and so keeps "0ms".
	 */
	public void addDebugMessage(Context context, Button button, long time, boolean up)
	{
		if(debugAdapter != null)
		{
			String title = button.getLabel(context) + " " + context.getString(up ? R.string._up : R.string._down);
			if(!title.equals(debugLabel))
			{
				debugLabel = title;
				String timestamp = "0ms";
				if(debugTimestamp != 0)
				{
					long delay = time - debugTimestamp;
					if(up || delay < 1000) // Down events after a long pause keep the "0ms" marker
						timestamp = "+" + delay + "ms";
				}
				debugTimestamp = time;
				String state = up ? "u" : "d";
				addDebugMessage(title, timestamp, state);
			}
		}
	}

	/**
	 * Adds the action name for the NEXT, PREVIOUS and PLAY_PAUSE option families. Any other
	 * preference gets only its label and a trailing space, and the row is marked "a" without a
	 * timestamp.
	 */
	public void addDebugMessage(Context context, Pref pref)
	{
		if(null != debugAdapter)
		{
			String title = "";
			switch(pref)
			{
				case OPTION_NEXT_1:
				case OPTION_NEXT_2:
				case OPTION_NEXT_3:
				case OPTION_NEXT_4:
				case OPTION_NEXT_5:
				case OPTION_NEXT_6:
				case OPTION_NEXT_7:
					title += context.getString(R.string._next);
					break;
					
				case OPTION_PREV_1:
				case OPTION_PREV_2:
				case OPTION_PREV_3:
				case OPTION_PREV_4:
				case OPTION_PREV_5:
				case OPTION_PREV_6:
				case OPTION_PREV_7:
					title += context.getString(R.string._previous);
					break;
					
				case OPTION_PP_1:
				case OPTION_PP_2:
				case OPTION_PP_3:
				case OPTION_PP_4:
				case OPTION_PP_5:
				case OPTION_PP_6:
				case OPTION_PP_7:
					title += context.getString(R.string._play_pause);
					break;

				default:
					break;
			}

			title = pref.getLabel(context) + " " + title;
			addDebugMessage(title, null, "a");
		}
	}

	/**
	 * Callers check debugAdapter for null first. The item with id 1 is removed before the new row
	 * is added, and the list is refreshed after that.
	 */
	private void addDebugMessage(String title, String timestamp, String state)
	{
		debugAdapter.removeItem(1L);
		debugAdapter.addItem(title, ListItemType.DEBUG, -1L, new String[]{timestamp == null ? "" : timestamp, state});
		debugAdapter.notifyDataSetChanged();
	}
	
	public void showToast(Context context, int resource)
	{
		showToast(context, context.getString(resource));
	}

	/**
	 * Text under 40 characters gets a short toast and longer text a long one, so 39 characters is
	 * short and 40 is long. The single Toast is cancelled and reused, so new text replaces the old
	 * message at once instead of waiting in a queue.
	 */
	public void showToast(Context context, CharSequence text)
	{
		int length;
		if(text.length() < 40)
		{
			length = Toast.LENGTH_SHORT;
		}
		else
		{
			length = Toast.LENGTH_LONG;
		}

		if(null == toast)
		{
			toast = Toast.makeText(context, text, length);
		}
		else
		{
			toast.cancel();
			toast.setText(text);
			toast.setDuration(length);
		}

		toast.show();
	}

	/**
	 * Any non-zero UI_MODE value counts as running.
	 */
	public boolean isRunning(Context context)
	{
		return PrefManager.getInstance(context).getPrefInt(Pref.UI_MODE) != 0;
	}

	public boolean isAllowed(Context context)
	{
		return true;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// An instance that getInstance built before this one may have registered a receiver and
		// a session already; they are released so that each press is handled once.
		if(null != instance)
			instance.onDestroy();
		instance = this;
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		// The same work runs from onStart and onStartCommand. registerReceiver skips setup that
		// already exists, so a repeated start only refreshes the notification and the timer.
		registerReceiver(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		registerReceiver(this);
		// START_STICKY asks the system to recreate the service after it is killed, which registers
		// the receiver again.
		return START_STICKY;
	}

	public ComponentName receiverComponent = null;
	public MediaSession session = null;
	
	/**
	 * Setup only happens on the first call, while receiver is null. The context given here is kept
	 * and used later by onDestroy to unregister.
	 */
	@TargetApi(21)
	public void registerReceiver(Context context)
	{
		if(null == receiver)
		{
			receiver = new RemoteControlReceiver();
			this.context = context;
			
			final IntentFilter inf = new IntentFilter();
			inf.addAction(Intent.ACTION_HEADSET_PLUG);
			inf.addAction(Intent.ACTION_MEDIA_BUTTON);
			inf.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			inf.addAction(Intent.ACTION_SCREEN_OFF);
			// Integer.MAX_VALUE priority puts this receiver first among ordered media button
			// broadcasts.
			inf.setPriority(Integer.MAX_VALUE);

			context.registerReceiver(receiver, inf);

			if(isNeedingSession() && session == null)
			{
				// The session is not made active here; RegistrationTask activates it on its first
				// tick.
				session = new MediaSession(context, "JHC");
				session.setCallback(new MediaSession.Callback()
				{
					@Override
					public boolean onMediaButtonEvent(Intent mediaButtonIntent)
					{
						// Button events from the session take the same path as broadcast ones.
						// Returning true marks them as handled.
						receiver.onReceive(context, mediaButtonIntent);
						return true;
					}
				});

				session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS|MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
			}
		}

		PrefManager pm = PrefManager.getInstance(context);
		// The foreground notification is shown only when the NOTIFICATION preference is on and the
		// service is running.
		setPersistant(pm.getPrefBoolean(Pref.NOTIFICATION) && pm.getPrefInt(Pref.UI_MODE) != 0);

		if(isNeedingRegisterFix())
		{			
			if(receiverComponent == null)
			{
				receiverComponent = new ComponentName(context.getPackageName(), RemoteControlReceiver.class.getName());
			}

			if(audioManager == null)
			{
				audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			}

			if(isRunning(context))
			{
				if(timer == null)
				{
					timer = new Timer();
				}

				if(timerTask == null)
				{
					timerTask = new RegistrationTask();

					try
					{
						// The first tick runs at once and then every 2000 ms. A timer that was
						// already cancelled throws IllegalStateException here, which the catch
						// below handles.
						timer.schedule(timerTask, 0, 2000);
					}
					catch(Exception e)
					{
						// Start over with a fresh timer and task
						if(null != timer)
						{
							timer.purge();
							timer = null;
						}

						if(null != timerTask)
							timerTask.cancel();

						timerTask = new RegistrationTask();
						timer = new Timer();

						try
						{
							timer.schedule(timerTask, 0, 2000);
						}
						catch(Exception e2)
						{
						}
					}
				}
			}
		}
	}

	public void unregisterReceiver()
	{
		unregisterReceiver(false);
	}
	
	/**
	 * Passing false also removes the foreground notification. The timer and the media button
	 * registration stop in both cases.
	 */
	public void unregisterReceiver(boolean keepSession)
	{
		if(!keepSession)
			setPersistant(false);
		if(isNeedingRegisterFix())
		{
			if(null != timerTask)
			{
				timerTask.cancel();
				timerTask = null;
			}

			if(null != timer)
			{
				// cancel, unlike purge, also ends the timer's thread.
				timer.cancel();
				timer = null;
			}

			if(null != audioManager && null != receiverComponent)
			{
				audioManager.unregisterMediaButtonEventReceiver(receiverComponent);
			}

			// From API 21 the session holds the media buttons, so it is let go as well.
			if(null != session)
			{
				session.setActive(false);
			}
		}
	}

	public Timer timer = null;
	public TimerTask timerTask = null;

	// Periodically re-claims the media buttons
	@TargetApi(21)
	private class RegistrationTask extends TimerTask
	{
		@Override
		public void run()
		{
			// Runs on the Timer thread. From API 21 the session is deactivated and reactivated on
			// each tick, which returns it to the active state; below 21 the receiver component is
			// registered with the AudioManager again. onDestroy may let the session go while a tick
			// runs, so the tick works on its own reference and does nothing once the session is gone.
			MediaSession current = session;
			if(isNeedingSession())
			{
				if(null == current)
					return;
				// The action mask offers play, pause, skip and media id playback, which lets the
				// session receive transport and button commands.
				PlaybackState ps = new PlaybackState.Builder()
					.setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
							| PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
							| PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID)
					.setState(PlaybackState.STATE_PAUSED, 10, 1, SystemClock.elapsedRealtime())
					.build();
				current.setPlaybackState(ps);
				current.setActive(false);
				
				ps = new PlaybackState.Builder()
					.setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
							| PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
							| PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID)
					.setState(PlaybackState.STATE_CONNECTING, 10, 1, SystemClock.elapsedRealtime())
					.build();
				current.setPlaybackState(ps);
				current.setActive(true);
			}
			else
			{
				audioManager.registerMediaButtonEventReceiver(receiverComponent);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// What registerReceiver set up goes with the service.
		unregisterReceiver();
		// receiver is null when registerReceiver never ran, and then there is nothing to
		// unregister.
		if(null != receiver)
			context.unregisterReceiver(receiver);
		if(null != session)
			session.release();
		// Clearing both fields lets a later registerReceiver build a new receiver and a new
		// session.
		receiver = null;
		session = null;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is not supported; the service is only started.
		return null;
	}

	/**
	 * API levels compared with Build.VERSION.SDK_INT: register fix from 14, media session from 21,
	 * and long press handling only below 16.
	 */
	public final int REGISTER_FIX = 14;
	public final int SESSION_FIX = 21;
	public final int LONGPRESS_LIMIT = 16;
	
	/**
	 * Shows or removes the foreground notification.
	 * 
	 * @param persist
	 */
	public void setPersistant(boolean persist)
	{
		if(persist)
		{
			try
			{
				// A non-null notification means the service is already in the foreground, so
				// repeated calls do not post it again.
				if(notification == null)
				{
					notification = new Notification(R.drawable.transparent, 
							getText(R.string.app_name),
							System.currentTimeMillis());

					notification.setLatestEventInfo(context, 
							getText(R.string.app_name), 
							getText(R.string.notification_extra), 
							PendingIntent.getActivity(context, 0, new Intent(context, MainSettings.class), 0));

					startForeground(NOTIFICATION_ID, notification);
				}				
			}
			catch(Exception e)
			{
			}
		}
		else
		{
			if(notification != null)
			{
				notification = null;
				// true also removes the notification from the status bar.
				stopForeground(true);
			}
		}
	}
	
	private Notification notification = null;
	private final int NOTIFICATION_ID = 1;
}

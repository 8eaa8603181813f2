/*
 * Tracks which Bluetooth headset (hands-free) and A2DP devices are connected and moves voice audio
 * to the headset, either by starting headset voice recognition or by routing SCO through
 * AudioManager. initBT asks for both profile proxies, answered in mHeadsetProfileListener, and
 * registers a receiver whose broadcasts run on a private HandlerThread and land in onBlueTooth.
 * Both paths update the shared flags and device fields, call the on* hooks that record MAC
 * addresses and wake waiting threads, then notifyState broadcasts a snapshot. A headset with no
 * A2DP device gets forced SCO one second later on the WDService main handler, and an arriving A2DP
 * device cancels it. setBluetoothEnable(true) must be called first, since onBlueTooth and
 * notifyState do nothing while bluetoothEnabled is false.
 */
package ar.com.wd.wdservice;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.List;

public class wdBlueTooth {
	public static final String TAG = "wdBlueTooth";
	public static final boolean DEBUGGABLE = false;
	public static final int ONE_SECOND = 1000;
	/**
	 * voiceMode picks the route in startBlueToothSCO and stopBlueToothSCO (true: headset voice
	 * recognition, false: AudioManager SCO) and which monitor startVoice and stopVoice wait on;
	 * voiceStarted mirrors the last startVoiceRecognition result and is cleared by
	 * stopBlueToothVoice.
	 */
	public static boolean voiceMode = true;
	public static boolean voiceStarted = false;

	public AudioManager am = null;
	public Context context = null;
	public Handler handler = null;
	public HandlerThread myThread = null;
	public Looper myLooper = null;

	/**
	 * Gates startBluetoothSco, stopBluetoothSco and the automatic forcing in onBlueTooth; nothing
	 * in this class changes it.
	 */
	public boolean force = true;

	/**
	 * True once forced SCO was requested for a headset that has no A2DP device; it keeps a second
	 * request from being queued and is cleared when an A2DP device connects, the tracked headset
	 * disconnects, or endBT runs.
	 */
	public boolean forceBlueToothSCO = false;
	public boolean bluetoothAvailable = false;
	public boolean proxyA2DP = false;
	public boolean proxyHeadset = false;
	public boolean bluetoothEnabled = false;
	public boolean bluetoothHeadset = false;
	public boolean bluetoothA2dp = false;
	public boolean bluetoothAudio = false;
	public boolean bluetoothSCO = false;

	/**
	 * bluetoothObj is notified on every audio or SCO flag change; the other four are the monitors
	 * startVoice, stopVoice and resetBluetoothVoice wait on and the matching on* hooks notify.
	 */
	public final Object bluetoothObj = new Object();
	public final Object audioConnectedObj = new Object();
	public final Object audioDisconnectedObj = new Object();
	public final Object SCODisconnectedObj = new Object();
	public final Object SCOConnectedObj = new Object();

	public BlueToothReceiver mBluetoothReceiver = null;
	public boolean isBlueToothOk = false;
	/**
	 * Taken once at construction; endBT sets it to null and initBT fetches the default adapter
	 * again.
	 */
	public BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	public BluetoothHeadset mBluetoothHeadset = null;
	public BluetoothDevice mConnectedHeadset = null;
	public BluetoothDevice mConnectedA2DP = null;
	public BluetoothA2dp mBluetoothA2dp = null;

	/**
	 * Addresses recorded by the on* hooks and sent with every notifyState broadcast.
	 */
	public String a2dp_mac = null;
	public String headset_mac = null;

	/**
	 * One listener serves both proxy requests from initProxy, so each callback branches on the
	 * profile number.
	 */
	public BluetoothProfile.ServiceListener mHeadsetProfileListener = new BluetoothProfile.ServiceListener() {
		// A lost headset service queues an SCO stop, drops the proxy and device, and then the
		// hooks store a null headset_mac (the device is already cleared) and release any stopVoice
		// waiter.
		@Override
		public void onServiceDisconnected(int profile) {
			try {
				String cmd = "BTDisconnected";
				if (profile == BluetoothProfile.HEADSET) {
					cmd = "HeadsetDisconnected";

					stopBluetoothSco();
					mConnectedHeadset = null;
					mBluetoothHeadset = null;
					bluetoothHeadset = false;

					onHeadsetDisconnected();
					onAudioDisconnected();

				} else if (profile == BluetoothProfile.A2DP) {
					cmd = "A2DPDisconnected";
					bluetoothA2dp = false;
					mConnectedA2DP = null;
					onA2DPDisconnected();

				}
				notifyState(cmd);
			} catch (Exception e) {
			}
		}

		// For the headset, cmd stays "HeadsetDisconnected" unless the device reports
		// STATE_CONNECTED; an empty device list keeps a previously known device and queries its
		// state instead.
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {

			try {
				List<BluetoothDevice> devices;
				String cmd = "BTConnected";
				if (profile == BluetoothProfile.HEADSET) {
					cmd = "HeadsetDisconnected";
					mBluetoothHeadset = (BluetoothHeadset) proxy;
					devices = mBluetoothHeadset.getConnectedDevices();
					if (devices.size() > 0 || mConnectedHeadset != null) {
						if (devices.size() > 0)
							mConnectedHeadset = devices.get(0);

						// The state is read from the proxy for the chosen device, e.g. the first
						// device of a list of two.
						bluetoothHeadset = mBluetoothHeadset.getConnectionState(mConnectedHeadset) == BluetoothProfile.STATE_CONNECTED;

						if (bluetoothHeadset) {
							onHeadsetConnected();
							cmd = "HeadsetConnected";
							// When the A2DP proxy answered first and found no device, the headset
							// gets its forced SCO here.
							if (mBluetoothA2dp != null && mConnectedA2DP == null && !forceBlueToothSCO) {
								forceBlueToothSCO = true;
								startBluetoothSco();
							}
						} else {
							onHeadsetDisconnected();
						}

						// Audio already up means the route is usable now, so waiters on
						// audioConnectedObj are woken.
						if (mBluetoothHeadset.isAudioConnected(mConnectedHeadset)) {
							isBlueToothOk = true;
							bluetoothAudio = true;
							bluetoothSCO = false;
							onAudioConnected();
						} else {
							bluetoothSCO = false;
							isBlueToothOk = false;
							bluetoothAudio = false;
							onAudioDisconnected();
						}
					} else {
						mConnectedHeadset = null;
						bluetoothHeadset = false;
						bluetoothAudio = false;
						onHeadsetDisconnected();
						onAudioDisconnected();
					}

				} else if (profile == BluetoothProfile.A2DP) {
					cmd = "A2DPDisconnected";
					// For A2DP, cmd stays "A2DPDisconnected" unless the first connected device
					// reports STATE_CONNECTED.
					mBluetoothA2dp = (BluetoothA2dp) proxy;
					if (mBluetoothA2dp != null) {
						devices = mBluetoothA2dp.getConnectedDevices();
						if (devices.size() > 0) {
							mConnectedA2DP = devices.get(0);
							bluetoothA2dp = mBluetoothA2dp.getConnectionState(mConnectedA2DP) == BluetoothProfile.STATE_CONNECTED;
						} else
							bluetoothA2dp = false;
					} else {
						mConnectedA2DP = null;
						bluetoothA2dp = false;
					}
					if (bluetoothA2dp) {
						onA2DPConnected();
						cmd = "A2DPConnected";
					} else {
						onA2DPDisconnected();
					}
					// Recomputed on every A2DP answer: a connected headset plus no A2DP device
					// gives true and schedules a start in one second; a known A2DP device gives
					// false.
					forceBlueToothSCO = (mConnectedA2DP == null && bluetoothHeadset);
					if (forceBlueToothSCO) {
						startBluetoothSco();
					}
				}
				notifyState(cmd);

			} catch (Exception e) {
			}
		}
	};

	/**
	 * Dispatches on the broadcast action, updating flags and cmd in each branch; unknown actions
	 * pass the action string as cmd. It always returns 0, and an exception inside skips the
	 * broadcast.
	 */
	public int onBlueTooth(String action, Intent intent) {

		try {
			if (!bluetoothEnabled)
				return 0;

			String cmd = null;
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				boolean tmpAvailable = state == BluetoothAdapter.STATE_ON;
				// Proxies are opened only on the off-to-on change; STATE_TURNING_ON, or a missing
				// extra read as -1, counts as off.
				if (tmpAvailable != bluetoothAvailable && tmpAvailable)
					initProxy();
				bluetoothAvailable = tmpAvailable;
				cmd = bluetoothAvailable ? "BTON" : "BTOFF";
			} else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
				cmd = "HeadsetChanged";

				int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
				if (state == BluetoothHeadset.STATE_CONNECTED) {
					// The connecting device replaces any known headset; forced SCO is requested
					// only when there is no A2DP device and none is already forced.
					mConnectedHeadset = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					cmd = "HeadsetConnected";
					bluetoothHeadset = true;
					onHeadsetConnected();

					if (!bluetoothA2dp && !forceBlueToothSCO && force) {
						forceBlueToothSCO = true;
						startBluetoothSco();
					}

				} else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// A disconnect for a different device is ignored and cmd stays
					// "HeadsetChanged".
					if (device != null && mConnectedHeadset != null && mConnectedHeadset.equals(device)) {
						cmd = "HeadsetDisconnected";
						bluetoothHeadset = false;
						mConnectedHeadset = null;
						stopBluetoothSco();
						// the next headset gets forced SCO again
						forceBlueToothSCO = false;

						onHeadsetDisconnected();
					}
				}
			} else if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
				cmd = "A2DPChanged";

				int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);

				if (state == BluetoothA2dp.STATE_CONNECTED) {

					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

					// a new A2DP device is only taken when none is known or the known one is gone
					if (device != null && (mConnectedA2DP == null || (mBluetoothA2dp != null && mBluetoothA2dp.getConnectedDevices().isEmpty()))) {
						mConnectedA2DP = device;
						cmd = "A2DPConnected";
						bluetoothA2dp = true;

						// A2DP now carries the audio, so the forced flag is cleared and
						// stopBluetoothSco cancels any pending start and queues a stop.
						forceBlueToothSCO = false;
						stopBluetoothSco();

						onA2DPConnected();
					}

				} else if (state == BluetoothA2dp.STATE_DISCONNECTED) {
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (device != null && mConnectedA2DP != null && mConnectedA2DP.equals(device)) {
						mConnectedA2DP = null;

						cmd = "A2DPDisconnected";
						bluetoothA2dp = false;

						// When A2DP leaves and a headset is still connected, audio falls back to
						// forced SCO.
						if (bluetoothHeadset && !forceBlueToothSCO && force) {
							forceBlueToothSCO = true;
							startBluetoothSco();
						}
						onA2DPDisconnected();
					}
				}
			} else if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
				cmd = "onAudioChanged";

				int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);

				if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
					// The flag is written under bluetoothObj so threads waiting on it see the new
					// value; onAudioConnected then wakes startVoice.
					synchronized (bluetoothObj) {
						bluetoothAudio = true;
						bluetoothObj.notifyAll();
					}

					cmd = "onAudioConnected";

					onAudioConnected();

				} else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
					synchronized (bluetoothObj) {
						bluetoothAudio = false;
						bluetoothObj.notifyAll();
					}
					cmd = "AudioDisconnected";

					onAudioDisconnected();

				}
			} else if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
				cmd = "SCOChanged";

				int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);

				if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
					synchronized (bluetoothObj) {
						bluetoothSCO = true;
						bluetoothObj.notifyAll();
					}

					isBlueToothOk = true;
					cmd = "SCOConnected";
					onSCOConnected();

				} else {

					// Every SCO state other than CONNECTED, including a missing extra, clears both
					// flags; only DISCONNECTED changes cmd and wakes SCODisconnectedObj waiters.
					isBlueToothOk = false;
					bluetoothSCO = false;
					if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
						synchronized (bluetoothObj) {
							bluetoothSCO = false;
							bluetoothObj.notifyAll();
						}

						cmd = "SCODisconnected";

						onSCODisconnected();

					}
				}

			} else {
				cmd = action;
			}
			notifyState(cmd);
		} catch (Exception e) {
		}
		return 0;
	}

	// -1: bluetooth off or no headset, 0: headset not connected, 1: nothing done, 2: voice started, 3/4: voice stopped
	public int restoreBlueTooth() {
		// Example: headset link connected, no audio, no A2DP gives -1, 0, 1, 2 and starts voice;
		// link connected with audio up but no A2DP matches no branch and returns 1.
		int ret = -1;
		if (!isBluetoothEnable() || mConnectedHeadset == null) {
			return ret;
		}
		ret++;

		// The link and audio states are asked of the headset proxy on each call instead of using
		// the cached flags.
		boolean isBluetoothHeadSetConected = isBluetoothHeadSetConected();
		boolean isBluetoothAudioConected = isBluetoothAudioConected();
		if (isBluetoothHeadSetConected) {
			ret++;
			// / headset conectado
			if (!isBluetoothAudioConected && (!bluetoothA2dp && !bluetoothAudio)) {
				ret++;
				startVoice();
			} else if (isBluetoothAudioConected && (bluetoothA2dp && (bluetoothAudio || isBluetoothScoOn()))) {
				ret = 3;
				stopVoice();
			} else if (!isBluetoothAudioConected && bluetoothA2dp && isBluetoothScoOn()) {
				ret = 4;
				stopVoice();
			}
		}
		return ret;
	}

	/**
	 * An A2DP device is preferred over the headset; null when Bluetooth is off or no device is
	 * known, otherwise the address is trimmed.
	 */
	public String getBluetoothAddress() {
		String ret = null;
		if (isBluetoothEnable()) {
			if (mConnectedA2DP != null)
				ret = mConnectedA2DP.getAddress();
			else if (mConnectedHeadset != null)
				ret = mConnectedHeadset.getAddress();
			if (ret != null)
				ret = ret.trim();
		}
		return ret;

	}

	/**
	 * Same preference and null rules as getBluetoothAddress, applied to the device name.
	 */
	public String getBluetoothName() {
		String ret = null;
		if (isBluetoothEnable()) {

			if (mConnectedA2DP != null)
				ret = mConnectedA2DP.getName();
			else if (mConnectedHeadset != null)
				ret = mConnectedHeadset.getName();
			if (ret != null)
				ret = ret.trim();
		}
		return ret;

	}

	/**
	 * Swallows exceptions from message dispatch; it is passed to registerReceiver so onReceive
	 * runs on the HandlerThread.
	 */
	private static class BTHandler extends Handler {
		public BTHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Broadcasts are dropped while WDService.isServiceEnable is false or the intent has no action.
	 */
	public class BlueToothReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || !WDService.isServiceEnable)
				return;
			String action = intent.getAction();
			if (action != null)
				onBlueTooth(action, intent);
		}
	}

	/**
	 * Creates the thread only once; getLooper blocks until the new thread's looper exists, so
	 * handler is ready on return.
	 */
	public void init() {
		if (myThread == null) {
			myThread = new HandlerThread("wdBlueTooth");
			myThread.start();
			myLooper = myThread.getLooper();
			handler = new BTHandler(myLooper);
		}
	}

	/**
	 * Quitting the looper stops the receiver's thread, and clearing bluetoothEnabled makes
	 * onBlueTooth and notifyState return at once.
	 */
	public void end() {
		bluetoothEnabled = false;
		if (myThread != null)
			myThread.quit();
		myLooper = null;
		myThread = null;
		handler = null;
	}

	/**
	 * Acts only on a change of value; initBT's or endBT's result does not affect the returned
	 * flag.
	 */
	public boolean setBluetoothEnable(boolean enable) {
		if (bluetoothEnabled != enable) {
			if (enable) {
				initBT();
			} else {
				endBT();
			}
			bluetoothEnabled = enable;
		}
		return bluetoothEnabled;
	}

	/**
	 * The handler thread starts here, but no receiver or proxy exists until
	 * setBluetoothEnable(true).
	 */
	public wdBlueTooth(Context c) {
		context = c;
		am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		init();
	}

	/**
	 * Each proxy is requested at most once until endBT resets the flags; a true from
	 * getProfileProxy only means the request was accepted, the proxy itself arrives later in
	 * mHeadsetProfileListener.
	 */
	public boolean initProxy() {
		boolean ret = false;
		try {
			if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
				bluetoothAvailable = true;
				if (!proxyA2DP)
					proxyA2DP = mBluetoothAdapter.getProfileProxy(context, mHeadsetProfileListener, BluetoothProfile.A2DP);
				if (!proxyHeadset)
					proxyHeadset = mBluetoothAdapter.getProfileProxy(context, mHeadsetProfileListener, BluetoothProfile.HEADSET);

				ret = proxyHeadset || proxyA2DP;
			}
		} catch (Exception e) {
		}

		return ret;
	}

	/**
	 * The receiver is registered even with the adapter off, so a later ACTION_STATE_CHANGED can
	 * still open the proxies; the result is whether the adapter was on at this moment.
	 */
	public boolean initBT() {

		try {
			init();
			if (mBluetoothAdapter == null) {
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			}
			if (mBluetoothAdapter != null) {
				bluetoothAvailable = mBluetoothAdapter.isEnabled();
				if (bluetoothAvailable) {
					initProxy();
				}

				IntentFilter filter = new IntentFilter();
				filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
				filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
				filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
				filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
				filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);

				mBluetoothReceiver = new BlueToothReceiver();
				// From Android 13 the receiver must state its export flag; in both branches
				// handler makes onReceive run on the HandlerThread.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
					context.registerReceiver(mBluetoothReceiver, filter, null, handler, Context.RECEIVER_NOT_EXPORTED);
				else
					context.registerReceiver(mBluetoothReceiver, filter, null, handler);

			}
		} catch (Exception e) {
		}

		return bluetoothAvailable;
	}

	/**
	 * If unregistering or closing a proxy throws, false is returned and the fields below are left
	 * as they were.
	 */
	public boolean endBT() {
		boolean ret = false;
		// The SCO or voice stop runs first, while the headset proxy is still open, and directly,
		// not through the main handler, because end below follows straight after; a delayed
		// start still pending is cancelled.
		if (pRunnable != null) {
			WDService.removeCallbacks(pRunnable);
			pRunnable = null;
		}
		stopBlueToothSCO();
		try {
			if (mBluetoothReceiver != null) {
				context.unregisterReceiver(mBluetoothReceiver);
			}
			if (mBluetoothAdapter != null) {
				ret = true;
				// Each open profile proxy is closed, with or without a device.
				if (mBluetoothHeadset != null)
					mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
				if (mBluetoothA2dp != null)
					mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
			}
		} catch (Exception e) {
			return false;
		}
		// Resets the proxy, A2DP, audio, forcing and MAC fields, then end stops the handler
		// thread.
		try {
			mBluetoothReceiver = null;
			mBluetoothHeadset = null;
			mBluetoothAdapter = null;
			mBluetoothA2dp = null;
			bluetoothA2dp = false;
			bluetoothAudio = false;
			mConnectedA2DP = null;
			forceBlueToothSCO = false;
			proxyA2DP = false;
			proxyHeadset = false;
			bluetoothAvailable = false;
			a2dp_mac = null;
			headset_mac = null;

			end();
		} catch (Exception e) {
		}

		return ret;
	}

	/**
	 * With the adapter gone the cached availability flag stands in for the live adapter state.
	 */
	public boolean isBluetoothEnable() {
		boolean ret = false;
		if (bluetoothEnabled) {
			if (mBluetoothAdapter != null)
				ret = mBluetoothAdapter.isEnabled();
			else
				ret = bluetoothAvailable;
		}
		return ret;
	}

	/**
	 * A cached device alone is not enough: the proxy must report it STATE_CONNECTED.
	 */
	public boolean isBluetoothHeadSetConected() {
		boolean ret = false;
		if (isBluetoothEnable()) {

			ret = (mBluetoothHeadset != null && mConnectedHeadset != null);
			if (ret)
				ret = mBluetoothHeadset.getConnectionState(mConnectedHeadset) == BluetoothProfile.STATE_CONNECTED;
		}
		return ret;
	}

	public boolean isBluetoothA2DPConected() {
		boolean ret = false;
		if (isBluetoothEnable()) {
			try {
				ret = (mBluetoothA2dp != null && mConnectedA2DP != null);
				if (!ret)
					return ret;
				ret = mBluetoothA2dp.getConnectionState(mConnectedA2DP) == BluetoothProfile.STATE_CONNECTED;
			} catch (Exception e) {
			}
		}
		return ret;
	}

	public boolean isBluetoothForceSCO() {
		return forceBlueToothSCO;
	}

	/**
	 * Does not check isBluetoothEnable; it needs only the proxy and a known device.
	 */
	public boolean isBluetoothAudioConected() {
		boolean ret = (mBluetoothHeadset != null && mConnectedHeadset != null);
		if (ret)
			ret = mBluetoothHeadset.isAudioConnected(mConnectedHeadset);
		return ret;
	}

	public boolean isBluetoothAudio() {
		return isBluetoothHeadSetConected() && isBluetoothAudioConected();
	}

	/**
	 * Handle of the pending delayed SCO start, kept so stopBluetoothSco and endBT can cancel it.
	 */
	Runnable pRunnable = null;

	/**
	 * Runs only when force and forceBlueToothSCO are both set; the start is posted one second
	 * later, and pRunnable holds the latest handle.
	 */
	public void startBluetoothSco() {
		if (!force)
			return;
		if (!forceBlueToothSCO)
			return;
		try {
			pRunnable = WDService.postDelayedMainHandler(new Runnable() {
				@Override
				public void run() {
					startBlueToothSCO();
				}
			}, ONE_SECOND, "startBluetoothSco");

		} catch (Exception e) {
		}
	}

	/**
	 * Cancels a pending start, then queues the stop on the main handler; forceBlueToothSCO is left
	 * unchanged.
	 */
	public void stopBluetoothSco() {
		if (!force)
			return;
		try {
			if (pRunnable != null) {
				WDService.removeCallbacks(pRunnable);
				pRunnable = null;
			}
			WDService.postMainHandler(new Runnable() {
				@Override
				public void run() {
					stopBlueToothSCO();
				}
			}, "stopBluetoothSco");

		} catch (Exception e) {
		}
	}

	/**
	 * In SCO mode on Android 12 and later, the SCO device found through WDService.audioCallback
	 * becomes the communication device; when none is found or that fails, the legacy
	 * startBluetoothSco is used, and the branch returns true either way.
	 */
	public boolean startBlueToothSCO() {
		boolean ret = false;
		try {
			if (am != null) {
				if (voiceMode)
					ret = startBlueToothVoice();
				else {
					am.setBluetoothScoOn(true);

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
						WDService.myAudioDeviceCallback callback = (WDService.myAudioDeviceCallback) WDService.audioCallback;
						AudioDeviceInfo device = callback.getAudioDeviceInfo(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
						if (device != null)
							ret = am.setCommunicationDevice(device);
					}
					if (!ret)
						am.startBluetoothSco();
					ret = true;
				}
			}
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * The communication device is cleared only when it is currently SCO; otherwise the legacy
	 * stopBluetoothSco runs, and the branch returns true either way.
	 */
	public boolean stopBlueToothSCO() {
		boolean ret = false;
		try {
			if (am != null) {
				if (voiceMode)
					ret = stopBlueToothVoice();
				else {
					am.setBluetoothScoOn(false);
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
						AudioDeviceInfo inf = am.getCommunicationDevice();
						if (inf != null && inf.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
							ret = true;
						if (ret)
							am.clearCommunicationDevice();
					}
					if (!ret)
						am.stopBluetoothSco();
					ret = true;
				}
			}
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * The first connected headset becomes mConnectedHeadset, and voiceStarted records whether
	 * voice recognition started.
	 */
	public boolean startBlueToothVoice() {
		boolean ret = false;
		try {
			if (mBluetoothHeadset != null && !mBluetoothHeadset.getConnectedDevices().isEmpty()) {
				if (mBluetoothHeadset.getConnectedDevices().size() == 0)
					return false;
				BluetoothDevice dev = mBluetoothHeadset.getConnectedDevices().get(0);
				mConnectedHeadset = dev;
				if (mBluetoothHeadset != null && dev != null) {
					ret = mBluetoothHeadset.startVoiceRecognition(dev);
					voiceStarted = ret;
				}
			} else
				ret = false;
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * voiceStarted is cleared before the call, whatever the outcome.
	 */
	public boolean stopBlueToothVoice() {
		boolean ret = false;
		try {
			voiceStarted = false;
			if (mBluetoothHeadset != null && !mBluetoothHeadset.getConnectedDevices().isEmpty()) {
				if (mBluetoothHeadset.getConnectedDevices().size() == 0)
					return false;
				BluetoothDevice dev = mBluetoothHeadset.getConnectedDevices().get(0);
				mConnectedHeadset = dev;
				if (mBluetoothHeadset != null && dev != null)
					ret = mBluetoothHeadset.stopVoiceRecognition(dev);
			} else
				ret = false;
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * The monitor is held from start to wait, so onAudioConnected or onSCOConnected on the handler
	 * thread blocks until wait releases it and its notify cannot be missed; on the handler thread
	 * itself no wait is done, since the confirming broadcast is delivered there; after end,
	 * myLooper is null and the caught exception gives false.
	 */
	public boolean startVoice() {
		boolean ret = false;
		try {
			boolean inthread = (myLooper.getThread() == Thread.currentThread());
			if (voiceMode) {
				synchronized (audioConnectedObj) {
					ret = startBlueToothSCO();
					if (ret) {
						if (!inthread)
							waitForObject(audioConnectedObj, ONE_SECOND);
					}
				}
			} else {
				synchronized (SCOConnectedObj) {
					ret = startBlueToothSCO();
					if (ret) {
						if (!inthread)
							waitForObject(SCOConnectedObj, ONE_SECOND);
					}
				}
			}
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Mirrors startVoice with the disconnect monitors; the wait ends after at most one second even
	 * with no confirmation.
	 */
	public boolean stopVoice() {
		boolean ret = false;
		try {

			boolean inthread = (myLooper.getThread() == Thread.currentThread());
			if (voiceMode) {
				synchronized (audioDisconnectedObj) {
					ret = stopBlueToothSCO();
					if (ret) {
						if (!inthread)
							waitForObject(audioDisconnectedObj, ONE_SECOND);
					}
				}
			} else {
				synchronized (SCODisconnectedObj) {
					ret = stopBlueToothSCO();
					if (ret) {
						if (!inthread)
							waitForObject(SCODisconnectedObj, ONE_SECOND);
					}
				}
			}
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Needs Bluetooth on, SCO usable off call and a known device; on starts voice only when audio
	 * is not up, off stops it only when A2DP is connected and audio is up, and in other cases the
	 * headset link state is returned, e.g. on with audio already up gives true with no action.
	 */
	public boolean setBlueToothVoice(boolean on) {
		boolean ret = false;

		if (!isBluetoothEnable())
			return ret;

		if (!am.isBluetoothScoAvailableOffCall())
			return ret;
		if (mConnectedA2DP == null && mConnectedHeadset == null)
			return ret;// sin headset ?

		try {
			ret = isBluetoothHeadSetConected();
			boolean isAudioConected = isBluetoothAudioConected();
			if (ret) {
				if (on) {
					if (!isAudioConected) {
						ret = startVoice();
					}
				} else if (bluetoothA2dp && isAudioConected) {
					ret = stopVoice();
				}
			}
		} catch (Exception e) {
		}

		return ret;
	}

	/**
	 * Only when headset audio is down: start voice recognition, wait up to a second for audio,
	 * then stop it and wait again; a failed step returns early.
	 */
	public void resetBluetoothVoice() {
		if (isBluetoothEnable()) {
			try {
				boolean ret = false;
				boolean inthread = (myLooper.getThread() == Thread.currentThread());
				if (!isBluetoothAudioConected()) {

					synchronized (audioConnectedObj) {
						ret = startBlueToothVoice();
						if (ret) {
							if (!inthread)
								waitForObject(audioConnectedObj, ONE_SECOND);
						} else
							return;
					}
					if (ret) {
						synchronized (audioDisconnectedObj) {
							ret = stopBlueToothVoice();
							if (ret) {
								if (!inthread)
									waitForObject(audioDisconnectedObj, ONE_SECOND);
							} else
								return;
						}
					}
				}

			} catch (Exception e) {
			}

		}
	}

	/**
	 * Where the caller has already cleared the device field, the stored address becomes null.
	 */
	public void onA2DPDisconnected() {
		a2dp_mac = (mConnectedA2DP != null) ? mConnectedA2DP.getAddress() : null;
	}

	public void onA2DPConnected() {
		a2dp_mac = (mConnectedA2DP != null) ? mConnectedA2DP.getAddress() : null;
	}

	public void onHeadsetDisconnected() {
		headset_mac = (mConnectedHeadset != null) ? mConnectedHeadset.getAddress() : null;
	}

	public void onHeadsetConnected() {
		headset_mac = (mConnectedHeadset != null) ? mConnectedHeadset.getAddress() : null;
	}

	/**
	 * Ends voice recognition only if this class started it, then wakes stopVoice and
	 * resetBluetoothVoice waiters.
	 */
	public void onAudioDisconnected() {
		synchronized (audioDisconnectedObj) {
			if (voiceStarted)
				stopBlueToothVoice();
			audioDisconnectedObj.notifyAll();
		}

	}

	public void onAudioConnected() {

		synchronized (audioConnectedObj) {
			audioConnectedObj.notifyAll();
		}

	}

	public void onSCODisconnected() {
		synchronized (SCODisconnectedObj) {
			SCODisconnectedObj.notifyAll();
		}
	}

	public void onSCOConnected() {
		synchronized (SCOConnectedObj) {
			SCOConnectedObj.notifyAll();
		}
	}

	/**
	 * Before Android 12 there is no communication device API, so the result is false.
	 */
	public boolean isCommunicationDevice(int type) {
		boolean ret = false;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
			if (am != null) {
				AudioDeviceInfo inf = am.getCommunicationDevice();
				if (inf != null && inf.getType() == type)
					ret = true;
			}
		return ret;
	}

	/**
	 * Android 12 and later check the communication device type; older versions use the legacy SCO
	 * flag.
	 */
	public boolean isBluetoothScoOn() {
		boolean ret = false;
		try {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S)
				ret = isCommunicationDevice(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
			else {
				if (am != null)
					ret = am.isBluetoothScoOn();
			}
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Nothing is sent while bluetoothEnabled is false.
	 */
	public void notifyState(String value) {
		if (!bluetoothEnabled)
			return;
		// Every state change is broadcast with a full snapshot of the flags and both MAC
		// addresses, so a receiver does not need earlier messages; it stays inside the app.
		Intent intent = new Intent("ar.com.wd.wdservice.BT");
		intent.setPackage(context.getPackageName());
		intent.putExtra("bluetoothCmd", value);
		intent.putExtra("bluetoothAudio", bluetoothAudio);
		intent.putExtra("bluetoothHeadset", bluetoothHeadset);
		intent.putExtra("bluetoothA2dp", bluetoothA2dp);
		intent.putExtra("sco", isBluetoothScoOn());
		intent.putExtra("bluetoothAvailable", bluetoothAvailable);
		intent.putExtra("a2dp_mac", a2dp_mac);
		intent.putExtra("headset_mac", headset_mac);

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.sendBroadcast(intent);
	}

	/**
	 * The monitor is reentrant, so callers already holding o may call this; true is returned after
	 * a notify or the timeout alike, false only for null or an interrupt, and a timeout of 0 waits
	 * with no limit.
	 */
	public boolean waitForObject(Object o, int timeout) {
		boolean ret = false;
		if (o != null) {
			synchronized (o) {
				try {
					o.wait(timeout);
					ret = true;
				} catch (Exception e) {
				}
			}
		}
		return ret;
	}

}

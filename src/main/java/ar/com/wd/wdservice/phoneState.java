/*
 * Watches the device's telephony state through one PhoneStateListener and turns changes into
 * notifications and refreshes on the owning WDService. Service-state and signal-level changes are
 * not announced at once: each is wrapped in a Runnable posted with a delay, and a newer opposite
 * reading cancels the pending one, so short flaps produce no notification. The signal level is
 * kept as three copies (latest reading, accepted value, last announced value) and the service
 * state as two (accepted and announced). Cell-location and data-connection events share one
 * quiet-period timer, changeTime. initPhoneListener must run first to register the listener.
 */
package ar.com.wd.wdservice;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

public class phoneState {
    
	public static final  boolean DEBUGGABLE = false;
    public static final String TAG="phoneState";
    /**
     * Owning service; supplies settings, permissions, delays, notifications and refreshes.
     */
    WDService myService = null;
    
    /**
     * Mask last passed successfully to tm.listen; onSignalStrengthsChanged re-registers with this
     * mask minus the signal bit.
     */
    public int events=0;
    
    public TelephonyManager tm=null;
    
    /**
     * postedServiceStateChange and postedSignalStrengthsMessage hold the built Runnables;
     * postedServiceState and postedSignalStrength hold what postDelayedServiceHandler returned,
     * and non-null there means a change is pending.
     */
    public volatile Runnable postedServiceStateChange = null;
    public volatile Runnable postedSignalStrengthsMessage = null;
    public volatile Runnable postedServiceState=null;
    public volatile Runnable postedSignalStrength=null;
    /**
     * Starts at 5, outside the 0 to 4 range of SignalStrength.getLevel, so the first reading never
     * counts as a repeat.
     */
    public volatile int signalStrengthLevel = 5;
    public volatile int signalStrengthCount = 0;
    public volatile int signalStrengthAsu = 99;
    /**
     * signalLevel is the latest reading, currentSignalLevel the accepted value, lastSignalLevel
     * the value last announced.
     */
    public volatile boolean signalLevel = true;
    public volatile boolean currentSignalLevel = signalLevel;
    public volatile boolean lastSignalLevel = signalLevel;
    public volatile boolean mssageWaitingIndicator = false;
    
    /**
     * Starting as in service means a first in-service report announces nothing.
     */
    public volatile int lastServiceState = ServiceState.STATE_IN_SERVICE;
    public volatile int currentServiceState = lastServiceState;
    
    public volatile CellLocation currCellLocation=null;
    
    public volatile int dataConnectionState = 0;
    
    /**
     * elapsedRealtime of the last cell-location or data-connection event, shared by both handlers.
     */
    public volatile long changeTime =0;
    
	/**
	 * Fetches the telephony manager at once; listen repeats the lookup if it came back null.
	 */
	public phoneState(WDService ctx){
    	myService=ctx;
		tm= (TelephonyManager) myService.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	/**
	 * Service state is always listened for. Cell location, voicemail indicator and signal strength
	 * are added only when the service is ready, the matching label is enabled and the needed
	 * permission is held; the call state when the service is ready and READ_PHONE_STATE is held.
	 */
	public void initPhoneListener (){
		// Without telephony nothing is registered and events stays unchanged.
		if (myService==null || !myService.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) return;
		
        int newEvents = PhoneStateListener.LISTEN_SERVICE_STATE;
        
	  	if (myService.isReady()){
	  		
	  		if (isLabel("Servicios") && 
	  				myService.checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)) 
	  					newEvents |= PhoneStateListener.LISTEN_CELL_LOCATION;
	  		
	  		if (isLabel("Casilla") && myService.checkPermission(android.Manifest.permission.READ_PHONE_STATE)) 
	  			newEvents |= PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR;
	  		
	  		if (isLabel("Nivel")) newEvents |= PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
	  		
	  		if (myService.checkPermission(android.Manifest.permission.READ_PHONE_STATE))
	  			newEvents |= PhoneStateListener.LISTEN_CALL_STATE;
	  	}
	  	
	  	// tm.listen replaces the earlier registration, so any event not set in this mask stops
	  	// arriving.
	  	listen(newEvents);
	  	
	  	// Restarts the stability count so the repeat rule begins fresh after signal updates are
	  	// re-registered.
	  	signalStrengthCount=0;
	  }
	
	/**
	 * events is updated only after tm.listen succeeds; an exception is swallowed and the old mask
	 * is kept.
	 */
	public void listen(int pevents){
  		try {
	  		if (tm!=null || (myService!=null && (tm=(TelephonyManager) myService.getSystemService(Context.TELEPHONY_SERVICE))!=null)){
	  			tm.listen(phoneStateListener,pevents);
		  		events=pevents;
	  		}
        } catch (Exception es) {
        } 
	}
	
	public boolean getSignalLevel(){
		// True while the level is good, or while a signal change is still pending. A caller
		// therefore sees no loss until a pending alert has resolved.
		return signalLevel || postedSignalStrength!=null;
	}
	
	/**
	 * With the Servicios label on, an in-service state still reports false until a cell location
	 * has been received.
	 */
	public boolean isInservice(){
	    boolean inservice = currentServiceState == ServiceState.STATE_IN_SERVICE;
	    if (isLabel("Servicios")) inservice &= currCellLocation!=null;
	    return inservice;
	}
	
    public PhoneStateListener phoneStateListener = new PhoneStateListener() {
    	@Override
    	public void onCallStateChanged(int state, String phoneNumber) {
    		super.onCallStateChanged(state, phoneNumber);
    		// Every call state is forwarded to the service without filtering.
    		myService.onCallStateChanged(state, phoneNumber);
    	}

    	@Override
    	public void onDataConnectionStateChanged(int _state) {
    		super.onDataConnectionStateChanged(_state);
    	}

    	@Override
    	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
    		super.onSignalStrengthsChanged(signalStrength);
    		
            try{
	            boolean isEnable = isLabelEnable("Nivel");
	            int level = getLevel(signalStrength);
            	if (level==-1) return;
	        	
	        	// Level 0 counts as low; levels 1 to 4 count as normal.
	        	boolean newSignalLevel = level>0;

            	// stop listening once the level has been stable for a few updates
            	if (signalStrengthLevel == level && lastSignalLevel == newSignalLevel){
            		// Example: level 2 arriving four times gives counts 0, 1, 2, 3, so the fourth
            		// reading drops signal updates.
            		signalStrengthCount++;
            		
            		// After the third repeat in a row of the same level, signal updates are
            		// unregistered to save work. initPhoneListener re-enables them.
            		if (signalStrengthCount>2){
            			listen(events&(~PhoneStateListener.LISTEN_SIGNAL_STRENGTHS));
            		}
            	} else signalStrengthCount=0;
            	
            	signalStrengthLevel = level;
            	signalLevel = newSignalLevel;
            	
            	// Nothing to do when the reading agrees with both the accepted and the announced
            	// value.
            	if (newSignalLevel==lastSignalLevel && newSignalLevel==currentSignalLevel) return;
            	
            	if (isEnable){
            		
            		// Example: low is pending and normal arrives before the delay ends; the alert
            		// is cancelled, and since normal equals the announced value, nothing new is
            		// posted below.
            		if (postedSignalStrength!=null && newSignalLevel!=currentSignalLevel) {
            			removeCallbacks(postedSignalStrength);
            			postedSignalStrength=null;
            		}
                    	            		
            		if (level<0) return;
            		
            		// Out of service, signal alerts are skipped and currentSignalLevel is left
            		// unchanged.
            		if(currentServiceState!=ServiceState.STATE_IN_SERVICE) return;
		            
	                // An alert is posted only when the reading differs from both the announced and
	                // the accepted value.
	                if (newSignalLevel!=lastSignalLevel && newSignalLevel!=currentSignalLevel) {
	                
                    final String str= newSignalLevel?getString(R.string.normallevel):getString(R.string.lowlevel);
                
                    final boolean sLevel = newSignalLevel;
                    
                    // The delay depends on the direction, so loss and recovery may wait for
                    // different times.
                    int delayTime = getDelayTime(newSignalLevel);
                
                    postedSignalStrengthsMessage = new Runnable() {
                        public void run() {
                            // Rechecked at run time so an already announced level is not announced
                            // twice; both references are then cleared so the change no longer
                            // counts as pending.
                            if (lastSignalLevel != sLevel){
					            lastSignalLevel = sLevel;
					            doNotification(R.string.nivel,str,str);
					            refresh("onSignalStrengthsChanged");
                            }
                        	postedSignalStrengthsMessage = null;
            				postedSignalStrength = null;
                        }
                    };
                    
                    postedSignalStrength=postDelayedServiceHandler(postedSignalStrengthsMessage,delayTime,"onSignalStrengthsChanged");
	                }
                    
                    currentSignalLevel = newSignalLevel;
		           
            	}else{
                   // With the label off, both copies follow the reading, so enabling the label
                   // later announces no old change.
                   lastSignalLevel = newSignalLevel;
                   currentSignalLevel = newSignalLevel;
            	}
        	}catch (Exception e) {}
    	}
        
		@Override
		public void onCellLocationChanged(CellLocation location) {
			super.onCellLocationChanged(location);
			
			try{
			
			// The previous location is kept for comparison; the new one is stored even when the
			// label is off, so isInservice can use it.
			CellLocation mLocation = currCellLocation;
			currCellLocation = location;
			
			if (isLabelEnable("Servicios")){
			
				boolean equalCellLocation = compareCellLocation(location, mLocation);
				
				// changeTime is reset before the early returns, so every event, even a repeated
				// cell, restarts the quiet period shared with data-connection events.
				long inactivityTime = SystemClock.elapsedRealtime() - changeTime;
				changeTime = SystemClock.elapsedRealtime();
					
				if (location==null || equalCellLocation){
					return;
				}
				
				// A real cell change arriving sooner than WDService.getInactivityTime()
				// milliseconds after the previous event causes no refresh.
				if (inactivityTime<WDService.getInactivityTime()){
					return;
				}
				refresh("onCellLocationChanged");
			}
			}catch (Exception e) {}
		}
        
		@Override
		public void onServiceStateChanged(ServiceState pserviceState) {
			super.onServiceStateChanged(pserviceState);
			String str = null;
			
			try{
			// The operator name appears only in the roaming suffix.
			String serviceProvider = pserviceState.getOperatorAlphaLong();
			
			final int state = pserviceState.getState();
			boolean isRoaming = pserviceState.getRoaming();
			
			if (isLabelEnable("Servicios")){
				
				switch(state){
					case ServiceState.STATE_IN_SERVICE:
						str = getString(R.string.servicemsg) + (isRoaming?String.format(getString(R.string.service_roaminmsg), serviceProvider):"");
					break;
					case ServiceState.STATE_OUT_OF_SERVICE:
						str = getString(R.string.noinservice);
					break;
					case ServiceState.STATE_EMERGENCY_ONLY:
						str = getString(R.string.nosignal_onlyemergency) + (isRoaming?String.format(getString(R.string.service_roaminmsg), serviceProvider):"");
					break;
					case ServiceState.STATE_POWER_OFF:
						str = getString(R.string.nosignal);
					break;
					default: str = getString(R.string.unknown);
				}
	
		        final String strostate=str;
		        
				// A pending announcement is cancelled as soon as a state different from the
				// accepted one arrives.
				if (postedServiceState!=null && state!=currentServiceState){
					removeCallbacks(postedServiceState);
					postedServiceState=null;
				}
				
				// Example: in service is announced, out of service arrives and is posted; in
				// service returns before the delay, the pending post is cancelled above, and this
				// test fails because the state equals lastServiceState, so no notification is
				// made.
				if (str!=null && state!=lastServiceState && state!=currentServiceState){
			        final boolean sisInServisce = state==ServiceState.STATE_IN_SERVICE;
			        int delayTime = getDelayTime(sisInServisce);

			        postedServiceStateChange = new Runnable() {

			            public void run() {
			            	// Rechecked at run time so the same state is not announced twice.
			            	if (lastServiceState!=state){
			        		lastServiceState=state;
				            doNotification(R.string.servicios,strostate,strostate);
				            
				            refresh("onServiceStateChanged");
			            	}
			            	postedServiceStateChange=null;
			            	postedServiceState=null;
			            }
			        };
			        
			        postedServiceState=postDelayedServiceHandler(postedServiceStateChange,delayTime,"onServiceStateChanged");
				}
				
				// The accepted state is updated whether or not a post was made.
				currentServiceState=state;
			}else{
				lastServiceState=state;
				currentServiceState=state;
			}
			
			}catch (Exception e) {}
		}
		
		@Override
		public void onDataConnectionStateChanged(int _state, int networkType) {
			super.onDataConnectionStateChanged(_state, networkType);
			int state=_state;
			
			try{
				if (isLabelEnable("Servicios")){

					long inactivityTime = SystemClock.elapsedRealtime() - changeTime;
					changeTime = SystemClock.elapsedRealtime();
					
					// Only a transition into DATA_CONNECTED after the quiet period triggers a
					// refresh.
					if (dataConnectionState!=state && state == TelephonyManager.DATA_CONNECTED
							&& inactivityTime>=WDService.getInactivityTime()){
						refresh("onDataConnectionStateChanged");
					}
				}
			} catch (Exception e) {}
			finally{
				// Recorded in finally, so the next comparison uses this state even when the label
				// is off or an exception occurred.
				dataConnectionState = state;
			}
		}
		
		@Override
		public void onMessageWaitingIndicatorChanged(boolean mwi) {
			super.onMessageWaitingIndicatorChanged(mwi);
			
			// Notifies only on the false-to-true edge of the indicator.
			if (!mssageWaitingIndicator && mwi && isLabelEnable("Casilla")){
				String str = getString(R.string.voicemail);
				doNotification(R.string.casilla,str,str);
			}
			
			mssageWaitingIndicator = mwi;
		}
		};

	/**
	 * Removes the Runnable and every queued message 102, which postDelayedServiceHandler schedules
	 * for long delays.
	 */
	public void removeCallbacks(Runnable handler){
		if (handler!=null){
			WDService.removeCallbacks(handler);
			if (WDService.mServiceHandler!=null){
				WDService.mServiceHandler.removeMessages(102);
			}
		}
	}
	
	public Runnable postDelayedServiceHandler(Runnable handler,int delayTime,String msg){
		Runnable posted = WDService.postDelayedServiceHandler(handler,delayTime,msg);
		
		// Example: a delay of 8000 ms also queues message 102 at 6000 ms; delays of 3000 ms or
		// less queue none.
		if (delayTime>3000 && posted!=null){
			myService.sendEmptyMessage(102, (delayTime*3)/4);
		}
		
		return posted;
	}
	
	public int doNotification(int label, String tickerText,String text) {
		return myService.doNotification(label, tickerText, text);
	}
	
	public void refresh(String msg){
		// Refreshes are skipped while the service is asleep.
		if (!WDService.isInSleep) myService.refresh(msg);
	}
	
	public boolean isLabelEnable(String label){
		// Unlike isLabel, this returns false during sleep and asks the service rather than reading
		// the stored flag.
		return WDService.isInSleep?false:myService.isLabelEnable(label,null,".Enable");
	}

    public boolean isLabel(String label){
    	// Reads the stored flag under label plus ".Enable", false when unset.
    	return myService==null?false:myService.getBoolean(label+".Enable",false);
    }
    
	public int getDelayTime(boolean state){
		return myService.getDelayTime(state);
	}
	
	String getString(int id){
		return WDService.getStringLocale(id);
	}
	
	/**
	 * Returns the ASU value, or -1 when none can be read.
	 */
	public int getAsuLevel(SignalStrength signalStrength){
		int level = -1;
		int asu = -1;
		
		try{
			// Non-GSM readings give -1.
			if (!signalStrength.isGsm()) return -1;
			
			if (signalStrength.isGsm()){
				if (tm!= null && TelephonyManager.NETWORK_TYPE_LTE==tm.getNetworkType() ){
					
	                // on LTE the value is taken from the textual form of the signal strength
	                String strRegister = signalStrength.toString();
	                String[] parts = strRegister.split(" ");
	                // The ninth space-separated token is taken; a value outside 0 to 99 or a parse
	                // failure leaves asu at -1.
	                if (parts.length>8){
	                	level = Integer.parseInt(parts[8]);
	                	if (level>=0 && level<=99){
	                		asu = level;
	                	}
	                }
	    			
				}else{
					asu = signalStrength.getGsmSignalStrength();
				}
			}else {
				level = signalStrength.getEvdoDbm()<0?signalStrength.getEvdoDbm():(signalStrength.getCdmaDbm()<0?signalStrength.getCdmaDbm():-1);
				if (level<0){
					asu = Math.round((level + 113.0F ) / 2.0F);
				}
			}
		} catch (Exception e) {}

		return asu;
	}
	
	public int getLevel(SignalStrength signalStrength){
		return signalStrength.getLevel();
	}
	
    /**
     * Two nulls count as equal and one null as different; otherwise fields are compared by the
     * type of c2.
     */
    public boolean compareCellLocation(CellLocation c1, CellLocation c2){
    	boolean equal=true;
    	
    	if (c1==null && c2==null) return true;
    	if (c1==null || c2==null) return false;
    	
    	try{
	    	// The type test is on c2; if c1 is another type the cast throws, and the catch falls
	    	// back to equals.
	    	if (c1!=null && c2!=null && c2 instanceof GsmCellLocation){
	    		
	            // GSM cells match only when cell id, area code and scrambling code all match.
	            equal &= (((GsmCellLocation)c2).getCid() == ((GsmCellLocation)c1).getCid());
	            equal &= (((GsmCellLocation)c2).getLac() == ((GsmCellLocation)c1).getLac());
	            equal &= (((GsmCellLocation)c2).getPsc() == ((GsmCellLocation)c1).getPsc());
	
	    	}else if (c1!=null && c2!=null && c2 instanceof CdmaCellLocation){

	            // CDMA cells match only when system, network and base station ids all match.
	            equal &= (((CdmaCellLocation)c2).getSystemId() == ((CdmaCellLocation)c1).getSystemId());
	            equal &= (((CdmaCellLocation)c2).getNetworkId() == ((CdmaCellLocation)c1).getNetworkId());
	            equal &= (((CdmaCellLocation)c2).getBaseStationId() == ((CdmaCellLocation)c1).getBaseStationId());
	    	
	    	}else{
	    	
		        if (c1!=null && c2!=null){
		        	equal &= c1.equals(c2);
		        }else{
		            equal = false;
		        }
		    }
	
    	}catch (Exception e) {
    		if (c1!=null && c2!=null) equal = c1.equals(c2);
    	}
        
        return equal;
    }

}

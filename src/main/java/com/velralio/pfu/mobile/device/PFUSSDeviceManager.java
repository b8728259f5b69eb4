package com.velralio.pfu.mobile.device;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * @file   PFUSSDeviceManager.java
 */
public class PFUSSDeviceManager extends PFUDeviceManager {
	/**
	 * Eager singleton, so the constructor and its sessionId run when the class loads.
	 */
	private static  PFUSSDeviceManager instance = new PFUSSDeviceManager();

	static PFULog log = PFULog.getInstance();
	static ScannerConnection scannerConnection = new ScannerConnection();
	
    /**
     * Each model constant is a distinct single bit.
     */
    public static final int PFUDEVICETYPE_SCANSNAP = 4150;
    public static final int PFUSCANSNAP_IX100 = 0x08;
    public static final int PFUSCANSNAP_IX500 = 0x40;
    public static final int PFUSCANSNAP_IX1500 = 0x100;
    public static final int PFUSCANSNAP_IX1600 = 0x400;
    public static final int PFUSCANSNAP_IX1300 = 0x400000;
    public static final int PFUSCANSNAP_IX2500 = 0x40000000;
    /** this is devicefinder. */
    private DeviceFinder deviceFinder = new DeviceFinder();
    String sessionId = null;
    /** 
     * @fn public PFUSSDeviceManager getDeviceManager()
     * @brief This interface is used to get the PFU DeviceManager instance.
     * @param[in] nDeviceType
     *        PFU DeviceType.  
     * @param[in] context
     *        Specifies the Context.
     * @return 
     * 		PFUSSDeviceManager, or null for an unsupported device type.    
     */
    public static PFUSSDeviceManager getDeviceManager(int nDeviceType, Context context)
    {
    	// The first accepted type fixes the manager. Later calls, until terminatePFUDeviceManager,
    	// return this instance whatever type or context they pass, even an unsupported type.
    	if(instance.m_nDeviceType != 0){
    		return instance;
    	}
    	// Types 4150 and 4192 listen on 55274 with basePort + 1, and 4167 listens on 55284 with
    	// basePort4167 + 1. Any other type returns null.
    	if (nDeviceType == PFUDEVICETYPE_SCANSNAP || nDeviceType == 4167 || nDeviceType == 4192) {
	 		instance.m_nDeviceType = nDeviceType;
	 		
	 		instance.deviceFinder.setDeviceType(nDeviceType);
	 		if (nDeviceType == PFUDEVICETYPE_SCANSNAP) {
	 			instance.deviceFinder.setReceivePort(55274);
	 			scannerConnection.setDefaultPort(ScannerConnection.basePort + 1);
	 		} else if (nDeviceType == 4192) {
	 			instance.deviceFinder.setReceivePort(55274);
	 			scannerConnection.setDefaultPort(ScannerConnection.basePort + 1);
	 		} else {
	 			instance.deviceFinder.setReceivePort(55284);
	 			scannerConnection.setDefaultPort(ScannerConnection.basePort4167 + 1);
	 		}
	 		
	 		// The context must be in place before receiving starts.
	 		instance.setAppContext(context);
	 		
	 		instance.deviceFinder.startReceiving(instance.deviceFinder.getReceivePort());
    	}
    	else {
    		return null;
    	}

        return instance;
    }

    static PFUSSDeviceManager getInstance()
    {
        return instance;
    }

    /** 
     * @fn PFUSSDeviceManager()
     * @brief Constructor.   
     */
    PFUSSDeviceManager()
    {
		// The format yields 18 characters. Dropping the last one keeps hundredths of a second,
		// e.g. "...:09:123" becomes "...:09:12".
		Date nowtime = new Date();    //get time
		SimpleDateFormat df = new SimpleDateFormat("MM:dd:HH:mm:ss:SSS");    //Format time
		sessionId = df.format(nowtime);

	    sessionId = sessionId.substring(0, sessionId.length() - 1);    //drop the last millisecond digit
    }

    void registerHost(HostInfo host) {
    	if (deviceFinder != null) {
    		deviceFinder.startKeepAlive(host);
    	}
    }
    
    void stopFinder() {
    	if (deviceFinder != null) {
    		deviceFinder.stopKeepAlive();
    	}
    }
    
    /** 
     * @fn public PFUDeviceError searchForDevices()
     * @brief This interface is used to search for devices.
     * @param[in] nSearchForType
     *        PFUDeviceSearchType.  
     *        <ul>
     *        <li> Specify the PFUDeviceSearchType to search for.
     *        </ul>
     * @return 
     * 		public PFUDeviceErrorReturns. SSDeviceError (Other than the PFU device error.)
     * 		must be cast to PFUDeviceError declared in the parent class.  
     */
    public PFUDeviceError searchForDevices(int nSearchForType)
    {
    	log.addLog("","Method : Begin", 2);
    	// A search in progress is refused with a sequence error, and no "Method : End" is logged.
    	if(deviceFinder.finding){
    		log.addLog("","Finding", 2);
    		return new SSDeviceError(SSDeviceError.SSDEVICEERR_SEQUENCE_ERR);
    	}
    	deviceFinder.setSearchForType(nSearchForType);
    	LocalHostInfo local = LocalHostInfo.fromContext(deviceFinder.m_appContext);
    	// A local IP address of 0 means Wi-Fi is down, so the search fails before starting.
    	if(local == null || local.getIpAddress() == 0 ){
    		log.addLog("","WIFI shutdown during search for devices.", 2);
    		log.addLog("","Method : End", 2);
    		return new SSDeviceError(SSDeviceError.SSDEVICEERR_SEARCH_DEVICE_FAIL);
    	}
    	else {
    		boolean ret = deviceFinder.startDeviceFinding(true, null);
    		if (ret) {
    			log.addLog("","Method : End", 2);
    			return new SSDeviceError(0);
    		}
    		else {
        		log.addLog("","err : SSDEVICEERR_UNKNOWERR", 1);
        		log.addLog("","Method : End", 2);
        		// 65535 is logged as the unknown error.
        		return new SSDeviceError(65535);
    		}
    	}
    }


    /** 
     * @fn public PFUDeviceError findDeviceUnicast()
     * @brief This method will be called to search in unicast method.
     * @param[in] strIPAddress
     *        IP address of the device to search for.
     * @return PFUDeviceError.  
     *        when success, 0. otherwise, not 0.  
     */
    public PFUDeviceError findDeviceUnicast(String strIPAddress) {
    	log.addLog("","Method : Begin", 2);

        // The address is checked before the busy state, so a bad address gets PARAMERR even while
        // a search runs.
        if(!AuthUtils.isValidIpAddress(strIPAddress)){
			log.addLog("","err : SSDEVICEERR_PARAMERR", 1);
    		log.addLog("","Method : End", 2);
    		return new SSDeviceError(SSDeviceError.SSDEVICEERR_PARAMERR);
        }
        
    	if(deviceFinder.finding){
    		log.addLog("","Finding", 2);
    		return new SSDeviceError(SSDeviceError.SSDEVICEERR_SEQUENCE_ERR);
    	}
    	
    	// A unicast search always uses search type 0.
    	deviceFinder.setSearchForType(0);
    	
    	LocalHostInfo local = LocalHostInfo.fromContext(deviceFinder.m_appContext);
    	if(local == null || local.getIpAddress() == 0){
    		log.addLog("","WIFI shutdown during search for devices.", 2);
    		log.addLog("","Method : End", 2);
    		return new SSDeviceError(SSDeviceError.SSDEVICEERR_SEARCH_DEVICE_FAIL);
    	} else {
    		boolean ret = deviceFinder.startDeviceFinding(false, strIPAddress);
    		if (ret)  {
    			log.addLog("","Method : End", 2);
    			return new SSDeviceError(0);
    		} else {
        		log.addLog("","err : SSDEVICEERR_UNKNOWERR", 1);
        		log.addLog("","Method : End", 2);
        		return new SSDeviceError(65535);
    		}
    	}
    }

    /** 
     * @fn public List<PFUDevice>  getDeviceList()
     * @brief This interface is used to get the searched devices.
     * @return
     *   This interface returns the searched devices.
     */
    public synchronized List<PFUDevice>  getDeviceList()
    {
        return deviceFinder.getSSDeviceList();
    }
    
    /** 
     * @fn  setAppContext();
     * @brief This interface is used to set Context.
     * @param context
     *        Android Context.
     */
    void setAppContext(Context context) {
    	// One context is passed to the finder and to three class-level holders.
    	deviceFinder.m_appContext = context;
    	ScannerConnection.setContext(context);
    	PFUSSDevice.setAppContext(context);
    	PFULog.setContext(context);
    }

    /** 
     * @fn SSDeviceError terminatePFUDeviceManager()
     * @brief Request the end of PFU DeviceManager.
     * @return 
     * 		SSDeviceError. SSDeviceError (Other than the PFU device error.)
     * 		must be cast to PFUDeviceError declared in the parent class.  
     */
    @Override
    public SSDeviceError terminatePFUDeviceManager() {
    	log.addLog("", "terminatePFUDeviceManager : Begin", 2);
        // Any connected device must be a PFUSSDevice, or this cast throws ClassCastException.
        PFUSSDevice connectedDevice = (PFUSSDevice) m_connectedDevice;
        if (connectedDevice != null) {
        	// Termination is refused while a scan session is open, and nothing is stopped.
        	if (connectedDevice.isBeginScanSession()) {
            	log.addLog("", "terminatePFUDeviceManager : SSDEVICEERR_SEQUENCE_ERR", 1);
            	log.addLog("", "terminatePFUDeviceManager : End", 2);
        		return new SSDeviceError(SSDeviceError.SSDEVICEERR_SEQUENCE_ERR);
        	} else {
        		connectedDevice.disconnect();
        	}
        }
        
        // m_nDeviceType is cleared, so the next getDeviceManager sets the manager up again and
        // starts receiving.
        deviceFinder.stopReceiving();
        deviceFinder.clearHostList();
        m_nDeviceType = 0;
    	log.addLog("", "terminatePFUDeviceManager : End", 2);
    	return new SSDeviceError(0);
    }
}

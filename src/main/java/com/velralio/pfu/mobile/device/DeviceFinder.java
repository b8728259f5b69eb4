/*
 * Discovers scanners on the local network over UDP and watches a connected one with keep-alive
 * probes. startDeviceFinding runs a worker that clears the host cache, picks a free local port,
 * starts the receive thread via startReceiving, and sends three rounds of search requests from the
 * same socket that thread opened. receiveResponses parses the replies, filters them by
 * searchForType, stores them in HostCache and announces each new one with a local broadcast
 * intent, and getSSDeviceList turns the cache into device objects. startKeepAlive runs a loop that
 * sends bursts of keep-alive packets and disconnects the current device when no valid reply sets
 * keepAliveFlag during a whole burst. Sending needs the receive socket, so startReceiving must run
 * first; stopReceiving and stopKeepAlive end their threads by clearing volatile flags and joining.
 */
package com.velralio.pfu.mobile.device;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns one socket that three worker threads share: the receive thread opens and closes it, and the
 * finding and keep-alive threads send through it.
 */
class DeviceFinder {
	private static PFULog log = PFULog.getInstance();
	/**
	 * Accepted key codes: the three parsers reject any packet whose first big-endian int is not
	 * one of these five, and sendSearchRequests picks which of them goes into each request.
	 */
	public static final int KEY_CODE = 1397966158;
	public static final int KEY_CODE_WIFI_SCANNER = 1447382611;
	public static final int KEY_CODE_WIFI_SCANNERSS = 1397642062;
	/**
	 * KEY_CODE_WIFI_SCANNERSE is sent only for the two search types tested with ==, and responses
	 * carrying it are dropped whenever searchForType is zero or a bit mask.
	 */
	public static final int KEY_CODE_WIFI_SCANNERSE = 1396790834;
	public static final int KEY_CODE_WIFI_SCANNER_IX1500_AND_IX1600 = 1936936530;
	/**
	 * Parsed responses keyed by the formatted MAC string, so a second addHost for the same MAC
	 * replaces the first; receiveResponses also reads the map directly for its duplicate check.
	 */
	private class HostCache {
		private ConcurrentHashMap<String, HostInfo> hosts = new ConcurrentHashMap<String, HostInfo>();

		protected synchronized void addHost(HostInfo host) {
			hosts.put(host.getMacAddress(), host);
		}

		protected synchronized void clearHosts() {
			hosts.clear();
		}

		/**
		 * Returns null, not an empty list, when nothing is cached. A cached host that matches the
		 * connected device's host is replaced by that connected device object itself, so callers
		 * see the live connection; other hosts become new device objects over a copy of their
		 * HostInfo, and hosts of neither scanner type are left out.
		 */
		protected synchronized List<PFUDevice> getDevices() {
			if(hosts.isEmpty()){
				return null;
			} else{
				List<PFUDevice> devices = new ArrayList<PFUDevice>();
				// if ssConnection work sames as search, then insert connected PFUSSDevice to list
				HostInfo connectedHost = null;
				// The cast below assumes the connected device is a PFUSSDevice; with no connected
				// device connectedHost stays null and isScanSnapSame receives null.
				PFUDevice connectedDev = PFUSSDeviceManager.getInstance().getConnectedDevice();
				
				if(connectedDev != null) {
					connectedHost = ((PFUSSDevice)connectedDev).getHostInfo();
				}

				for (Map.Entry<String, HostInfo> entry : hosts.entrySet()) {
					HostInfo host = entry.getValue();
					if(host != null && host.isScanSnapSame(connectedHost)) {
						devices.add(connectedDev);
					} else if(host != null && (host.getHostType() == HostInfo.HOST_TYPE_SCANNER || host.getHostType() == HostInfo.HOST_TYPE_SCANNER_IRIS)) {
						devices.add(new PFUSSDevice(host.getCopy()));
					}
				}
				return devices;
			}
		}
	}

	/**
	 * deviceType chooses the key codes in sendSearchRequests; searchForType filters responses in
	 * receiveResponses, either as an exact value or as a bit mask of the SEARCH_FOR_TYPE
	 * constants.
	 */
	private int deviceType = 0;
	private int searchForType = 0;
	private HostCache hostCache = new HostCache();
	private static String logTag = "";

	/**
	 * receivePort is both the port the receive socket binds and the reply port written into every
	 * request; findAvailablePort may move it. serverPort is the destination port of search
	 * requests.
	 */
	private int receivePort = 55274;
	private int serverPort = 52217;
	/**
	 * Used for receiving and, in sendPacket, for sending too, so nothing can be sent until the
	 * receive thread has created it.
	 */
	private DatagramSocket socket = null;
	private Thread receiveThread = null;
	private Thread findingThread = null;
	/**
	 * receiving and keepAliveRunning are volatile because worker threads poll them in their loops
	 * while other threads clear them to stop those loops.
	 */
	private volatile boolean receiving; 
	private Thread keepAliveThread = null;
	private volatile boolean keepAliveRunning; 
	/* 应用程序上下文 */
	public Context m_appContext = null;
	// Indicate whether DeviceFinder is finding devices.
	boolean finding = false;
	private Timer timer = null;


    /**
     * Body of the receive thread: opens the socket on port, binds it to a Wi-Fi network, then
     * loops until receiving is cleared. The 500 ms timeout lets the loop recheck the flag, so
     * stopReceiving waits about half a second plus the handling of one packet at most. Setup
     * failures are rethrown to the outer catch, which logs them; finally closes the socket and
     * clears receiving so a later startReceiving can start a new thread.
     */
    private void receiveResponses(int port) {
        log.addLog(logTag, "Method : Begin", 3);
        // parseSearchResponse reads up to offset 148 at most, which fits in these 163 bytes;
        // longer datagrams are truncated to this size by receive.
        byte data[] = new byte[163];
        try {
            // Enable receiver mode.
            try {
                this.socket = new DatagramSocket(port);
                // Binding right after creation makes this socket's traffic use the Wi-Fi network
                // rather than whatever network is the default.
                bindSocketToWifiNetwork();
            }
            catch (SocketException e){
                log.addLog(logTag, "Device Finding(Receiving) Socket Creation Failed!",2);
                log.printExceptionLog(e,3);
                log.addLog(logTag, "Method : End", 3);
                throw e;
            } 

            try {
                socket.setReuseAddress(true);
                socket.setSoTimeout(500);
            } catch (SocketException e) {
                log.addLog(logTag, "Device Finding(Receiving) DatagramSocket Option Setting Failed!",2);
                log.printExceptionLog(e,3);
                log.addLog(logTag, "Method : End", 3);
                throw e;
            }

            while (receiving) {
                // Zeroed before each receive because the parsers read fixed offsets over the whole
                // array, not just pack.getLength() bytes; without this a short packet would be
                // parsed together with the tail of an earlier, longer one.
                for(int i = 0; i < data.length; i++){
                    data[i] = (byte)0;
                }
                DatagramPacket pack = new DatagramPacket(data, data.length);
                try {
                    this.socket.receive(pack);
                } catch (SocketTimeoutException e) {
                    // receive timed out; check the receiving flag again
                    continue;
                } catch (IOException e) {
                    log.addLog(logTag, "Device Finder Socket receive data fail",2);
                    log.printExceptionLog(e,3);
                    e.printStackTrace();
                    continue;
                }
                // Eight bytes are the least that hold the key code, the command type and the
                // status word checked first.
                if (pack.getLength() >= 8) {
                    // The received data is valid.
                    int nType = parsePacketType(data);
                    // Type 1 is a search response, 2 a keep-alive response, 0 an unknown key code
                    // or command.
                    if (nType == 1) {
                        log.addLog(logTag, "Pasrse receive response search UDP packet after broadcast : Begin",3);
                        HostInfo host = parseSearchResponse(data);
                        if (host != null) {
                            if (host.getProductName() == null) {
                                continue;
                            }
                            // For this one model a reply is kept only when the firmware
                            // force-update flag is set and the device is not in RED mode without
                            // full RED support; kept replies take their IP address from the
                            // datagram's sender instead of the address field inside the packet.
                            if (host.getProductName().trim().compareToIgnoreCase("scansnap ix2500") == 0) {

                                boolean bHostForce = host.isDeviceFirmForceUpdated();
                                boolean bRedMode = host.isREDMode();
                                boolean bRedFull = host.isREDFullySupported();

                                if(bHostForce == false || (bRedMode && bRedFull == false))
                                {
                                    continue;
                                }
                                host.setIPAddress(pack.getAddress().getHostAddress());
                            }

                            // The two values tested with == accept a fixed list of padded
                            // 16-character names or a single name; any other non-zero value is a
                            // bit mask; zero accepts a fixed list compared after trimming. Product
                            // names arrive lowercased but untrimmed, so the padded literals must
                            // match all 16 received characters, case ignored.
                            if (searchForType == SEARCH_FOR_TYPE_IX500_EPSON)
                            {
                                if ((host.getProductName().compareToIgnoreCase("ScanSnap iX500  ") != 0) &&
                                        (host.getProductName().compareToIgnoreCase("ScanSnap iX100  ") != 0) &&
                                        (host.getProductName().compareToIgnoreCase("ScanSnapiX500EE ") != 0) &&
                                        (host.getProductName().compareToIgnoreCase("scansnap ix1300 ") != 0) &&
                                        (host.getProductName().compareToIgnoreCase("scansnap ix1500 ") != 0) &&
                                        (host.getProductName().compareToIgnoreCase("scansnap ix1600 ") != 0) &&
                                        (host.getProductName().compareToIgnoreCase("scansnap ix2500 ") != 0))
                                {
                                    continue;
                                }
                            }
                            else if (searchForType == SEARCH_FOR_TYPE_IX500_EPSON_ONLY)
                            {
                                if (host.getProductName().compareToIgnoreCase("ScanSnap iX500  ") != 0)
                                    continue;
                            }
                            else if (searchForType != 0)
                            {
                                // Responses with this key code are dropped in both the mask branch
                                // and the zero branch; only the two equality branches above let
                                // them through.
                                if (host.getKeyCode() == KEY_CODE_WIFI_SCANNERSE)
                                {
                                    continue;
                                }
                                // A name passes when its own bit is set; one name is paired with
                                // two bits, so either bit admits it. Example: searchForType 0x108
                                // sets bits 0x08 and 0x100 and admits those two models, while
                                // every other name falls to the inner check.
                                if (!((((host.getProductName().compareToIgnoreCase("ScanSnap iX500  ") == 0) && (searchForType & SEARCH_FOR_TYPE_ULTRASONIC_CLEANING) != 0) ||
                                        ((host.getProductName().compareToIgnoreCase("ScanSnap iX100  ") == 0) && (searchForType & SEARCH_FOR_TYPE_IX100) != 0) ||
                                        ((host.getProductName().compareToIgnoreCase("ScanSnapiX500EE ") == 0) && (searchForType & SEARCH_FOR_TYPE_EE) != 0) ||
                                        ((host.getProductName().compareToIgnoreCase("ScanSnap iX500  ") == 0) && (searchForType & SEARCH_FOR_TYPE_SE) != 0) ||
                                        ((host.getProductName().compareToIgnoreCase("scansnap ix1500 ") == 0) && (searchForType & SEARCH_FOR_TYPE_IX1500) != 0) ||
                                        ((host.getProductName().compareToIgnoreCase("scansnap ix1600 ") == 0) && (searchForType & SEARCH_FOR_TYPE_IX1600) != 0) ||
                                        ((host.getProductName().compareToIgnoreCase("scansnap ix1300 ") == 0) && (searchForType & SEARCH_FOR_TYPE_IX1300) != 0))))
                                {
                                    // A name that matched no bit still passes if, trimmed, it
                                    // equals the one model tied to bit 0x40000000; otherwise the
                                    // reply is skipped.
                                    if (!((host.getProductName().trim().compareToIgnoreCase("scansnap ix2500") == 0) && ((searchForType & SEARCH_FOR_TYPE_IX2500) != 0)))
                                    {
                                        log.addLog(logTag, "break", 3);
                                        continue;
                                    }
                                    else
                                    {
                                        log.addLog(logTag, "scansnap ix2500", 3);
                                    }
                                }
                            }
                            else
                            {
                                if (host.getKeyCode() == KEY_CODE_WIFI_SCANNERSE)
                                {
                                    continue;
                                }
                                if ((host.getProductName().trim().compareToIgnoreCase("ScanSnap iX500") != 0) &&
                                        (host.getProductName().trim().compareToIgnoreCase("ScanSnap iX100") != 0) &&
                                        (host.getProductName().trim().compareToIgnoreCase("ScanSnapiX500EE") != 0) &&
                                        (host.getProductName().trim().compareToIgnoreCase("scansnap ix1300") != 0) &&
                                        (host.getProductName().trim().compareToIgnoreCase("scansnap ix1500") != 0) &&
                                        (host.getProductName().trim().compareToIgnoreCase("scansnap ix1600") != 0) &&
                                        (host.getProductName().trim().compareToIgnoreCase("scansnap ix2500") != 0))
                                {
                                    continue;
                                }
                            }

                            // Duplicates are found by isScanSnapSame against every cached host
                            // rather than by the MAC key, so a known scanner is neither stored nor
                            // announced again.
                            boolean dup = false;
                            Iterator iter = hostCache.hosts.entrySet().iterator();
                            while (iter.hasNext()) {
                                Map.Entry entry = (Map.Entry) iter.next();
                                HostInfo cache =(HostInfo) entry.getValue();
                                if ( host.isScanSnapSame(cache) ) {
                                    dup = true;
                                    break;
                                }
                            }
                            // an already known scanner is neither added nor announced again
                            if (dup) {
                                continue;
                            }

                            // Dumps all 163 buffer bytes, including the zeroed tail past the
                            // received length, as "0x%02X " tokens.
                            String sData = "";
                            try {
                                for (int i = 0; i < data.length; i++) {
                                    sData += String.format("0x%02X ", data[i]);
                                }
                                log.addLog(logTag, "Broadcast-Response UDP search packet:"+sData, 3);
                            } catch (Exception e) {
                                // the packet dump is only for logging
                            }

                            // A host is cached unless its interface version lies in 0x100..0x1FF
                            // and action-mode bit 0x20 is set. Example: version 0x0102 with action
                            // mode 0x21 is not cached, yet the change broadcast below still fires;
                            // version 0x0005 is cached whatever its action mode.
                            if ((host.getIFVersion() < 0x100) || (host.getIFVersion() > 0x1ff) ||
                                    ((host.getActionMode() & 0x20) <= 0)) {
                                hostCache.addHost(host);
                            }
                            // Listeners learn that the list changed and read the new list through
                            // getSSDeviceList.
                            LocalBroadcastManager.getInstance(this.m_appContext).sendBroadcast(new Intent("com.velralio.pfu.mobile.device.notify.PfuListOfDeviceDidChange.msg"));
                        } else {
                            log.addLog(logTag, " Incrrect device finding UDP packet received!",3);
                        }
                        log.addLog(logTag, "Pasrse receive response search UDP packet after broadcast : Over",3);
                    } else if (nType == 2) {
                        log.addLog(logTag, "Pasrse receive response keep alive UDP packet after broadcast : Begin",3);
                        // Only a reply that passes every check in isKeepAliveResponse sets the
                        // flag that runKeepAlive consumes; a failed check leaves the flag as it
                        // was.
                        if (isKeepAliveResponse(data)) {
                            keepAliveFlag = true;
                        }
                        String sData = "";
                        try {
                            for (int i = 0; i < data.length; i++) {
                                sData += String.format("0x%02X ", data[i]);
                            }
                            log.addLog(logTag, "Broadcast-Response keep alive UDP packet:"+sData, 3);
                        } catch (Exception e) {
                            // the packet dump is only for logging
                        }
                        log.addLog(logTag, "Pasrse receive response keep alive UDP packet after broadcast : Over",3);
                    }
                    else
                    {
                        log.addLog(logTag, "Pasrse receive response UDP packet type Error.",3);
                    }
                }
                else
                {
                    log.addLog(logTag, "Pasrse receive response UDP packet Length Error.",3);
                }
            }
        } catch (SocketException e) {
            log.printExceptionLog(e,3);
            log.addLog(logTag, "error occured while ReceiveDataUDP ",2);
            e.printStackTrace();
        } finally {
            // Clearing receiving here lets startReceiving start a fresh thread after this one ends
            // on a socket error, not only after stopReceiving.
            if(socket != null){
                socket.close();
                receiving = false;
            }
            log.addLog(logTag, "Method : End", 3);
        }
    }

    /**
     * Builds the 32-byte big-endian request: key code, keep-alive word (1 or 0), local IP, local
     * MAC, two zero bytes, reply port, a 2-byte value chosen by key code, two zero bytes and a
     * zero int. The fields fill 32 bytes exactly only for a 6-byte MAC; a longer array makes a
     * later put throw BufferOverflowException, which sendPacket catches.
     */
    private byte[] buildPacket(int keyCode,int localIp,byte[] localMac,int receivePort,boolean bKeepAlive) {
        log.addLog(logTag, "Method : Begin",3);
        ByteBuffer sendPacket = ByteBuffer.allocate(32);
        sendPacket.order(ByteOrder.BIG_ENDIAN);

         sendPacket.putInt(keyCode); // key code
         if (bKeepAlive)
         {
             sendPacket.putInt(1);
         }
         else
         {
             sendPacket.putInt(0);
         }
        sendPacket.putInt(localIp); // local ip address
        sendPacket.put(localMac); // local mac address
        
        sendPacket.put((byte)0); // padding
        sendPacket.put((byte)0); // padding
        sendPacket.putInt(receivePort); // receive port

        // Requests with KEY_CODE_WIFI_SCANNER carry 0x0010 here; all other key codes carry 0x0100.
        if (keyCode == KEY_CODE_WIFI_SCANNER) {
            sendPacket.putShort((short)0x0010);
        }
        else {
            sendPacket.putShort((short)0x0100);
        }
        sendPacket.putShort((short)0); // padding
        sendPacket.putInt(0); // reserved
        log.addLog(logTag, "Method : End", 3);
        return sendPacket.array();
     }

    /**
     * Sends one request to hostAddress:port through the shared receive socket and returns true
     * only after socket.send succeeds. A missing local host returns false at once; an unknown host
     * or a send failure is rethrown inside and ends in the Throwable catch, as does a null socket
     * before the receive thread has opened it.
     */
    private boolean sendPacket(String hostAddress, int port, int receivePort, int keyCode,boolean bKeepAlive) {
        log.addLog(logTag, "Method : Begin",3);
        boolean sent = false;
        // Local IP and MAC are read afresh for each packet, so a network change between rounds
        // shows up in the next request.
        LocalHostInfo localHost = LocalHostInfo.fromContext(this.m_appContext);
        if(localHost == null){
            log.addLog(logTag, "No Local Host Info to send!",2);
            log.addLog(logTag, "Method : End", 3);
            return false;
        }
        int localIp = localHost.getIpAddress();
        byte[] localMac = localHost.getMacAddress();
        try{
          byte[] sendPacket = buildPacket(keyCode,localIp,localMac,receivePort,bKeepAlive);
          InetAddress remoteHost;
          try {
                 remoteHost = InetAddress.getByName(hostAddress);
             } catch (UnknownHostException e) {
                 log.addLog(logTag, " Device Finding Target Host Unknown!",2);
                 log.printExceptionLog(e,3);
                 log.addLog(logTag, "Method : End", 3);
                 throw e;
             }

             DatagramPacket packet = new DatagramPacket(sendPacket, sendPacket.length, remoteHost, port);
             // On one device brand the socket is not rebound before sending; on others
             // bindSocketToNetwork may bind it to the Wi-Fi network.
             if (!Build.BRAND.equalsIgnoreCase("xiaomi")) {
                 bindSocketToNetwork(false);
             }
             try {
                 socket.send(packet);
                 return true;
             } catch (IOException e) {
                 log.addLog(logTag, " Device Finding Packet Sending Failed!",2);
                 log.printExceptionLog(e,3);
                 log.addLog(logTag, "Method : End", 3);
                 throw e;
             }
         }
        catch(Throwable e){
            e.printStackTrace();
            log.addLog(logTag, "SocketException occured",2);
            log.printExceptionLog(e,3);
        }

        log.addLog(logTag, "Method : End", 3);
        return sent;
    }

    /**
     * Binds the shared socket to the first network whose NetworkInfo type is TYPE_WIFI, calling
     * the Network methods through reflection. It acts only on API 23 or later, only for
     * non-keep-alive sends and only while the socket reports itself unbound, and logs every
     * network's state first. Any exception, such as from a network without NetworkInfo, is logged
     * and leaves the socket as it was.
     */
    protected  synchronized void bindSocketToNetwork(boolean bKeepAlive) {
        // 安卓 6.0 以上 进行兼容处理
        if (Build.VERSION.SDK_INT >= 23 && !bKeepAlive && socket != null && !socket.isBound()) {
            ConnectivityManager connectMgr = (ConnectivityManager) m_appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectMgr != null) {
                try {
                    Class<?> ConnectivityManagerClass =ConnectivityManager.class;
                    Class<?> NetworkClass = Class.forName("android.net.Network");
                    Method getAllNetworks = ConnectivityManagerClass.getDeclaredMethod("getAllNetworks");
                    Method getNetworkInfo = ConnectivityManagerClass.getDeclaredMethod("getNetworkInfo", NetworkClass);
                    Method bindSocket = NetworkClass.getDeclaredMethod("bindSocket", DatagramSocket.class);
                    Object[] networks = (Object[]) getAllNetworks.invoke(connectMgr);
                    log.addLog(logTag, "AllNetworks count:" +networks.length, 2);
                    for (int i=0; i<networks.length; i++) {
                        log.addLog(logTag, "Network toString:"+networks[i].toString(), 2);
                        NetworkInfo networkInfo = (NetworkInfo) getNetworkInfo.invoke(connectMgr, networks[i]);
                        String networkInfoStr =   "networkInfo info:" +
                                " getDetailedState():" + networkInfo.getDetailedState() +
                                "|| getExtraInfo():" + networkInfo.getExtraInfo() +
                                "|| getReason():" + networkInfo.getReason() +
                                "|| getState():" + networkInfo.getState() +
                                "|| getSubtype():" + networkInfo.getSubtype() +
                                "|| getSubtypeName():" + networkInfo.getSubtypeName() +
                                "|| getType():" + networkInfo.getType() +
                                "|| getTypeName():" + networkInfo.getTypeName() +
                                "|| isAvailable():" + networkInfo.isAvailable() +
                                "|| isConnected(():" + networkInfo.isConnected() +
                                "|| isConnectedOrConnecting():" + networkInfo.isConnectedOrConnecting() +
                                "|| isFailover():" + networkInfo.isFailover() +
                                "|| isRoaming():" + networkInfo.isRoaming() +
                                "|| toString():" + networkInfo.toString();
                        log.addLog(logTag, networkInfoStr, 2);

                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            // 找到wifi对应的Network对套接字进行绑定处理,兼容安卓6.0
                            bindSocket.invoke(networks[i], socket);
                            log.addLog(logTag, "bindSocket:" + socket, 2);
                            break;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    log.addLog(logTag, "Device SendData DatagramSocket is bind to network Failed!",2);
                    log.printExceptionLog(e,3);
                }
            }
        }
    }
    /**
     * Binds the receive socket right after creation. A network whose toString equals the fixed
     * label below wins over all others, but only if its info reports Wi-Fi; otherwise the first
     * network with TYPE_WIFI info is used. A missing context or socket returns at once, and
     * reflection or binding failures are logged and leave the socket as it was.
     */
    protected synchronized void bindSocketToWifiNetwork() {
        if (m_appContext == null) {
            return;
        } 
        if (socket == null) {
            return;
        } 

        // 安卓 6.0 以上 进行兼容处理
        try {
            ConnectivityManager connectMgr = (ConnectivityManager) m_appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectMgr != null) {

	            Network[] networks = connectMgr.getAllNetworks();
	            int setupNetworkFound = 0;
	            int iNetworkPos = 0;
	            Method bindSocket = null;

	            // prefer the scanner's setup network if it is present
	            for (int i = 0; i<networks.length ;i++) {
	            	if(networks[i].toString().equals("iX1300#Setup!")){
	            		setupNetworkFound = 1;
	            		iNetworkPos = i;
	            		break;
	            	}
	            }

	            if(setupNetworkFound == 1){
	            	NetworkInfo info = connectMgr.getNetworkInfo(networks[iNetworkPos]);
	            	// A matching network without info ends the method without trying any other
	            	// network.
	            	if (info == null) 
	            	{
	            		return;
	            	}
        			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
	                    bindSocket = Network.class.getDeclaredMethod("bindSocket", DatagramSocket.class);
	                    if(bindSocket != null) {
	                        bindSocket.invoke(networks[iNetworkPos], socket);
	                    }
	            	}
	            }
	            else{
	            	for (Network net : networks) {
		               NetworkInfo info = connectMgr.getNetworkInfo(net);
		                if (info == null) 
		                {
		                	continue;
		                }
		                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
		                    bindSocket = Network.class.getDeclaredMethod("bindSocket", DatagramSocket.class);
		                    if(bindSocket != null) {
		                        bindSocket.invoke(net, socket);
		                    }
		                    break;
		                }
		            }
	            }

            }
        } catch (Exception e) {
            e.printStackTrace();
            log.addLog(logTag, "bindSocket(DatagramSocket - receive) Exception!!" + e.getMessage() , 3);
        }
     }  

    /**
     * Classifies a buffer from its first six bytes: a known key code followed by command 0x0000 or
     * 0x0001 gives 1, command 0x8001 gives 2, and an unknown key or command gives 0. Like the
     * other two parsers it is static synchronized, so all three serialize on the class lock across
     * instances.
     */
    private static synchronized int parsePacketType(byte[] buffer) {
        //Beginning
        log.addLog(logTag, "Method : Begin",3);
        int nType = 0;
        // translate from byte[] to ByteBuffer
        ByteBuffer bytebuffer = ByteBuffer.wrap(buffer);
        bytebuffer.order(ByteOrder.BIG_ENDIAN);
        // check what kind of packet(search or keepalive)
        int keyCode = bytebuffer.getInt();
        if ((KEY_CODE != keyCode) && (KEY_CODE_WIFI_SCANNER != keyCode) &&
        		(KEY_CODE_WIFI_SCANNER_IX1500_AND_IX1600 != keyCode) &&
              (KEY_CODE_WIFI_SCANNERSS != keyCode) &&
              (KEY_CODE_WIFI_SCANNERSE != keyCode))
        {
            log.addLog(logTag, "Method : End", 3);
            return nType;
        }

        // The short is signed, so 0x8001 must be compared as (short)0x8001, which is -32767.
        short commandType = bytebuffer.getShort();
        if ((commandType == 0x0000) || (commandType == 0x0001)) {

            // search response
            nType = 1;

        } else if (commandType == (short)0x8001) {

            // keep alive response
            nType = 2;

        }
        log.addLog(logTag, "Method : End", 3);
        return nType;
    }
    /**
     * Static, so it is shared by every DeviceFinder: the receive thread sets it on a valid
     * keep-alive reply and runKeepAlive clears it before each burst.
     */
    private static volatile boolean keepAliveFlag = true;
    /**
     * Accepts a keep-alive reply when the key code is known, the command is 0x8001 and the result
     * word at offset 6 is zero. For interface versions 0x100..0x1FF it also skips a 2-byte
     * application version, 16 reserved bytes and 8 more to reach the status byte at offset 36,
     * rejecting the reply if bit 0x40 or 0x20 is set; other versions are accepted without that
     * check.
     */
    private static synchronized boolean isKeepAliveResponse(byte[] buffer){
    	//Beginning
    	log.addLog(logTag, "Method : Begin",3);

    	ByteBuffer bytebuffer = ByteBuffer.wrap(buffer);
        bytebuffer.order(ByteOrder.BIG_ENDIAN);

        int keyCode = bytebuffer.getInt();
        if ((KEY_CODE != keyCode) && (KEY_CODE_WIFI_SCANNER != keyCode) &&
        		(KEY_CODE_WIFI_SCANNER_IX1500_AND_IX1600 != keyCode) &&
                (KEY_CODE_WIFI_SCANNERSS != keyCode) &&
                (KEY_CODE_WIFI_SCANNERSE != keyCode))
        {
        	log.addLog(logTag, "Method : End", 3);
        	return false;
        }

        short commandType = bytebuffer.getShort(); // command type
        if (commandType != (short)0x8001) {
        	log.addLog(logTag, "Method : End", 3);
            return false;
        }
        // getShort sign-extends into the int, so any non-zero result word, including ones with the
        // top bit set, is rejected.
        int result = bytebuffer.getShort();
        if (result != 0x0000) {
        	log.addLog(logTag, "Method : End", 3);
            return false;
        }

        int version = bytebuffer.getShort();
        if((version >= 0x0100) && (version <= 0x01ff))
        {
            short applicationVer = bytebuffer.getShort();
            int reserve1 = bytebuffer.getInt();
            int reserve2 = bytebuffer.getInt();
            int reserve3 = bytebuffer.getInt();
            int reserve4 = bytebuffer.getInt();
            bytebuffer.get(new byte[8]);

            byte[] status = new byte[1];
            bytebuffer.get(status);

            if (((status[0] & 0x40) > 0) || ((status[0] & 0x20) > 0)) {
                return false;
            }
        }

        log.addLog(logTag, "Method : End", 3);
    	return true;
    }  
    /**
     * Decodes a search response at fixed big-endian offsets: key 0, command 4, status 6 (must be
     * zero), interface version 8, host type 10, password word 12, IPv4 address 16, ports 20 and
     * 24, an 8-byte MAC field 28, a 4-byte status block 36, a 64-byte host name 40 and, for
     * scanner host types, a 16-byte product name 104. Returns null for an unknown key, a non-zero
     * status or a bad address.
     */
    private static synchronized HostInfo parseSearchResponse(byte[] buffer) {
    	//Begining
    	log.addLog(logTag, "Method : Begin",3);
    	HostInfo host = new HostInfo();
    	ByteBuffer bytebuffer = ByteBuffer.wrap(buffer);
        bytebuffer.order(ByteOrder.BIG_ENDIAN);

        int keyCode = bytebuffer.getInt();
        // The key code is stored before it is checked, but a rejected packet returns null, so
        // callers only see hosts with an accepted code.
        host.setKeyCode(keyCode);
        if ((KEY_CODE != keyCode) && (KEY_CODE_WIFI_SCANNER != keyCode) &&
        		(KEY_CODE_WIFI_SCANNER_IX1500_AND_IX1600 != keyCode) &&
                (KEY_CODE_WIFI_SCANNERSS != keyCode) &&
                (KEY_CODE_WIFI_SCANNERSE != keyCode))
        {
        	log.addLog(logTag, "Method : End", 3);
        	return null;
        }
         short NotifyCode = bytebuffer.getShort(); // command type
         host.setNotifyCode(NotifyCode);
         short  status = bytebuffer.getShort(); 
         if(status != 0x0000) {
             log.addLog(logTag, "Method : End", 3);
             return null;
         }

         short Version = bytebuffer.getShort();
         host.setIFVersion(Version);
         short HostType = bytebuffer.getShort();
         host.setHostType(HostType);

         int dwpassword = bytebuffer.getInt();
        // Any non-zero password word means the device needs a password; the word's value is not
        // kept.
        if (dwpassword == 0)
        {
            host.setNeedPassword(false);
        }
        else
        {
            host.setNeedPassword(true);
        }


        byte ipByteAddress[] = new byte[4];
         bytebuffer.get(ipByteAddress);
         InetAddress hostip = null;
        try {
            hostip = InetAddress.getByAddress(ipByteAddress);
        } catch (UnknownHostException e) {
            log.addLog(logTag, "Parse RecvSearch Data : UnknownHostException",2);
            log.printExceptionLog(e,3);
            log.addLog(logTag, "Method : End", 3);
            return null;
        }
        // receiveResponses may later replace this address with the datagram's sender for one
        // model.
        host.setIPAddress(hostip.getHostAddress());
        int port1= bytebuffer.getInt();
        host.setPort1(port1);
        int port2= bytebuffer.getInt();
        host.setPort2(port2);


        byte mac[] = new byte[8];
        bytebuffer.get(mac);
        // Example: MAC bytes 00 1A 2B 3C 4D 5E become "00:1A:2B:3C:4D:5E"; %02X prints a negative
        // byte as its unsigned value, so (byte)0xFE prints FE. Bytes 6 and 7 of the field are read
        // but unused, and the string becomes the HostCache key.
        String macaddressStr = new String();
        for (int nCount=0; nCount < 5; nCount++) {
            macaddressStr += String.format("%02X",mac[nCount]);
            macaddressStr += ":";
        }
        macaddressStr += String.format("%02X",mac[5]);
        host.setMacAddress(macaddressStr);

        // Interface versions below 6 hold one status int here; higher ones split the same four
        // bytes into action mode, scanner status and a 2-byte occupied status, so the offsets that
        // follow do not shift.
        if (host.getIFVersion() < 6)
        {
            int ulstatus = bytebuffer.getInt();
            host.setStatus(ulstatus);
        }
        else
        {
            byte enModeOneByte[] = new byte[2];
            bytebuffer.get(enModeOneByte);

            host.setActionMode(enModeOneByte[0]);
            host.setScannerStatus(enModeOneByte[1]);
            short ocupied = bytebuffer.getShort();
            host.setOccupiedStatus(ocupied);
        }
        byte hostName[] = new byte[64];
        bytebuffer.get(hostName);
        // trim removes the zero padding as well as spaces, since it strips every char up to U+0020
        // from both ends.
        String hostNameStr = new String(hostName);
        hostNameStr = hostNameStr.trim();
        if(hostNameStr != null && !hostNameStr.equals("")) {
            log.addLog(logTag, "ParseRecvData-> setHostName:" + hostNameStr, 3);
            host.setHostName(hostNameStr);
        } else {
            log.addLog(logTag, "ParseRecvData--> setHostName: empty!" + hostNameStr, 3);
            host.setHostName("");
        }

        // Only scanner host types carry a product name; other hosts are named "PC" and these 16
        // bytes are not consumed, so every later field is read 16 bytes earlier than for a
        // scanner.
        if(host.getHostType() == HostInfo.HOST_TYPE_SCANNER || host.getHostType() == HostInfo.HOST_TYPE_SCANNER_IRIS) {
        byte productName[] = new byte[16];
        bytebuffer.get(productName);
        String producrNamestr = new String(productName);
        // Lowercased but not trimmed, which is why receiveResponses compares some names in padded
        // 16-character form and some after trimming.
        host.setProductName(producrNamestr.toLowerCase());
        }
        else {
           host.setProductName("PC");
        }

        // For a scanner these twelve bytes at 120..131 are skipped without being stored.
        byte Occupyfront[]= new byte[4];
        bytebuffer.get(Occupyfront);
          byte Ocuppybackstr[]= new byte[8];
        bytebuffer.get(Ocuppybackstr);

        // The 12-byte customer field at 132 is read for interface versions 0x100..0x1FF or the
        // second scanner host type; only its first ten bytes become characters, one char per byte
        // value.
        if(((Version >= 0x100)&&(Version <=0x1ff))||(HostType == HostInfo.HOST_TYPE_SCANNER_IRIS))
        {
            byte customerNumber[]= new byte[12];
            bytebuffer.get(customerNumber);
            StringBuilder customerString = new StringBuilder();
            for (int i=0;i<10;i++){
                char c = (char)Integer.parseInt(String.valueOf(customerNumber[i]));
                customerString.append(c);
            }
            host. setSerialNumber(customerString.toString());
        }
            // Optional trailer at 144..147: each field is read only when the previous read ended
            // exactly at its offset. The buffer wraps the whole 163-byte array, so the limit test
            // passes, and a scanner reply that read the customer field reaches 144 and gets all
            // three fields; other layouts stop short of them. Bytes past the received length read
            // as zero because the buffer was cleared.
            if ((bytebuffer.position() == 144) && (bytebuffer.position() < bytebuffer.limit())) {
                short occupied_state = bytebuffer.getShort();
                host.setOccupiedState(occupied_state);
            }
            if ((bytebuffer.position() == 146) && (bytebuffer.position() < bytebuffer.limit())) {
                byte profileFlag = bytebuffer.get();
                host.setProfileFlags(profileFlag);
            }
            if ((bytebuffer.position() == 147) && (bytebuffer.position() < bytebuffer.limit())) {
                //Firm Flag
                byte firmFlag = bytebuffer.get();
                host.setFirmFlags(firmFlag);
            }

        log.addLog(logTag, "Method : End", 3);
        return host;
    } 
    
    
    /**
     * Picks a reply port by briefly opening and closing a socket on each candidate, starting at
     * port and counting up, wrapping from 65535 to 49152. A start port equal to the remote server
     * port or 52217 returns false with receivePort unchanged, and more than 16383 failed binds
     * return false. While receiving is set the loop is skipped and receivePort becomes port.
     * Example: 55274 taken and 55275 free gives 55275.
     */
    private boolean findAvailablePort(int port,int remoteServerPort){
        //Begining
        log.addLog(logTag, "Method : Begin",3);
         int candidatePort = port;
        if(candidatePort == remoteServerPort || candidatePort == 52217){
        	log.addLog(logTag, "Method End (m_nReceivePort == m_nServerPort) || (m_nServerPort == 52217)",3);
            return false;
        }
        DatagramSocket tempSocket = null;
        int count = 0;
        while(!receiving){
            try{
                tempSocket = new DatagramSocket(candidatePort);
            }
            catch(SocketException e){
                count++;
                candidatePort++;

                if (candidatePort > 65535) {
                    candidatePort = 49152;
                }

                if(count > 16383){
                    e.printStackTrace();
                    log.printExceptionLog(e,3);
                    log.addLog(logTag, "Method End (DatagramSocket SocketException)",3);
                    return false;
                }
                continue;
            }
            try{
                tempSocket.close();
            } catch (Exception e){
                e.printStackTrace();
            }
            break;
        }
        receivePort = candidatePort;
        log.addLog(logTag, "Method : End", 3);
        return true;
    }

    public synchronized void setDeviceType(int Type) {
        deviceType = Type;
    }
    public synchronized void setSearchForType(int Type) {
        searchForType = Type;
    }
    public synchronized void clearHostList() {
    	hostCache.clearHosts();
    }
    
    /**
     * Probes for a free port only while no receive thread runs; while one does, the port it bound
     * is returned unchanged.
     */
    public int getReceivePort() {
    	  if(!receiving)
          {
              findAvailablePort(receivePort,serverPort);
          }
          return receivePort;	
    }

    /**
     * Does not move a socket that is already open; the new port takes effect at the next
     * startReceiving.
     */
    void setReceivePort(int port) {
        receivePort = port;
    }

    /**
     * Each pass clears keepAliveFlag and sends one burst; if no valid reply set the flag again
     * during that burst, the next pass treats the device as lost, sets
     * ScannerConnection.abortRequested, starts an asynchronous disconnect and ends the thread.
     * Example: a burst lasts about 4 × (3 × 0.5 s + 5 s) = 26 s, so one reply in that span keeps
     * the loop going. A host failing sendKeepAliveBurst's check gives an empty burst, so
     * disconnection follows almost at once unless a reply arrives.
     */
    private void runKeepAlive(HostInfo host) {

    	log.addLog(logTag, "Method : Begin",3);
        // Starting with the flag set makes the first pass send a burst instead of disconnecting.
        keepAliveFlag = true;
        THREAD_LOOP:
        while (keepAliveRunning) {
            if (keepAliveFlag) {
                keepAliveFlag = false;
                sendKeepAliveBurst(host);
            } else {
                // ConnectedDeviceへ切断を通知
                log.addLog(logTag, "Keep Alive Device Deaded",1);
                // The abort flag is set before disconnectAsync is started; the cast assumes the
                // connected device is a PFUSSDevice.
                ScannerConnection.abortRequested = true;
                PFUSSDevice device = (PFUSSDevice)PFUSSDeviceManager.getInstance().getConnectedDevice();
                if (device != null) {
                    ScannerConnection scannerConn = device.scannerController;
                    if (scannerConn != null) {
                        scannerConn.disconnectAsync();
                    }
                }

                keepAliveFlag = false;
                break THREAD_LOOP;
            }
        }
        log.addLog(logTag, "Method : End", 3);
    }

    /**
     * Sends four rounds of three keep-alive packets to port 52217, 500 ms apart, each round
     * followed by a 5 s pause. Sleeps are split into 100 ms and 200 ms steps so a cleared
     * keepAliveRunning skips the remaining waits, though the remaining sends of the burst still go
     * out. Only hosts with a non-empty IP and the first scanner host type get packets, and
     * sendPacket results are ignored.
     */
    private void sendKeepAliveBurst(HostInfo host) {
        //Begining
        log.addLog(logTag, "Method : Begin",3);
       
        if ((null != host) && (host.getIPAddress().compareTo("") != 0) && (host.getHostType() == HostInfo.HOST_TYPE_SCANNER))
        {
            for(int i = 0; i < 4; i++){
                for(int j = 0; j < 3; j++){
                    // The packet names receivePort as its reply port, so replies reach
                    // isKeepAliveResponse only while the receive thread is running.
                    this.sendPacket(host.getIPAddress(), 52217, receivePort, host.getKeyCode(),true);
                    for(int k = 0; k < (500/100) && keepAliveRunning; k++){
                        try {
                            Thread.sleep(100);
                        }
                        catch (Exception e) {
                            
                        }
                    }
                }
                for(int k = 0; k < (5000/200) && keepAliveRunning; k++){
                    try {
                        Thread.sleep(200);
                    }
                    catch (Exception e) {
                        
                    }
                }
            }
        }
        log.addLog(logTag, "Method : End", 3);
    }


    /**
     * Idempotent under the lock: a call while receiving is set returns true without a new thread.
     * The flag is set before the thread starts so the receive loop sees it true on entry; if
     * creating or starting the thread throws, the flag is reset and false is returned.
     */
    protected synchronized boolean startReceiving(final int port){
        //Beginning
    	log.addLog(logTag, "Method : Begin",3);
        if(receiving)
        {
        	log.addLog(logTag, "Method : End",3);
        	return true;
        }
        receiving = true;
        try {
            receiveThread = new Thread(null,new Runnable()
            {
                public void run() {
                    try
                    {
                        // Any Throwable escaping the receive loop is logged here so the thread
                        // ends without propagating it; receiveResponses' finally has already
                        // cleared receiving by then.
                        receiveResponses(port);
                    }
                    catch (Throwable e)
                    {
                    	log.addLog(logTag, "Unknown error in the server receiving UDP thread.",2);
                    	log.printExceptionLog(e,3);
                        e.printStackTrace();
                    }

                }
            },"ReceiveDataUDP");
            receiveThread.start();
        } catch (Throwable e) {
        	log.addLog(logTag, "Failed to start server receiving UDP thread.",2);
            e.printStackTrace();
            log.printExceptionLog(e,3);
            log.addLog(logTag, "Method : End",3);
            receiving = false;
            return false;
        }
        log.addLog(logTag, "Method : End",3);
        return true;
    }
    
    /**
     * Clears the flag and waits for the receive thread; the loop sees the flag within one 500 ms
     * socket timeout and its finally closes the socket. Returns false when no thread was recorded
     * or the join was interrupted, and in the latter case the reference is dropped while the
     * thread may still be running.
     */
    protected boolean stopReceiving(){
        //Beginning
    	log.addLog(logTag, "Method : Begin", 3);
    	receiving = false;
        if(receiveThread == null){
        	log.addLog(logTag, "Method : End", 3);
            return false;
        }
        try {
            receiveThread.join();
            receiveThread = null;
            log.addLog(logTag, "Method : End", 3);
        } catch (InterruptedException e) {
            log.addLog(logTag, " DeviceFinder (ReceivingUDP) Faile to join the thread!", 2);
            e.printStackTrace();
            receiveThread = null;
            log.printExceptionLog(e,3);
            log.addLog(logTag, "Current Thread id :" + Thread.currentThread().getId()+";Method over", 3);
            return false;
        }
        return true;
    }

    /**
     * Bits of searchForType tested in receiveResponses' mask branch. 0x1000 and 0x200 are instead
     * compared with == there and in sendSearchRequests, so combined with other bits they fall into
     * the mask branch, where neither bit is tested.
     */
    private static final int SEARCH_FOR_TYPE_ULTRASONIC_CLEANING = 0x40;
    private static final int SEARCH_FOR_TYPE_IX1600 = 0x400;
    private static final int SEARCH_FOR_TYPE_IX1300 = 0x400000;
    private static final int SEARCH_FOR_TYPE_IX1500 = 0x100;
    private static final int SEARCH_FOR_TYPE_IX100 = 0x08;
    private static final int SEARCH_FOR_TYPE_EE = 0x10000;
    private static final int SEARCH_FOR_TYPE_SE = 0x100000;
    private static final int SEARCH_FOR_TYPE_IX500_EPSON = 0x1000;
    private static final int SEARCH_FOR_TYPE_IX500_EPSON_ONLY = 0x200;
    private static final int SEARCH_FOR_TYPE_IX2500 = 0x40000000;

    /**
     * Sends one round of search requests and returns false if any attempted send failed. With
     * broadcast set it targets both the subnet broadcast address and the limited broadcast
     * address; with a non-empty targetDevice it also sends unicast there, and one call can do
     * both. The key follows deviceType: the scanner type first sends
     * KEY_CODE_WIFI_SCANNER_IX1500_AND_IX1600 and then uses KEY_CODE_WIFI_SCANNER, deviceType 4192
     * uses KEY_CODE_WIFI_SCANNERSS and any other KEY_CODE.
     */
    protected boolean sendSearchRequests(int port,int receivePort, boolean broadcast, String targetDevice){
        //Beginning
    	log.addLog(logTag, "Method : Begin",3);
        boolean status = true;
        if(broadcast){
            int key;
            if(deviceType == PFUSSDeviceManager.PFUDEVICETYPE_SCANSNAP)
            {
                // This assignment takes the first result directly; every later failure only clears
                // status.
                status = sendPacket(getBroadcastAddress(), port, receivePort, KEY_CODE_WIFI_SCANNER_IX1500_AND_IX1600,false);
                if (!sendPacket(limitedBroadcastAddress(), port, receivePort, KEY_CODE_WIFI_SCANNER_IX1500_AND_IX1600,false)) {
                    status = false;
                }

                key = KEY_CODE_WIFI_SCANNER;
            }
            else if ( deviceType == 4192 )
            {
                key = KEY_CODE_WIFI_SCANNERSS;
            }
            else
            {
                key = KEY_CODE;
            }
            // The extra request with KEY_CODE_WIFI_SCANNERSE goes to the subnet address only after
            // the main request there succeeded, and only for the scanner device type with one of
            // the two equality search types.
            if (sendPacket(getBroadcastAddress(), port, receivePort, key,false)) {
                if (DeviceFinder.this.deviceType == PFUSSDeviceManager.PFUDEVICETYPE_SCANSNAP) {
                    if ((searchForType == SEARCH_FOR_TYPE_IX500_EPSON_ONLY)||
                            (searchForType == SEARCH_FOR_TYPE_IX500_EPSON))
                    {
                        key = KEY_CODE_WIFI_SCANNERSE;
                        if (!sendPacket(getBroadcastAddress(), port, receivePort, key,false)) {
                            status = false;
                        }
                    }
                }
            } else {
                status = false;
            }

            // Short-circuit order matters: if the main limited-broadcast send fails, the
            // KEY_CODE_WIFI_SCANNERSE request to that address is not sent.
            if (!sendPacket(limitedBroadcastAddress(), port, receivePort, key,false)
                    || (DeviceFinder.this.deviceType == PFUSSDeviceManager.PFUDEVICETYPE_SCANSNAP
                    && ((searchForType == SEARCH_FOR_TYPE_IX500_EPSON_ONLY)||
                        (searchForType == SEARCH_FOR_TYPE_IX500_EPSON))
                    && !sendPacket(limitedBroadcastAddress(), port, receivePort, KEY_CODE_WIFI_SCANNERSE,false))) {
                status = false;
            }
        }
        // A null or empty target sends nothing to a single host; otherwise the target gets the
        // same key sequence as a broadcast, without the subnet copy.
        if(targetDevice != null && targetDevice.compareTo("") != 0){
            int key;
            if(deviceType == PFUSSDeviceManager.PFUDEVICETYPE_SCANSNAP)
            {
                if (!sendPacket(targetDevice, port, receivePort, KEY_CODE_WIFI_SCANNER_IX1500_AND_IX1600,false)) {
                    status = false;
                }
                key = KEY_CODE_WIFI_SCANNER;
            }
            else if ( deviceType == 4192 )
            {
                key = KEY_CODE_WIFI_SCANNERSS;
            }
            else
            {
                key = KEY_CODE;
            }

            //send iX100 SSID search for iX500
            if (!sendPacket(targetDevice, port, receivePort, key,false)
                    || (DeviceFinder.this.deviceType == PFUSSDeviceManager.PFUDEVICETYPE_SCANSNAP
                    && ((searchForType == SEARCH_FOR_TYPE_IX500_EPSON_ONLY)||
                        (searchForType == SEARCH_FOR_TYPE_IX500_EPSON))
                    && !sendPacket(targetDevice, port, receivePort, KEY_CODE_WIFI_SCANNERSE,false))) {
                status = false;
            }
        }
        log.addLog(logTag, "Method : End",3);
        return status;
    }


    /**
     * Returns once the worker thread has started; results arrive through the receive thread and
     * the list-changed broadcast. The worker clears the host cache, quits without a local host,
     * may move receivePort to a free port and start receiving there, waits for the socket, then
     * sends up to three rounds of requests 500 ms apart, stopping at the first round reporting a
     * failure. finding stays true until the worker ends.
     */
    public boolean startDeviceFinding(final boolean broadcast, final String targetDevice){
        //Beginning
    	log.addLog(logTag, "Method : Begin",3);
        finding = true;
        try {
            findingThread = new Thread(null,new Runnable()
            {
                public void run() {
                    log.addLog(logTag, "Thread Start",3);
                    clearHostList();
                    LocalHostInfo localHost = LocalHostInfo.fromContext(m_appContext);
                    if(localHost == null){
                        log.addLog(logTag, "Thread End (WIFI shutdown during startDeviceFinding call.)",3);
                        finding = false;
                        return;
                    }
                    // With a receive thread already running, findAvailablePort leaves receivePort
                    // as is and startReceiving returns at once, so the existing socket is reused.
                    if(findAvailablePort(receivePort, serverPort)){
                        if(!startReceiving(receivePort)){
                        	log.addLog(logTag, "Thread End (Start Server Receiving UDP Fail)",3);
                        }
                    }
                    // Requests go out on the receive socket, which a receive thread started just
                    // now (after a terminate, say) has yet to open.
                    for (int wait = 0; wait < 40 && receiving && (socket == null || socket.isClosed()); wait++) {
                        // The poll runs at most 40 times at 25 ms, about one second, and an
                        // interrupt ends it early; sending then proceeds even if the socket is
                        // still missing, and sendPacket reports failure.
                        try { Thread.sleep(25); } catch (InterruptedException e) { break; }
                    }
                    int i = 0;
                    // Repeating the round gives lost datagrams another chance; replies to later
                    // rounds are recognised as duplicates in receiveResponses.
                    while(i++ < 3){
                        if(!sendSearchRequests(serverPort, receivePort, broadcast, targetDevice)){
                        	log.addLog(logTag, "Thread End (find device fail)",3);
                            break;
                        }
                        try{
                            Thread.sleep(500);
                        }
                        catch(Exception e){

                        }
                    }

                    finding = false;

                }
            },"DeviceFinding");

            findingThread.start();

        } catch (Throwable e) {
        	log.addLog(logTag, "Failed to start server receiving UDP thread.",2);
            e.printStackTrace();
            log.printExceptionLog(e,3);
            log.addLog(logTag, "Method : End",3);
            finding = false;
            return false;
        }
        log.addLog(logTag, "Method : End",3);

        return true;
    }

    /**
     * Returns null, not an empty list, when no host has been cached since the last clear.
     */
    public List<PFUDevice> getSSDeviceList() {
		return hostCache.getDevices();
	}

    /**
     * The limited broadcast address, 255.255.255.255 unless the system property
     * pfu.broadcast.address names another (a test host points it at this machine).
     */
    static String limitedBroadcastAddress() {
        return System.getProperty("pfu.broadcast.address", "255.255.255.255");
    }

    public String getBroadcastAddress() {
        LocalHostInfo localHost = LocalHostInfo.fromContext(m_appContext);
        if(localHost == null){
            return "";
        }
        int localIp = localHost.getIpAddress();
        String broadIp = String.format("%d.%d.%d.%d", (localIp ) >> 24 & 0xFF, (localIp ) >> 16 & 0xFF, (localIp ) >> 8 & 0xFF, 0xFF);
        log.addLog(logTag, "Broad cast address IP ： "+broadIp,3);
        return broadIp;
    }


    /**
     * Stops and joins any running keep-alive thread first, so one loop runs per instance; both
     * flags are set before the new thread starts so its first pass sends a burst. A failure to
     * start the thread clears keepAliveRunning and returns false.
     */
    protected boolean startKeepAlive(final HostInfo host)
    {
        //Beginning
    	log.addLog(logTag, "Method : Begin",3);
        stopKeepAlive();
        keepAliveRunning = true;
        keepAliveFlag = true;
        try {
            	keepAliveThread = new Thread(null,new Runnable()
                {
                    public void run() {
                    	runKeepAlive(host);
                    }
                },"doKeepAliveProcess");
	         keepAliveThread.start();
            log.addLog(logTag, "Method : End", 3);
        } catch (Throwable e) {
            keepAliveRunning = false;
            e.printStackTrace();
            log.addLog(logTag, "Check Keep Alive Throwable.e",2);
            log.printExceptionLog(e,3);
            log.addLog(logTag, "Method : End",3);
            return false;
        }
        return true;
    }

    /**
     * Clears keepAliveRunning and joins the thread, which ends once its current burst has sent its
     * remaining packets without pauses. keepAliveFlag is left as is, and an interrupted join drops
     * the thread reference without waiting further.
     */
    protected void stopKeepAlive()
    {
    	log.addLog(logTag, "Method : Begin",3);
        keepAliveRunning = false;
        if(keepAliveThread == null){
        	log.addLog(logTag, "Method : End",3);
            return;
        }
        try {
            keepAliveThread.join();
            keepAliveThread = null;
            log.addLog(logTag, "Method : End",3);
        } catch (InterruptedException e) {
            Log.e(logTag, " Device Finder (ReceivingUDP) Faile to join the thread!", e);
            e.printStackTrace();
            log.addLog(logTag, "Stop Server Receiving UDP Throwable.e",2);
            keepAliveThread = null;
            log.printExceptionLog(e,3);
            log.addLog(logTag, "Method : End",3);
            return;
        }
        return;
    }


}

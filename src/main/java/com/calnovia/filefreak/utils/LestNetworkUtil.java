/*
 * Finds and tracks hosts on this machine's local IPv4 subnets. getHosts replays the current host
 * list to an ILestNetObserver and then, unless a scan is still running, starts four HostFindWorker
 * threads for each distinct /24 of the machine's non-loopback IPv4 addresses. Each worker probes a
 * quarter of the last-octet range and reports reachable hosts through addHost. setHostList stores
 * a list and starts a HostCheckWorker that re-probes it and drops unreachable hosts through
 * removeHost. The singleton's hosts list, workerMap and observer are shared by these threads, and
 * addHost, removeHost, getHosts and stopNetworkScan are synchronized on the instance.
 */
package com.calnovia.filefreak.utils;

import com.calnovia.filefreak.FileFreakConfigurer;
import com.calnovia.filefreak.model.LestFileAdapter;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

public class LestNetworkUtil {

	/**
	 * Every worker constructor increments this shared counter and copies the new value into
	 * internalWorkerId, which forms its "W"+id key in workerMap.
	 */
	public static int workerId = 0;
	private static LestNetworkUtil instance;
	/**
	 * Holds running find workers under "W"+id. Each worker removes its own entry when its pass
	 * ends, and getHosts treats any entry still active as a scan in progress.
	 */
	private HashMap<String, HostFindWorker> workerMap = new HashMap<String, HostFindWorker>();
	private ILestNetObserver netObserver; 
	/**
	 * Known hosts, matched by trimmed address string in addHost and removeHost. It must be set,
	 * for example through setHostList, before getHosts, because getHosts copies it.
	 */
	public List<LestHostData> hosts;
	private GenericSocketClient socClient;
	
	
	public static LestNetworkUtil getInstance() {
		if (instance == null) {
			instance = new LestNetworkUtil();
		}
		return instance;
	}
	
	/**
	 * Metoda odpowiedzialna za zatrzymanie skanowania sieci 
	 */
	public synchronized void stopNetworkScan() {
		// Only HostFindWorkers are registered in workerMap, so a HostCheckWorker started by
		// setHostList keeps running.
		for (HostFindWorker hfw : workerMap.values()) {
			hfw.stopAction();
		}
	}

	/**
	 * Metoda zwracająca aktualna liste hostów w sieci 
	 */
	public List<LestHostData> getHostList() {
		return hosts;
	}
	
	/**
	 * Metoda ustawiająca liste hostów
	 */
	public void setHostList(List<LestHostData> hosts) {
		try {
			this.hosts = hosts;
			HostCheckWorker hcw = new HostCheckWorker(hosts);
			hcw.start();
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Registers the observer, replays known hosts to it and starts a new subnet scan unless one is
	 * still running. The observer is kept for later addHost, removeHost and finish callbacks.
	 */
	@SuppressWarnings({ "rawtypes" })
	public synchronized void getHosts(ILestNetObserver netObserver) {
		this.netObserver = netObserver;
		try {
			sendCurrentHosts();
			
			for (HostFindWorker hfw : workerMap.values()) {
				if (hfw != null) {
					// One active worker is enough to skip starting a scan, and the newly set
					// observer still receives that scan's remaining results.
					if (hfw.threadActive == true) {
						return;
					}
				}
			}
			
			// Because of this copy, hosts added or removed during the scan change a new list
			// rather than the one passed to setHostList.
			hosts = new ArrayList<LestHostData>(hosts);

			List<LestHostData> localAddresses = new ArrayList<LestHostData>();

			
			// zbieram adresy wszystkich dostepnych kart w komputerze, ktore nie sa adresami loopback
    		Enumeration e = NetworkInterface.getNetworkInterfaces();
    		while(e.hasMoreElements()) {
    		    NetworkInterface n = (NetworkInterface) e.nextElement();
    		    Enumeration ee = n.getInetAddresses();
    		    while (ee.hasMoreElements()) {
    		        InetAddress i = (InetAddress) ee.nextElement();
    		    	// ignoruje adres ipv6 i przy okazji adresy loopback
    		    	if (i.getHostAddress().length() <= 16 && i.getHostAddress().indexOf(":") == -1 && !i.isLoopbackAddress()) {
    		    		LestHostData lhd = new LestHostData();
    		    		lhd.hostAddress = i.getAddress();
    		    		lhd.hostAddressString = i.toString();
    		    		localAddresses.add(lhd);
    		    	}
    		    }
    		}		
    		
    		HashMap<String, String> subnetMap = new HashMap<String, String>();
    		// dla kazdego znalezionego adresu po ktorym chodzi komputer, zaczynam skanować sąsiednie hosty po kolei (w bloku podsieci)
			for (LestHostData localAddress : localAddresses) {	


				String subnet = localAddress.hostAddressString;
				subnet = subnet.substring(0, subnet.lastIndexOf("."));
				// subnetMap stops a second local address in the same /24 from starting another set
				// of workers. Any key containing ".56", such as "/192.168.56", is skipped.
				if (!subnetMap.containsKey(subnet) && subnet.indexOf(".56") == -1) {
					
					// ze wzgledu na bardzo dluga przerwe oczekiwania na timeout uzyje 4 wątków				
					HostFindWorker hfw = new HostFindWorker(localAddress);
					// moduoNumber selects which last-octet values this worker probes: those i from
					// 1 to 256 where i % 4 equals it.
					hfw.moduoNumber = 0;
					hfw.start();					
					subnetMap.put(subnet, "");
					workerMap.put("W" + hfw.internalWorkerId, hfw);
				
					hfw = new HostFindWorker(localAddress);
					hfw.moduoNumber = 1;
					hfw.start();					
					subnetMap.put(subnet, "");
					workerMap.put("W" + hfw.internalWorkerId, hfw);
					
					hfw = new HostFindWorker(localAddress);
					hfw.moduoNumber = 2;
					hfw.start();					
					subnetMap.put(subnet, "");
					workerMap.put("W" + hfw.internalWorkerId, hfw);
	
					hfw = new HostFindWorker(localAddress);
					hfw.moduoNumber = 3;
					hfw.start();					
					subnetMap.put(subnet, "");
					workerMap.put("W" + hfw.internalWorkerId, hfw);
				}
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Uses the same rule as addHost: hostFound goes only to hosts whose name differs from the
	 * address text, and deviceFound goes to every host.
	 */
	private void sendCurrentHosts() {
		try {
			for (LestHostData lhd : hosts) {
				
				if (netObserver != null) {
					
					if (!lhd.hostAddressString.equals(lhd.hostName)) {
						netObserver.hostFound(lhd);
					}
					netObserver.deviceFound(lhd);
				}
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
	}
	
	/**
	 * Asks the native support layer for share names and wraps each one in an adapter with a UNC
	 * path, so host "PC1" and share "docs" give \\PC1\docs. If an exception occurs, the entries
	 * built so far are returned.
	 */
	public ArrayList<LestFileAdapter> getSharedFolderForHost(String hostName) {
		ArrayList<LestFileAdapter> result = new ArrayList<LestFileAdapter>();		
		try {
			List<String> shareFolders = FileFreakConfigurer.getInstance().getNativeSupport().getShareFoldersForHost(hostName);
			for (String sf : shareFolders) {
				LestFileAdapter lfa = new LestFileAdapter();
				lfa.setPath("\\\\" + hostName + "\\" + sf);
				lfa.setName(sf);
				lfa.mode = 2;
				result.add(lfa);
			}
			return result;
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
		
		return result;
	}
	
	
	/**
	 * Notifies the observer first. Then an entry with the same trimmed address is replaced, so
	 * newer data such as shareName wins; otherwise the host is appended.
	 */
	public synchronized void addHost(LestHostData lhd) {
		try {
			if (netObserver != null) {
				// getHostName returns the address text when no name resolves, so when the two are
				// equal the host is an unnamed device and gets only deviceFound.
				if (!lhd.hostAddressString.equals(lhd.hostName)) {
					netObserver.hostFound(lhd);
				}
				netObserver.deviceFound(lhd);
			}
			
			// sprawdzam czy dany host juz istnieje w bazie
			boolean found = false;
			for (int n = 0; n<hosts.size(); n++) {
				if (hosts.get(n).hostAddressString.trim().equals(lhd.hostAddressString.trim())) {
					found = true;
					hosts.set(n, lhd);
					break;
				}
			}
			if (found == false) {
				hosts.add(lhd);
			}			
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	/**
	 * Mirrors addHost. The observer hears of the removal even when the host is not in the list,
	 * and only the first matching entry is removed.
	 */
	public synchronized void removeHost(LestHostData lhd) {
		try {
			if (netObserver != null) {
				if (!lhd.hostAddressString.equals(lhd.hostName)) {
					netObserver.removeHost(lhd);
				}
				netObserver.removeDevice(lhd);
			}
			
			// Usuwam jesli istnieje host z listy dostepnych hostów
			int ind = -1;
			for (int n = 0; n<hosts.size(); n++) {
				if (hosts.get(n).hostAddressString.trim().equals(lhd.hostAddressString.trim())) {
					ind = n;
					break;
				}
			}
			if (ind != -1) {
				hosts.remove(ind);
			}
		} catch (Exception err) {
			LestLogger.getInstance().writeLog(err);
		}
	}
	
	
	/**
	 * Makes a single pass over a given host list and drops hosts that do not answer within a
	 * second. An exception mid-pass leaves threadActive true, so the whole pass starts over.
	 */
	public class HostCheckWorker extends Thread {
		private List<LestHostData> hostList;
		public boolean threadActive = true;
		public int internalWorkerId;
		
		public HostCheckWorker(List<LestHostData> hostList) {
			this.hostList = hostList;
			workerId++;
			internalWorkerId = workerId;
		}
		
		public void run() {
			while (threadActive) {
				try {
					// removeHost can delete from the list being checked, so iterating a copy
					// avoids ConcurrentModificationException.
					for (LestHostData lhd : new ArrayList<LestHostData>(hostList)) {					
						// sprawdzam czy host jest osiagalny po adresie IP
						InetAddress address = InetAddress.getByAddress(lhd.hostAddress);
						// Each unreachable host costs up to 1000 ms, so a pass over ten dead hosts
						// takes about ten seconds.
						boolean isReach = address.isReachable(1000);
						if (isReach) {
							
							lhd.lestAvailable = checkLestAvailability(lhd);
							
						} else {
							removeHost(lhd);
						}
						if (threadActive == false) {
							break;
						}
					}					
					// po zakończeniu sprawdzania usuwam obiekt workera z listy dzialajacych
					if (workerMap.containsKey("W" + this.internalWorkerId)) {
						workerMap.remove("W" + this.internalWorkerId);
					}
					
					threadActive = false;
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
				}
			}
			LestLogger.getInstance().writeLog("*** HostFindWorker THREAD STOP");
		}
		
		private boolean checkLestAvailability(LestHostData hostData) {
			return false;
		}
			
		/**
		 * Metoda zatrzymujaca wątek
		 */
		public void stopAction() {
			threadActive = false;
		}
	}
	
	
	/**
	 * Probes a quarter of one /24 and reports each reachable address through addHost. As in
	 * HostCheckWorker, an exception restarts the pass.
	 */
	public class HostFindWorker extends Thread {		
		private LestHostData lhd;
		public boolean threadActive = true;
		public int internalWorkerId;
		public int moduoNumber;
		
		public HostFindWorker(LestHostData lhd) {
			this.lhd = lhd;
			workerId++;
			internalWorkerId = workerId;
		}
				
		/*
        when host is not reachable it takes quite long to get a response from the function
        using 4 threads to check all existing ip address possible
	 	*/
		
		public void run() {			
						
			while (threadActive) {
				try {
					// kazdy watek pracuje na wlasnej kopii adresu
					byte[] probedAddress = lhd.hostAddress.clone();
					// Worker 1 probes 1, 5 … 253, worker 3 probes 3 … 255, and worker 0 probes 4 …
					// 256, so together the four cover 1 to 256.
					for (int i=1; i<=256; i++) {
						// sprawdzam z krokiem 4
						if ( (i % 4) == this.moduoNumber) {
							// The cast keeps the low eight bits, so 200 still targets .200 and 256
							// becomes .0.
							probedAddress[3] = (byte) i;
							InetAddress address = InetAddress.getByAddress(probedAddress);
							boolean isReach = address.isReachable(1000);
							if (isReach) {
								LestHostData lhd = new LestHostData();
								lhd.hostAddress = address.getAddress();
								lhd.hostAddressString = address.toString().substring(1);
								lhd.hostName = address.getHostName();
								// Availability and shareName are filled in before addHost, so the
								// observer sees them in the first report.
								lhd.lestAvailable = checkLestAvailability(lhd);
								addHost(lhd);
							}
							if (threadActive == false) {
								break;
							}
						}
					}					
					// po zakończeniu skanowania podsieci usuwam obiekt workera z listy dzialajacych
					synchronized (LestNetworkUtil.this) {
						if (workerMap.containsKey("W" + this.internalWorkerId)) {
							workerMap.remove("W" + this.internalWorkerId);
						}
					}
					
					threadActive = false;
					// Reached after a full pass or after stopAction, so the observer gets one call
					// per worker, four per scanned subnet. The call goes to whichever observer
					// getHosts set last.
					netObserver.searchNetworkFinished();
				} catch (Exception err) {
					LestLogger.getInstance().writeLog(err);
				}
			}
			LestLogger.getInstance().writeLog("*** HostFindWorker THREAD STOP");
		}
		
		/**
		 * Metoda sprawdzająca czy komputer ma dostępna aplikacje LEST i jaką nazwę udostępnionego folderu ma ten komputer 
		 * @param hostData
		 * @return
		 */
		private boolean checkLestAvailability(LestHostData hostData) {
			// Opens a client on port 23456 and treats a non-null startClient response as a running
			// server. It then sends an IDENTITY request, and the reply's fileName becomes
			// shareName; any exception yields false.
			boolean res = false;
			GenericSocketClient socClient = null;
			try {
				String host = hostData.hostAddressString;
				int port = 23456;				
				socClient = new GenericSocketClient(host, port);
				LestSocketData response = socClient.startClient();
				if (response != null) {
					LestSocketData message = new LestSocketData(); 
					message.messageType = LestSocketData.MESSAGE_IDENTITY;
					
					// wysylam wiadomosc do serwera i sprawdzam jaka nazwę folderu ma udostępnionego
					LestSocketData reply = socClient.sendMessage(message);
					hostData.shareName = reply.fileName;
					res = true;					
					socClient.stopClient();
					// Nulling the client after stopping it keeps the cleanup below from stopping
					// it a second time.
					socClient = null;					
				}
			} catch (Exception err) {
				
			}
			// Stops the client when a failure happened after it was created, such as an exception
			// from sendMessage or from reading the reply.
			if (socClient != null) {
				try {
					socClient.stopClient();
				} catch (Exception ignored) {
				}
			}
			return res;
		}
			
		/**
		 * Metoda zatrzymujaca wątek
		 */
		public void stopAction() {
			// The run loop checks this flag after each probed address, so stopping can lag by one
			// reachability timeout.
			threadActive = false;
		}
	}	
	
}

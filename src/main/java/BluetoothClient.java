/*
 * Manages one Bluetooth serial link with the Java Bluetooth API, either as a client or as a
 * server. As a client it searches for nearby devices, searches one chosen device for the service
 * UUID and connects. As a server it waits for a single incoming connection. Each public start
 * method stores a state and launches one worker thread whose branch of run() performs that stage,
 * and results reach the ConnectionListener as numeric status codes or errors. Discovery results
 * arrive separately through the DiscoveryListener callbacks. Once connected, each message is
 * framed as a 4-byte big-endian length followed by the payload: sendData queues frames for a
 * separate SendQueue thread, and waitForData loops reading frames into onData.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Bluetooth device discovery, connection and length-prefixed data transfer
 */
public class BluetoothClient implements DiscoveryListener, Runnable {

	/**
	 * State ids select which branch run() executes; startStage stores one before launching the
	 * worker, and cancelActiveSearch reads it to decide what to cancel.
	 */
	private static int STATE_NONE 								= -1;
	private static int STATE_IDLE 								= 0;
	private static int STATE_INQUIRY 							= 1;
	private static int STATE_SERVICE_SEARCH 			= 2;
	private static int STATE_CONNECT 							= 3;
	private static int STATE_SERVER_START 				= 4;
	private static int STATE_WAIT_FOR_DATA 			= 5;
	private int state                             	= STATE_NONE;
	/**
	 * Text of the most recent failure, prefixed by the method that hit it; later errors overwrite
	 * it and nothing resets it.
	 */
	public String lastError                       	= "";

	// DiscoveryAgent to (start) search for devices and services
	private DiscoveryAgent discoveryAgent 						= null;
	private LocalDevice localDevice = null;

	private boolean debugLogging 	= true;
	
	/**
	 * Devices kept from the current inquiry, in discovery order; indexes given to selectDevice and
	 * getDeviceName refer to this order, and deviceNames runs parallel to it only when names were
	 * fetched during discovery.
	 */
	private Vector discoveredDevices = new Vector();
	private Vector serviceRecords = new Vector();
	private Vector deviceNames = new Vector();

	/**
	 * Single-entry search set handed to searchServices, filled with sppUuid before each search.
	 */
	private UUID[] searchUuidSet = new UUID[1];

	private static String sppUuidString = "00112233445566778899AABBCCDDEEAA";
	/**
	 * Built from the 32-hex-digit string as a full 128-bit UUID (false selects the long form); the
	 * same string names the server's service, so client searches and the server use one UUID.
	 */
	private static final UUID sppUuid = new UUID(sppUuidString, false);
	
	/**
	 * One slot per discovered device, indexed like discoveredDevices; only the selected index gets
	 * a transaction id, and cancelActiveSearch cancels every slot.
	 */
	private int[] searchTransactionIds;
			
	private ServiceRecord serviceRecord = null;
		
	/**
	 * -1 means no device chosen; set by selectDevice and reset by disconnect.
	 */
	private int selectedDeviceIndex = -1;
	
	private boolean bluetoothEnabled = false;
	
	
	private boolean fetchFriendlyNames = false;
	

	private ConnectionListener listener;
	
	/**
	 * Non-null while a stage thread runs; startStage refuses another stage until run() clears it.
	 */
	public Thread workerThread;
			
	
	public boolean serverMode = false;
	/**
	 * autoReconnect affects only run(): the status code sent when the server loses its client, and
	 * whether a server start failure reaches onError; startServer clears it and disconnect sets it
	 * again.
	 */
	public boolean autoReconnect = true;
	

	public StreamConnectionNotifier serverNotifier;
	
	public StreamConnection connection;
	
	public InputStream in = null;

	public OutputStream out = null;

	private SendQueue sendQueue = null;
	
	
	/*
	 * Message Queue
	 * 
	 */
	private class SendQueue implements Runnable {
	
		/**
		 * FIFO of copied payloads, drained one message per pass by run().
		 */
		private Vector queue = new Vector();
	
		/**
		 * The thread draining the queue; run() loops only while this still points at it, so
		 * clearing it stops the loop after its current pass.
		 */
		private Thread worker = null;
	
		private BluetoothClient client;
		
		
		public void start() {
			if(worker == null) {
				worker = new Thread(this);
				worker.start();
			}
		}
			
		/**
		 * Nulling worker makes the running loop exit at its next check, and pending messages are
		 * dropped; the next enqueue starts a fresh thread.
		 */
		public void reset() {
			worker = null;
			queue.removeAllElements();			
		}


		/**
		 * The payload is copied into a QueuedMessage, so later changes to the caller's array do
		 * not alter what is sent.
		 */
		public void enqueue(byte[] data) {
			queue.addElement(new QueuedMessage(BluetoothClient.this, data));
			if(worker == null) {
				start();
			}
		}


		public void run() {
			
			  try {
				  
			    Thread thisThread = Thread.currentThread();
			    // This identity check is the stop signal: after reset() or a replacement thread,
			    // this thread leaves the loop.
			    while (worker == thisThread) {
		    			
			    	if(queue.size() > 0) {
			    		QueuedMessage msg = (QueuedMessage)queue.firstElement();
			    		queue.removeElementAt(0);
			    		// writeData handles its own write errors, so a failed send does not stop
			    		// the queue; frames are spaced by 50 ms, and an empty queue is polled
			    		// every 100 ms.
			    		writeDataTo(client, msg.payload);
			    		try {
								Thread.sleep(50);
							} catch (Exception e) {}
			    	}else{
			    		try {
								Thread.sleep(100);
							} catch (Exception e) {}
			    	}

			    }
			    
			  } catch(Exception e) {
			}
	    
		}
	   
		
		public SendQueue() {
      this.client = BluetoothClient.this;  
      this.queue = new Vector();
		}
		
	}

	
	
	
	/**
	 * Create a new Bluetooth client
	 */
	public BluetoothClient(ConnectionListener listener) {
		this.listener = listener;
		this.sendQueue = new SendQueue();
	}

	
	/**
	 * Makes the device discoverable (GIAC) and caches its DiscoveryAgent, which the inquiry and
	 * service searches use; on BluetoothStateException it records lastError and returns false.
	 */
	public boolean enableBluetooth() {
		try {
			localDevice = LocalDevice.getLocalDevice();
			if (localDevice != null) {
				if (localDevice.getDiscoverable() != DiscoveryAgent.GIAC) {
					localDevice.setDiscoverable(DiscoveryAgent.GIAC);
			    }
				discoveryAgent = localDevice.getDiscoveryAgent();
				bluetoothEnabled = true;
				return true;
			}
			bluetoothEnabled = false;
			return false;
			
		} catch (BluetoothStateException e) {
			lastError = "enableHardware: " + e.toString();
			bluetoothEnabled = false;
			return false;
		}		
	}
	

	
	/**
	 * Depends on localDevice having been set by enableBluetooth or disconnect.
	 */
	public String getFriendlyName() {
		return localDevice.getFriendlyName();
	}
	
	
	/**
	 * Initiate a stage
	 */
	public void startStage(int stageId) {
		// Only one stage runs at a time: while the worker is still set, the request is logged and
		// dropped, and state keeps its old value.
		if(workerThread == null) {
			log("doStage(" + stageId + ")");
			state = stageId;
			workerThread = new Thread(this);
			workerThread.start();	
		}else{
			log("doStage(" + stageId + ") : thread running, aborting.");	
		}
	}	
	


	/**
	 * Set local device to discoverable or non-discoverable
	 */
	private void setDiscoverableMode(boolean flag) {
		// GIAC makes the device visible to general inquiries and NOT_DISCOVERABLE hides it; each
		// mode is set only when it differs from the current one, and failures go to lastError
		// instead of being thrown.
		if(flag == true) {
			try {
				if(localDevice != null && localDevice.getDiscoverable() != DiscoveryAgent.GIAC) {
					localDevice.setDiscoverable(DiscoveryAgent.GIAC);
					log("This device is now discoverable.");
			  }
			} catch(BluetoothStateException e) {
				lastError = "setDiscoverableMode: " + e.toString();
				log("Error setting localDevice to discoverable");
				e.printStackTrace();
			}
		}else{
			try {
				if(localDevice != null && localDevice.getDiscoverable() != DiscoveryAgent.NOT_DISCOVERABLE) {
					localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
					log("This device is now hidden.");
				}
			} catch(BluetoothStateException e) {
				lastError = "setDiscoverableMode: " + e.toString();
				log("Error setting localDevice to hidden");
				e.printStackTrace();
			}
		}
	}	
	
	
	/**
	 * Run command
	 */
  public void run() {
  	// Each frame is handed to onData; the first IOException, including end of stream, ends the
  	// loop. It reports 105 for a server with autoReconnect, 106 for a server without it, and 103
  	// for a client.
  	if(state == STATE_WAIT_FOR_DATA) {
			
  		boolean continueReading = true;
  		
  		while(continueReading == true) {
	      try {
	      	byte[] data = readData();
					if(data != null) {
						listener.onData(data);
					}
	      } catch (IOException e) {
	      	log(e.toString());
	      	continueReading = false;
	      	workerThread = null;
	        lastError = "run(STATE_WAIT_FOR_DATA): " + e.toString();
	        if(serverMode) {
	        	if(autoReconnect) {
	        		listener.onStatus(105);
	        	}else{
		        	listener.onStatus(106);
	        	}
	        }else{
	        	listener.onStatus(103);
	        }

	      }
  		}

  	} else if(state == STATE_INQUIRY) {
  		log("Searching for devices ...");
  	  // toggle to discoverable mode
  		setDiscoverableMode(true);
    	// startDeviceSearch returns once the inquiry has begun; results come later through
    	// deviceDiscovered and inquiryCompleted, while this worker falls through and clears
    	// workerThread.
    	startDeviceSearch();
  	  	
  	} else if(state == STATE_SERVICE_SEARCH) {
  		log("Searching for services for " + this.selectedDeviceIndex + " ...");
  		// Same asynchronous pattern: records arrive in servicesDiscovered and completion in
  		// serviceSearchCompleted.
  		searchServices(this.selectedDeviceIndex);
  		
  	}	else if(state == STATE_CONNECT) {
			StreamConnection conn = null;
			boolean connected = false;
			String url = "";
			// Records are tried from last found to first; the first one that opens both streams
			// wins and the loop stops.
			for(int i=serviceRecords.size()-1; i >= 0; i--) {
				try {
					ServiceRecord serviceRecord = (ServiceRecord)serviceRecords.elementAt(i);
					url = serviceRecord.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
					// no connection URL: build one from the protocol descriptor list
					if(url == null) {
						long channelId = 0;
						try {
							RemoteDevice remoteDevice = serviceRecord.getHostDevice();
							// Attribute 0x0004 is the SDP protocol descriptor list; the code skips
							// its first entry, then takes the second entry's sequence, skips that
							// sequence's first element and reads the next as the channel number.
							Enumeration protocols = (Enumeration)serviceRecord.getAttributeValue(0x0004).getValue();
	            protocols.nextElement();
	            DataElement params = (DataElement)protocols.nextElement();
	            Enumeration paramsEnum = (Enumeration)params.getValue();
	            paramsEnum.nextElement();
	            params = (DataElement)paramsEnum.nextElement();
	            channelId = params.getLong();
							url = "btspp://" + remoteDevice.getBluetoothAddress() + ":" + channelId + ";authenticate=false;encrypt=false;master=false";								
						} catch(Exception e) {
							// If the list can't be walked (missing attribute, wrong types, too few
							// elements), channel 0 goes into the URL instead.
							RemoteDevice remoteDevice = serviceRecord.getHostDevice();
							url = "btspp://" + remoteDevice.getBluetoothAddress() + ":0;authenticate=false;encrypt=false;master=false";								
						}
					}
					log("Attempting to open connection to " + url);
					// The third argument asks for timeout exceptions on this connection.
					conn = (StreamConnection)Connector.open(url, Connector.READ_WRITE, true);
					// connection is set before the streams open, so the catch below can close it
					// if either openInputStream or openOutputStream throws.
					connection = conn;
					in = connection.openInputStream();
					out = connection.openOutputStream();
					connected = true;
					break;
				} catch(Exception e) {
					// A connection whose streams failed to open is closed before the next record.
					if(connection != null) {
						try {
							if(in != null) in.close();
							connection.close();
						} catch(IOException ce) {}
						in = null;
					}
					connection = null;
					lastError = "run(STATE_CONNECT): " + e.toString() + ": " + url;
				}
			}
			// 102 reports success; with no records the listener gets SERVICE_SEARCH_NO_RECORDS,
			// and it gets 107 when every record failed.
			if(connected == true) {
				workerThread = null;
				listener.onStatus(102);
			}
			else{
				if(this.serviceRecords.size() == 0) {
					// no service records were found
					workerThread = null;
					listener.onStatus(DiscoveryListener.SERVICE_SEARCH_NO_RECORDS);
				}else{
					workerThread = null;
					listener.onStatus(107);
				}
			}
  		
		} else if(state == STATE_SERVER_START) {
			try {
				setDiscoverableMode(true);
				// Advertises the same UUID the client searches for; acceptAndOpen below blocks
				// this worker until one client connects.
				serverNotifier = (StreamConnectionNotifier)Connector.open("btspp://localhost:" + sppUuidString + ";name=Sprite");
				if(serverNotifier == null) {
					listener.onError(new Exception("Unable to start Bluetooth server."));
				}
				// Only one client is accepted per start; the notifier stays open until disconnect
				// closes it.
				connection = serverNotifier.acceptAndOpen();
				
		  	if(connection != null) {
		  		log("Client connection obtained... we have a client!");
		  	}
				
				in = connection.openInputStream();
				if(in != null) {
					log("Server obtained InputStream to client");
				}
				
				out = connection.openOutputStream();
				if(out != null) {
					log("Server obtained OutputStream to client");					
				}
				
				workerThread = null;
				// 104 means a client is connected and both streams are open; the read loop starts
				// only when waitForData is called.
				listener.onStatus(104);
				
			} catch(Exception e) {
				workerThread = null;  		
        lastError = "run(STATE_SERVER_START): " + e.toString();
        // With autoReconnect set, the failure is kept only in lastError and the listener hears
        // nothing.
        if(autoReconnect == false) {
        	listener.onError(e);
        }
			}			
		}
  	// Clears the worker for every branch, including inquiry and service search, whose results
  	// arrive after this thread ends.
  	workerThread = null;
  	
  	

  }
  	
	  	
	/**
	 * Read data from stream: a 4-byte length header followed by the payload
	 */
	private byte[] readData() throws IOException {
		// Frame format: 4-byte big-endian length, then that many payload bytes; a first read
		// returning -1 is retried once before it counts as end of stream.
		byte[] header = new byte[4];
		DataInputStream iStrm = null;
		int inSize = 0;
		
		if(in != null) {

			log("readData: Reading data...");
			try {
				int bytesRead = in.read(header);
				if (bytesRead == -1) {
					bytesRead = in.read(header);
				}
				// A header that arrives in parts is read on until all four bytes are in.
				while (bytesRead != -1 && bytesRead < header.length) {
					// Bytes already read stay at the front of header; each further read fills only
					// the missing tail.
					int count = in.read(header, bytesRead, header.length - bytesRead);
					bytesRead = (count == -1) ? -1 : bytesRead + count;
				}
				if(bytesRead != -1) {
					ByteArrayInputStream bais = new ByteArrayInputStream(header);
					iStrm = new DataInputStream(bais);
					try {
						inSize = iStrm.readInt();
						// Negative lengths are rejected; this and any other failure inside the
						// block are rethrown as an IOException prefixed "readData:".
						if (inSize < 0) {
							throw new IOException("invalid payload length " + inSize);
						}
						ByteArrayOutputStream payload = new ByteArrayOutputStream();
						byte[] chunk = new byte[1024];
						int remaining = inSize;
						// The payload is read in chunks of at most 1024 bytes until the declared
						// length is met; a length of 2500 takes at least three reads (1024, 1024,
						// 452).
						while (remaining > 0) {
							int count = in.read(chunk, 0, Math.min(chunk.length, remaining));
							if (count == -1) {
								throw new IOException("EOF reached on InputStream");
							}
							payload.write(chunk, 0, count);
							remaining -= count;
						}
						return payload.toByteArray();
					} catch (Exception e) {
						throw new IOException("readData: " + e.toString());
					}
				}else{
					log("readData: EOF reached.");
					throw new IOException("readData: EOF reached on InputStream");
				}
			} catch (IOException e) {
				throw e;
			}

		}else{
			throw new IOException("readData: InputStream is not open, cannot read data.");
		}		
	}
	
	
	
	public void sendData(byte[] data) {
		sendQueue.enqueue(data);
	}
	

	/**
	 * Static bridge that SendQueue's thread uses to reach the private writeData.
	 */
	public static void writeDataTo(BluetoothClient client, byte[] data) {
		client.writeData(data);		
	}

  /**
   * The whole frame is built in memory first, so the header and payload go out in one write: a
   * 5-byte payload becomes 9 bytes, 00 00 00 05 and then the payload. Failures are logged and
   * stored in lastError, not thrown.
   */
  private void writeData(byte[] payload) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dios = new DataOutputStream(baos);
    if(out != null) {
	    try {
	      log("writeData: Writing " + payload.length + " bytes...");
	    	dios.writeInt(payload.length);
	    	dios.write(payload);
	      out.write(baos.toByteArray());
	      out.flush();
	    } catch(IOException e) {
	    	lastError = "writeData: " + e.toString();
	    	log("writeData: " + e.toString());

	    }
    }else{
    	lastError = "writeData: OutputStream is not open";
      log("writeData: OutputStream is not open, cannot write data.");
    }
  }


  
  /**
	 * Start searching for remote devices
	 */
	private void startDeviceSearch() {
		// Create a new vector to store discovered devices
		discoveredDevices = new Vector();
		// Create a new vector to store discovered service records
		serviceRecords = new Vector();
		// Vector that stores friendly names
		deviceNames = new Vector();
		// The lists above were just replaced, so indexes from an earlier inquiry no longer apply;
		// startInquiry returns at once and results come through the callbacks.
		if(discoveryAgent != null) {
			try {
				// start the Inquiry process
				discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
			} catch (BluetoothStateException e) {
				lastError = "searchDevices: " + e.toString();
				listener.onError(e);
			}
		}else{
			lastError = "searchDevices: discoveryAgent is null";
			log("searchDevices Error: discoveryAgent is null");
		}
	}

	
	
	/**
	 * Called when a device has been discovered
	 */
	public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
		// check to see if we have already found this device
		// if we have, indexof will be greater than -1
		if (discoveredDevices.indexOf(remoteDevice) == -1) {
			// Only devices of major class 0x0200 are kept; others are ignored.
			if (deviceClass.getMajorDeviceClass() == 0x0200) {
				// Device HAS been found, make note
				log("deviceDiscovered: device found!");
				discoveredDevices.addElement(remoteDevice);
				if (fetchFriendlyNames == true) {
					String deviceName = "";
					try {
						// getFriendlyName(false) uses a cached name without asking the remote
						// device; a failure stores "Unknown", so deviceNames stays aligned with
						// discoveredDevices.
						deviceName = remoteDevice.getFriendlyName(false);
					} catch (Exception e) {
						deviceName = "Unknown";
					}
					deviceNames.addElement(deviceName);
				}
			}
		}
	}

	
	
	
	/**
	 * Called when the inquiry has been completed
	 */
	public void inquiryCompleted(int discType) {
		// An inquiry that finished normally but kept no device reports 101; otherwise the raw
		// discType code is passed on.
		if((discType == DiscoveryListener.INQUIRY_COMPLETED) && (discoveredDevices.size() == 0)) {
			listener.onStatus(101);
		}else{
			listener.onStatus(discType);
		}
	}

	
	
	/**
	 * Search services for device at deviceIndex
	 */
	public void searchServices(int deviceIndex) {
		searchUuidSet[0] = sppUuid;
		// Sized to the current device list, so the transaction id can be stored at deviceIndex.
		searchTransactionIds = new int[discoveredDevices.size()];
		// make sure we have a device at the specified deviceIndex
		if (discoveredDevices.size() > deviceIndex) {
			// get the device at deviceIndex
			RemoteDevice remoteDevice = (RemoteDevice)discoveredDevices.elementAt(deviceIndex);
			try {
				// make a new transaction
				searchTransactionIds[deviceIndex] = discoveryAgent.searchServices(null, searchUuidSet, remoteDevice, this);
			} catch (BluetoothStateException e) {
				lastError = "searchServices: " + e.toString();
				listener.onStatus(DiscoveryListener.SERVICE_SEARCH_ERROR);
				// The failed slot is marked -1 after the error status has already been sent.
				searchTransactionIds[deviceIndex] = -1;
    	} 			
		}else{
			lastError = "searchServices: Invalid device index " + deviceIndex;
			log("searchServices: Invalid device index");
			listener.onStatus(DiscoveryListener.SERVICE_SEARCH_ERROR);
		}
	}
	
	
	/**
	 * Called when services have been discovered
	 */
	public void servicesDiscovered(int transactionID, ServiceRecord[] serviceRecords) {
		log("servicesDiscovered: Service found... (" + transactionID + ")");
		// Add the new service records into the service record vector
		for(int i=0; i<serviceRecords.length; i++) {
			// Records accumulate over the whole search; the connect stage tries them in reverse
			// order.
			this.serviceRecords.addElement(serviceRecords[i]);
		}				
	}
	
	
	/**
	 * Called when service search has been completed.
	 */
	public void serviceSearchCompleted(int transactionID, int respCode) {
		listener.onStatus(respCode);
	}
	
	
	
  /**
   * Clears serverMode, so a later read failure reports the client code 103.
   */
  public void startInquiry() {
  	this.serverMode = false;
    startStage(STATE_INQUIRY);
  }
  
  
  
  /**
   * Cancel inquiry or service search
   */
  public void cancelActiveSearch() {
  	// Chooses what to cancel from the last stage started: the inquiry, or every recorded service
  	// search transaction.
  	synchronized(this) {
  		// check to see if the inquiry process is active
  		if(state == STATE_INQUIRY) {
	    	// cancel the inquiry process
	      discoveryAgent.cancelInquiry(this);
  		}else if(state == STATE_SERVICE_SEARCH && searchTransactionIds != null) {
  			for(int i=0; i < searchTransactionIds.length; i++) {
  				discoveryAgent.cancelServiceSearch(searchTransactionIds[i]);
  			}
  		}
  	}
  }
  
  
  
  /**
   * Stops the send queue, drops search data, cancels searches, then closes and nulls the input,
   * output, connection and notifier in turn; a close that throws leaves its field set.
   */
  public void disconnect() {
  	synchronized(this) {
	  	// stop the write queue thread
	  	this.sendQueue.reset();
	  	
	  	selectedDeviceIndex = -1;
	  	workerThread = null;
	  	boolean wasServer = this.serverMode;
	  	this.serverMode = false;
	  	
			this.searchTransactionIds = null;
			discoveredDevices = new Vector();
			serviceRecords = new Vector();
			
			// re-enable auto reconnect mode
			this.autoReconnect = true;
	  	
	  	// cancel any ongoing searches
	  	cancelActiveSearch();
	  	
				// close streams and connections
				try {
					if(in != null) {
						in.close();
					}
					in = null;
				} catch(IOException e) {}
				
				try {
					if(out != null) {
						out.close();
					}
					out = null;
				} catch(IOException e) {}
				
				try {
					if(connection != null) {
						connection.close();
					}
					connection = null;
				} catch(IOException e) {}
				
				try {
					if(serverNotifier != null) {
						serverNotifier.close();
					}
					serverNotifier = null;
				} catch(IOException e) {}
				

	  	// unset and reset all Bluetooth references
			try {
				
				localDevice = null;
				discoveryAgent = null;
				serviceRecord = null;
				// Drops the Bluetooth references and asks for garbage collection, then fetches the
				// local device again and makes it discoverable.
				System.gc();
				localDevice = LocalDevice.getLocalDevice();

				if ((localDevice != null) && 
						(localDevice.getDiscoverable() != DiscoveryAgent.GIAC)) {
						localDevice.setDiscoverable(DiscoveryAgent.GIAC);
				}
				discoveryAgent = localDevice.getDiscoveryAgent();
				
			} catch (BluetoothStateException e) {
				// Recorded only: onError disconnects again, so a radio that is gone would loop.
				lastError = "disconnect: " + e.toString();
			}
	  	
			// Status is sent only if all three fields ended null: 105 when this was a server, 103
			// for a client.
			if((in == null) && (out == null) && (connection == null)) {
				log("disconnect: Disconnected");
				if(listener != null) {
					if(wasServer == true) {
						listener.onStatus(105);
					}else{
						listener.onStatus(103);
					}
				}
			}
			
  	}
  }  
  
  
  
  public void startServer() {
  	this.serverMode = true;
  	// With autoReconnect off, a start failure reaches onError and a lost client reports 106.
  	this.autoReconnect = false;
    startStage(STATE_SERVER_START);
  }

	private void log(String logLine) {
		if(debugLogging == true) {
			System.out.println(logLine);
		}		
	}	
  
	
	
  /**
   * Needs an open input stream from a finished connect or server stage; the loop holds
   * workerThread until the stream fails, so no other stage can start meanwhile.
   */
  public void waitForData() {
  	log("waitForData()");
  	startStage(STATE_WAIT_FOR_DATA);
  }


	public int getDeviceCount() {
		return discoveredDevices.size();
	}
	

	/**
	 * Reads the list filled during discovery when fetchFriendlyNames is on, otherwise each
	 * device's cached name; an out-of-range index or any failure returns null.
	 */
	public String getDeviceName(int i) {
		try {
			if(fetchFriendlyNames == true) {
				return (String)deviceNames.elementAt(i);
			}else{
				return ((RemoteDevice)discoveredDevices.elementAt(i)).getFriendlyName(false);
			}
		} catch(Exception e) {}
		return null;
	}
	
		
	/**
	 * Takes effect for discovery only, so set it before startInquiry; getDeviceName reads the
	 * collected list whenever the flag is on.
	 */
	public void setFetchFriendlyNames(boolean flag) {
		this.fetchFriendlyNames = flag;
	}
	
	
	/**
	 * Select device at deviceIndex
	 */
	public void selectDevice(int deviceIndex) {
		try {
			// The index is stored even if startStage then drops the request because a stage is
			// running.
			this.selectedDeviceIndex = deviceIndex;
			startStage(STATE_SERVICE_SEARCH);
		} catch(Exception e) {
		}		
	}
	
	
	/**
	 * Tries the records gathered by the last service search; the outcome arrives as 102, 107 or
	 * SERVICE_SEARCH_NO_RECORDS.
	 */
	public void startConnect() {
		startStage(STATE_CONNECT);
	}

}

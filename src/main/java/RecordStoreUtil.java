import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Each store named by a key holds a single record at ID 1. Record IDs in a store start at 1, so
 * the first add on an empty store gives ID 1.
 */
public class RecordStoreUtil {
	
	/**
	 * Save a binary array to a record in a RecordStore
	 * @param aBytes The bytes to store
	 * @param aKey The name of the RecordStore
	 * @exception RecordStoreException
	 */
	public static void saveBytes(byte[] aBytes, String aKey) throws RecordStoreException {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(aKey, true);
			// A new or empty store has no record 1, so this throws InvalidRecordIDException and
			// the catch below adds the record instead.
			rs.setRecord(1, aBytes, 0, aBytes.length);
			rs.closeRecordStore();
		} catch (InvalidRecordIDException e) {
			try {
				// This second open leaves two opens pending: this one and the one left open when
				// setRecord threw. The close below and the close in finally release both, since a
				// RecordStore must be closed as many times as it was opened.
				rs = RecordStore.openRecordStore(aKey, true);
				rs.addRecord(aBytes, 0, aBytes.length);
				rs.closeRecordStore();
			} catch (RecordStoreFullException e1) {
				throw new RecordStoreException("RecordStore full trying to save " + aKey + "\n\n" + e1.toString());
			} catch (RecordStoreNotFoundException e1) {
				throw new RecordStoreException("RecordStore not found trying to save " + aKey + "\n\n" + e1.toString());
			} catch (RecordStoreNotOpenException e1) {
				throw new RecordStoreException("RecordStore not open trying to save " + aKey + "\n\n" + e1.toString());
			} finally {
				try {
					rs.closeRecordStore();
				} catch (Exception ignore) {
					ignore.printStackTrace();
				}
			}
		} catch (RecordStoreFullException e) {
			// Failures while overwriting say "update" and failures while adding say "save", so the
			// message shows which path failed.
			throw new RecordStoreException("RecordStore full trying to update " + aKey + "\n\n" + e.toString());
		} catch (RecordStoreNotFoundException e) {
			throw new RecordStoreException("RecordStore not found trying to update " + aKey + "\n\n" + e.toString());
		} catch (RecordStoreNotOpenException e) {
			throw new RecordStoreException("RecordStore not open trying to update " + aKey + "\n\n" + e.toString());
		}
	}
	
	/**
	 * Save a boolean to a record in a RecordStore
	 * @param aValue The boolean to store
	 * @param aKey The name of the RecordStore
	 * @exception RecordStoreException
	 * @exception IOException
	 */
	public static void saveBoolean(boolean aValue, String aKey) throws IOException, RecordStoreException {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// writeBoolean writes one byte, 1 for true and 0 for false, so the record is one byte
		// long.
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		
		try {
			dataOutputStream.writeBoolean(aValue);
			saveBytes(byteArrayOutputStream.toByteArray(), aKey);
		} catch (RecordStoreException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
	}
	
	/**
	 * Load an array of bytes from a RecordStore
	 * @return An array of bytes
	 * @param aKey The RecordStore to read
	 * @exception RecordStoreException
	 */
	public static byte[] loadBytes(String aKey) throws RecordStoreException {
		byte[] bytes = null;
		RecordStore rs = null;
		try {
			// Opening with create means loadBytes can create an empty store, so exists() returns
			// true for that key afterwards.
			rs = RecordStore.openRecordStore(aKey, true);	// Create RecordStore if it does not exist.
		    // An empty store returns null rather than throwing.
		    if(rs.getNumRecords() > 0) {
				bytes = rs.getRecord(1);
		    }
			rs.closeRecordStore();
		} catch (RecordStoreException ex) {
			// Prevent resource link locking. If we encounter a problem, close
			// the record store before we give up. 
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (RecordStoreException ignored) {
				throw ignored;
			}
			// The original failure is rethrown once the store is closed.
			throw ex;
		}
		return bytes;
	}
	
	/**
	 * Check if a RecordStore exists.
	 * @param aKey The RecordStore to look for
	 * @return exists True for record store exists
	 */
	public static boolean exists(String aKey) {
		boolean exists = false;
		String[] recordStores = RecordStore.listRecordStores();
		// listRecordStores returns null when the suite has no stores at all.
		if(recordStores == null) return false;
		for(int loop = 0; loop < recordStores.length; loop++) {
			if(recordStores[loop].equals(aKey)) {
				exists = true;
				break;
			}
		}
		return(exists);
	}
	
	/**
	 * Reload a boolean value from an array of bytes
	 * @return The boolean read, or false if the bytes are null
	 * @param aBytes Array of bytes
	 * @exception IOException
	 */
	public static boolean readBoolean(byte[] aBytes) throws IOException {
	    boolean aBoolean = false;
	    // Null bytes, for example from an empty store, read as false, the same as a saved false.
	    if(aBytes == null) return(aBoolean);
	    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(aBytes);
	    DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
	    try {
	    	// Any non-zero first byte reads as true. An empty array throws EOFException.
	    	aBoolean = dataInputStream.readBoolean();
		} catch (IOException e) {
			throw e;
		}
		return aBoolean;
	}

}

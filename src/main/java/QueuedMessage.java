/**
 * Holds one queued outgoing payload as its own copy, so later changes to the caller's array do not
 * alter what is sent.
 */
public class QueuedMessage {
	
	public byte[] payload = null;

	private final BluetoothClient owner;
	

  public QueuedMessage(BluetoothClient p, byte[] b) {
  	this.owner = p;  
  	this.payload = new byte[b.length];
		for(int i=0; i < b.length; ++i) {
			payload[i] = b[i];	
		}
  }	
}

/**
 * Callback a connection uses to report status codes, received bytes and errors.
 */
public interface ConnectionListener
{

    public void onStatus(int iStatusType);

    public void onData(byte [] data);

    public void onError(Exception e);

}

/*
 * A client of a bound Play services service: holds the service interface once the connection
 * hands it over; service() is null while it is not connected.
 */
package apiclient;

import android.os.IInterface;

public abstract class ServiceClient {
    private volatile IInterface connected;

    /** The connected service interface, or null before onConnected or after onDisconnected. */
    public Object service() {
        return connected;
    }

    public void onConnected(IInterface service) {
        connected = service;
    }

    public void onDisconnected() {
        connected = null;
    }
}

package app.aldenix;

import java.io.Serializable;

/**
 * Serializable holder that pairs a request configuration with client options.
 */
public class RequestPair implements Serializable {
	private final InterfaceConfig request;
    private final ClientInfo options;

    public RequestPair(InterfaceConfig request, ClientInfo options) {
        this.request = request;
        this.options = options;
    }
}

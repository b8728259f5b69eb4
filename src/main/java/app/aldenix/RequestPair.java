package app.aldenix;

import java.io.Serializable;

/**
 * Serializable holder that pairs an interface configuration with its DNS settings.
 */
public class RequestPair implements Serializable {
	private final InterfaceConfig interfaceConfig;
    private final ClientInfo dns;

    public RequestPair(InterfaceConfig interfaceConfig, ClientInfo dns) {
        this.interfaceConfig = interfaceConfig;
        this.dns = dns;
    }
}

package standin;

/**
 * The TCP part of the socket-path model (the one FakeScanner announces at --socket, port
 * --socket-port). Not written yet: start returns an instance that serves nothing. Whoever fills it
 * in reads the options from the FakeScanner's public fields (socketIp, socketPort, password,
 * sheets, duplex, multifeedSheet, jamSheet), answers only while f.isOn(f.socketIp), prints with
 * f.say(...), and draws pages with Pages.jpeg(...). FakeScanner.start and stop call start and stop.
 */
final class SocketScanner {
    final FakeScanner f;

    private SocketScanner(FakeScanner f) {
        this.f = f;
    }

    static SocketScanner start(FakeScanner f) {
        return new SocketScanner(f);
    }

    void stop() {
    }
}

/*
 * Kinds of direct connection, each carrying a fixed integer code from 0 to 3, read through
 * getValue.
 */
package torlelor.viawebstudio.config;

public enum TipoConexaoDirect {
    INTERNA_IPv6(0),
    INTERNA_IPv4(1),
    EXTERNA_UDP(2),
    BRIDGE(3);

    private int value;

    private TipoConexaoDirect(int value) {
        this.value = value;
    }

    int getValue() {
        return value;
    }
}

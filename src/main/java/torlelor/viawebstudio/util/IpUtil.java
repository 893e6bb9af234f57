/*
 * Formats an address as text without the IPv6 zone suffix, e.g. "fe80::1%wlan0" becomes "fe80::1";
 * text without '%' is returned unchanged.
 */
package torlelor.viawebstudio.util;

import java.net.InetAddress;

public final class IpUtil {

	private IpUtil() {
	}

	// endereco sem o "%escopo" do IPv6
	public static String toStringSemEscopo(InetAddress endereco) {
		String texto = endereco.getHostAddress();
		int escopo = texto.indexOf('%');
		return escopo < 0 ? texto : texto.substring(0, escopo);
	}
}

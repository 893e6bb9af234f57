/*
 * Tracks whether the device has a connected active network and whether that network is wifi, as
 * one process-wide instance built on the application context. The first addCallback takes a
 * snapshot of both states and registers a receiver for connectivity broadcasts. Each broadcast
 * recomputes the states in verificarMudanca and calls only the callbacks for the flag that
 * changed. Removing the last callback unregisters the receiver. mesmaRede separately compares an
 * address with the prefixes of the device's interfaces that are up.
 */
package torlelor.viawebstudio.comunicacao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;

// Estado da rede do aparelho (ConnectivityManager); avisa as telas, na thread principal, quando muda
@SuppressWarnings("deprecation")
public class Reachability {

	public interface ReachabilityCallbacks {
		void onWifiConnectionChanged(boolean conectado);

		void onInternetConnectionChanged(boolean conectado);
	}

	private static Reachability instance;

	private final ConnectivityManager connectivityManager;
	private final Log log;
	private final List<ReachabilityCallbacks> callbacks = new ArrayList<>();
	/**
	 * Last states seen, compared with fresh ones on each broadcast; a broadcast that changes
	 * neither notifies nobody.
	 */
	private boolean ultimoWifi;
	private boolean ultimoInternet;
	/**
	 * Context the receiver was registered with; removeCallback unregisters through this one, not
	 * through the context it is handed.
	 */
	private Context contextoRegistrado;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			verificarMudanca();
		}
	};

	private Reachability(Context context, Log log) {
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.log = log;
	}

	public static synchronized Reachability getInstance(Context appContext, Log log) {
		if (instance == null) {
			// The application context keeps the singleton from holding on to whichever activity
			// asked first.
			instance = new Reachability(appContext.getApplicationContext(), log);
		}
		return instance;
	}

	public boolean temConexaoInternet() {
		NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean temConexaoWifi() {
		NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
		// Any connected active network counts as internet, while wifi also needs TYPE_WIFI, so
		// mobile data gives internet true and wifi false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	// O endereco esta numa sub-rede de uma interface ativa do aparelho, loopback inclusive (nenhum host e contactado)
	public boolean mesmaRede(InetAddress endereco, Log log) {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp()) continue;
				for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
					// The first matching interface address ends the search; an exception while
					// listing interfaces is logged and yields false.
					if (mesmoPrefixo(ia.getAddress(), endereco, ia.getNetworkPrefixLength())) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			log.write("Erro verificando rede local: %s", AppException.toDebugString(e));
		}
		return false;
	}

	private static boolean mesmoPrefixo(InetAddress local, InetAddress endereco, int prefixo) {
		byte[] a = local.getAddress(), b = endereco.getAddress();
		if (a.length != b.length || prefixo <= 0) return false;
		// Compares whole bytes, then a partial one. With prefix 20, bytes 0 and 1 use mask 0xFF,
		// byte 2 uses (0xFF << 4) & 0xFF = 0xF0, and the loop stops at bit 24. Different address
		// lengths (IPv4 against IPv6) or a prefix of 0 give false.
		for (int bit = 0; bit < prefixo && bit < a.length * 8; bit += 8) {
			int bits = Math.min(8, prefixo - bit);
			int mascara = (0xFF << (8 - bits)) & 0xFF;
			if ((a[bit / 8] & mascara) != (b[bit / 8] & mascara)) return false;
		}
		return true;
	}

	public void addCallback(Context context, ReachabilityCallbacks callback) {
		if (callbacks.contains(callback)) return;
		callbacks.add(callback);
		// Only the first callback starts listening, so the receiver is registered once however
		// many screens subscribe; duplicates were already ignored above.
		if (callbacks.size() == 1) {
			ultimoWifi = temConexaoWifi();
			ultimoInternet = temConexaoInternet();
			contextoRegistrado = context;
			context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	public void removeCallback(Context context, ReachabilityCallbacks callback) {
		if (callbacks.remove(callback) && callbacks.isEmpty()) {
			contextoRegistrado.unregisterReceiver(receiver);
		}
	}

	private void verificarMudanca() {
		boolean wifi = temConexaoWifi();
		boolean internet = temConexaoInternet();
		boolean mudouWifi = wifi != ultimoWifi, mudouInternet = internet != ultimoInternet;
		ultimoWifi = wifi;
		ultimoInternet = internet;
		if (mudouWifi || mudouInternet) {
			log.write("Rede mudou: wifi=%s internet=%s", wifi, internet);
		}
		// Iterates over a copy so that a callback may remove itself or others while being
		// notified.
		for (ReachabilityCallbacks cb : new ArrayList<>(callbacks)) {
			if (mudouWifi) cb.onWifiConnectionChanged(wifi);
			if (mudouInternet) cb.onInternetConnectionChanged(internet);
		}
	}
}

package torlelor.viawebstudio.gui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.central.Central;
import stubs.cloud.ServidorCloud;
import torlelor.viawebstudio.comunicacao.Reachability;
import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.config.MemoryStorage;
import torlelor.viawebstudio.direct.DirectDiscovery;
import torlelor.viawebstudio.gui.bloco.Bloco;
import torlelor.viawebstudio.gui.bloco.BlocosAdapter;

/**
 * Test environment (a JUnit rule): the panel and cloud stand-ins on 127.0.0.1, the app's settings pointed at them,
 * Wi-Fi on, and the local account remembered as signed in (Google), so the app logs in at start.
 */
public class Ambiente extends ExternalResource {

	public final Central central = new Central();
	public ServidorCloud servidor;
	public Context ctx;

	@Override
	protected void before() throws Exception {
		limpar();
		ctx = RuntimeEnvironment.getApplication();
		central.start();
		servidor = new ServidorCloud(0, central);
		servidor.start();
		ctx.getSharedPreferences("Configuracoes", Context.MODE_PRIVATE).edit()
				.putString("url_servidor", "http://127.0.0.1:" + servidor.getPorta() + "/")
				.putString("endereco_descoberta", "127.0.0.1")
				.putString("porta_descoberta", String.valueOf(central.getPortaDescoberta()))
				.putBoolean("conectado_google", true).commit();
		rede(true);
	}

	// Robolectric keeps static fields between tests: drop the app's process-wide singletons.
	private static void limpar() {
		for (Class<?> c : new Class<?>[] { MemoryStorage.class, DirectDiscovery.class, Reachability.class })
			for (Field f : c.getDeclaredFields())
				if (Modifier.isStatic(f.getModifiers()) && (f.getType() == c || f.getName().equals("sharedInstanceRef")))
					campo(f, null);
	}

	private static Object campo(Field f, Object dono) {
		try {
			f.setAccessible(true);
			if (dono == null) f.set(null, null);
			return dono == null ? null : f.get(dono);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** Wi-Fi on / off (mobile data stays), told to the screens as the system does. */
	public void wifi(boolean ligado) {
		rede(ligado);
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	private void rede(boolean ligado) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ligado ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Opens a screen (visible), then waits for the config sync (and Direct discovery) to end. */
	public <T extends BaseActivity> T abrir(Class<T> tela, Intent intent) {
		T act = Robolectric.buildActivity(tela, intent).setup().get();
		esperarSync(act);
		return act;
	}

	public static void esperarSync(final BaseActivity act) {
		esperar(() -> {
			Config c = act.memoryStorage.getConfig();
			boolean sync = act instanceof BaseSyncActivity && ((BaseSyncActivity) act).getConfigSync().estaSincronizando();
			boolean desc = act instanceof BaseDiscoveryActivity && ((BaseDiscoveryActivity) act).estaExecutandoDiscovery();
			return c != null && (c.idSocial == null || !c.precisaSincronizar()) && !sync && !desc;
		});
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until cond holds (at most ~15 s). */
	public static void esperar(BooleanSupplier cond) {
		for (int i = 0; i < 750 && !cond.getAsBoolean(); i++) {
			idle();
			try { Thread.sleep(20); } catch (InterruptedException e) { break; }
		}
		idle();
		assertTrue("condicao nao atingida", cond.getAsBoolean());
	}

	private static RecyclerView layout(BaseActivity act) {
		RecyclerView rv = act.recyclerView;
		rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 1080, 20000);
		return rv;
	}

	/** Taps the row of the bloco with this ID, as the user (the adapter decides what the tap does). */
	@SuppressWarnings("unchecked")
	public static Bloco tocar(BaseActivity act, String id) {
		Bloco b = act.blocosAdapter.procurarBloco(id);
		assertTrue("sem bloco " + id, b != null);
		List<Bloco> blocos = null;
		for (Field f : BlocosAdapter.class.getDeclaredFields())
			if (f.getName().equals("blocos")) blocos = (List<Bloco>) campo(f, act.blocosAdapter);
		RecyclerView.ViewHolder vh = layout(act).findViewHolderForAdapterPosition(blocos.indexOf(b));
		if (vh != null) vh.itemView.performClick();
		else b.onClick(act.recyclerView);
		idle();
		return b;
	}

	/** What the screen shows: the title, then one line per bloco with its visible texts joined by " | ". */
	public static List<String> textos(BaseActivity act) {
		idle();
		List<String> l = new ArrayList<>();
		l.add(String.valueOf(act.getTitle()));
		RecyclerView rv = layout(act);
		for (int p = 0; p < act.blocosAdapter.getItemCount(); p++) {
			RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(p);
			StringBuilder sb = new StringBuilder();
			if (vh != null) juntar(vh.itemView, sb);
			l.add(sb.toString());
		}
		return l;
	}

	private static void juntar(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				juntar(((ViewGroup) v).getChildAt(i), sb);
	}

	/** The dialog of the DialogFragment shown under this tag. */
	public static Dialog dialogo(BaseActivity act, String tag) {
		idle();
		DialogFragment df = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag);
		assertTrue("sem dialogo " + tag, df != null && df.getDialog() != null && df.getDialog().isShowing());
		return df.getDialog();
	}

	@Override
	protected void after() {
		servidor.stop();
		central.stop();
		limpar();
	}
}

/*
 * These Robolectric tests drive InicioActivity through the Ambiente rule. Each test opens the
 * screen, acts on its blocos, dialogs, search box and menu, then checks three things: the visible
 * texts, the Config held in memoryStorage, and the blocos adapter. The helpers cover the common
 * steps: typing a serial on the cloud keypad, answering an alert, finding a view by type, and
 * running a contextual-bar action. Work finishes asynchronously, so tests call esperar or
 * esperarSync before they read Config.
 */
package torlelor.viawebstudio.gui.inicio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.central.Central;
import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.config.InstalacaoAtivo;
import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.gui.Ambiente;

@RunWith(RobolectricTestRunner.class)
public class InicioJobsTest {

	/**
	 * Indexed by digit value: for the character '7', '7' - '0' = 7 picks R.id.button7. Any
	 * character outside '0'..'9' gives an out-of-range index.
	 */
	private static final int[] TECLAS = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
			R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9 };

	@Rule
	public final Ambiente amb = new Ambiente();
	private InicioActivity act;



	private void abrir() {
		act = amb.abrir(InicioActivity.class, null);
	}

	private Config config() {
		return act.memoryStorage.getConfig();
	}

	// Types the serial on AddCloudBloco's keypad and presses "Verificar".
	private void adicionarCloud(String serie) {
		// Tapping the add-cloud bloco shows its numeric keypad dialog fragment, which the next
		// line finds by tag.
		AddCloudBloco bloco = (AddCloudBloco) Ambiente.tocar(act, AddCloudBloco.ID);
		View teclado = act.getSupportFragmentManager().findFragmentByTag("AddCloudBloco.numKeyboardDialog").getView();
		for (char c : serie.toCharArray())
			teclado.findViewById(TECLAS[c - '0']).performClick();
		teclado.findViewById(R.id.processarButton).performClick();
		// Blocks until the bloco clears processando, so later assertions see the server's answer
		// and not an in-flight request.
		Ambiente.esperar(() -> !bloco.processando);
	}

	// Answers the AlertaDialog under tag with OK, typing texto first when given.
	private String responder(String tag, String texto) {
		AlertDialog d = (AlertDialog) Ambiente.dialogo(act, tag);
		// With null texto, no EditText is looked for, so dialogs with no input field can be
		// answered too.
		if (texto != null)
			((EditText) procurar(d.getWindow().getDecorView(), EditText.class)).setText(texto);
		// The message is read before OK is pressed, while the dialog is still showing.
		String msg = String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work that the OK click posted before the caller checks any state.
		Ambiente.idle();
		return msg;
	}

	/**
	 * Depth-first, pre-order search that returns the first view of type c, counting v itself.
	 * Returns null when none matches.
	 */
	private static View procurar(View v, Class<?> c) {
		if (c.isInstance(v)) return v;
		// The instanceof test in the loop condition makes leaf views skip the loop and fall
		// through to null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View r = procurar(((ViewGroup) v).getChildAt(i), c);
			if (r != null) return r;
		}
		return null;
	}

	// A CAB action, as its menu item does: true closes the CAB.
	private void cab(int item) {
		// The activity's return value decides whether the contextual action bar is closed, just as
		// a real menu tap would.
		if (act.onMenuItemClick(item))
			act.blocosAdapter.fecharContextualActionBar();
		Ambiente.idle();
	}

	@Test
	public void listaAlarmesDaContaAposSincronizar() {
		abrir();
		// Index 0 is the list title, 1 and 2 are the account's two alarms, and 4 is the logout
		// row.
		java.util.List<String> t = Ambiente.textos(act);
		assertEquals("Alarmes", t.get(0));
		assertEquals("Loja Centro | 12345678", t.get(1));
		assertEquals("Casa de Praia | 87654321@cloud", t.get(2));
		assertTrue(t.get(4).startsWith("Sair de Instalador Teste"));
	}

	@Test
	public void adicionaAlarmeCloudPeloNumeroDeSerie() {
		abrir();
		adicionarCloud("11223344");
		Ambiente.esperarSync(act);
		// Cloud alarms are keyed by serial plus "@cloud", unlike direct ones, which use the bare
		// serial.
		InstalacaoData nova = config().alarmes.get("11223344@cloud");
		assertEquals(InstalacaoAtivo.ATIVADO, nova.getAtivo());
		// A freshly added alarm is active with no pending activation change.
		assertNull(nova.getChangeAtivo());
		assertNotNull(act.blocosAdapter.procurarBloco("11223344@cloud"));
		assertTrue(act.blocosAdapter.procurarBloco("11223344@cloud").canEdit());
	}

	@Test
	public void serialRecusadoPeloCloudMostraAlerta() {
		abrir();
		adicionarCloud("99998888");
		assertTrue(responder("BaseTesteCloudBloco.erroAlerta", null).contains("99998888"));
		// Still the two alarms from the account: a refused serial adds nothing.
		assertEquals(2, config().alarmes.size());
	}

	@Test
	public void serialDeAlarmeDirectAvisaMigracao() {
		abrir();
		// 12345678 is already the direct alarm "Loja Centro", so adding it as cloud opens the
		// migration dialog.
		adicionarCloud("12345678");
		Dialog d = Ambiente.dialogo(act, "BaseDiscoveryActivity.migracaoCDDialog");
		// While the dialog is open, the target name is recorded. After OK, installMigradoDe is
		// left null.
		assertEquals("Loja Centro", config().installMigradoPara);
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ambiente.idle();
		assertNull(config().installMigradoDe);
	}

	@Test
	public void descobertaCadastraCentralNovaEOfereceTeste() throws Exception {
		Central nova = new Central();
		nova.numSerie = "24681357";
		// With automatic registration on, the stub panel accepts the app's registration without
		// manual steps.
		nova.modoCadastroAutomatico = true;
		nova.start();
		try {
			// Written before abrir so the activity's discovery searches the stub panel's port.
			amb.ctx.getSharedPreferences("Configuracoes", Context.MODE_PRIVATE).edit()
					.putString("porta_descoberta", String.valueOf(nova.getPortaDescoberta())).commit();
			abrir();
			// Wi-Fi lost: the panels found are forgotten; Wi-Fi back: a new search finds it again
			amb.wifi(false);
			assertNull(act.blocosAdapter.procurarBloco(EquipamentoBloco.getID("24681357")));
			assertTrue(Ambiente.textos(act).contains("Rede Wi-Fi | " + act.getString(R.string.Sem_WiFi_conecte_se_a_rede_do_alarme)));
			amb.wifi(true);
			Ambiente.esperar(() -> act.blocosAdapter.procurarBloco(EquipamentoBloco.getID("24681357")) != null);
			Ambiente.tocar(act, EquipamentoBloco.getID("24681357"));
			// The discovered panel's bloco id from EquipamentoBloco.getID is not the bare serial.
			// After the tap, the installation appears under the plain serial once it is ATIVADO.
			Ambiente.esperar(() -> config().alarmes.get("24681357") != null && config().alarmes.get("24681357").getAtivo() == InstalacaoAtivo.ATIVADO);
			Ambiente.esperarSync(act);
			Ambiente.dialogo(act, "InicioActivity.modoMaeAlerta");
			// A key was stored on the stub panel during registration.
			assertNotNull(nova.chave);
			assertNotNull(act.blocosAdapter.procurarBloco("24681357"));
			assertTrue(act.blocosAdapter.procurarBloco("24681357").canEdit());
		} finally {
			// Stopped in finally so the stub panel does not outlive a failed assertion.
			nova.stop();
		}
	}

	@Test
	public void buscaFiltraOsAlarmes() {
		abrir();
		// Lets startup work settle before the search item is clicked.
		Ambiente.idle();
		act.findViewById(R.id.item_search).performClick();
		((SearchView) procurar(act.getWindow().getDecorView(), SearchView.class)).setQuery("praia", false);
		assertNull(act.blocosAdapter.procurarBloco("12345678"));
		assertNotNull(act.blocosAdapter.procurarBloco("87654321@cloud"));
		// The title switches to the filtered form that carries the query.
		assertEquals(act.getString(R.string.Alarmes_com_X, "praia"), act.getTitle());
	}

	@Test
	public void renomeiaEExcluiPelaBarraDeSelecao() {
		abrir();
		// item_edit enters selection mode, and the tap that follows selects the cloud alarm.
		shadowOf(act).clickMenuItem(R.id.item_edit);
		Ambiente.tocar(act, "87654321@cloud");
		cab(R.id.item_edit);
		responder("InstalacaoBloco.nomeAlerta", "Casa da Serra");
		Ambiente.esperarSync(act);
		assertTrue(Ambiente.textos(act).contains("Casa da Serra | 87654321@cloud"));

		shadowOf(act).clickMenuItem(R.id.item_edit);
		Ambiente.tocar(act, "87654321@cloud");
		cab(R.id.item_desativar);
		responder("InicioActivity.excluirAlerta", null);
		Ambiente.esperarSync(act);
		assertNull(config().alarmes.get("87654321@cloud"));
		// a forced sync does not bring it back from the server
		act.iniciarSincronizacao(config(), true);
		Ambiente.esperarSync(act);
		assertNull(config().alarmes.get("87654321@cloud"));
		assertNull(act.blocosAdapter.procurarBloco("87654321@cloud"));
	}

	@Test
	public void sairPeloBlocoSocial() {
		abrir();
		// Tapping the social bloco logs out: the social id is cleared, the alarm list is emptied,
		// and the login and add-cloud rows ask the user to sign in.
		Ambiente.tocar(act, "SocialBloco");
		assertNull(config().idSocial);
		assertTrue(config().alarmes.isEmpty());
		java.util.List<String> t = Ambiente.textos(act);
		assertTrue(t.contains(act.getString(R.string.Entrar) + " | " + act.getString(R.string.Faca_um_login_para_recuperar_alarmes_da_nuvem)));
		assertTrue(t.contains(act.getString(R.string.Adicionar_alarme_do_Viaweb_Cloud) + " | " + act.getString(R.string.Faca_um_login_para_poder_adicionar_alarmes_Cloud)));
	}
}

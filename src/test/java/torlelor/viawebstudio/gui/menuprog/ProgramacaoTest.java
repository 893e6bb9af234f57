/*
 * These tests walk the user's path from Início to an alarm, its peripheral 1, Programar, a
 * submenu, and finally WebviewActivity, with the stub panel in amb.central answering.
 * Robolectric's WebView runs no page script, so the tests call the WebviewJS interface methods
 * themselves. They read the last evaluated JavaScript to see what the app sent back to the page.
 * They check reading functions, writing changed values into the stub peripheral's function map,
 * masked writes, firmware-gated menus, an unsupported page build, bad input and the panel's
 * refusal.
 */
package torlelor.viawebstudio.gui.menuprog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.Ambiente;
import torlelor.viawebstudio.gui.BaseActivity;
import torlelor.viawebstudio.gui.alarme.AlarmeActivity;
import torlelor.viawebstudio.gui.inicio.InicioActivity;
import torlelor.viawebstudio.gui.periferico.PerifericoActivity;

@RunWith(RobolectricTestRunner.class)
public class ProgramacaoTest {

	// the list prog_geral.html sends from listarFuncoes()
	private static final String FUNCOES = "[{\"funcao\":100},{\"funcao\":101,\"tipo\":\"string\",\"tamanho\":20},{\"funcao\":102,\"tipo\":\"ipv4\"}]";

	@Rule
	public final Ambiente amb = new Ambiente();

	/** Início › alarm › central's peripheral bloco › Programar: the screens as the user taps through them. */
	private MenuProgActivity abrirMenuCentral() {
		amb.abrir(InicioActivity.class, null);
		final AlarmeActivity alarme = amb.abrir(AlarmeActivity.class,
				new Intent(amb.ctx, AlarmeActivity.class).putExtra("BaseInstallActivity.Instalacao", "12345678"));
		// Waits for the peripheral bloco and for both the program cache sync and any command to
		// finish, so the tap lands on a settled screen.
		Ambiente.esperar(() -> alarme.blocosAdapter.procurarBloco("PerifericoBloco1") != null
				&& !alarme.getCacheProgSync().estaSincronizando() && !alarme.commandControl.estaProcessando());
		Ambiente.tocar(alarme, "PerifericoBloco1");
		// The intent the tap started is handed to amb.abrir, so the peripheral screen gets exactly
		// the extras the alarm screen put in.
		final PerifericoActivity perif = amb.abrir(PerifericoActivity.class, shadowOf(alarme).getNextStartedActivity());
		Ambiente.esperar(() -> perif.blocosAdapter.procurarBloco("ProgramarBloco") != null);
		Ambiente.tocar(perif, "ProgramarBloco");
		return abrir(MenuProgActivity.class, perif);
	}

	/**
	 * Consumes the next started intent, checks that it targets tela, and opens it. For
	 * MenuProgActivity it also waits until the RefreshBloco is gone, meaning the menu has loaded.
	 */
	private <T extends BaseActivity> T abrir(Class<T> tela, BaseActivity de) {
		Intent intent = shadowOf(de).getNextStartedActivity();
		assertEquals(tela.getName(), intent.getComponent().getClassName());
		T act = amb.abrir(tela, intent);
		if (act instanceof MenuProgActivity)
			Ambiente.esperar(() -> act.blocosAdapter.procurarBloco("RefreshBloco") == null);
		return act;
	}

	/**
	 * Idles first so that evaluateJavascript calls posted to the main looper have run before the
	 * last one is read.
	 */
	private static String ultimoJS(WebviewActivity act) {
		Ambiente.idle();
		return shadowOf((WebView) act.findViewById(R.id.webview)).getLastEvaluatedJavascript();
	}

	/**
	 * Returns null when no fragment has the tag. Otherwise it returns every TextView text in the
	 * dialog, buttons included, joined in tree order with '|' after each.
	 */
	private static String alerta(BaseActivity act, String tag) {
		Ambiente.idle();
		DialogFragment d = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag);
		if (d == null) return null;
		StringBuilder sb = new StringBuilder();
		juntar(d.getDialog().getWindow().getDecorView(), sb);
		return sb.toString();
	}

	/**
	 * Pre-order walk: a view's own text is appended before its children's texts. Buttons and
	 * EditTexts are TextViews, so their texts are included as well.
	 */
	private static void juntar(View v, StringBuilder sb) {
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) juntar(((ViewGroup) v).getChildAt(i), sb);
	}

	private WebviewActivity abrirPaginaGeral() {
		MenuProgActivity raiz = abrirMenuCentral();
		assertEquals("Programar periférico", String.valueOf(raiz.getTitle()));
		// Opens the central programming submenu from the root menu.
		Ambiente.tocar(raiz, "MenuBloco10");
		MenuProgActivity menu = abrir(MenuProgActivity.class, raiz);
		// firmware 0x0203: the submenu for firmware 3 or higher (versaoMin 768) is not offered
		assertNotNull(menu.blocosAdapter.procurarBloco("MenuBloco11"));
		assertNull(menu.blocosAdapter.procurarBloco("MenuBloco12"));
		assertEquals("[Programacao da central, Geral]", Ambiente.textos(menu).toString());
		Ambiente.tocar(menu, "MenuBloco11");
		// peek leaves the intent in place so abrir can still consume and open it.
		Intent intent = shadowOf(menu).peekNextStartedActivity();
		// The address and menu id come from the tapped MenuBloco11 on peripheral 1.
		assertEquals((byte) 1, intent.getByteExtra("WebviewActivity.Endereco", (byte) 0));
		assertEquals(11, intent.getIntExtra("WebviewActivity.IdMenu", 0));
		final WebviewActivity wv = abrir(WebviewActivity.class, menu);
		final ShadowWebView web = shadowOf((WebView) wv.findViewById(R.id.webview));
		Ambiente.esperar(() -> web.getLastLoadedUrl() != null);
		File pagina = new File(amb.ctx.getCacheDir(), "prog_geral.html");
		// The page is written into the cache directory and loaded as a file URL. The non-zero
		// length shows the content was really written.
		assertEquals("file://" + pagina.getAbsolutePath(), web.getLastLoadedUrl());
		assertTrue(pagina.length() > 0);
		// the page has loaded (Robolectric's WebView runs no page; the client hears it as from the WebView)
		wv.webviewJS.onPageFinished(wv.findViewById(R.id.webview), web.getLastLoadedUrl());
		// init receives the menu title as JSON and the firmware as an int: 0x0203 is 515.
		assertEquals("init('{\"titulo\":\"Geral\"}'," + 0x0203 + ");", ultimoJS(wv));
		return wv;
	}

	@Test
	public void menusPaginaLerEProgramarNaCentral() throws Exception {
		final WebviewActivity wv = abrirPaginaGeral();
		WebviewJS js = (WebviewJS) shadowOf((WebView) wv.findViewById(R.id.webview)).getJavascriptInterface("VwStudio");

		// the page's build is accepted: the first visit asks the page which functions to read
		js.verificarBuild(29);
		assertEquals("listarFuncoes();", ultimoJS(wv));
		js.lerProgramacao(FUNCOES);
		Ambiente.esperar(() -> ultimoJS(wv).startsWith("carregarProgramacao("));
		// Each listed function comes back with the value read from the panel. The ipv4 value is
		// rendered as dotted text.
		assertEquals("carregarProgramacao([{\"funcao\":100,\"valor\":5},{\"funcao\":101,\"valor\":\"Central de teste\"},"
				+ "{\"funcao\":102,\"valor\":\"192.168.0.10\"}],true," + 0x0203 + ");", ultimoJS(wv));

		// Programar: the page gets asked for its values, then the changed ones are written to the panel
		wv.findViewById(R.id.buttonProgramar).performClick();
		assertEquals("listarProgramacoes();", ultimoJS(wv));
		js.programar("[{\"funcao\":100,\"valor\":30},{\"funcao\":101,\"tipo\":\"string\",\"tamanho\":20,\"valor\":\"Loja\"},"
				+ "{\"funcao\":102,\"tipo\":\"ipv4\",\"valor\":\"10.0.0.7\"}]", 0);
		final Map<Integer, byte[]> funcoes = amb.central.perifericos.get(0).funcoes;
		// Waits for both the written byte and an idle command queue, so the other functions are
		// checked only after the whole write ends.
		Ambiente.esperar(() -> funcoes.get(100)[0] == 30 && !wv.commandControl.estaProcessando());
		// A string function is padded with NUL bytes to its tamanho: "Loja" is 4 bytes, plus 16
		// NULs, giving 20.
		assertArrayEquals("Loja\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".getBytes(StandardCharsets.US_ASCII), funcoes.get(101));
		// An ipv4 value is written as its four raw octets.
		assertArrayEquals(new byte[] { 10, 0, 0, 7 }, funcoes.get(102));

		// a field left invalid on the page: alert, nothing sent
		js.programar("[{\"funcao\":100,\"valor\":99}]", 1);
		assertTrue(alerta(wv, "LerProgButton.wvAlerta").contains("Campos preenchidos incorretamente"));
		// Still 30: nothing reached the panel.
		assertEquals(30, funcoes.get(100)[0]);
	}

	@Test
	public void paginaQueOAppNaoAtende() throws Exception {
		WebviewActivity wv = abrirPaginaGeral();
		// a page needing a newer app: alert, page hidden, nothing read
		wv.webviewJS.verificarBuild(30);
		assertTrue(alerta(wv, "WebviewJS.alerta").contains(wv.getString(R.string.Para_acessar_esta_funcao_e_necessario_atualizar_o_Viaweb_Studio)));
		// After the refusal the page is hidden, and no function list is asked for, so the last
		// script is still init.
		assertEquals(View.INVISIBLE, wv.findViewById(R.id.webview).getVisibility());
		assertTrue(ultimoJS(wv).startsWith("init("));
		// a function list the app cannot read
		wv.webviewJS.lerProgramacao("[{\"funcao\":");
		assertTrue(alerta(wv, "LerProgButton.wvAlerta").contains(wv.getString(R.string.Erro_interno_na_lista_de_funcoes_para_leitura)));
		assertFalse(wv.commandControl.estaProcessando());
	}

	@Test
	public void programarComMascaraERecusaDaCentral() throws Exception {
		final WebviewActivity wv = abrirPaginaGeral();
		final Map<Integer, byte[]> funcoes = amb.central.perifericos.get(0).funcoes;
		// a masked value is read first: the panel's 5 (101b) keeps its bits outside the mask 011b
		wv.webviewJS.programar("[{\"funcao\":100,\"valor\":2,\"bitmask\":3}]", 0);
		Ambiente.esperar(() -> ultimoJS(wv).startsWith("carregarProgramacao("));
		assertEquals(6, funcoes.get(100)[0]);
		// After the write, the merged value is read back and shown to the page.
		assertEquals("carregarProgramacao([{\"funcao\":100,\"valor\":6}],true," + 0x0203 + ");", ultimoJS(wv));

		// a function the panel does not have: it stores nothing and the app shows its refusal
		wv.webviewJS.programar("[{\"funcao\":100,\"valor\":9},{\"funcao\":103,\"valor\":1}]", 0);
		Ambiente.esperar(() -> alerta(wv, "BaseInstallActivity.commAlerta") != null);
		assertTrue(alerta(wv, "BaseInstallActivity.commAlerta").contains(wv.getString(R.string.Falha_na_execucao_do_comando_codigo_, "01")));
		// Still 6: even function 100 in the refused request was not stored.
		assertEquals(6, funcoes.get(100)[0]);
	}
}

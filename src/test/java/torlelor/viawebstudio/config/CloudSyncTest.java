/*
 * Tests the cloud sync services against a local panel and cloud server: configuration download and
 * save, programming menus and pages, paging of event messages, and server errors. Each test starts
 * from iniciar, which points the app's server URL at the local server; sincronizar runs one
 * verify-and-process round trip for a given user.
 */
package torlelor.viawebstudio.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import stubs.central.Central;
import stubs.cloud.ServidorCloud;
import torlelor.viawebstudio.R;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.service.ComunicadorSite;
import torlelor.viawebstudio.service.ListarMensagensNaNuvem;
import torlelor.viawebstudio.service.LogoffService;
import torlelor.viawebstudio.util.ByteUtil;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {

	private Central central;
	private ServidorCloud servidor;
	private Context ctx;
	private Log log;
	private ComunicadorSite site;

	@Before
	public void iniciar() throws Exception {
		central = new Central();
		central.start();
		servidor = new ServidorCloud(0, central);
		// Port 0 lets the server pick a free port, read back with getPorta.
		servidor.start();
		ctx = RuntimeEnvironment.getApplication();
		ctx.getSharedPreferences("Configuracoes", Context.MODE_PRIVATE).edit()
				.putString("url_servidor", "http://127.0.0.1:" + servidor.getPorta() + "/").commit();
		log = new Log(ctx);
		site = new ComunicadorSite(log, ctx);
	}

	@After
	public void parar() {
		// Stopped in the reverse order of start, the server first since it depends on the panel.
		servidor.stop();
		central.stop();
	}

	private Config sincronizar(String idSocial, String token) throws AppException {
		Config config = new Config(idSocial, log, ctx);
		config.tokenGoogle = token;
		// The verification built from the local versions goes to the server, and its answer is
		// merged back into the Config.
		config.processarNovasConfigs(site.verificarConfigs(config.gerarVerificacaoConfig(log, ctx)), log, ctx);
		return config;
	}

	@Test
	public void sincronizaAlarmesERenomeiaNaNuvem() throws Exception {
		Config config = sincronizar("a", "local:100200300");
		InstalacaoData cloud = config.alarmes.get("87654321@cloud");
		InstalacaoData direct = config.alarmes.get("12345678");
		assertEquals("Casa de Praia", cloud.getNomeAlarme());
		assertTrue(cloud.temCloud());
		assertArrayEquals(ByteUtil.fromHexString("000102030405060708090A0B0C0D0E0F"), direct.getChave());
		assertEquals("127.0.0.1", direct.getEnderecoInt());
		assertEquals(Integer.valueOf(central.getPortaComandos()), direct.getPortaInt());
		assertEquals(2, direct.zonas.size());

		cloud.obterCriarDiversos().setNome("Casa da Serra");
		config.processarSalvarConfig(site.salvarConfigs(config.gerarJSON(IJsonData.SalvarPara.NUVEM, log, ctx)), log, ctx);
		// After a save nothing is pending, so there is no JSON to send.
		assertNull(config.gerarJSON(IJsonData.SalvarPara.NUVEM, log, ctx));
		// same versions as the server: nothing comes back
		assertFalse(config.processarNovasConfigs(site.verificarConfigs(config.gerarVerificacaoConfig(log, ctx)), log, ctx));
		// A different social id with the same token sees the renamed alarm, so the rename reached
		// the server.
		assertEquals("Casa da Serra", sincronizar("b", "local:100200300").alarmes.get("87654321@cloud").getNomeAlarme());
		// an unknown user starts empty
		assertTrue(sincronizar("c", "local:999").alarmes.isEmpty());
	}

	@Test
	public void baixaMenusEPaginaDeProgramacao() throws Exception {
		sincronizar("a", "local:100200300");
		CacheProg cache = new CacheProg(log, ctx);
		ArrayList<WebviewData> paginas = cache.processarNovosMenusProg(site.consultarMenuProg(cache.gerarConsultaMenuProg(
				new ArrayList<>(Collections.singletonList(16)), new ArrayList<>(Collections.singletonList(true)), false, log)), log, ctx);
		assertEquals("Central VW16Z", cache.eqtosComerciais.get(1).descricao);
		assertTrue(cache.eqtosComerciais.get(1).menuRaiz.get(10) != null);
		WebviewData pagina = paginas.get(0);
		site.downloadWebview(pagina.arquivo, pagina.getCompleteWebviewPath(ctx));
		String html = new String(Files.readAllBytes(new File(pagina.getCompleteWebviewPath(ctx)).toPath()), "UTF-8");
		assertTrue(html.contains("VwStudio.verificarBuild(29)"));

		// The second query asks for menu 10, filling its submenus.
		cache.processarNovosMenusProg(site.consultarMenuProg(cache.gerarConsultaMenuProg(null, 10, log)), log, ctx);
		assertEquals(Integer.valueOf(768), cache.menusProg.get(10).submenus.get(12).versaoMin);
	}

	@Test
	public void paginasDeEventosDaNuvem() throws Exception {
		Config config = sincronizar("a", "local:100200300");
		InstalacaoData cloud = config.alarmes.get("87654321@cloud");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ListarMensagensNaNuvem listar = new ListarMensagensNaNuvem(log, ctx);
		final int[] sucessos = {0};
		ListarMensagensNaNuvem.ListarMensagensCallbacks cb = new ListarMensagensNaNuvem.ListarMensagensCallbacks() {
			public void onListarMensagensError(AppException e) { fail(); }
			public void onListarMensagensSuccess() { sucessos[0]++; }
		};
		for (int pagina = 1; pagina <= 3; pagina++) {
			// Each call asks for the page below the smallest id held so far.
			listar.listarMensagensEventos(cloud, cloud.mensagens.getMinId(), config, activity, cb);
			assertEquals(pagina - 1, sucessos[0]);
			// Callbacks are posted to the main looper, so it is idled every 20 ms for up to 250
			// rounds, about 5 seconds, until this page succeeds.
			for (int i = 0; i < 250 && sucessos[0] < pagina; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		// 12 events: newest 10, then 2, then nothing more
		assertEquals(3, sucessos[0]);
		assertEquals(12, cloud.mensagens.size());
		assertEquals(1, cloud.mensagens.getMinId());
	}

	@Test
	public void errosDoServidor() throws Exception {
		Config config = sincronizar("a", "local:100200300");
		site.testarCloud("87654321", config);
		try {
			// An unknown account must fail with a plain message naming it, with no string
			// resource.
			site.testarCloud("11112222", config);
			fail();
		} catch (AppException e) {
			assertNull(e.idString);
			assertTrue(e.getMessage().contains("11112222"));
		}
		// after the logoff the server no longer knows the user token
		new LogoffService(log, ctx).efetuarLogoffService(true, config);
		try {
			site.verificarConfigs(config.gerarVerificacaoConfig(log, ctx));
			fail();
		} catch (AppException e) {
			assertEquals(Integer.valueOf(R.string._string_SocialLogout), e.idString);
			// The second parameter is a time in seconds, expected within a minute of now.
			assertTrue(Math.abs(Long.parseLong(e.getParam2()) - System.currentTimeMillis() / 1000) < 60);
		}
	}
}

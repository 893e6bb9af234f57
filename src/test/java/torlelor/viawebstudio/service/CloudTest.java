/*
 * Runs a stub panel and a stub cloud server in-process, points the url_servidor preference at the
 * server, and logs in through ComunicadorSite with a local token. It then creates a cloud
 * installation and sends a RecursosCDx20 request through ComunicadorCloud. A reachable panel
 * answers with the same type and updates the last-command time. Once the panel is stopped, the
 * reply type is CommRemotaCDxFF.
 */
package torlelor.viawebstudio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.central.Central;
import stubs.cloud.ServidorCloud;
import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.util.JsonObject;
import torlelor.viawebstudio.viaweb.BaseCampoDados;
import torlelor.viawebstudio.viaweb.RecursosCDx20;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

	@Test
	public void comandoPeloCloudChegaNaCentral() throws Exception {
		Central central = new Central();
		central.start();
		// The port the server actually took is read back with getPorta for the URL.
		ServidorCloud servidor = new ServidorCloud(0, central);
		servidor.start();
		try {
			Context ctx = RuntimeEnvironment.getApplication();
			// Written before the communicators are built, so they use the local server.
			ctx.getSharedPreferences("Configuracoes", Context.MODE_PRIVATE).edit()
					.putString("url_servidor", "http://127.0.0.1:" + servidor.getPorta() + "/").commit();
			Log log = new Log(ctx);
			JsonObject login = new JsonObject();
			login.put("tokenGoogle", "local:100200300");
			new ComunicadorSite(log, ctx).verificarConfigs(login);
			InstalacaoData install = new Config("s", log, ctx).criarInstalacaoCloud("87654321");
			ComunicadorCloud cloud = new ComunicadorCloud(install, log, ctx);

			BaseCampoDados resposta = cloud.executarComando(new RecursosCDx20());
			assertTrue(resposta instanceof RecursosCDx20);
			// dataUltimoComandoAlarmenet is in seconds, so it is compared with the current time
			// divided by 1000, allowing a minute of slack.
			assertTrue(Math.abs(install.dataUltimoComandoAlarmenet - System.currentTimeMillis() / 1000) < 60);
			// panel unreachable: the cloud answers "module offline" (FF 0001 01)
			central.stop();
			assertEquals("CommRemotaCDxFF", cloud.executarComando(new RecursosCDx20()).getClass().getSimpleName());
		} finally {
			// Both stubs are stopped in finally so a failed assertion does not leave them running.
			servidor.stop();
			central.stop();
		}
	}
}

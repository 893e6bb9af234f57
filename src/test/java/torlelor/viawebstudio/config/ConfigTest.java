/*
 * Checks that installations survive being saved to disk: a Config with ID "777" gets one Direct
 * and one cloud installation, fills their key, address, port, name, partition count, misc name and
 * pending activation, and saves them. A second Config with the same ID must then load both back
 * with equal values.
 */
package torlelor.viawebstudio.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import torlelor.viawebstudio.debug.Log;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	@Test
	public void instalacoesSobrevivemAoDisco() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Log log = new Log(ctx);
		Config config = new Config("777", log, ctx);
		byte[] chave = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };

		InstalacaoData direct = config.criarInstalacaoDirect("00112233");
		// Creating a Direct installation twice with the same serial returns the same object and
		// adds no second entry, so the count of 2 below depends on it.
		assertSame(direct, config.criarInstalacaoDirect("00112233"));
		direct.setChave(chave);
		direct.setEnderecoIPv4((Inet4Address) InetAddress.getByName("127.0.0.1"));
		direct.setPortaInt(4321);
		direct.setNomeEqto("Central");
		direct.qtdeParticoes = 4;
		direct.obterCriarDiversos().setNome("Casa");
		InstalacaoData cloud = config.criarInstalacaoCloud("55667788");
		cloud.setChangeAtivo(InstalacaoAtivo.ATIVAR);
		config.salvarEmDisco(log, ctx);

		Config lida = new Config("777", log, ctx);
		assertEquals(2, lida.alarmes.size());
		InstalacaoData d = lida.alarmes.get("00112233");
		assertArrayEquals(chave, d.getChave());
		assertEquals("127.0.0.1", d.getEnderecoInt());
		assertEquals(InetAddress.getByName("127.0.0.1"), d.getEnderecoIPv4());
		assertEquals(Integer.valueOf(4321), d.getPortaInt());
		assertEquals("Central", d.getNomeEqto());
		assertEquals(Integer.valueOf(4), d.qtdeParticoes);
		assertEquals("Casa", d.obterCriarDiversos().getNome());
		// Cloud installations are keyed by the serial plus "@cloud", while getNumSerie still
		// returns the bare serial.
		InstalacaoData c = lida.alarmes.get("55667788@cloud");
		assertTrue(c.temCloud());
		assertEquals("55667788", c.getNumSerie());
		assertEquals(InstalacaoAtivo.ATIVAR, c.getChangeAtivo());
		// The file name joins "config" with the ID given to the constructor.
		assertTrue(ctx.getFileStreamPath("config777.json").exists());
	}
}

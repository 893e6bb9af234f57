/*
 * Runs the Direct protocol end to end against the Central panel on 127.0.0.1. UDP discovery finds
 * the panel, and automatic registration copies the panel's key into an installation.
 * ComunicadorDirect then sends commands over the internal and the external path. Each reply goes
 * through processarErro and then processarResposta, so the assertions read the effect on the
 * InstalacaoData or on the panel's own fields.
 */
package torlelor.viawebstudio.direct;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.central.Central;
import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.config.TipoConexaoDirect;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.viaweb.BaseCampoDados;
import torlelor.viawebstudio.viaweb.FuncaoByteProg;
import torlelor.viawebstudio.viaweb.FuncaoProg;
import torlelor.viawebstudio.viaweb.RecursosCDx20;

@RunWith(RobolectricTestRunner.class)
public class DirectTest {
	private final Central central = new Central();
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final Log log = new Log(ctx);

	@After
	public void tearDown() {
		central.stop();
	}

	// The viaweb data fields are package-private: built and processed by reflection, as BaseCommandControl does.
	private static BaseCampoDados campo(String classe, Class<?>[] tipos, Object... args) throws Exception {
		// The constructor is looked up by its exact parameter types, so a primitive byte argument
		// needs byte.class, not Byte.class.
		Constructor<?> c = Class.forName("torlelor.viawebstudio.viaweb." + classe).getDeclaredConstructor(tipos);
		c.setAccessible(true);
		return (BaseCampoDados) c.newInstance(args);
	}

	private BaseCampoDados enviar(ComunicadorDirect com, InstalacaoData install, BaseCampoDados cmd) throws Exception {
		BaseCampoDados resp = com.executarComando(cmd);
		Class<?>[] tipos = {BaseCampoDados.class, InstalacaoData.class, Log.class};
		Method erro = BaseCampoDados.class.getDeclaredMethod("processarErro", tipos), proc = BaseCampoDados.class.getDeclaredMethod("processarResposta", tipos);
		erro.setAccessible(true);
		proc.setAccessible(true);
		// An error found in the reply is thrown before processing, so processarResposta never runs
		// on a refused command; a null result means the reply was accepted.
		AppException e = (AppException) erro.invoke(resp, cmd, install, log);
		if (e != null) throw e;
		proc.invoke(resp, cmd, install, log);
		return resp;
	}

	/**
	 * Expects the command to fail with an AppException whose idString is the given string
	 * resource. If it succeeds, fail() throws an AssertionError, which this catch does not take.
	 */
	private void falha(ComunicadorDirect com, int idString) throws Exception {
		try {
			com.executarComando(new RecursosCDx20());
			fail();
		} catch (AppException e) {
			assertEquals(Integer.valueOf(idString), e.idString);
		}
	}

	@Test
	public void descobertaCadastroEComandos() throws Exception {
		central.modoCadastroAutomatico = true;
		central.start();
		DirectDiscovery discovery = DirectDiscovery.getInstance(log);
		discovery.procurar("127.0.0.1", central.getPortaDescoberta());
		EquipamentoData eq = discovery.equipamentosDescobertos.get("12345678");
		assertTrue(eq.modoCadastroAutomatico && !eq.chavePresente);
		assertEquals(central.getPortaComandos(), eq.porta);
		assertEquals("Central de teste", eq.descricaoEqto);

		Config config = new Config("1", log, ctx);
		InstalacaoData install = config.criarInstalacaoDirect("12345678");
		// Registration runs while the panel is in automatic registration mode. Afterwards the
		// panel has left that mode, and the installation holds the panel's key and the address it
		// was found at.
		discovery.cadastrarEquipamento(eq, install);
		assertArrayEquals(central.chave, install.getChave());
		assertEquals("127.0.0.1", install.getEnderecoInt());
		assertFalse(central.modoCadastroAutomatico);

		// Clock read and set on the internal path, with the auth number handed over by the pairing.
		ComunicadorDirect com = new ComunicadorDirect(install, TipoConexaoDirect.INTERNA_IPv4, false, config, log, ctx);
		// The panel's clock is set one hour ahead, so reading it gives driftHorario near 3 600 000
		// ms within 2 s. ExecProgHoraCD then sends the phone's time, which brings the panel's
		// offset back near zero.
		central.deslocamentoRelogio = 3600_000L;
		enviar(com, install, campo("CalendarioCDx35", new Class<?>[]{byte.class}, (byte) 1));
		assertEquals(3600_000L, install.driftHorario, 2000);
		assertNotNull(install.dataUltimoComandoInterno);
		enviar(com, install, campo("ExecProgHoraCD", new Class<?>[]{GregorianCalendar.class}, new GregorianCalendar()));
		assertEquals(0, central.deslocamentoRelogio, 2000);

		// Peripheral list, then a function of peripheral 2 read and programmed.
		enviar(com, install, campo("ListaPerifericosCDx0A", new Class<?>[0]));
		assertEquals(3, install.perifericos.size());
		// Installation peripherals are keyed by address byte, while the panel keeps a list, so the
		// peripheral at address 2 is read back below at list index 1.
		assertEquals("87654321", install.perifericos.get((byte) 2).numSerie);
		Class<?>[] tipos = {byte.class, ArrayList.class};
		enviar(com, install, campo("LerPerifericoCDx0C", tipos, (byte) 2, new ArrayList<FuncaoProg>(Arrays.asList(new FuncaoByteProg(10)))));
		assertEquals(Byte.valueOf((byte) 3), ((FuncaoByteProg) install.perifericos.get((byte) 2).funcoes.get(10)).valor);
		// FuncaoByteProg(10) only names function 10 to be read; the three-argument form carries
		// the value 7 to program, which the panel stores as a one-byte array.
		ArrayList<FuncaoProg> prog = new ArrayList<FuncaoProg>(Arrays.asList(new FuncaoByteProg(10, (byte) 7, null)));
		enviar(com, install, campo("ProgPerifericoCDx0B", new Class<?>[]{byte.class, ArrayList.class, ArrayList.class}, (byte) 2, prog, new ArrayList<FuncaoProg>()));
		assertArrayEquals(new byte[]{7}, central.perifericos.get(1).funcoes.get(10));

		// External path without an auth number: the panel hands a session, and the teste 20 finds the port open.
		install.setEnderecoExt("127.0.0.1");
		install.setPortaExt(central.getPortaExterna());
		ComunicadorDirect externo = new ComunicadorDirect(install, TipoConexaoDirect.EXTERNA_UDP, false, config, log, ctx);
		enviar(externo, install, new RecursosCDx20());
		// An external command records both an attempt time and a success time; the attempt not
		// being later than the success shows it got through.
		assertTrue(install.dataUltimaTentativaExterno <= install.dataUltimoComandoExterno);
		assertTrue(install.getAuthNum(TipoConexaoDirect.EXTERNA_UDP).sessao != 0);

		// A closed modem port gives no reply; a wrong key is refused.
		central.portaExternaAberta = false;
		falha(externo, R.string.Alarme_nao_esta_respondendo_verifique_suas_conexoes_e_tente_novamente);
		// A key that differs from the panel's makes the internal command fail with the wrong-key
		// message.
		install.setChave(new byte[16]);
		falha(com, R.string.Chave_Direct_incorreta);
	}
}

/*
 * Checks the data-field encoders and decoders against hand-written hex packets, running under
 * Robolectric so that Log and Config get an application Context. setUp builds a new InstalacaoData
 * before each test. The helper processar decodes a hex reply, asserts it carries no error, then
 * applies it to that installation, so later assertions read what the reply wrote there. Some
 * assertions depend on earlier steps in the same test, such as the peripheral list that
 * programacaoComMascara loads before programming peripheral 1.
 */
package torlelor.viawebstudio.viaweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.util.ByteUtil;

@RunWith(RobolectricTestRunner.class)
public class CampoDadosTest {
	private Log log;
	/**
	 * Rebuilt by setUp before each test, so state written by replies in one test is not seen in
	 * another.
	 */
	private InstalacaoData install;

	@Before
	public void setUp() {
		Context ctx = RuntimeEnvironment.getApplication();
		log = new Log(ctx);
		install = new Config("1", log, ctx).criarInstalacaoDirect("123");
	}

	/**
	 * Spaces in hexa only group fields for reading and are stripped before parsing. The reply must
	 * decode error-free against the same request before processarResposta applies it; several
	 * callers pass a null pedido.
	 */
	private BaseCampoDados processar(String hexa, BaseCampoDados pedido) throws AppException {
		BaseCampoDados resposta = BaseCampoDados.criar(ByteUtil.fromHexString(hexa.replace(" ", "")), 0);
		assertNull(resposta.processarErro(pedido, install, log));
		resposta.processarResposta(pedido, install, log);
		return resposta;
	}

	@Test
	public void comandoEResposta() throws Exception {
		// Command 34, a two-byte length of 5, then the byte 1 and the two-byte values 2 and 4: 34
		// 0005 01 0002 0004.
		assertEquals("3400050100020004", ByteUtil.toHexString(new EstadoFontesCDx34((byte) 1, 2, 4).toByteArray()));
		Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR_OF_DAY, 1);
		// Panel clock one hour ahead of the phone: year minus 2000, then day of week in the high
		// nibble and month 1 to 12 in the low one, then date, hour, minute and second. For
		// example, a Tuesday (3) in March (2 + 1) gives 0x33.
		byte[] cal = { 0x35, 0, 7, 0, (byte) (c.get(Calendar.YEAR) - 2000), (byte) ((c.get(Calendar.DAY_OF_WEEK) << 4) | (c.get(Calendar.MONTH) + 1)),
				(byte) c.get(Calendar.DATE), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND) };
		BaseCampoDados.criar(cal, 0).processarResposta(null, install, log);
		assertTrue(install.temSuporteAno);
		// About +3 600 000 ms from the hour added above, with 3 s of slack because the packet
		// holds whole seconds and time passes before it is read.
		assertEquals(3600000, install.driftHorario, 3000);
		assertEquals(0, (int) install.driftDiaSemana);
		// Sources are numbered one per 3-byte record.
		processar("340009 010003 010C80 04FFFF", null);
		// Reply 34 0009 holds 01, first source 0003 and two records: 010C80 gives source 3 the
		// voltage 0x0C80 = 3200, and 04FFFF gives source 4 a mains failure and voltage FFFF read
		// as -1.
		assertEquals(3200, install.fontesStatus.get(3).tensao);
		assertTrue(install.fontesStatus.get(4).falhaRedeEletrica);
		assertEquals(-1, install.fontesStatus.get(4).tensao);
		// Only the two sources carried by records are stored.
		assertEquals(2, install.fontesStatus.size());
		// With no central name, a module name of 20 characters is read whole.
		processar("020028" + "00".repeat(20) + ByteUtil.toHexString("MODULO-0123456789ABC".getBytes()), new GetInformacaoCDx02());
		// Reply 02 0028 (40 bytes): 20 zero bytes of central name, then the 20-byte module name
		// with no terminator.
		assertEquals("MODULO-0123456789ABC", install.getNomeEqto());
	}

	@Test
	public void perifericosEventos() throws Exception {
		// Records are address, four two-byte words, error byte, serial length and serial. 01 0102
		// 0003 0010 0127 00 03 "123" is address 1, modelo 0x0102, versaoSW 0x0127. 90 ... 02 00 is
		// address 0x90 with error 2 and an empty serial, kept as null. Total 14 + 11 = 0x19 bytes.
		processar("0A0019 01 0102 0003 0010 0127 00 03 313233 90 0200 0001 0010 0100 02 00", new ListaPerifericosCDx0A());
		assertEquals(2, install.perifericos.size());
		PerifericoData central = install.perifericos.get((byte) 1);
		assertEquals("123", central.numSerie);
		assertEquals(0x0102, central.modelo);
		assertEquals(0x0127, central.versaoSW);
		assertEquals(2, install.perifericos.get((byte) 0x90).erro);
		assertNull(install.perifericos.get((byte) 0x90).numSerie);

		// 0D 0003 then first id 0005 and a count byte 0x10 = 16 that the constructor does not
		// take.
		assertEquals("0D0003000510", ByteUtil.toHexString(new BufferEventosCDx0D(5).toByteArray()));
		// Reply 0D 0016 (22 bytes): first id 0005, then two 10-byte messages, stored as ids 5 and
		// 6.
		processar("0D0016 0005 12343A1F010125251407 0001113002001301 0830", null);
		assertEquals(2, install.mensagensLocais.size());
		assertEquals(5, install.mensagensLocais.getMinId());
		assertEquals(6, install.mensagensLocais.getMaxId());
	}

	@Test
	public void programacaoComMascara() throws Exception {
		// Loads peripheral 1 first, so the functions read and programmed below are stored on the
		// entry this list creates.
		processar("0A000C 01 0102 0003 0010 0127 00 01 31", null);
		FuncaoByteProg mascara = new FuncaoByteProg(7, (byte) 0x05, (byte) 0x0F);
		ArrayList<FuncaoProg> funcoes = new ArrayList<>(Arrays.asList(mascara, new FuncaoStringProg(9, "AB", 4)));
		ArrayList<FuncaoProg> lidas = new ArrayList<>(Arrays.asList(mascara));
		ProgPerifericoCDx0B prog = new ProgPerifericoCDx0B((byte) 1, funcoes, lidas);
		LerPerifericoCDx0C ler = new LerPerifericoCDx0C((byte) 1, lidas);
		// Reads only function 7, the one listed in lidas: 0C 0003 01 0007.
		assertEquals("0C0003010007", ByteUtil.toHexString(ler.toByteArray()));
		// Only the bits of the mask change the value read (F0 -> F5).
		processar("0C0005 01 000701F0", ler);
		// Function 7 is sent as (F0 & ~0F) | (05 & 0F) = F5, the value read merged under mask 0F.
		// Function 9 is sent as size 04 with "AB" padded by two zero bytes. The length is 1 + 4 +
		// 7 = 0x0C.
		assertEquals("0B000C01000701F500090441420000", ByteUtil.toHexString(prog.toByteArray()));
		// Clearing first shows that the program reply (peripheral 01, status 00) stores both
		// functions sent, not just what the read left.
		install.perifericos.get((byte) 1).funcoes.clear();
		processar("0B0002 0100", prog);
		assertEquals(2, install.perifericos.get((byte) 1).funcoes.size());
		// Function 7 is found by its number and holds the merged F5.
		assertEquals((byte) 0xF5, (byte) ((FuncaoByteProg) install.perifericos.get((byte) 1).funcoes.get(7)).valor);
		// A hexa value of odd size programmed as "ABCFFF" reads back without its F padding.
		FuncaoHexaProg hexa = new FuncaoHexaProg(11, null, 5, false);
		// Reply 0C 0007: peripheral 01, function 000B, size 03, bytes ABCFFF.
		processar("0C0007 01 000B 03 ABCFFF", new LerPerifericoCDx0C((byte) 1, new ArrayList<>(Arrays.asList(hexa))));
		assertEquals("ABC", hexa.valor);
	}

	@Test
	public void errosEAnexar() throws Exception {
		// Error field 00 with one payload byte 01 maps to the unsupported-command message.
		AppException e = BaseCampoDados.criar(ByteUtil.fromHexString("00000101"), 0).processarErro(null, install, log);
		assertEquals(R.string.Comando_nao_suportado_pelo_alarme, (int) e.idString);
		// 06 0001 02 answering an ExecLimparBufferCD maps to the execution-failure message.
		e = BaseCampoDados.criar(ByteUtil.fromHexString("06000102"), 0).processarErro(new ExecLimparBufferCD(), install, log);
		assertEquals(R.string.Falha_na_execucao_do_comando_codigo_, (int) e.idString);
		// 00 0001 00 is the timeout, 77 an unknown command, and 3000050100 announces 5 payload
		// bytes but carries 2.
		for (String hexa : new String[] { "00000100", "770000", "3000050100" }) {
			try {
				BaseCampoDados.criar(ByteUtil.fromHexString(hexa), 0).processarErro(null, install, log);
				fail(hexa);
			} catch (AppException esperado) {
				// timeout, unknown code and a cut packet throw
			}
		}
		// Two peripheral lists merge, event buffers both starting at 0 merge, one at 0 does not
		// take one at 16, and two clear-buffer commands do not merge.
		assertTrue(new ListaPerifericosCDx0A().anexarCampoDados(new ListaPerifericosCDx0A()));
		assertTrue(new BufferEventosCDx0D(0).anexarCampoDados(new BufferEventosCDx0D(0)));
		assertFalse(new BufferEventosCDx0D(0).anexarCampoDados(new BufferEventosCDx0D(16)));
		assertFalse(new ExecLimparBufferCD().anexarCampoDados(new ExecLimparBufferCD()));
	}
}

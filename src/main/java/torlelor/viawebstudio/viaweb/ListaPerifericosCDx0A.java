/*
 * Asks the panel for its peripherals and rebuilds the installation's peripheral map from the
 * reply. The parsing constructor turns each variable-length record into a PerifericoData, and
 * processarResposta swaps the whole map while carrying over functions already read.
 */
package torlelor.viawebstudio.viaweb;

import android.util.SparseArray;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.util.ByteUtil;

//Pedido da lista de perifericos: cada registro [endereco][modelo 2][versao 2][versaoHW 2][versaoSW 2][erro][k][numSerie k]
class ListaPerifericosCDx0A extends BaseCampoDados {
	private static final byte CMD = 0x0A;
	private ArrayList<PerifericoData> lista;

	ListaPerifericosCDx0A() {
		super(CMD);
		protocoloNovo = true;
	}

	@Override
	boolean anexarCampoDados(BaseCampoDados novo) {
		// Any second list request merges into the queued one, since all of them ask the same
		// thing.
		return novo.getClass() == ListaPerifericosCDx0A.class || super.anexarCampoDados(novo);
	}

	ListaPerifericosCDx0A(byte[] pacoteBruto, int posInicial) throws AppException {
		super(CMD, pacoteBruto, posInicial);
		// No minimum length is checked: an empty reply gives an empty list, which then clears the
		// peripherals.
		int pos = posInicial + super.getSingleByteArraySize(), fim = pos + tamanhoRecebido;
		lista = new ArrayList<>();
		while (pos < fim) {
			// Eleven fixed bytes plus k serial bytes must fit; with k = 4 a record takes 15 bytes.
			if (pos + 11 > fim || pos + 11 + (pacoteBruto[pos + 10] & 0xFF) > fim)
				throw new AppException("Formato invalido");
			PerifericoData p = new PerifericoData();
			p.endereco = pacoteBruto[pos];
			p.modelo = ByteUtil.getInt(pacoteBruto[pos + 1], pacoteBruto[pos + 2]);
			p.versao = ByteUtil.getInt(pacoteBruto[pos + 3], pacoteBruto[pos + 4]);
			p.versaoHW = ByteUtil.getInt(pacoteBruto[pos + 5], pacoteBruto[pos + 6]);
			p.versaoSW = ByteUtil.getInt(pacoteBruto[pos + 7], pacoteBruto[pos + 8]);
			p.erro = pacoteBruto[pos + 9];
			int k = pacoteBruto[pos + 10] & 0xFF;
			// With k = 0 the serial number stays null.
			if (k > 0) p.numSerie = new String(pacoteBruto, pos + 11, k, StandardCharsets.ISO_8859_1);
			lista.add(p);
			pos += 11 + k;
		}
		protocoloNovo = true;
	}

	@Override
	Boolean processarResposta(BaseCampoDados cmdEnviado, InstalacaoData install, Log log) {
		log.write("Resposta de uma ListaPerifericos %s: %d perifericos", toString(), lista.size());
		// The list replaces the old one; a peripheral already known keeps its read functions.
		SparseArray<PerifericoData> perifericos = new SparseArray<>();
		for (PerifericoData p : lista) {
			PerifericoData antigo = install.perifericos != null ? install.perifericos.get(p.endereco) : null;
			if (antigo != null) p.funcoes = antigo.funcoes;
			// Keyed by address; a later record with the same address replaces the earlier one.
			perifericos.put(p.endereco, p);
		}
		// Peripherals missing from the reply are dropped from the installation.
		install.perifericos = perifericos;
		return null;
	}
}

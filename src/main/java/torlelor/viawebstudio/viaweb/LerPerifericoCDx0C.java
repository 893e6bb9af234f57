/*
 * Reads the current values of chosen programming functions from one peripheral. The request lists
 * function numbers; the reply is parsed into a map from function number to its value bytes, which
 * the typed readers expose. processarResposta hands this reply to each FuncaoProg of the original
 * request, so the sent field and the received field work as a pair.
 */
package torlelor.viawebstudio.viaweb;

import android.util.SparseArray;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.util.ByteUtil;

//Leitura das funcoes de programacao de um periferico: pedido [periferico][funcao 2]*, resposta [periferico][funcao 2][n][n bytes]*
class LerPerifericoCDx0C extends BaseCampoDados {
	private static final byte CMD = 0x0C;
	private byte periferico;
	private ArrayList<FuncaoProg> funcoes;
	/**
	 * Reply only: the value bytes of each function the peripheral has.
	 */
	private SparseArray<byte[]> valores;

	LerPerifericoCDx0C(byte periferico, ArrayList<FuncaoProg> funcoes) {
		super(CMD);
		this.periferico = periferico;
		this.funcoes = funcoes;
		protocoloNovo = true;
	}

	@Override
	int getSingleByteArraySize() {
		// One byte for the peripheral plus two per function number, so three functions take 7
		// bytes after the base fields.
		return super.getSingleByteArraySize() + 1 + 2 * funcoes.size();
	}

	@Override
	int preencherByteArray(byte[] byteArray, int posInicial) {
		int pos = super.preencherByteArray(byteArray, posInicial);
		byteArray[pos++] = periferico;
		for (FuncaoProg f : funcoes) {
			byteArray[pos++] = ByteUtil.getMSB(f.funcao);
			byteArray[pos++] = ByteUtil.getLSB(f.funcao);
		}
		return pos;
	}

	@Override
	StringBuilder toDebugString() {
		// A request has funcoes and a reply has valores, so the count comes from whichever side
		// this object is.
		return super.toDebugString().append(periferico).append('(').append(funcoes != null ? funcoes.size() : valores.size()).append(')');
	}

	LerPerifericoCDx0C(byte[] pacoteBruto, int posInicial) throws AppException {
		super(CMD, pacoteBruto, posInicial);
		int pos = posInicial + super.getSingleByteArraySize(), fim = pos + tamanhoRecebido;
		// The reply needs at least the peripheral byte; with only that byte the loop below reads
		// no records and valores stays empty.
		if (tamanhoRecebido < 1) throw new AppException("Formato invalido");
		periferico = pacoteBruto[pos++];
		valores = new SparseArray<>();
		while (pos < fim) {
			// Both the three-byte header and its declared value length must fit before fim; a
			// record for function 0x0010 with n = 2 uses 5 bytes.
			if (pos + 3 > fim || pos + 3 + (pacoteBruto[pos + 2] & 0xFF) > fim)
				throw new AppException("Formato invalido");
			int n = pacoteBruto[pos + 2] & 0xFF;
			byte[] valor = new byte[n];
			System.arraycopy(pacoteBruto, pos + 3, valor, 0, n);
			// Keyed by the two-byte function number; if the reply repeats a function, the later
			// value replaces the earlier one.
			valores.put(ByteUtil.getInt(pacoteBruto[pos], pacoteBruto[pos + 1]), valor);
			pos += 3 + n;
		}
		protocoloNovo = true;
	}

	Byte lerByte(int funcao) {
		byte[] valor = valores.get(funcao);
		// Null both when the function is absent and when its value is empty.
		return valor != null && valor.length > 0 ? valor[0] : null;
	}

	String lerHexa(int funcao) {
		byte[] valor = valores.get(funcao);
		return valor != null ? ByteUtil.toHexString(valor) : null;
	}

	byte[] lerBytes(int funcao) {
		return valores.get(funcao);
	}

	String lerString(int funcao) {
		byte[] valor = valores.get(funcao);
		if (valor == null) return null;
		int fim = 0;
		while (fim < valor.length && valor[fim] != 0) fim++;
		return new String(valor, 0, fim, StandardCharsets.ISO_8859_1);
	}

	@Override
	Boolean processarResposta(BaseCampoDados cmdEnviado, InstalacaoData install, Log log) {
		log.write("Resposta de um LerPeriferico %s", toString());
		// The functions to fill come from the sent request, since the reply holds only numbers and
		// bytes.
		if (!(cmdEnviado instanceof LerPerifericoCDx0C)) return null;
		LerPerifericoCDx0C pedido = (LerPerifericoCDx0C) cmdEnviado;
		PerifericoData p = install.perifericos != null ? install.perifericos.get(pedido.periferico) : null;
		if (p != null && p.funcoes == null) p.funcoes = new SparseArray<>();
		// Each asked function takes the value read; the results stay in the peripheral.
		for (FuncaoProg f : pedido.funcoes) {
			f.lerValor(this);
			// An unknown peripheral address still lets each function read its value; only the
			// storing is skipped.
			if (p != null) p.funcoes.put(f.funcao, f);
		}
		return null;
	}
}

/*
 * Programs function values into one peripheral. The request is built lazily: montar asks each
 * FuncaoProg to write itself through the programar overloads into a buffer the first time the
 * field is serialized, which happens after any earlier read in the queue has filled the function
 * values. The reply carries a result code; processarErro turns a nonzero code into an error, and
 * processarResposta records the programmed functions on the peripheral.
 */
package torlelor.viawebstudio.viaweb;

import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.util.ByteUtil;

//Programacao de funcoes de um periferico: pedido [periferico][funcao 2][n][n bytes]*, resposta [periferico][resultado]
class ProgPerifericoCDx0B extends BaseCampoDados {
	private static final byte CMD = 0x0B;
	private byte periferico, resultado;
	private ArrayList<FuncaoProg> funcoes, lidas;
	private ByteArrayOutputStream valores;

	/**
	 * The values are taken at send time, after the read of the functions in lidas (if any).
	 */
	ProgPerifericoCDx0B(byte periferico, ArrayList<FuncaoProg> funcoes, ArrayList<FuncaoProg> lidas) {
		super(CMD);
		this.periferico = periferico;
		this.funcoes = funcoes;
		this.lidas = lidas;
		protocoloNovo = true;
	}

	void programar(int funcao, byte valor) {
		programar(funcao, new byte[] { valor });
	}

	/**
	 * Each record is [function 2][length 1][bytes], the same layout the read reply uses.
	 */
	void programar(int funcao, byte[] valor) {
		valores.write(ByteUtil.getMSB(funcao));
		valores.write(ByteUtil.getLSB(funcao));
		valores.write(valor.length);
		valores.write(valor, 0, valor.length);
	}

	/**
	 * The text is cut or padded with NULs to tamanho bytes.
	 */
	void programar(int funcao, String valor, int tamanho) {
		byte[] texto = valor.getBytes(StandardCharsets.ISO_8859_1), bytes = new byte[tamanho];
		// For tamanho 5, "ABC" gives 41 42 43 00 00; a longer text is cut to the first five bytes.
		System.arraycopy(texto, 0, bytes, 0, Math.min(texto.length, tamanho));
		programar(funcao, bytes);
	}

	private byte[] montar() {
		// Built once and reused, so the size and the bytes written always come from the same
		// content.
		if (valores == null) {
			valores = new ByteArrayOutputStream();
			// A function still waiting for its read (the read failed) is left out.
			for (FuncaoProg f : funcoes)
				if (!f.progPrecisaLeitura() && (!lidas.contains(f) || f.leituraVaiProgramar())) f.programarValor(this);
		}
		return valores.toByteArray();
	}

	@Override
	int getSingleByteArraySize() {
		// Serializing for the size already takes the values, so they must be ready before the
		// field is sent.
		return super.getSingleByteArraySize() + 1 + montar().length;
	}

	@Override
	int preencherByteArray(byte[] byteArray, int posInicial) {
		int pos = super.preencherByteArray(byteArray, posInicial);
		byteArray[pos++] = periferico;
		byte[] bytes = montar();
		System.arraycopy(bytes, 0, byteArray, pos, bytes.length);
		return pos + bytes.length;
	}

	@Override
	StringBuilder toDebugString() {
		// A request shows its function count; a reply, which has no funcoes, shows the result
		// code.
		return super.toDebugString().append(periferico).append('(').append(funcoes != null ? funcoes.size() : resultado).append(')');
	}

	ProgPerifericoCDx0B(byte[] pacoteBruto, int posInicial) throws AppException {
		super(CMD, pacoteBruto, posInicial);
		int pos = posInicial + super.getSingleByteArraySize();
		// The reply must hold the peripheral byte and the result byte.
		if (tamanhoRecebido < 2) throw new AppException("Formato invalido");
		periferico = pacoteBruto[pos];
		resultado = pacoteBruto[pos + 1];
		protocoloNovo = true;
	}

	@Override
	AppException processarErro(BaseCampoDados cmdEnviado, InstalacaoData install, Log log) {
		// A nonzero result makes BaseCommandControl show the error and go on to the next field
		// without calling processarResposta.
		if (resultado == 0) return null;
		String codigo = ByteUtil.toHexString(resultado);
		log.write("Resposta de um ProgPeriferico %s: falhou com codigo %s", toString(), codigo);
		return new AppException(R.string.Falha_na_execucao_do_comando_codigo_, codigo);
	}

	@Override
	Boolean processarResposta(BaseCampoDados cmdEnviado, InstalacaoData install, Log log) {
		if (resultado != 0) return false;
		log.write("Resposta de um ProgPeriferico %s: SUCESSO!", toString());
		if (cmdEnviado instanceof ProgPerifericoCDx0B) {
			ProgPerifericoCDx0B pedido = (ProgPerifericoCDx0B) cmdEnviado;
			PerifericoData p = install.perifericos != null ? install.perifericos.get(pedido.periferico) : null;
			if (p != null) {
				if (p.funcoes == null) p.funcoes = new SparseArray<>();
				// The map keeps the sent FuncaoProg objects, so it reflects the values just
				// programmed and not a new read.
				for (FuncaoProg f : pedido.funcoes) p.funcoes.put(f.funcao, f);
			}
		}
		return true;
	}
}

/*
 * Requests the status of a range of power sources from one peripheral, and from the reply fills
 * the installation's per-source map. A request carries the peripheral plus a two-byte start index
 * and a two-byte count. A reply carries the peripheral, the start index and three bytes per
 * source, which the parsing constructor decodes into FonteStatus entries. processarResposta then
 * stores these by source number, replacing earlier entries for the same source.
 */
package torlelor.viawebstudio.viaweb;

import android.util.SparseArray;

import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.util.ByteUtil;

class EstadoFontesCDx34 extends BaseCampoDados {
	private static final byte CMD = 0x34;
	private byte periferico;
	private int primeiraFonte, qtdMax;
	private FonteStatus[] fontesStatus;
	
	/**
	 * Requests qtdMax power-source states starting at primeiraFonte, from the given peripheral.
	 */
	EstadoFontesCDx34(byte periferico, int primeiraFonte, int qtdMax) {
		super(CMD);
		this.periferico = periferico;
		this.primeiraFonte = primeiraFonte;
		this.qtdMax = qtdMax;
		protocoloNovo = true;
	}
	
	EstadoFontesCDx34(int primeiraFonte, int qtdMax) {
		this((byte) 0, primeiraFonte, qtdMax);
	}

	@Override
	boolean anexarCampoDados(BaseCampoDados novo) {
		if (novo.getClass() == EstadoFontesCDx34.class) {
			EstadoFontesCDx34 novaEntrada = (EstadoFontesCDx34) novo;
			if (novaEntrada.periferico == periferico) {
				// Merging two requests for the same peripheral spans both ranges: e.g. 0+4 and 2+5
				// become start 0 and end max(4, 7) = 7, giving 0+7. Disjoint ranges are joined
				// with the gap included, e.g. 0+2 and 10+2 give 0+12.
				int novaPrimeiraFonte = this.primeiraFonte < novaEntrada.primeiraFonte ? this.primeiraFonte : novaEntrada.primeiraFonte;
				int novoFim = (this.primeiraFonte + qtdMax) > (novaEntrada.primeiraFonte + novaEntrada.qtdMax) ? (this.primeiraFonte + qtdMax) : (novaEntrada.primeiraFonte + novaEntrada.qtdMax);
				this.primeiraFonte= novaPrimeiraFonte;
				this.qtdMax = novoFim - novaPrimeiraFonte;
				return true;
			}
		}
		return super.anexarCampoDados(novo);
	}
	
	/**
	 * Adds five bytes after the header: the peripheral, then the start index and the count, each
	 * written as two bytes with getMSB before getLSB.
	 */
	@Override
	int getSingleByteArraySize() {
		return super.getSingleByteArraySize() + 5;
	}

	@Override
	int preencherByteArray(byte[] byteArray, int posInicial) {
		int pos = super.preencherByteArray(byteArray, posInicial);
		byteArray[pos++] = periferico;
		byteArray[pos++] = ByteUtil.getMSB(primeiraFonte);
		byteArray[pos++] = ByteUtil.getLSB(primeiraFonte);
		byteArray[pos++] = ByteUtil.getMSB(qtdMax);
		byteArray[pos++] = ByteUtil.getLSB(qtdMax);
		return pos;
	}

	@Override
	StringBuilder toDebugString() {
		return super.toDebugString().append("(").append(primeiraFonte).append("+").append(qtdMax).append(")");
	}
	
	EstadoFontesCDx34(byte[] pacoteBruto, int posInicial) throws AppException {
		super(CMD, pacoteBruto, posInicial);
		posInicial += super.getSingleByteArraySize();
		// The first three payload bytes are the peripheral and the start index; any bytes after
		// them are per-source entries.
		if (tamanhoRecebido >= 3) {
			periferico = pacoteBruto[posInicial];
			primeiraFonte = ByteUtil.getInt(pacoteBruto[posInicial + 1], pacoteBruto[posInicial + 2]);
			// Trailing bytes that do not fill a whole entry are dropped: e.g. tamanhoRecebido 11
			// gives (11 - 3) / 3 = 2 entries, read at offsets 3 and 6, since the loop stops before
			// 11 - 2 = 9.
			qtdMax = (tamanhoRecebido - 3) / 3;
			fontesStatus = new FonteStatus[qtdMax];
			//cada fonte ocupa 3 bytes: flags e tensao (2 bytes)
			for (int i=3; i<tamanhoRecebido - 2; i+=3) {
				// Bits 0 to 3 of the flag byte become the four booleans in order, and each entry's
				// source number is primeiraFonte plus its position.
				FonteStatus fonteStatus = new FonteStatus(primeiraFonte + (i - 3) / 3, (pacoteBruto[posInicial + i] & 1) != 0, (pacoteBruto[posInicial + i] & 2) != 0, (pacoteBruto[posInicial + i] & 4) != 0, (pacoteBruto[posInicial + i] & 8) != 0, ByteUtil.getInt((pacoteBruto[posInicial + i + 1]), (pacoteBruto[posInicial + i + 2])));
				if (fonteStatus.tensao == 0xFFFF) fonteStatus.tensao = -1; //0xFFFF indica tensao desconhecida
				fontesStatus[(i-3)/3] = fonteStatus;
			}
			protocoloNovo = true;
		} else throw new AppException("Formato invalido");
	}

	@Override
	Boolean processarResposta(BaseCampoDados cmdEnviado, InstalacaoData install, Log log) {
		log.write("Resposta de um EstadoFontes %s", toString());
		// The map is created lazily and kept across replies, so sources from several replies
		// accumulate.
		if (install.fontesStatus == null) {
			install.fontesStatus = new SparseArray<FonteStatus>();
		}
		for (FonteStatus f : fontesStatus) { 
			install.fontesStatus.put(f.fonte, f);
		}
		
		return null;
	}
}

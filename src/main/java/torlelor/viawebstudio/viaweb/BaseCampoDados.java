/*
 * Base of the panel protocol fields, each framed as a code byte, a 16-bit big-endian payload
 * length and the payload. criar reads the code at pos and builds the matching subclass, whose
 * constructor checks that the header and the declared payload fit in the packet. toByteArray
 * serializes a request by sizing the buffer with getSingleByteArraySize and letting
 * preencherByteArray write the header, with the length taken as that size minus the 3 header
 * bytes. The defaults here merge nothing and process nothing, returning false or null.
 */
package torlelor.viawebstudio.viaweb;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.util.ByteUtil;

/**
 * One data field of a command or reply: [cmd][payload length 2B, MSB first][payload].
 */
public abstract class BaseCampoDados {
	static final int TAMANHO_CABECALHO = 3;

	/**
	 * The code byte written first in the header and required to match when parsing.
	 */
	private final byte cmd;
	/**
	 * Payload length of a received field (0 for requests).
	 */
	int tamanhoRecebido;
	/**
	 * The command needs equipment with the new protocol.
	 */
	boolean protocoloNovo;

	BaseCampoDados(byte cmd) {
		this.cmd = cmd;
		tamanhoRecebido = 0;
		protocoloNovo = false;
	}

	BaseCampoDados(byte cmd, byte[] pacote, int pos) throws AppException {
		this(cmd);
		// Needs the 3 header bytes at pos and a matching code byte; e.g. pos 5 in a 7-byte packet
		// fails because 5 + 3 > 7.
		if (pacote == null || pos + TAMANHO_CABECALHO > pacote.length || pacote[pos] != cmd)
			throw new AppException("Formato invalido");
		// Read as unsigned, so 0xFF 0xFF gives 65535, never a negative length.
		tamanhoRecebido = ByteUtil.getInt(pacote[pos + 1], pacote[pos + 2]);
		// E.g. pos 0 with length 4 needs at least 7 bytes; bytes after the field are not checked
		// here.
		if (pos + TAMANHO_CABECALHO + tamanhoRecebido > pacote.length)
			throw new AppException("Formato invalido");
	}

	/**
	 * Parses the reply field at pos into the class of its code.
	 */
	public static BaseCampoDados criar(byte[] pacote, int pos) throws AppException {
		// Checked before reading pacote[pos], so a short or null packet gives Formato invalido
		// rather than an index error.
		if (pacote == null || pos + TAMANHO_CABECALHO > pacote.length)
			throw new AppException("Formato invalido");
		switch (pacote[pos]) {
		case 0x00: return new ErroCDx00(pacote, pos);
		case 0x02: return new GetInformacaoCDx02(pacote, pos);
		case 0x06: return new ExecComandoCDx06(pacote, pos);
		case 0x0A: return new ListaPerifericosCDx0A(pacote, pos);
		case 0x0B: return new ProgPerifericoCDx0B(pacote, pos);
		case 0x0C: return new LerPerifericoCDx0C(pacote, pos);
		case 0x0D: return new BufferEventosCDx0D(pacote, pos);
		case 0x20: return new RecursosCDx20(pacote, pos);
		case 0x30: return new EstadoZonasCDx30(pacote, pos);
		case 0x31: return new EstadoSaidasCDx31(pacote, pos);
		case 0x32: return new EstadoParticoesCDx32(pacote, pos);
		case 0x33: return new EstadoMeiosCDx33(pacote, pos);
		case 0x34: return new EstadoFontesCDx34(pacote, pos);
		case 0x35: return new CalendarioCDx35(pacote, pos);
		// The cast is needed because Java bytes are signed, so 0xFF reads as -1 in the switch.
		case (byte) 0xFF: return new CommRemotaCDxFF(pacote, pos);
		default:
			// An unknown code is reported in hex, e.g. 0x07 as "07".
			throw new AppException(R.string.Erro_desconhecido, ByteUtil.toHexString(pacote[pos]));
		}
	}

	int getSingleByteArraySize() {
		return TAMANHO_CABECALHO;
	}

	int preencherByteArray(byte[] byteArray, int posInicial) {
		// For the base class this is 0, so a bare request is just the three header bytes.
		int tamanho = getSingleByteArraySize() - TAMANHO_CABECALHO;
		byteArray[posInicial] = cmd;
		byteArray[posInicial + 1] = ByteUtil.getMSB(tamanho);
		byteArray[posInicial + 2] = ByteUtil.getLSB(tamanho);
		// Returns the position after the header, where a payload would start.
		return posInicial + TAMANHO_CABECALHO;
	}

	public byte[] toByteArray() {
		byte[] byteArray = new byte[getSingleByteArraySize()];
		preencherByteArray(byteArray, 0);
		return byteArray;
	}

	/**
	 * Folds novo into this request; true when merged.
	 */
	boolean anexarCampoDados(BaseCampoDados novo) {
		return false;
	}

	AppException processarErro(BaseCampoDados cmdEnviado, InstalacaoData install, Log log) throws AppException {
		return null;
	}

	Boolean processarResposta(BaseCampoDados cmdEnviado, InstalacaoData install, Log log) {
		return null;
	}

	StringBuilder toDebugString() {
		return new StringBuilder(getClass().getSimpleName()).append(':');
	}

	@Override
	public String toString() {
		return toDebugString().toString();
	}
}

/*
 * Requests one page of event records from the panel and stores the records of the reply in the
 * installation's local message list. The first constructor and the two serializing overrides build
 * the request; the second constructor parses the reply, which processarResposta then applies by
 * id.
 */
package torlelor.viawebstudio.viaweb;

import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.config.MensagemData;
import torlelor.viawebstudio.config.VersionadoArray;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.util.ByteUtil;

//Pagina do buffer de eventos: pedido [id primeira 2][qtde], resposta [id primeira 2] + registros de 10 bytes
class BufferEventosCDx0D extends BaseCampoDados {
	private static final byte CMD = 0x0D;
	/**
	 * A request always asks for QTDE_PAGINA records; the reply may carry fewer, so the number of
	 * records comes from the reply's length.
	 */
	static final int QTDE_PAGINA = 16, TAMANHO_EVENTO = 10;
	private int idPrimeira, qtde;
	private byte[] eventos;

	BufferEventosCDx0D(int idPrimeira) {
		super(CMD);
		this.idPrimeira = idPrimeira;
		qtde = QTDE_PAGINA;
		// Marked as new-protocol, so BaseCommandControl neither queues nor sends it for equipment
		// known to lack that protocol.
		protocoloNovo = true;
	}

	@Override
	boolean anexarCampoDados(BaseCampoDados novo) {
		// Returning true makes BaseCommandControl drop the new field, so a second request for the
		// same first id is folded into the one already queued.
		return (novo.getClass() == BufferEventosCDx0D.class && ((BufferEventosCDx0D) novo).idPrimeira == idPrimeira) || super.anexarCampoDados(novo);
	}

	@Override
	int getSingleByteArraySize() {
		// The three extra bytes are the two-byte first id and the one-byte count written by
		// preencherByteArray.
		return super.getSingleByteArraySize() + 3;
	}

	@Override
	int preencherByteArray(byte[] byteArray, int posInicial) {
		int pos = super.preencherByteArray(byteArray, posInicial);
		byteArray[pos++] = ByteUtil.getMSB(idPrimeira);
		byteArray[pos++] = ByteUtil.getLSB(idPrimeira);
		byteArray[pos++] = (byte) qtde;
		return pos;
	}

	@Override
	StringBuilder toDebugString() {
		// A request shows the count it asks for; a reply shows how many records it carried.
		return super.toDebugString().append(idPrimeira).append('+').append(eventos != null ? eventos.length / TAMANHO_EVENTO : qtde);
	}

	BufferEventosCDx0D(byte[] pacoteBruto, int posInicial) throws AppException {
		super(CMD, pacoteBruto, posInicial);
		int pos = posInicial + super.getSingleByteArraySize();
		// The first id takes two bytes, so shorter data cannot hold even the header.
		if (tamanhoRecebido < 2) throw new AppException("Formato invalido");
		idPrimeira = ByteUtil.getInt(pacoteBruto[pos], pacoteBruto[pos + 1]);
		// A trailing partial record is dropped.
		eventos = new byte[(tamanhoRecebido - 2) / TAMANHO_EVENTO * TAMANHO_EVENTO];
		// With tamanhoRecebido 25, (25 - 2) / 10 * 10 keeps 20 bytes: two records are copied and
		// the last three bytes are ignored.
		System.arraycopy(pacoteBruto, pos + 2, eventos, 0, eventos.length);
		protocoloNovo = true;
	}

	@Override
	Boolean processarResposta(BaseCampoDados cmdEnviado, InstalacaoData install, Log log) {
		log.write("Resposta de um BufferEventos %s", toString());
		// The message list is created on the first reply, so pages can arrive before any other
		// list exists.
		if (install.mensagensLocais == null)
			install.mensagensLocais = new VersionadoArray<>(new MensagemData(0, null), "versaoMensagem",
					"mensagens", "removidoMensagens", "todasMensagens", "idMensagem", null);
		byte[] evento = new byte[TAMANHO_EVENTO];
		for (int i = 0; i < eventos.length / TAMANHO_EVENTO; i++) {
			System.arraycopy(eventos, i * TAMANHO_EVENTO, evento, 0, TAMANHO_EVENTO);
			// Record i takes the id idPrimeira + i; a page starting at 40 fills ids 40, 41 and so
			// on, creating entries not yet present.
			install.mensagensLocais.obterCriar(idPrimeira + i).fillWithBytes(evento);
		}
		return null;
	}
}

/*
 * Represents the result of a remote communication, a single optional return byte, both as an
 * outgoing field and as a parsed reply. processarErro logs the code and maps it to an outcome:
 * success returns null, an unsupported command returns an AppException for the caller to handle,
 * and any other code, including a missing one, is thrown. processarResposta reports success as
 * null and anything else as false.
 */
package torlelor.viawebstudio.viaweb;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.util.ByteUtil;

//informa o resultado de uma comunicacao remota: um byte de retorno (sucesso ou codigo de erro)
class CommRemotaCDxFF extends BaseCampoDados {
	private static final byte CMD = (byte) 0xFF;
	/**
	 * Only 0x00, 0x01 and 0x02 get their own branch in processarErro; all other codes take the
	 * generic unknown-code path with their hex value.
	 */
	private static final byte COMM_SUCESSO = 0x00,
	COMM_MODULO_OFFLINE = 0x01,
	COMM_COMANDO_NAO_SUPORTADO = 0x02,
	COMM_SERVIDOR_OCUPADO = 0x03,
	COMM_FORMATO_INVALIDO = 0x04,
	COMM_CONECTADO = 0x10,
	COMM_OFFLINE_SENHA = 0x20,
	COMM_VERSAO_NAO_SUPORTADA = 0x40,
	COMM_IMPOSSIVEL_CONECTAR = 0x30,
	COMM_PING = 0x50;
	/**
	 * Boxed so that a missing code (null) can be told apart from 0x00; when it is null, the byte
	 * is left out of the serialized field.
	 */
	private Byte retorno;
	
	CommRemotaCDxFF(byte codRetorno) {
		super(CMD);
		retorno = codRetorno;
	}

	/**
	 * Two fields merge only when their return codes are equal or both absent; otherwise the base
	 * class decides.
	 */
	@Override
	boolean anexarCampoDados(BaseCampoDados novo) {
		if (novo.getClass() == CommRemotaCDxFF.class) {
			Byte resp = ((CommRemotaCDxFF) novo).retorno;
			if ((resp == null && retorno == null) || (resp != null && resp.equals(retorno))) return true;
		}
		return super.anexarCampoDados(novo); //insucesso
	}
	
	@Override
	int getSingleByteArraySize() {
		return retorno != null ? super.getSingleByteArraySize() + 1 : super.getSingleByteArraySize(); //omite esse campo caso o retorno nao esteja setado
	}
	
	@Override
	int preencherByteArray(byte[] byteArray, int posInicial) {
		int pos = super.preencherByteArray(byteArray, posInicial);
		if (retorno != null) {
			byteArray[pos++] = retorno;
		} //omite esse campo caso o retorno nao esteja setado
		return pos;
	}
	
	CommRemotaCDxFF(byte[] pacoteBruto, int posInicial) throws AppException {
		super(CMD, pacoteBruto, posInicial);
		posInicial += super.getSingleByteArraySize();
		// A reply with no payload leaves retorno null, which processarErro turns into an unknown
		// remote error.
		if (tamanhoRecebido > 0) {
			retorno = pacoteBruto[posInicial];
		}
	}

	@Override
	AppException processarErro(BaseCampoDados cmdEnviado, InstalacaoData install, Log log) throws AppException {
		if (retorno == null) {
			log.write("ComunicacaoRemota %s desconhecido (e nao veio o codigo)!", toString());
			throw new AppException(R.string.Erro_remoto_desconhecido);
		}
		// Switching on the Byte unboxes it; the null case was already handled above.
		switch(retorno) {
		case COMM_SUCESSO: //nao deve ser lido como erro
			log.write("ComunicacaoRemota %s: sucesso!", toString());
			return null;
		case COMM_MODULO_OFFLINE:
			log.write("ComunicacaoRemota %s: modulo offline", toString());
			throw new AppException(R.string.Alarme_esta_offline);
		case COMM_COMANDO_NAO_SUPORTADO:
			log.write("ComunicacaoRemota %s: comando nao suportado", toString());
			// This outcome is returned rather than thrown, unlike the other failures here, so the
			// caller chooses whether to raise it.
			return new AppException(R.string.Comando_nao_suportado_pelo_alarme);
		default:
			String hexa = ByteUtil.toHexString(retorno.byteValue());
			log.write("ComunicacaoRemota %s: codigo nao preparado %s", toString(), hexa);
			throw new AppException(R.string.Erro_remoto_desconhecido, hexa);
		}
	}

	@Override
	Boolean processarResposta(BaseCampoDados cmdEnviado, InstalacaoData install, Log log) {
		// retorno == COMM_SUCESSO compares the unboxed byte value.
		return retorno != null && retorno == COMM_SUCESSO ? null : false;
	}

}

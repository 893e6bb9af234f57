/*
 * Represents the error field (command 0x00), carrying an optional one-byte error code, both for
 * sending and for parsing replies. processarErro logs the code and turns it into a user-facing
 * AppException. Unsupported and not-executed commands are returned for the caller to decide on,
 * while every other code, including a missing one, is thrown. An overflow also resets the
 * installation's protocol flag to null.
 */
package torlelor.viawebstudio.viaweb;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;
import torlelor.viawebstudio.util.ByteUtil;

class ErroCDx00 extends BaseCampoDados {
	private static final byte CMD = 0x00;
	private static final byte ERR_TIMEOUT = 0,
	ERR_NAO_SUPORTADO = 1,
	ERR_NAO_EXECUTADO = 2,
	ERR_PLUGIN_OFFLINE = 3,
	ERR_RECEIVER_OFFLINE = 4,
	ERR_OVERFLOW = 32,
	ERR_PERMISSAO_PARA_LOGAR = -1;
	/**
	 * Boxed so that an absent code (null) differs from ERR_TIMEOUT, which is 0; when it is null,
	 * no byte is serialized.
	 */
	Byte erro;
	ErroCDx00(byte codErro) {
		super(CMD);
		erro = codErro;
	}
	
	/**
	 * Merges only with another error field carrying the same code, or where both codes are absent;
	 * otherwise the base class decides.
	 */
	@Override
	boolean anexarCampoDados(BaseCampoDados novo) {
		if (novo.getClass() == ErroCDx00.class) {
			Byte resp = ((ErroCDx00) novo).erro;
			if ((resp == null && erro == null) || (resp != null && resp.equals(erro))) return true;
		}
		return super.anexarCampoDados(novo); //insucesso
	}
	
	@Override
	int getSingleByteArraySize() {
		return erro != null ? super.getSingleByteArraySize() + 1 : super.getSingleByteArraySize(); //omite esse campo caso erro não esteja setado
	}

	@Override
	int preencherByteArray(byte[] byteArray, int posInicial) {
		int pos = super.preencherByteArray(byteArray, posInicial);
		if (erro != null) {
			byteArray[pos++] = erro;
		} //omite esse campo caso erro não esteja setado
		return pos;
	}
	
	ErroCDx00(byte[] pacoteBruto, int posInicial) throws AppException {
		super(CMD, pacoteBruto, posInicial);
		posInicial += super.getSingleByteArraySize();
		// An empty payload leaves erro null, which processarErro reports as an unknown error.
		if (tamanhoRecebido > 0) {
			erro = pacoteBruto[posInicial];
		}
	}

	@Override
	AppException processarErro(BaseCampoDados cmdEnviado, InstalacaoData install, Log log) throws AppException {
		if (erro == null) {
			log.write("Erro desconhecido (e nao veio o codigo)!");
			throw new AppException(R.string.Erro_desconhecido);
		}
		// Switching on the Byte unboxes it; null was already rejected above.
		switch(erro) {
		case ERR_TIMEOUT:
			log.write("Erro: timeout");
			throw new AppException(R.string.Alarme_nao_esta_respondendo_verifique_suas_conexoes_e_tente_novamente);
		case ERR_NAO_SUPORTADO:
			log.write("Erro: comando nao suportado pelo alarme");
			return new AppException(R.string.Comando_nao_suportado_pelo_alarme);	
		case ERR_NAO_EXECUTADO:
			log.write("Erro: comando nao executado");
			return new AppException(R.string.Comando_nao_foi_executado_pelo_alarme);
		case ERR_PLUGIN_OFFLINE:
			log.write("Erro: plugin offline");
			throw new AppException(R.string.Viaweb_Plugin_esta_offline);
		case ERR_RECEIVER_OFFLINE:
			log.write("Erro: receiver offline");
			throw new AppException(R.string.Viaweb_Receiver_esta_offline);
		// Resetting protocoloNovo to null marks protocol support as unknown again after the device
		// reported a memory overflow.
		case ERR_OVERFLOW:
			log.write("Erro: overflow de memoria no equipamento");
			install.setProtocoloNovo(null);
			throw new AppException(R.string.Resposta_excedeu_tamanho_maximo);
		// The code is shown in hex in both the log and the exception message.
		default:
			String hexa = ByteUtil.toHexString(erro.byteValue());
			log.write("Erro desconhecido %s!", hexa);
			throw new AppException(R.string.Erro_desconhecido, hexa);
		}
	}
}

package torlelor.viawebstudio.viaweb;

import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.debug.AppException;
import torlelor.viawebstudio.debug.Log;

//Teste da porta externa (teste 20): resposta [ultima tentativa externa 4][ultimo comando externo 4], em segundos (0 = nunca)
public class RecursosCDx20 extends BaseCampoDados {
	private static final byte CMD = 0x20;
	private Long tentativa, comando;

	public RecursosCDx20() {
		super(CMD);
		protocoloNovo = true;
	}

	@Override
	boolean anexarCampoDados(BaseCampoDados novo) {
		return novo.getClass() == RecursosCDx20.class || super.anexarCampoDados(novo);
	}

	RecursosCDx20(byte[] pacoteBruto, int posInicial) throws AppException {
		super(CMD, pacoteBruto, posInicial);
		int pos = posInicial + super.getSingleByteArraySize();
		if (tamanhoRecebido < 8) throw new AppException("Formato invalido");
		tentativa = lerSegundos(pacoteBruto, pos);
		comando = lerSegundos(pacoteBruto, pos + 4);
		protocoloNovo = true;
	}

	private static Long lerSegundos(byte[] b, int pos) {
		long s = ((b[pos] & 0xFFL) << 24) | ((b[pos + 1] & 0xFFL) << 16) | ((b[pos + 2] & 0xFFL) << 8) | (b[pos + 3] & 0xFFL);
		return s != 0 ? s : null;
	}

	@Override
	StringBuilder toDebugString() {
		return tentativa != null || comando != null ? super.toDebugString().append(tentativa).append('/').append(comando) : super.toDebugString();
	}

	@Override
	Boolean processarResposta(BaseCampoDados cmdEnviado, InstalacaoData install, Log log) {
		log.write("Resposta de um Recursos %s", toString());
		// An attempt no later than the last external command means the modem port is open.
		// The command time first, so a screen reading meanwhile never sees a new attempt with an old command.
		install.dataUltimoComandoExterno = comando;
		install.dataUltimaTentativaExterno = tentativa;
		return null;
	}
}

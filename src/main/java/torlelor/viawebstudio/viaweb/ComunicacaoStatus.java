/*
 * Holds a snapshot of a communication channel's health: failure flags, the medium, the connection
 * state and a signal level. Both nested enums map raw protocol values to constants and fall back
 * to DESCONHECIDO for any value they do not list.
 */
package torlelor.viawebstudio.viaweb;

public class ComunicacaoStatus {
	public boolean falhaLinhaTelefonica,
		falhaSinal,
		falhaModuloComunicacao,
		falhaSimcard,
		falhaGprsRede,
		falhaDNS,
		falhaConexao,
		falhaAutenticacao;

	public TipoMeio tipoMeio; 

	public StatusConexao statusConexao; 

	public int nivelSinal;

	/**
	 * Copies every argument unchanged; meio keeps the raw medium number alongside the decoded
	 * tipoMeio.
	 */
	ComunicacaoStatus(int meio, boolean falhaLinhaTelefonica, boolean falhaSinal, boolean falhaModuloComunicacao,
		boolean falhaSimcard, boolean falhaGprsRede, boolean falhaDNS, boolean falhaConexao, boolean falhaAutenticacao,
		TipoMeio tipoMeio, StatusConexao statusConexao, int nivelSinal) {

		this.meio = meio;
		this.falhaLinhaTelefonica = falhaLinhaTelefonica;
		this.falhaSinal = falhaSinal;
		this.falhaModuloComunicacao = falhaModuloComunicacao;
		this.falhaSimcard = falhaSimcard;
		this.falhaGprsRede = falhaGprsRede;
		this.falhaDNS = falhaDNS;
		this.falhaConexao = falhaConexao;
		this.falhaAutenticacao = falhaAutenticacao;
		this.tipoMeio = tipoMeio;
		this.statusConexao = statusConexao;
		this.nivelSinal = nivelSinal;
	}
	
	/**
	 * Raw medium code as received; tipoMeio is its decoded form.
	 */
	public int meio;

	public enum TipoMeio {
		LINHA_TELEFONICA(0x00),
		GPRS(0x01),
		ETHERNET(0x02),
		MEIO_3G(0x03),
		DESCONHECIDO(-1);
		private int value;
		private TipoMeio(int value) {
			this.value = value;
		}
		public int getValue() {
			return value;
		}
		/**
		 * Performs a linear search over the constants; e.g. 0x02 gives ETHERNET and 7 gives
		 * DESCONHECIDO. Because DESCONHECIDO's own value is -1, a raw -1 also maps to it.
		 */
		public static TipoMeio rawValue(int rawValue) {
			for(TipoMeio value: TipoMeio.values()) if(value.getValue() == rawValue) return value;
			return DESCONHECIDO;
		}
	}

	public enum StatusConexao {
		EM_REPOUSO(0x00),
		DISCANDO_OU_CONECTANDO(0x01),
		INICIANDO_CONEXAO(0x02),
		NEGOCIANDO_CRIPTOGRAFIA(0x03),
		IDENTIFICANDO_NO_SERVIDOR(0x04),
		AUTENTICANDO_NO_SERVIDOR(0x05),
		ONLINE(0x06),
		FECHANDO_CONEXAO(0x07),
		CONEXAO_FECHADA(0x08),
		AGUARDANDO(0x09),
		TRANSMITINDO(0x0A),
		DESCONHECIDO(-1);

		private int value;
		private StatusConexao(int value) {
			this.value = value;
		}
		public int getValue() {
			return value;
		}
		/**
		 * Uses the same lookup as TipoMeio.rawValue: 0x06 gives ONLINE, and any value outside 0x00
		 * to 0x0A gives DESCONHECIDO.
		 */
		public static StatusConexao rawValue(int rawValue) {
			for(StatusConexao value: StatusConexao.values()) if(value.getValue() == rawValue) return value;
			return DESCONHECIDO;
		}
	}
}

/*
 * Maps activation codes to constants: 0 and 1, 80 and 81, and 90 for EXCLUIR_TUDO. rawValue turns
 * a stored int back into its constant.
 */
package torlelor.viawebstudio.config;

//--------------------------------------------------------------------------------------------------
public enum InstalacaoAtivo {

	DESATIVADO(0), ATIVADO(1),

	DESATIVAR(80), ATIVAR(81),

	EXCLUIR_TUDO(90);

//--------------------------------------------------------------------------------------------------
// variaveis locais
//--------------------------------------------------------------------------------------------------

	private int value;

//--------------------------------------------------------------------------------------------------
// construtor
//--------------------------------------------------------------------------------------------------

	InstalacaoAtivo(int value) {
		this.value = value;
	}

//--------------------------------------------------------------------------------------------------
// getters e setters
//--------------------------------------------------------------------------------------------------

	public int getValue() {
		return value;
	}

//--------------------------------------------------------------------------------------------------
// metodos
//--------------------------------------------------------------------------------------------------

	public static InstalacaoAtivo rawValue(int rawValue) {
		// Linear scan of values(); an unknown code returns null, for example rawValue(2) gives
		// null, so callers must handle null.
		for (InstalacaoAtivo opcao : InstalacaoAtivo.values())
			if (opcao.getValue() == rawValue) return opcao;
		return null;
	}

}

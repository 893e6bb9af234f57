package torlelor.viawebstudio.gui.alarme;

import android.graphics.Color;
import android.view.View;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.BaseInstallActivity;
import torlelor.viawebstudio.gui.bloco.IconeNomeBloco;

/*
 * Bloco que mostra o tipo de conexão que está sendo usado para conectar-se ao alarme e o comando que o command control está aguardando
 */
class TipoConexaoBloco extends IconeNomeBloco {
    private String identificacao;
    /**
     * This is the last remaining time from refreshAguarde. It is reset to 0 once command control
     * stops processing.
     */
    private int tempo;

    public static final String ID = "TipoConexaoBloco";
    @Override
    protected String getID() { return ID; }

    TipoConexaoBloco(BaseInstallActivity activity) {
        super(activity, 20, activity.getString(R.string.Tipo_de_conexao));
        icone = R.drawable.ic_bloco_conexao;
        nomeColor = Color.GRAY;
        this.identificacao = null;
        refreshBloco();
    }

    /**
     * Método abstrato para que a classe filha execute ação ao bloco ser clicado. Neste caso não faz nada
     * @param v View que foi clicada. Não é usada
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * Atualiza a ajuda 1 com a identificação do comando e o tempo restante, enquanto o command control está processando.
     * Atualiza os dados apenas se existe um command control
     * @return verdadeiro se as novas informações foram diferentes e houve atualização dos campos
     */
    @Override
    public boolean refreshBloco() {
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        if (activity == null || activity.commandControl == null) return false;

        boolean executando = activity.commandControl.estaProcessando();
        // While nothing runs, only the last command ID is shown. The time is appended only while
        // processing and above 1. For example, ID "X" with 7 gives "X 7".
        String novaAjuda = identificacao;
        if (executando && identificacao != null && tempo > 1)
            novaAjuda += " " + tempo;
        // This comparison handles null, so a change from text to null also counts as a change.
        boolean mudou = ((ajuda1 == null && novaAjuda != null) || (ajuda1 != null && !ajuda1.equals(novaAjuda)));
        ajuda1 = novaAjuda;
        // The time is cleared after the text is built, so a later run does not show an old count.
        if (!executando) tempo = 0;
        return mudou;
    }

    /**
     * Atualiza o status de aguarda resposta do command control: atualiza a ajuda 1 com o tempo restante
     * como se fosse um cronometro
     */
    void refreshAguarde(String comandoID, int tempoRestante) {
        String ajuda = tempoRestante > 1 ? (comandoID + " " + tempoRestante) : comandoID; // só mostra o tempo restante se maior que 1
        // These are kept so refreshBloco can rebuild the same text later without a new callback.
        this.identificacao = comandoID;
        this.tempo = tempoRestante;
        super.refreshAjuda1(ajuda);
    }
}

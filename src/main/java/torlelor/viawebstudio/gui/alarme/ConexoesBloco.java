package torlelor.viawebstudio.gui.alarme;

import android.content.Intent;
import android.view.View;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.BaseInstallActivity;
import torlelor.viawebstudio.gui.bloco.IconeNomeBloco;
import torlelor.viawebstudio.gui.conexoes.ConexoesActivity;

/**
 * Bloco de acesso às tela de conexões
 */
class ConexoesBloco extends IconeNomeBloco {
    static final String ID = "ConexoesBloco";
    @Override
    protected String getID() { return ID; }

    ConexoesBloco(BaseInstallActivity activity) {
        // The value 30 sits between TipoConexaoBloco (20) and RecarregarPerifBloco (50) in the
        // series the fixed blocks of this screen use.
        super(activity, 30, activity.getString(R.string.Verificar_conexoes));
        icone = R.drawable.ic_bloco_checkconexao;
    }

    /**
     * Método abstrato para que a classe filha execute ação ao bloco ser clicado. Neste caso vai para a tela de conexões
     * @param v View que foi clicada. Não é usada
     */
    @Override
    public void onClick(View v) {
        BaseInstallActivity activity = (BaseInstallActivity) weakActivity.get();
        if (activity == null) return; // activity já morreu

        activity.log.write("Bloco de Conexoes clicado, abrindo tela de verificar conexoes");
        Intent intent = new Intent(activity.getApplicationContext(), ConexoesActivity.class);
        // The next screen gets only the installation's user, under the same extra key the other
        // blocks use.
        intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
        activity.startActivity(intent);
    }
}

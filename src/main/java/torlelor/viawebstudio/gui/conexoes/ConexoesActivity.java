package torlelor.viawebstudio.gui.conexoes;

import android.os.Bundle;

import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.gui.bloco.Bloco;
import torlelor.viawebstudio.viaweb.PerifericoData;

/**
 * Tela de conexoes do alarme: blocos do Direct, do Cloud/AlarmeNET e do envio de eventos.
 * Aberta com "ConexoesActivity.EstagioModoMae" = 1 para testar a conexao pela internet logo
 * apos adicionar o alarme.
 */
public class ConexoesActivity extends BaseConexoesActivity {

    Integer estagioModoMae;
    int sequenciaDirect, sequenciaCloud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, which may already build TestarInternetBloco. The saved stage
        // wins over the intent, so a rotation does not start the test again.
        Bundle origem = (savedInstanceState != null) ? savedInstanceState : getIntent().getExtras();
        if (origem != null && origem.containsKey("ConexoesActivity.EstagioModoMae"))
            estagioModoMae = origem.getInt("ConexoesActivity.EstagioModoMae");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        state.putInt("ConexoesActivity.EstagioModoMae", (estagioModoMae != null) ? estagioModoMae : 0);
        super.onSaveInstanceState(state);
    }

    @Override
    boolean isPerifericoPrincipal(PerifericoData perif) {
        // Endereco 1 e' a central
        return perif.endereco == 1;
    }

    @Override
    void refreshAppBlocos(Config config) {
        boolean direct = install.temDirect(), cloud = install.temCloud(), alarmenet = install.temAlarmenet();
        sequenciaDirect = direct ? 1 : 0;
        sequenciaCloud = alarmenet ? 1 : 0;

        if (direct) {
            if (!revisarBloco(StatusDirectBloco.ID)) blocosAdapter.adicionarBloco(new StatusDirectBloco(this));
            if (!revisarBloco(ComandoDirectBloco.ID)) blocosAdapter.adicionarBloco(new ComandoDirectBloco(this));
            if (!revisarBloco(EnderecoIPBloco.ID)) blocosAdapter.adicionarBloco(new EnderecoIPBloco(this));
            if (!revisarBloco(TestarInternetBloco.ID)) blocosAdapter.adicionarBloco(new TestarInternetBloco(this));
        }
        if (alarmenet) {
            // Cloud and AlarmeNET blocks share their IDs: a block of the other kind is replaced.
            Bloco status = blocosAdapter.procurarBloco(BaseStatusAlarmenetBloco.ID);
            if (status != null && (status instanceof StatusCloudBloco) == cloud)
                blocosAdapter.refreshBloco(status);
            else
                blocosAdapter.adicionarBloco(cloud ? new StatusCloudBloco(this) : new StatusAlarmenetBloco(this));
            Bloco comando = blocosAdapter.procurarBloco(BaseComandoAlarmenetBloco.ID);
            if (comando != null && (comando instanceof ComandoCloudBloco) == cloud)
                blocosAdapter.refreshBloco(comando);
            else
                blocosAdapter.adicionarBloco(cloud ? new ComandoCloudBloco(this) : new ComandoAlarmenetBloco(this));
        }
        if (direct || alarmenet) {
            if (!revisarBloco(EventosDirectBloco.ID)) blocosAdapter.adicionarBloco(new EventosDirectBloco(this));
        }
    }

    // Refreshes the block with this ID; false when it is not on the screen yet.
    private boolean revisarBloco(String id) {
        Bloco bloco = blocosAdapter.procurarBloco(id);
        if (bloco != null)
            blocosAdapter.refreshBloco(bloco);
        return bloco != null;
    }
}

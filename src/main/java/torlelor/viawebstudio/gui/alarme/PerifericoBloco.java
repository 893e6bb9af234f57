package torlelor.viawebstudio.gui.alarme;

import android.content.Intent;
import android.view.View;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.bloco.SpinIconeBloco;
import torlelor.viawebstudio.gui.periferico.PerifericoActivity;
import torlelor.viawebstudio.viaweb.PerifericoData;

/**
 * Bloco de acesso âs tela de visualização do periférico
 */
class PerifericoBloco extends SpinIconeBloco {
    private byte endereco;
    private byte erro;

    @Override
    protected String getID() {
        return getID(endereco);
    }

    public static String getID(byte endereco) {
        // The address is masked to 0..255, so a byte above 127 still gives a positive ID. For
        // example, byte -56 gives "PerifericoBloco200".
        return "PerifericoBloco" + (endereco & 0xFF);
    }

    /**
     * Starting true makes the first refreshBloco always look up the commercial name.
     */
    private boolean eqtoDesconhecido = true;

    /**
     * Inicializa o bloco do periférico
     * @param activity Tela de leitura dos periféricos
     * @param periferico Dados do periférico
     */
    PerifericoBloco(BaseCargaPerifActivity activity, PerifericoData periferico) {
        // Address 0..255 plus 310 gives values from 310 to 565, all above the 300 of the
        // peripheral header.
        super(activity, (periferico.endereco & 0xFF) + 310, "");
        endereco = periferico.endereco;
        erro = 0;
        // refreshBloco runs during construction, so this peripheral's model can already be queued
        // for the cloud query.
        refreshBloco();
    }

    /**
     * Verifica se houve alguma mudança no nome, número de serie e erro do periférico representado pelo
     * bloco e atualiza campos com as novas informações
     * @return verdadeiro se as novas informações foram diferentes e houve atualização dos campos
     */
    @Override
    public boolean refreshBloco() {
        BaseCargaPerifActivity activity = (BaseCargaPerifActivity) weakActivity.get();
        if (activity == null || activity.install.perifericos == null) return false; // activity já morreu

        PerifericoData periferico = activity.install.perifericos.get(endereco);
        // Checa se a cache de programação está sincronizando com a nuvem
        boolean consultandoNuvem = activity.cacheProgSync != null && activity.cacheProgSync.estaSincronizando();

        boolean teveMudancas = false; // retorna se houve update na tela
        // Verificando nome do equipamento
        if (eqtoDesconhecido || activity.consultarModelosNuvem) {
            String nomeComercial = activity.getNomeComercial(periferico);
            // The name stays unknown, and is looked up again, only while a cloud query is pending
            // or running. Otherwise the fallback text stays until consultarModelosNuvem is set
            // again.
            eqtoDesconhecido = nomeComercial == null && (activity.consultarModelosNuvem || consultandoNuvem);
            if (nomeComercial == null) nomeComercial = activity.getString(R.string.Periferico_desconhecido);
            if (!nome.equals(nomeComercial)) {
                nome = nomeComercial;
                teveMudancas = true;
            }
        }

        // Verifica se mudou gira/não gira spin
        if (spinGirando != (eqtoDesconhecido && consultandoNuvem)) {
            spinGirando = eqtoDesconhecido && consultandoNuvem;
            teveMudancas = true;
        }

        String novaAjuda1 = periferico.numSerie != null ? activity.getString(R.string.Endereco_X_numero_de_serie_X, periferico.endereco & 0xFF, periferico.numSerie) : activity.getString(R.string.Endereco_X_numero_de_serie_desconhecido, periferico.endereco & 0xFF);
        if (!novaAjuda1.equals(ajuda1)) {
            ajuda1 = novaAjuda1;
            teveMudancas = true;
        }

        // erro starts at 0, so a peripheral with error 0 leaves ajuda2 untouched. Codes other than
        // 1, 2 and 3 clear ajuda2.
        if (this.erro != periferico.erro) {
            this.erro = periferico.erro;
            String novaAjuda2 = null;
            // Código de erro do periférico
            switch (this.erro) {
                case 1: novaAjuda2 = activity.getString(R.string.Periferico_nao_suportado); break;
                case 2: novaAjuda2 = activity.getString(R.string.Periferico_nao_responde); break;
                case 3: novaAjuda2 = activity.getString(R.string.Periferico_adicionado); break;
            }
            ajuda2 = novaAjuda2;
            teveMudancas = true;
        }

        return teveMudancas;
    }

    /**
     * Método chamado quando essa opção é clicada. Chama a tela do periférico
     * @param v View que foi clicada. Não é usada
     */
    @Override
    public void onClick(View v) {
        BaseCargaPerifActivity activity = (BaseCargaPerifActivity) weakActivity.get();
        if (activity == null) return; // activity já morreu

        activity.log.write("Bloco do periferico %d clicado, abrindo tela do periferico", endereco & 0xFF);
        Intent intent = new Intent(activity.getApplicationContext(), PerifericoActivity.class);
        intent.putExtra("BaseInstallActivity.Instalacao", activity.install.user);
        // The address is passed as the raw byte, not masked to 0..255.
        intent.putExtra("PerifericoActivity.Endereco", endereco);
        activity.startActivity(intent);
    }
}

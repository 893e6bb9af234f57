/*
 * Offers a home-screen block that links a Viaweb Cloud alarm by serial number, enabled only when
 * the stored config has an idSocial. A click opens a numeric keyboard dialog and marks the block
 * as processing. A typed number goes to the inherited cloud query, and cancel clears processing.
 * On a successful test, the alarm is either flagged for the cloud-plus-direct migration notice or
 * created or activated and synchronized, then the blocks are refreshed.
 */
package torlelor.viawebstudio.gui.inicio;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.config.InstalacaoAtivo;
import torlelor.viawebstudio.config.InstalacaoData;
import torlelor.viawebstudio.gui.util.NumKeyboardDialog;

/**
 * Classe BlocoInicio para possibilitar a vinculacao de um alarme no Viaweb Cloud
 * <br>Programa cliente Viaweb Studio
 */
class AddCloudBloco extends BaseTesteCloudBloco implements NumKeyboardDialog.NumKeyboardCallback {

  static final String ID = "AddCloudBloco";

  private NumKeyboardDialog numKeyboardDialog;

  AddCloudBloco (InicioActivity activity) {
    super(activity, 100000030, activity.getString(R.string.Adicionar_alarme_do_Viaweb_Cloud));
    this.icone = R.drawable.ic_bloco_cloud;

    //carrega configuracao atual
    Config config = activity.memoryStorage.getConfig();

    // A disabled block shows the login hint in ajuda1, and refreshBloco keeps it in step
    // afterwards.
    this.enabled = (config != null && config.idSocial != null) ? true : false;
    if (this.enabled == false) this.ajuda1 = activity.getString(R.string.Faca_um_login_para_poder_adicionar_alarmes_Cloud);

    //recupera dialog de teclado solicitando entrada do numero de serie
    this.numKeyboardDialog = (NumKeyboardDialog) activity.getSupportFragmentManager().findFragmentByTag("AddCloudBloco.numKeyboardDialog");
    // A dialog with this tag can remain in the fragment manager across activity recreation, so the
    // new block reattaches itself as its callback.
    if (this.numKeyboardDialog != null) this.numKeyboardDialog.setCallback(this);
  }

  @Override
  public boolean refreshBloco () {
    // Base state is refreshed first, and its change flag is combined with the enabled check below.
    boolean changed = super.refreshBloco();

    InicioActivity activity = (InicioActivity)this.weakActivity.get();
    if (activity == null) return changed;

    //carrega configuracao atual
    Config config = activity.memoryStorage.getConfig();

    boolean enabled = (config != null && config.idSocial != null) ? true : false;
    if (this.enabled != enabled) {
      this.enabled = enabled;
      // Enabling clears the hint to null instead of leaving the login message.
      this.ajuda1 = enabled == false ? activity.getString(R.string.Faca_um_login_para_poder_adicionar_alarmes_Cloud) : null;
      changed = true;
    }

    return changed;
  }

  @Override
  public void onClick (View v) {
    InicioActivity activity = (InicioActivity)this.weakActivity.get();
    if (activity == null) return;
    // While spinGirando is set, clicks only log and return.
    if (this.spinGirando == true) {
      activity.log.write("Bloco de AddCloud clicado, mas ainda processando");
      return;
    }
    activity.log.write("Bloco de AddCloud clicado, solicitando numero de serie");

    //primeiro informa para o usuario digitar o numero de serie do modulo
    FragmentManager fragmentManager = activity.getSupportFragmentManager();

    //se o dialog ja esta sendo exibido, nao cria outro
    this.numKeyboardDialog = (NumKeyboardDialog) fragmentManager.findFragmentByTag("AddCloudBloco.numKeyboardDialog");
    if (this.numKeyboardDialog == null) {
      this.numKeyboardDialog = new NumKeyboardDialog();
      // The current numSerie is passed in, and this block receives the success or cancel callback.
      this.numKeyboardDialog.configurar(R.string.Digite_o_numero_de_serie_do_modulo_Viaweb, R.string.Verificar, R.string.Cancelar, 8, 16, false, this.numSerie, this);
      fragmentManager.beginTransaction().add(this.numKeyboardDialog, "AddCloudBloco.numKeyboardDialog").commit();
    }

    this.processando = true;
    activity.blocosAdapter.refreshBloco(this);
  }

  @Override
  public void onNumKeyboardSuccess (String entrada) {
    InicioActivity activity = (InicioActivity)this.weakActivity.get();
    if (activity == null) return;
    activity.log.write("Numero de serie %s digitado pelo usuario, verificando cadastro no servidor", entrada);

    // The query result comes back through onTesteCloudSuccess below.
    super.iniciarConsultaCloud(activity, entrada);
  }

  @Override
  public void onNumKeyboardCancel () {
    InicioActivity activity = (InicioActivity)this.weakActivity.get();
    if (activity == null) return;
    activity.log.write("Cancelando tela de teclado numerico");
    // Undoes the processando set in onClick.
    this.processando = false;
    activity.blocosAdapter.refreshBloco(this);
  }

  @Override
  public void onTesteCloudSuccess (String serie) {
    super.onTesteCloudSuccess(serie);

    //carrega activity e config para tomar as acoes
    InicioActivity activity = (InicioActivity)this.weakActivity.get();
    if (activity == null) return;

    //recupera novamente o config
    Config config = activity.memoryStorage.getConfig();
    if (config == null) {
      activity.log.write("Cloud validado OK, mas ERRO config retornado pelo memoryStorage is null!!");
      return;
    }

    //recupera os dados do alarme com este numero de serie
    InstalacaoData installData = config.alarmes.get(serie);

    //alarme ja ativo com direct: registra a migracao para avisar o usuario
    if (installData != null && installData.getAtivo() == InstalacaoAtivo.ATIVADO && installData.temDirect() == true) {
      activity.log.write("Cloud %s validado ok, registrando migracao CLoud+Direct para avisar o usuario", serie);
      config.installMigradoDe = serie + "@cloud";
      config.installMigradoPara = installData.getNomeAlarme();
      activity.abrirMigracaoCloudDirect(config);
    //define o cloud como ativo e inicia a sincronizacao
    } else {
      if (installData == null) {
        activity.log.write("Cloud %s validado ok, adicionando na nuvem", serie);
        installData = config.criarInstalacaoCloud(serie);
      } else {
        activity.log.write("Cloud %s validado ok, ativando alarme", serie);
      }
      // Any entry not already active with direct access, new or existing, gets the ATIVAR change
      // before synchronization starts.
      installData.setChangeAtivo(InstalacaoAtivo.ATIVAR);
      activity.iniciarSincronizacao(config, true);
    }
    // Runs on both branches, but is skipped when config is null.
    activity.refreshBlocos(config);
  }

  @Override
  protected String getID () {
    return ID;
  }
}

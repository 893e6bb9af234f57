/*
 * Shows a block on the connections screen that runs the external (internet) access test through
 * the activity's CommandControl and reports whether the modem port answered. The constructor and
 * onClick start a test or adopt one already running. onTeste20Finish clears testando and, while
 * estagioModoMae is 1, ends that stage with a success dialog or by setting it to 2. refreshBloco
 * derives the spinner state and help text from testando and from the install's last external
 * attempt and command times.
 */
package torlelor.viawebstudio.gui.conexoes;

import android.view.View;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.config.Config;
import torlelor.viawebstudio.gui.bloco.SpinIconeBloco;
import torlelor.viawebstudio.gui.util.AlertaDialog;
import torlelor.viawebstudio.viaweb.CommandControl;

/**
 * Classe Bloco para ativar o teste da conexao externa (internet)
 * <br>Programa cliente Viaweb Studio
 */
class TestarInternetBloco extends SpinIconeBloco implements CommandControl.Teste20Callbacks {

  static final String ID = "TestarInternetBloco";

  /**
   * True from the moment this block asks for a test until onTeste20Finish. While it is true, no
   * result is computed and the spinner turns.
   */
  private boolean testando;
  /**
   * Last outcome shown: null when there is no recent attempt, true for an open port, false for a
   * closed one. refreshBloco compares it with the new value to detect a change.
   */
  private Boolean resultado;

  TestarInternetBloco (ConexoesActivity activity) {
    super(activity, 50, activity.getString(R.string.Testar_conexao_pela_internet));

    this.icone = R.drawable.ic_bloco_modem;

    this.testando = false;
    this.resultado = null;

    //se iniciando no modomae ativado, envia um comando para o modem
    if (activity.commandControl != null) {
      // Stage 1 starts the test at once. Otherwise the block only registers itself as the callback
      // for a test CommandControl may hold, so testando stays false.
      if (activity.estagioModoMae != null && activity.estagioModoMae == 1) {
        activity.commandControl.realizarTesteExterno(this);
        this.testando = true;
      } else {
        //se nao esta no modomae, apenas adota o teste20 do commandcontrol
        activity.commandControl.adotarTeste20(this);
      }
    }
    this.refreshBloco();
  }

  @Override
  public boolean refreshBloco () {
    ConexoesActivity activity = (ConexoesActivity)this.weakActivity.get();
    if (activity == null) return false;

    //verifica que bloco precisa de acao
    boolean visualChanged = false;
    Boolean novoResultado = null;
    // A result counts only within 300 seconds of now, in epoch seconds. With now at 1000000, an
    // attempt at 999800 passes because 999800 >= 999700. The result is true when the last command
    // time is at or after the attempt, such as 999900.
    if (this.testando == false && activity.install.dataUltimaTentativaExterno != null && activity.install.dataUltimaTentativaExterno >= (System.currentTimeMillis()/1000L)-300) {
      if (activity.install.dataUltimoComandoExterno != null && activity.install.dataUltimaTentativaExterno <= activity.install.dataUltimoComandoExterno) {
        novoResultado = true;
      } else {
        novoResultado = false;
      }
    }

    // A null ajuda1 means this is the first refresh, which always sets the text. After that, the
    // text changes only when the outcome differs, and null to null counts as no change.
    if (this.ajuda1 != null) {
      if ((this.resultado == null && novoResultado != null) ||
          (this.resultado != null && !this.resultado.equals(novoResultado))) {
        visualChanged = true;
        this.resultado = novoResultado;
        this.ajuda1 = activity.getString(novoResultado == null ? R.string.O_teste_verifica_a_porta_do_seu_modem : (novoResultado == true ? R.string.Funcionando_porta_do_modem_aberta : R.string.Nao_funcionando_porta_do_modem_fechada));
      }
    } else {
      visualChanged = true;
      this.resultado = novoResultado;
      this.ajuda1 = activity.getString(novoResultado == null ? R.string.O_teste_verifica_a_porta_do_seu_modem : (novoResultado == true ? R.string.Funcionando_porta_do_modem_aberta : R.string.Nao_funcionando_porta_do_modem_fechada));
    }

    if (this.spinGirando != this.testando) {
      this.spinGirando = this.testando;
      visualChanged = true;
    }

    return visualChanged;
  }

  @Override
  public void onClick (View v) {
    ConexoesActivity activity = (ConexoesActivity)this.weakActivity.get();
    Config config = null;

    if (activity != null) config = activity.memoryStorage.getConfig();

    if (activity != null && activity.commandControl != null && config != null) {
      activity.log.write("Bloco de TestarInternet clicado, iniciando teste de acesso externo");
      this.testando = true;
      activity.commandControl.realizarTesteExterno(this);
      activity.refreshBlocos(config);
    }
  }

  @Override
  public void onTeste20Finish () {

    // A test this block did not start causes a redraw only if the stage logic below sets
    // atualizarBlocos.
    boolean atualizarBlocos = this.testando;
    this.testando = false;

    ConexoesActivity activity = (ConexoesActivity)this.weakActivity.get();

    Config config = null;

    if (activity != null) config = activity.memoryStorage.getConfig();

    if (activity != null && config != null) {
      if (activity.estagioModoMae != null && activity.estagioModoMae == 1) {
        // The stage is reset before the result is checked. If the attempt is not recent, it stays
        // 0 and no dialog appears.
        activity.estagioModoMae = 0;

        //se concluiu o teste 20, vai finalizar o modo mae, mostrando o resultado se der certo ou gerando o proximo passo
        if (activity.install.dataUltimaTentativaExterno != null && activity.install.dataUltimaTentativaExterno >= (System.currentTimeMillis()/1000L)-300) {
          if (activity.install.dataUltimoComandoExterno != null && activity.install.dataUltimaTentativaExterno <= activity.install.dataUltimoComandoExterno) {
            AlertaDialog alertaDialog = new AlertaDialog();
            alertaDialog.setMensagem(R.string.Viaweb_Studio_pode_acessar_seu_alarme_pela_internet);
            alertaDialog.setBotaoOK(R.string.OK);
            alertaDialog.show(activity.getSupportFragmentManager(), "TestarInternetBloco.testeAlerta");
          } else {
            activity.log.write("Armando ConexoesActivity para programar o cloud automaticamente se possivel");
            // Stage 2 stays set on the activity, which the log describes as arming automatic cloud
            // programming.
            activity.estagioModoMae = 2;
          }

          atualizarBlocos = true;
        }
      }

      //resta apenas pedir para a activity atualizar os blocos
      if (atualizarBlocos) activity.refreshBlocos(config);
    }
  }

  @Override
  protected String getID() {
    return ID;
  }
}

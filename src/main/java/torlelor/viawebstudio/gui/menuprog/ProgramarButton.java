package torlelor.viawebstudio.gui.menuprog;

import java.util.ArrayList;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.util.AlertaDialog;
import torlelor.viawebstudio.gui.util.ToolbarButton;
import torlelor.viawebstudio.util.JsonArray;
import torlelor.viawebstudio.util.JsonObject;
import torlelor.viawebstudio.viaweb.FuncaoProg;
import torlelor.viawebstudio.viaweb.PerifericoData;

/**
 * Toolbar button that writes the page's fields to the peripheral. The click asks the page for its
 * list, and programar later receives it and queues the write.
 */
public class ProgramarButton extends ToolbarButton
{
   ProgramarButton(WebviewActivity activity)
   {
      super(activity);
   }

   void loadIdRes()
   {
      super.setIdRes(R.id.buttonProgramar, R.id.spinIndicatorProgramar, R.id.aguardeProgramarTextView);
   }

   @Override
   public void mostrarSpinGirando(boolean visivel)
   {
      super.mostrarSpinGirando(visivel);

      WebviewActivity activity = (WebviewActivity) this.weakActivity.get();
      if (activity != null)
      {
         // While a write is running, the read button stays disabled, so both never run at the same
         // time.
         activity.lerProgButton.setEnabled(visivel == false);
      }
   }

   @Override
   public void onClick()
   {
      WebviewActivity activity = (WebviewActivity) this.weakActivity.get();
      if (activity != null && activity.install != null)
      {
         activity.log.write("Botao de Programar clicado, iniciando programacao");
         mostrarSpinGirando(true);

         // This only asks for the list; erroCamposInvalidos, erroInterno or programar follows and
         // settles the spinner.
         activity.webviewJS.listarProgramacoes();
      }
   }

   /**
    * Shows the invalid-fields alert and stops the spinner, so a new attempt can be made.
    */
   void erroCamposInvalidos()
   {
      WebviewActivity activity = (WebviewActivity) this.weakActivity.get();
      if (activity == null)
      {
         return;
      }

      AlertaDialog alerta = new AlertaDialog();
      alerta.setMensagem(R.string.Campos_preenchidos_incorretamente);
      alerta.show(activity.getSupportFragmentManager(), "LerProgButton.wvAlerta");

      mostrarSpinGirando(false);
   }

   void erroInterno()
   {
      WebviewActivity activity = (WebviewActivity) this.weakActivity.get();
      if (activity == null)
      {
         return;
      }

      AlertaDialog alerta = new AlertaDialog();
      alerta.setMensagem(R.string.Erro_interno_na_lista_de_funcoes_para_programacao);
      alerta.show(activity.getSupportFragmentManager(), "LerProgButton.wvAlerta");

      mostrarSpinGirando(false);
   }

   void programar(JsonArray listaFuncoes)
   {
      WebviewActivity activity = (WebviewActivity) this.weakActivity.get();
      if (activity == null || activity.commandControl == null || activity.install == null ||
         activity.install.perifericos == null)
      {
         return;
      }

      final PerifericoData periferico = activity.install.perifericos.get(activity.endereco);
      if (periferico == null)
      {
         return;
      }

      if (periferico.funcoes != null)
      {
         // Old results are cleared so that onCommandControlSuccess only sees functions from this
         // run.
         periferico.funcoes.clear();
      }

      ArrayList<FuncaoProg> listaProg = new ArrayList<>();
      StringBuilder funcoes = new StringBuilder();

      final int total = listaFuncoes.length();
      for (int index = 0; index < total; index++)
      {
         JsonObject joFuncao = listaFuncoes.getObjectAt(index);
         if (joFuncao != null)
         {
            FuncaoProg funcaoProg = FuncaoProg.createInstance(joFuncao);
            // Entries that createInstance gives funcao -1 are skipped. For kept functions 1 and 4,
            // the log gets "-1-4-".
            if (funcaoProg.funcao != -1)
            {
               listaProg.add(funcaoProg);
               funcoes.append(funcaoProg.funcao).append("-");
            }
         }
      }

      if (listaProg.size() > 0)
      {
         activity.commandControl.programarPeriferico(activity.endereco, listaProg);
         activity.log.write("Iniciando programacao das funcoes -%s", funcoes.toString());
      }
      else
      {
         activity.log.write("Erro: nenhuma funcao a ser programada!");
      }

      // Runs even when nothing was queued; if execution does not start, the spinner is turned off.
      boolean iniciou = activity.commandControl.iniciarExecucao(activity, activity);
      mostrarSpinGirando(iniciou);
   }
}

/*
 * Runs the toolbar button that reads a peripheral's programming on WebviewActivity. A click turns
 * on the spinner and asks the page script to list the functions to read. lerProgramacao takes such
 * a JSON list, turns each valid entry into a FuncaoProg, queues a read for the peripheral at the
 * activity's address and starts the command run. While this spinner turns, the programming button
 * is disabled. The activity is reached through a weak reference, and every method does nothing
 * once it is gone.
 */
package torlelor.viawebstudio.gui.menuprog;

import java.util.ArrayList;

import torlelor.viawebstudio.R;
import torlelor.viawebstudio.gui.util.AlertaDialog;
import torlelor.viawebstudio.gui.util.ToolbarButton;
import torlelor.viawebstudio.util.JsonArray;
import torlelor.viawebstudio.util.JsonObject;
import torlelor.viawebstudio.viaweb.FuncaoProg;
import torlelor.viawebstudio.viaweb.PerifericoData;

public class LerProgButton extends ToolbarButton
{
   LerProgButton(WebviewActivity activity)
   {
      super(activity);
   }

   void loadIdRes()
   {
      super.setIdRes(R.id.buttonLer, R.id.spinIndicatorLer, R.id.aguardeLerTextView);
   }

   @Override
   public void mostrarSpinGirando(boolean visivel)
   {
      super.mostrarSpinGirando(visivel);

      WebviewActivity activity = (WebviewActivity) this.weakActivity.get();
      if (activity != null)
      {
         // Disables the programming button while this spinner turns and enables it again when the
         // spinner stops, so a program run can't be pressed during a read.
         activity.programarButton.setEnabled(visivel == false);
      }
   }

   @Override
   public void onClick()
   {
      WebviewActivity activity = (WebviewActivity) this.weakActivity.get();
      // Without an installation or a page script the click is ignored, and the spinner is never
      // shown.
      if (activity != null && activity.install != null && activity.webviewJS != null)
      {
         activity.log.write("Botao de LerProg clicado, iniciando leitura da programacao");
         mostrarSpinGirando(true);

         // The spinner stays on after this call until erroInterno, lerProgramacao or
         // WebviewActivity.onCommandControlFinish turns it off.
         activity.webviewJS.listarFuncoes();
      }
   }

   void erroInterno()
   {
      WebviewActivity activity = (WebviewActivity) this.weakActivity.get();
      if (activity == null)
      {
         return;
      }

      AlertaDialog alerta = new AlertaDialog();
      alerta.setMensagem(R.string.Erro_interno_na_lista_de_funcoes_para_leitura);
      alerta.show(activity.getSupportFragmentManager(), "LerProgButton.wvAlerta");

      // Stopping the spinner here also enables the programming button again.
      mostrarSpinGirando(false);
   }

   void lerProgramacao(JsonArray listaFuncoes)
   {
      WebviewActivity activity = (WebviewActivity) this.weakActivity.get();
      if (activity == null || activity.commandControl == null || activity.install == null ||
         activity.install.perifericos == null)
      {
         // These early returns leave the spinner as it was.
         return;
      }

      final PerifericoData periferico = activity.install.perifericos.get(activity.endereco);
      if (periferico == null)
      {
         return;
      }

      if (periferico.funcoes != null)
      {
         // onCommandControlSuccess sends whatever periferico.funcoes holds to the page, so the old
         // entries are dropped before a new read.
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
            // Entries whose funcao is -1 are skipped. For example, entries with funcao 5, -1 and
            // 12 queue two functions and log "-5-12-".
            if (funcaoProg.funcao != -1)
            {
               listaProg.add(funcaoProg);
               funcoes.append(funcaoProg.funcao).append("-");
            }
         }
      }

      if (listaProg.size() > 0)
      {
         activity.commandControl.lerProgramacao(activity.endereco, listaProg);
         activity.log.write("Iniciando leitura das funcoes -%s", funcoes.toString());
      }
      else
      {
         activity.log.write("Erro: nenhuma funcao a ser lida!");
      }

      boolean iniciou = activity.commandControl.iniciarExecucao(activity, activity);
      // The spinner keeps turning only if execution started; false stops it and enables the
      // programming button.
      mostrarSpinGirando(iniciou);
   }
}
